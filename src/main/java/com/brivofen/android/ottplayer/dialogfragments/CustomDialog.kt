/*
 * Shows a two-button dialog and leaves the button actions to listeners the caller assigns before
 * showing it. onCreateView picks one of two layouts from the "Restore dialog" argument, then init
 * wires both buttons. Each listener receives the dialog itself, so it can dismiss it. On dismissal
 * the host activity gets a synthetic back-key release unless dismissOnDenyOrLogout is set.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.brivofen.android.ottplayer.R

class CustomDialog : DialogFragment() {

    var positiveClickListener: ((CustomDialog) -> Unit)? = null
    var negativeClickListener: ((CustomDialog) -> Unit)? = null
    /**
     * When true, onDismiss skips the synthetic back-key release sent to the activity.
     */
    var dismissOnDenyOrLogout: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val rootView: View

        // A missing argument or missing key counts as false and gives the standard layout.
        rootView = if (arguments?.getBoolean("Restore dialog") == true) {
            inflater.inflate(R.layout.custom_restore_settings_dialog, container, false)
        } else {
            inflater.inflate(R.layout.custom_layout_dialog, container, false)
        }

        init(rootView)

        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (!dismissOnDenyOrLogout) {
            //Dispatch a back key release to the activity
            val keyBackUpEvent = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
            // Only an ACTION_UP event is sent, with no matching ACTION_DOWN.
            activity.dispatchKeyEvent(keyBackUpEvent)
        }
    }

    private fun init(rootView: View) {
        val positiveButton = rootView.findViewById<Button>(R.id.logout_btn_ok)
        val negativeButton = rootView.findViewById<Button>(R.id.logout_btn_exit)
        negativeButton.requestFocus()

        negativeButton.setOnClickListener {
            dismiss()
        }

        // The positive button does not dismiss on its own; positiveClickListener must do so if
        // needed.
        positiveButton.setOnClickListener {
            positiveClickListener?.invoke(this)
        }

        // Without a negative listener the button just closes the dialog.
        negativeButton.setOnClickListener {
            // invoke returns Unit rather than null, so dismiss runs only when no negative listener
            // is set.
            negativeClickListener?.invoke(this) ?: dismiss()
        }
    }
}
