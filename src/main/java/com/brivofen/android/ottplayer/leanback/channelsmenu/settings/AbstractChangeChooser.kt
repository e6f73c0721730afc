/*
 * Base for settings panels that change a secret through three text fields, where each subclass
 * supplies the titles, field setup, header text, header image, the change action and an emptiness
 * check. A subclass must call initialize from its own init. initialize inflates the shared layout
 * into this frame, then calls the hooks in order, so the fields exist before they are configured
 * and before the button is wired to the change action.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.R

abstract class AbstractChangeChooser(context: Context) : FrameLayout(context) {
    abstract fun setTitles(rootView: View)
    abstract fun initInputFields(rootView: View)
    abstract fun getViewTitle(): String
    abstract fun getViewImage(): Drawable?
    abstract fun handleChangeButtonPressed()
    abstract fun isPasswordFieldEmpty(): Boolean

    /**
     * Inflating with this as the parent attaches the layout's views directly under the frame, so
     * later findViewById calls on the panel find them.
     */
    protected fun initialize() {
        val rootView = LayoutInflater.from(context).inflate(R.layout.change_pin_view, this)
        setTitles(rootView)
        initInputFields(rootView)
        rootView.findViewById<TextView>(R.id.subtitle_title).setText(getViewTitle())
        rootView.findViewById<ImageView>(R.id.subtitle_image).setImageDrawable(getViewImage())
        rootView.findViewById<Button>(R.id.changePinViewButton).setOnClickListener {
            handleChangeButtonPressed()
        }

    }

    /**
     * A D-pad down press is consumed while isPasswordFieldEmpty reports true, so focus cannot
     * leave an unfilled field. The key release and every other key go to the normal handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN && isPasswordFieldEmpty()) {
            return true
        }

        return super.dispatchKeyEvent(event)
    }
}
