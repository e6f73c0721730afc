/*
 * Alerts the user that a reminded program is due and offers three choices: go to its channel,
 * snooze the reminder or remove it. newInstance stores the program title and the minutes until it
 * starts in the arguments. onCreateView inflates the view, keeps the button and message
 * references, and wires each button to run its callback and then dismiss. It finishes by calling
 * update, which writes the message and focuses the go-to button. The callbacks are plain fields
 * set by the caller, so a fragment the system recreates has none. Cancelling through the system
 * and pressing the cancel button both run onDismissListener.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

class ReminderDialogFragment : DialogFragment() {

    private var goToButton: Button? = null
    private var snoozeButton: Button? = null
    private var messageTv: TextView? = null
    var onSnoozeClick: (() -> Unit)? = null
    var onPlayChannelClick: (() -> Unit)? = null
    /**
     * Runs for the cancel button and for a system cancel, but not after go-to or snooze.
     */
    var onDismissListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.reminder_dialog_fragment, container, false)

        goToButton = rootView.findViewById(R.id.reminder_dialog_btn_go_to)
        snoozeButton = rootView.findViewById(R.id.reminder_dialog_btn_snooze)
        val cancelButton = rootView.findViewById<Button>(R.id.reminder_dialog_btn_cancel)
        messageTv = rootView.findViewById<MontserratTextView>(R.id.reminder_dialog_tv_message)

        initButton(goToButton)
        initButton(snoozeButton)
        initButton(cancelButton)

        goToButton?.setOnClickListener {
            onPlayChannelClick?.invoke()
            // The callback runs before dismiss, while the fragment is still attached.
            dismiss()
        }

        snoozeButton?.setOnClickListener {
            onSnoozeClick?.invoke()
            dismiss()
            context?.let {
                ToastUtil.showStyledToastMessage(it, getString(R.string.reminer_postponed))
            }
        }

        cancelButton.setOnClickListener {
            onDismissListener?.invoke()
            dismiss()
            context?.let {
                ToastUtil.showStyledToastMessage(it, getString(R.string.reminder_removed))
            }
        }

        val programTitle = arguments?.getString(KEY_PROGRAM_TITLE)
        // getLong gives 0 for a missing key, and the elvis gives 0 for missing arguments, so
        // either case shows the "now" message.
        val minutesToProgramStart = arguments?.getLong(KEY_MINUTES_TO_PROGRAM_START) ?: 0L
        update(programTitle, minutesToProgramStart)

        return rootView
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press or outside touch counts as removing the reminder, but unlike the cancel
        // button it shows no toast.
        onDismissListener?.invoke()
    }

    private fun update(programTitle: String?, minutesToProgramStart: Long) {
        // For example, 5 selects message_reminder with "5" as its second argument, while 0 or a
        // negative value selects message_reminder_now.
        val message = if (minutesToProgramStart <= 0) {
            getString(R.string.message_reminder_now, programTitle)
        } else {
            getString(R.string.message_reminder, programTitle, minutesToProgramStart.toString())
        }
        messageTv?.text = message
        // Go-to, the main action, gets initial focus.
        goToButton?.requestFocus()
    }

    private fun initButton(button: Button?) {
        button?.setOnFocusChangeListener { view, hasFocus ->
            view.isSelected = hasFocus
        }
    }

    companion object {

        private const val KEY_PROGRAM_TITLE = "KEY_PROGRAM_TITLE"
        private const val KEY_MINUTES_TO_PROGRAM_START = "KEY_MINUTES_TO_PROGRAM_START"

        /**
         * The callbacks are not set here; the caller assigns them on the returned instance.
         */
        fun newInstance(programTitle: String, minutesToProgramStart: Long) =
            ReminderDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_PROGRAM_TITLE, programTitle)
                    putLong(KEY_MINUTES_TO_PROGRAM_START, minutesToProgramStart)
                }
            }
    }
}
