/*
 * Shows two kinds of short-lived UI: styled toasts limited by a shared timestamp, and a small
 * untitled dialog near the bottom-start corner that gathers channel-number digits. The state lives
 * in object fields shared by every caller: the last toast time, the current dialog and the
 * collected text. showRectangularDialogChangingText either creates the dialog or appends to the
 * open one. dismissDialog clears both, so the next call starts a fresh number. The dialog's
 * position and size come from the mutable fields.
 */
package com.brivofen.android.ottplayer.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.muddzdev.styleabletoastlibrary.StyleableToast

object ToastUtil {
    /**
     * Epoch millis of the last toast shown; starting at 0 lets the first toast through.
     */
    var toastTimestamp: Long = 0
    var toastDuration: Int = 2000
    var channelDialogX: Int = 100
    var channelDialogY: Int = 40
    var channelDialogHeight: Int = 100
    var channelDialogWidth: Int = 280
    var channelMenuNumberDialog: AlertDialog? = null
    var selectedChannelNumber: String = ""

    fun showStyledToastMessage(context: Context, message: String, iconID: Int = -1) {
        // A toast shown at 10,000 blocks every request until the clock passes 12,000. Blocked
        // messages are dropped, not queued, and they don't move the timestamp.
        if (System.currentTimeMillis() - toastTimestamp > toastDuration) {
            toastTimestamp = System.currentTimeMillis()
            val toast = StyleableToast.Builder(context)
                .backgroundColor(ContextCompat.getColor(context, R.color.channel_picker_grey))
                .textBold()
                .textColor(Color.WHITE)
                .cornerRadius(10)
                .text(message)
                .apply {
                    // -1 means no icon at the end of the text.
                    if (iconID != -1) {
                        iconEnd(iconID)
                    }
                }
            toast.show()
        }
    }

    fun showRectangularDialogChangingText(
        message: String,
        context: Context,
    ) {

        // Holds the shown text until dismissDialog resets it. Digits typed while the dialog is up
        // are appended, so "1" then "2" gives "12", and the open dialog shows the new number.
        if (channelMenuNumberDialog?.isShowing == true) {
            selectedChannelNumber += message
            channelMenuNumberDialog?.setMessage(selectedChannelNumber)
            return
        }
        selectedChannelNumber = message
        // A new dialog replaces the stored reference only when no dialog is showing.
        channelMenuNumberDialog = AlertDialog.Builder(context)
            .setMessage(message)
            .create()

        // This runs before show(), since requestWindowFeature must come before the window content
        // is set up.
        modifyAlertDialogLayout(context, channelMenuNumberDialog)

        // Digits typed while the dialog has the keys are passed on to the screen that collects
        // them; returning false leaves every other key event to the dialog's normal handling.
        channelMenuNumberDialog?.setOnKeyListener { _, keyCode, event -> keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && (context as? Activity)?.dispatchKeyEvent(event) == true }
        channelMenuNumberDialog?.show()
        // setLayout runs after show(), sizing the window to 280 by 100 pixels with the defaults.
        channelMenuNumberDialog?.window?.setLayout(channelDialogWidth, channelDialogHeight)
        // android.R.id.message exists only once show() has built the layout, so this call follows
        // it.
        modifyAlertDialogTextView(channelMenuNumberDialog)
    }

    private fun modifyAlertDialogLayout(context: Context, channelMenuNumberDialog: AlertDialog?) {
        val params: WindowManager.LayoutParams? = channelMenuNumberDialog?.window?.attributes
        // With BOTTOM|START gravity, x and y are offsets from the start and bottom edges, so the
        // defaults put the dialog 100 pixels in and 40 pixels up.
        params?.gravity = Gravity.BOTTOM or Gravity.START
        params?.x = channelDialogX
        params?.y = channelDialogY

        // Clearing this flag leaves the screen behind the dialog undimmed.
        channelMenuNumberDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        channelMenuNumberDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        channelMenuNumberDialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    context,
                    R.color.channel_row_background_selected,
                ),
            ),
        )
    }

    private fun modifyAlertDialogTextView(channelMenuNumberDialog: AlertDialog?) {
        val textView = channelMenuNumberDialog?.findViewById<TextView>(android.R.id.message)
        textView?.gravity = Gravity.CENTER
        textView?.setPadding(0, 0, 0, 0)
        textView?.textSize = 20F
        textView?.setScroller(null)
        textView?.setTextColor(ContextCompat.getColor(textView.context, R.color.white))
    }

    fun dismissDialog() {
        // If no dialog exists, this call only resets the collected text.
        selectedChannelNumber = ""
        channelMenuNumberDialog?.dismiss()
        channelMenuNumberDialog = null
    }
}
