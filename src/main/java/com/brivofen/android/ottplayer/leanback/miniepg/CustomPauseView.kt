/*
 * Shows a short play or pause flash over the player. The icon starts at a tenth of its size and
 * fully opaque, then grows to full size while fading to 20% opacity over 500 ms. When the
 * animation ends, the whole view goes back to GONE.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.brivofen.android.ottplayer.R

class CustomPauseView(context: Context) : FrameLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_play, this, true)
        this.visibility = View.GONE
    }

    fun showPauseAnimation() {
        prepareForAnimation(context.getDrawable(R.drawable.pause_big))
        animateShow()
    }

    fun showPlayAnimation() {

        prepareForAnimation(context.getDrawable(R.drawable.play_big))
        animateShow()

    }

    private fun prepareForAnimation(drawable: Drawable?) {
        visibility = View.VISIBLE

        // Scale and alpha are reset on every call, so a new flash starts from the same state even
        // if the previous one had not finished.
        findViewById<ImageView>(R.id.playImageView).scaleX = 0.1f
        findViewById<ImageView>(R.id.playImageView).scaleY = 0.1f
        findViewById<ImageView>(R.id.playImageView).setImageDrawable(drawable)
        findViewById<ImageView>(R.id.playImageView).alpha = 1f  // Ensure the drawable is fully opaque at the start
    }

    private fun animateShow() {

        val duration = 500L
        ViewCompat.animate(findViewById<ImageView>(R.id.playImageView))
            .scaleX(1f)
            .scaleY(1f)
            .alpha(0.2f)
            .withEndAction {
                // Hide the view once the animation ends
                visibility = View.GONE

            }
            .setDuration(duration)
    }
}
