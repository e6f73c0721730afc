/*
 * Loads channel logos and thumbnails into ImageViews with Glide. Each of the three public logo
 * methods picks a logo URL from the Images model through ChannelLogosUtil, builds a fallback URL
 * by appending a default logo path to the model's baseURL, and passes both to loadLogo. loadLogo
 * starts the main load on the application context. If that load fails, it posts a second, uncached
 * load of the fallback URL, and if that also fails a bundled transparent drawable is shown.
 * loadThumbnail is a single load with its own error drawable and no fallback URL.
 */
package com.brivofen.android.ottplayer.helper

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.utils.ChannelLogosUtil

object ThumbnailLoadingHelper {

        /**
         * Paths relative to Images.baseURL. The center default is also the fallback for
         * loadBigCenterLogo, while loadLeftLogo uses the left-aligned one.
         */
        const val DEFAULT_CENTER_LOGO = "png/350w/white/test.png"
        const val DEFAULT_LEFT_LOGO = "png/350w/left-white/test.png"

        fun loadCenterLogo(imageView: ImageView, images: Images?) {

                val errorImage = images?.baseURL + DEFAULT_CENTER_LOGO
                val mainImage = ChannelLogosUtil.extractWhiteLogo(images)

                loadLogo(mainImage, errorImage, imageView)
        }

        fun loadLeftLogo(imageView: ImageView, images: Images?) {

                val errorImage = images?.baseURL + DEFAULT_LEFT_LOGO
                val mainImage = ChannelLogosUtil.extractLeftWhiteLogo(images)

                loadLogo(mainImage, errorImage, imageView)
        }

        fun loadBigCenterLogo(imageView: ImageView, images: Images?) {

                val errorImage = images?.baseURL + DEFAULT_CENTER_LOGO
                val mainImage = ChannelLogosUtil.extractBigWhiteLogo(images)

                loadLogo(mainImage, errorImage, imageView)
        }

        private fun loadLogo(mainLoaderUrl: String, errorUrl: String, imageView: ImageView) {

                val context: Context? = imageView.context

                // Main logo options allow memory caching and use low priority. No error drawable
                // is set here because a failure is handled by the listener's fallback load
                // instead.
                val requestOptions = RequestOptions
                        .skipMemoryCacheOf(false) // Do cache for faster loading
                        .fitCenter()
                        .priority(Priority.LOW)

                // Used only for the fallback load. Its error drawable is the last resort when both
                // URLs fail.
                val errorRequestOptions = RequestOptions
                        .skipMemoryCacheOf(true) // Don't cache error 404
                        .diskCacheStrategy(DiskCacheStrategy.NONE) // Don't cache error 404
                        .fitCenter()
                        .priority(Priority.LOW)
                        .error(R.drawable.tv_icons_transparent_test) // This is the error placeholder, do not delete!!

                // Nothing is loaded when the view has no usable context or its Activity is already
                // destroyed, so the ImageView keeps whatever it showed before.
                if(
                        context == null ||
                        context.applicationContext == null ||
                        (context is Activity && context.isDestroyed)
                ) return

                // Bound to the application context, so this request follows the application
                // lifecycle rather than the Activity's or Fragment's, and its listener can still
                // run the fallback.
                Glide.with(context.applicationContext)
                        .load(mainLoaderUrl)
                        .apply(requestOptions)
                        .listener(object: RequestListener<Drawable> {
                                override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any,
                                        target: Target<Drawable>,
                                        isFirstResource: Boolean
                                ): Boolean {

                                        // Fall back to the default logo
                                        Handler().post {
                                                // Posted instead of run directly because Glide does
                                                // not allow starting a load from inside a
                                                // RequestListener callback. This uses the
                                                // ImageView's own context, not the application
                                                // context, so a destroyed Activity is checked again.
                                                if (context is Activity && context.isDestroyed) return@post
                                                Glide.with(context)
                                                        .load(errorUrl)
                                                        .apply(errorRequestOptions)
                                                        .into(imageView)
                                        }


                                        // Returning false lets Glide carry on with its own failure
                                        // handling on the target. The fallback load posted above
                                        // then replaces that request on the same ImageView.
                                        return false
                                }

                                override fun onResourceReady(
                                        resource: Drawable,
                                        model: Any,
                                        target: Target<Drawable>,
                                        dataSource: DataSource,
                                        isFirstResource: Boolean
                                ): Boolean {
                                        // False lets Glide set the loaded drawable on the
                                        // ImageView as usual.
                                        return false
                                }
                        })
                        .into(imageView)

        }

        /**
         * Unlike loadLogo, this uses the ImageView's context directly with no destroyed-Activity
         * check, and on failure shows only the card_next drawable.
         */
        fun loadThumbnail(imageView: ImageView, url: String) {

                val context = imageView.context

                val requestOptions = RequestOptions
                        .skipMemoryCacheOf(false)
                        .error(R.drawable.card_next) // This is the error placeholder, do not delete!!

                Glide.with(context)
                        .load(url)
                        .apply(requestOptions)
                        .into(imageView)

        }
}
