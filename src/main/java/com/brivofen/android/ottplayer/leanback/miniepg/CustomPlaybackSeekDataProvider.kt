/*
 * Supplies Leanback with seek positions at a fixed interval across a duration, and loads a
 * thumbnail bitmap for each position with Glide. The positions are built once, in the secondary
 * constructor. getThumbnail maps an index to its position in ms, asks thumbUriAt for the address,
 * and delivers the bitmap through the callback with the same index, falling back to the card_next
 * drawable.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import androidx.leanback.widget.PlaybackSeekDataProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brivofen.android.ottplayer.R

class CustomPlaybackSeekDataProvider() : PlaybackSeekDataProvider() {

    private lateinit var mContext: Context
    private lateinit var mVideoUrl: String
    private lateinit var mSeekPositions: LongArray

    /**
     * The context, address and positions are lateinit, so this constructor must be the one used
     * before any seek or thumbnail call.
     */
    constructor(
        mContext: Context,
        mVideoUrl: String,
        interval: Long,
        duration: Long
    ) : this() {
        this.mContext = mContext
        this.mVideoUrl = mVideoUrl
        // Example: a duration of 10000 and an interval of 3000 give 10000 / 3000 + 1 = 4
        // positions: 0, 3000, 6000 and 9000.
        val count = (duration / interval).toInt() + 1
        if (count >= 0) {
            mSeekPositions = LongArray(count)
            for (i in 0 until count) {
                mSeekPositions[i] = i * interval
            }
        }
    }

    override fun getSeekPositions(): LongArray {
        return mSeekPositions // Return all positions.
    }

    /** Leanback calls only this form; thumbUriAt gives the address for a position in ms. */
    var thumbUriAt: ((Long) -> String)? = null

    override fun getThumbnail(index: Int, callback: ResultCallback?) {
        // When thumbUriAt is null, no load starts and the callback is never called for that index.
        thumbUriAt?.let { getThumbnail(index, callback, it(mSeekPositions[index])) }
    }


    fun getThumbnail(index: Int, callback: ResultCallback?, thumbUri: String) {
        val options = RequestOptions
            .skipMemoryCacheOf(false)
            .priority(Priority.IMMEDIATE)
            .error(R.drawable.card_next)

        Glide.with(mContext)
            .asBitmap()
            .load(thumbUri)
            .apply(options)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    callback?.onThumbnailLoaded(resource, index)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // When Glide clears the target, the card_next resource is decoded and sent for
                    // the same index.
                    val bitmap = BitmapFactory.decodeResource(mContext.resources, R.drawable.card_next)
                    callback?.onThumbnailLoaded(bitmap, index)
                }

                // A failed load gets the same card_next bitmap.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    onLoadCleared(errorDrawable)
                }
            })
    }
}
