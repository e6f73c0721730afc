/*
 * Password-change panel built on the shared three-field chooser layout, with masked old, new and
 * repeat fields. Pressing the button, or the Done action on the last field, reads all three fields
 * into a ChangeUserPasswordRequest and sends it through MHApi. On success it shows a toast, blanks
 * the saved login token and goes back when hosted in GlobalSettingsActivity; on failure, two
 * server subcodes each show their own toast. Checks on the focused field stop the user from moving
 * on from an empty field and say which field to fill, and with one detected keyboard, D-pad center
 * restarts input on the focused field.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.backend.service.SubCodeException
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import retrofit2.Call

class ChangeUserPasswordView(context: Context) : AbstractChangeChooser(context) {

    /**
     * Set in init from the system default input method id and read in dispatchKeyEvent.
     */
    private var isLeanKeyKeyboard: Boolean = false
    private var isAospKeyboard: Boolean = false
    private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * Shared by all three fields. Next or Done on an empty focused field restarts input on that
     * field and consumes the action, so focus stays put. Done on a filled field submits and still
     * returns false, and returning false lets the system handle Next and move focus to the
     * following field.
     */
    private val mOnEditorActionListener =
        TextView.OnEditorActionListener { v, actionId, event ->
            if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) &&
                isPasswordFieldEmpty()
            ) {
                imm.restartInput(v)
                return@OnEditorActionListener true
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleChangeButtonPressed()
            }

            false
        }

    init {
        // The id is lowercased so the prefix match ignores case; if the setting is missing, both
        // flags stay false.
        var inputmethod = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        inputmethod = inputmethod?.toLowerCase()

        if (inputmethod != null) {
            when {
                inputmethod.startsWith("com.liskovsoft.leankeyboard/") -> isLeanKeyKeyboard = true
                inputmethod.startsWith("com.android.inputmethod.latin/") -> isAospKeyboard = true
            }
        }

        // Called last, after the listener property above is set, because initInputFields attaches
        // that listener to the fields.
        initialize()
    }

    override fun setTitles(rootView: View) {
        //set the old title in Spannable String + additional text rows
        val spannable = SpannableStringBuilder()
        spannable.append(resources.getString(R.string.account_pass_change_info))
        // Records where the info text ends, so the size span covers only that text and not the
        // spacer rows or the old-password title added after it.
        val spanLength = spannable.length
        spannable.append("\n \n ")
        spannable.setSpan(
            AbsoluteSizeSpan(
                resources.getDimensionPixelSize(R.dimen.settings_password_info_text_size)
            ), 0, spanLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.append(resources.getString(R.string.settings_title_old_pass).toUpperCase())
        rootView.findViewById<TextView>(R.id.changePinOldTitle).setText(spannable, TextView.BufferType.SPANNABLE)

        //set new and repeat titles
        rootView.findViewById<TextView>(R.id.changePinNewTitle).text =
            resources.getString(R.string.settings_title_new_pass)
        rootView.findViewById<TextView>(R.id.changePinRepeatTitle).text =
            resources.getString(R.string.settings_title_repeat_pass)
    }

    override fun initInputFields(rootView: View) {
        // set input fields in password mode
        rootView.findViewById<EditText>(R.id.oldPinEditText)?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        rootView.findViewById<EditText>(R.id.newPinEditText)?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        rootView.findViewById<EditText>(R.id.repeatPinEditText)?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        // Next on the first two fields and Done on the last drive the editor listener, and only
        // Done leads to a submit.
        rootView.findViewById<EditText>(R.id.oldPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        rootView.findViewById<EditText>(R.id.newPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        rootView.findViewById<EditText>(R.id.repeatPinEditText).imeOptions = EditorInfo.IME_ACTION_DONE

        rootView.findViewById<EditText>(R.id.oldPinEditText).setOnEditorActionListener(mOnEditorActionListener)
        rootView.findViewById<EditText>(R.id.newPinEditText).setOnEditorActionListener(mOnEditorActionListener)
        rootView.findViewById<EditText>(R.id.repeatPinEditText).setOnEditorActionListener(mOnEditorActionListener)
    }

    override fun getViewTitle(): String {
        return resources.getString(R.string.settings_change_password_title)
    }

    override fun getViewImage(): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    override fun handleChangeButtonPressed() {
        // The three values are sent as typed; any rejection comes back through failure below.
        val oldPassword: String? = findViewById<EditText>(R.id.oldPinEditText).text?.toString()
        val newPassword: String? = findViewById<EditText>(R.id.newPinEditText).text?.toString()
        val repeatNewPassword: String? = findViewById<EditText>(R.id.repeatPinEditText).text?.toString()
        val requestData =
            ChangeUserPasswordRequest(oldPassword, newPassword, repeatNewPassword)
        MHApi.getInstance().changeUserPassword(object : ARestService.WrapperCallback<Void> {
            override fun success(response: Void?) {
                ToastUtil.showStyledToastMessage(
                    context,
                    context.getString(R.string.account_pass_change_success)
                )

                //Delete login token if password change was successful
                val settings = SharedPreferencesHelper.getAppPrefs()
                val editor = settings.edit()
                editor.putString("login_token", "").apply()

                val activity = context
                // The screen closes only when the context is GlobalSettingsActivity; in any other
                // host the panel stays open after the success toast.
                if (activity is GlobalSettingsActivity) {
                    activity.onBackPressed()
                }
            }

            override fun failure(call: Call<Void>, t: Throwable) {
                //handle SubCode Exception
                if (t is SubCodeException) {
                    // Only a SubCodeException carrying one of the two subcodes below gives the
                    // user feedback; other subcodes and other errors show nothing.
                    val subcode: Int = t.subcode

                    when (subcode) {
                        200003 -> ToastUtil.showStyledToastMessage(
                            context,
                            context.getString(R.string.passwords_dont_match)
                        )
                        200019 -> ToastUtil.showStyledToastMessage(
                            context,
                            context.getString(R.string.old_pass_dont_match)
                        )
                    }
                }
            }
        }, requestData)
    }

    override fun isPasswordFieldEmpty(): Boolean {
        // Only the focused field is checked. The first of old, new and repeat that has focus
        // decides, and with none focused the result is false. For example, focus on an empty new
        // field returns true and shows the new-password toast even if the old field is also empty.
        // Each true result shows a toast, and this runs on every D-pad down and on each Next or
        // Done action.
        var isEmpty = false

        if (findViewById<EditText>(R.id.oldPinEditText) != null && findViewById<EditText>(R.id.oldPinEditText).isFocused) {
            if (findViewById<EditText>(R.id.oldPinEditText) != null && findViewById<EditText>(
                    R.id.oldPinEditText
                ).text != null && findViewById<EditText>(R.id.oldPinEditText).text.isEmpty()
            ) {
                isEmpty = true
            }
        } else if (findViewById<EditText>(R.id.newPinEditText) != null && findViewById<EditText>(R.id.newPinEditText).isFocused) {
            if (findViewById<EditText>(R.id.newPinEditText) != null && findViewById<EditText>(
                    R.id.newPinEditText
                ).text != null && findViewById<EditText>(R.id.newPinEditText).text.isEmpty()
            ) {
                isEmpty = true
            }
        } else if (findViewById<EditText>(R.id.repeatPinEditText) != null && findViewById<EditText>(R.id.repeatPinEditText).isFocused) {
            if (findViewById<EditText>(R.id.repeatPinEditText) != null && findViewById<EditText>(
                    R.id.repeatPinEditText
                ).text != null && findViewById<EditText>(R.id.repeatPinEditText).text.isEmpty()
            ) {
                isEmpty = true
            }
        }

        if (isEmpty) {
            showPasswordToast()
        }

        return isEmpty
    }

    /**
     * Chooses the message by the same focus order as isPasswordFieldEmpty, so the toast names the
     * field that was found empty; with no field focused it falls back to a general message.
     */
    private fun showPasswordToast() {
        val toastMsgResId: Int

        if (findViewById<EditText>(R.id.oldPinEditText) != null && findViewById<EditText>(R.id.oldPinEditText).isFocused) {
            toastMsgResId = R.string.settings_toast_old_pass
        } else if (findViewById<EditText>(R.id.newPinEditText) != null && findViewById<EditText>(R.id.newPinEditText).isFocused) {
            toastMsgResId = R.string.settings_toast_new_pass
        } else if (findViewById<EditText>(R.id.repeatPinEditText) != null && findViewById<EditText>(R.id.repeatPinEditText).isFocused) {
            toastMsgResId = R.string.settings_toast_repeat_pass
        } else {
            toastMsgResId = R.string.please_enter_pass
        }

        val toastMsg = resources.getString(toastMsgResId)
        ToastUtil.showStyledToastMessage(context, toastMsg, -1)
    }

    /**
     * With the detected keyboard, releasing D-pad center on any of the three fields restarts input
     * on that field. The event is always passed on, so the base class still blocks D-pad down on
     * an empty field.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isLeanKeyKeyboard && event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.action == KeyEvent.ACTION_UP
        ) {
            val currentFocusedView = findFocus()
            if (arrayOf(
                    findViewById<EditText>(R.id.oldPinEditText),
                    findViewById<EditText>(R.id.newPinEditText),
                    findViewById<EditText>(R.id.repeatPinEditText)
                )
                .contains(currentFocusedView)
            ) {
                imm.restartInput(currentFocusedView)
            }
        }

        return super.dispatchKeyEvent(event)
    }
}
