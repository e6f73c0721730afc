package com.brivofen.android.ottplayer.backend.service;

import com.google.gson.annotations.SerializedName;

/**
 * HTTP 400 from the server. Its body {"subcode": N, "description": "..."} is kept as the error
 * body; it is null when the body could not be read.
 */
public class BadRequestException extends SubCodeException {

    private final ErrorBody errorBody;

    public BadRequestException(ErrorBody errorBody) {
        super(errorBody != null ? errorBody.getSubcode() : 0,
                errorBody != null ? errorBody.getDescription() + " (" + errorBody.getSubcode() + ")"
                        : "Bad request");
        this.errorBody = errorBody;
    }

    public ErrorBody getErrorBody() {
        return errorBody;
    }

    public static class ErrorBody {

        @SerializedName("subcode")
        private int subcode;

        @SerializedName("description")
        private String description;

        public ErrorBody() {
        }

        public ErrorBody(int subcode, String description) {
            this.subcode = subcode;
            this.description = description;
        }

        public int getSubcode() {
            return subcode;
        }

        public String getDescription() {
            return description;
        }
    }
}
