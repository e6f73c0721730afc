package com.brivofen.android.ottplayer.backend.rest.service

import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import retrofit2.Call

/**
 * Programme search by title. A cancelled search calls back neither success nor failure.
 */
object EPGService {

    interface CancelSearchListener {
        fun onCancelSearch()
    }

    /**
     * Searches programme titles for query (quotes, as in "\"Title\"", ask for the exact title).
     * Throws IllegalStateException when MHApi is not initialized.
     */
    fun searchEpgs(
        query: String,
        callback: ARestService.WrapperCallback<EPGResponseNew>
    ): CancelSearchListener {
        val call = MHApi.getInstance().searchEpgs(query, object : ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(response: EPGResponseNew?) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {
                if (call?.isCanceled != true) {
                    callback.failure(call, t)
                }
            }
        })
        return object : CancelSearchListener {
            override fun onCancelSearch() {
                call.cancel()
            }
        }
    }
}
