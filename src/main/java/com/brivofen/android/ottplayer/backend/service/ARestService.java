package com.brivofen.android.ottplayer.backend.service;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Base of the REST services: runs Retrofit calls and turns their results into WrapperCallback
 * calls. Network errors arrive as IOException, HTTP 400 as BadRequestException, other HTTP errors
 * as HttpException.
 */
public abstract class ARestService {

    /**
     * Subcode of the server's "subscription inactive" answer.
     */
    public static final int SUBCODE_SUBSCRIPTION_INACTIVE = 200022;

    private static final Gson ERROR_GSON = new Gson();

    public interface WrapperCallback<T> {
        void success(T response);

        void failure(Call<T> call, Throwable t);
    }

    /**
     * Called on the callback thread for every subcode answer, before the failure is passed on.
     * Returns true when it took the answer over (another screen opens), so the failure is not
     * passed on.
     */
    protected boolean onSubcodeReceived(int subcode) {
        return false;
    }

    protected <T> Call<T> enqueue(Call<T> call, final WrapperCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    callback.success(response.body());
                } else if (response.code() == 400) {
                    BadRequestException exception = new BadRequestException(readErrorBody(response.errorBody()));
                    if (exception.getErrorBody() != null && onSubcodeReceived(exception.getSubcode())) {
                        return;
                    }
                    callback.failure(call, exception);
                } else {
                    callback.failure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.failure(call, t);
            }
        });
        return call;
    }

    private static BadRequestException.ErrorBody readErrorBody(ResponseBody body) {
        if (body == null) {
            return null;
        }
        try {
            BadRequestException.ErrorBody errorBody =
                    ERROR_GSON.fromJson(body.string(), BadRequestException.ErrorBody.class);
            if (errorBody == null || errorBody.getSubcode() == 0) {
                return null;
            }
            return errorBody;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
