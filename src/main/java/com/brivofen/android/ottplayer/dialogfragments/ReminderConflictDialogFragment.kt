/*
 * Asks the user to confirm replacing a reminder that clashes with another program.
 * newReminderConflictDialog stores that program's title in the fragment arguments and attaches the
 * OK callback. onCreateView then wires the buttons and formats the message from the title. OK runs
 * the callback, dismisses the dialog and shows a success toast. Cancel only dismisses.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

private const val KEY_CONFLICTING_PROGRAM_TITLE = "KEY_CONFLICTING_PROGRAM_TITLE"

fun newReminderConflictDialog(
    conflictingProgramTitle: String,
    onOkListener: (() -> Unit)
) =
    ReminderConflictDialogFragment().apply {
        arguments = Bundle().apply {
            putString(KEY_CONFLICTING_PROGRAM_TITLE, conflictingProgramTitle)
        }
        // The callback is a plain field, not part of the arguments, so a fragment the system
        // recreates has none, and OK then just dismisses and shows the toast.
        this.onOkListener = onOkListener
    }

class ReminderConflictDialogFragment : DialogFragment() {

    internal var onOkListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.reminder_conflict_dialog_fragment, container, false)

        val okButton = rootView.findViewById<Button>(R.id.reminder_conflict_dialog_btn_yes)
        okButton.setOnClickListener {
            onOkListener?.invoke()
            dismiss()
            // The toast is skipped when the fragment has no context.
            context?.let {
                ToastUtil.showStyledToastMessage(it, getString(R.string.replace_reminer_success))
            }
        }
        initButton(okButton)

        val cancelButton = rootView.findViewById<Button>(R.id.reminder_conflict_dialog_btn_cancel)
        cancelButton.setOnClickListener {
            dismiss()
        }
        initButton(cancelButton)
        // Focus starts on cancel, so pressing select straight away keeps the existing reminder.
        cancelButton.requestFocus()

        val messageTv = rootView.findViewById<MontserratTextView>(R.id.reminder_conflict_dialog_tv_message)
        // Without arguments the message view keeps the text from the layout.
        arguments?.let {
            val message = getString(R.string.message_conflicting_reminder, it.getString(KEY_CONFLICTING_PROGRAM_TITLE))
            messageTv.text = message
        }


        return rootView
    }

    private fun initButton(button: Button) {
        // Mirrors focus into the selected state, so state-based styling follows D-pad focus.
        button.setOnFocusChangeListener { view, hasFocus ->
            view.isSelected = hasFocus
        }
    }
}
