/*
 * A dialog that looks the channel up through ChannelController with the id stored in its
 * arguments, puts the channel's name into the title and compares what is typed with the channel's
 * lockedPin. The editor action, the text watcher and the OK button all call checkPassword. A flag
 * lets checkPassword act once per instance: it shows a toast, tells the listener and dismisses the
 * dialog. The listener lives only in a field set through setOnPasswordCheckListener, so a dialog
 * recreated from its arguments has no listener until one is set again.
 */
package com.brivofen.android.ottplayer.fragments.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.LockedChannelLayout

/**
 * The arguments key under which newInstance stores the channel id.
 */
private const val KEY_CHANNEL_ID = "KEY_CHANNEL_ID"

/**
 * Asks the PIN of a locked channel. The typed PIN is checked once, on OK, on the keyboard's done
 * key or when it reaches the PIN length; the listener gets the result and the dialog closes.
 * Unlocking is left to the listener.
 */
class ChannelPasswordDialogFragment : DialogFragment() {

    interface OnPasswordCheckedListener {
        fun onPasswordCheck(isValidPassword: Boolean)
    }

    private var onPasswordCheckedListener: OnPasswordCheckedListener? = null
    /**
     * Set before any other work, so a second trigger does nothing, such as an OK tap after the
     * last digit has already started the check. A wrong PIN therefore cannot be retried in the
     * same dialog.
     */
    private var isPasswordChecked = false

    fun setOnPasswordCheckListener(listener: OnPasswordCheckedListener?) {
        onPasswordCheckedListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.dialog_channel_password, container, false)
        // A missing id or an unknown channel leaves channel null, so the title shows an empty name
        // and every PIN is rejected.
        val channel = ChannelController.getChannelItemByID(arguments?.getString(KEY_CHANNEL_ID))

        rootView.findViewById<TextView>(R.id.channelPasswordTitle).text =
            getString(R.string.channel_password_title, channel?.name.orEmpty())

        val passwordField = rootView.findViewById<EditText>(R.id.channelPasswordEditText)
        // event is null for plain IME actions, hence the safe call. A hardware Enter key also
        // triggers the check, and returning true consumes the action.
        passwordField.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                checkPassword(passwordField, channel)
                true
            } else {
                false
            }
        }
        passwordField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Checks as soon as the text is exactly PASSWORD_LENGTH long, so a full-length PIN
                // needs no confirmation.
                if (s?.length == LockedChannelLayout.PASSWORD_LENGTH) {
                    checkPassword(passwordField, channel)
                }
            }
        })

        rootView.findViewById<Button>(R.id.channelPasswordOkButton).setOnClickListener {
            checkPassword(passwordField, channel)
        }
        passwordField.requestFocus()

        return rootView
    }

    private fun checkPassword(passwordField: EditText, channel: ChannelItem?) {
        if (isPasswordChecked) return
        isPasswordChecked = true

        val pin = channel?.lockedPin
        val isValidPassword = pin != null && passwordField.text.toString() == pin
        // Without a context, after detaching, no toast is shown, but the listener is still told
        // the result.
        context?.let {
            val message = if (isValidPassword) R.string.channel_password_unlocked else R.string.channel_password_wrong
            ToastUtil.showStyledToastMessage(it, getString(message))
        }
        onPasswordCheckedListener?.onPasswordCheck(isValidPassword)
        dismiss()
    }

    companion object {
        fun newInstance(channelItem: ChannelItem?): ChannelPasswordDialogFragment {
            return ChannelPasswordDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_CHANNEL_ID, channelItem?.id)
                }
            }
        }
    }
}
