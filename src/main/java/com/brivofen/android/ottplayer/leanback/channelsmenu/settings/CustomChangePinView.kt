/*
 * Builds a PIN change screen with three fields (old, new, repeat) on top of AbstractChangeChooser,
 * and saves a new PIN once the typed old PIN matches the one fetched from the server and the new
 * PIN has been typed the same way twice. The constructor first reads the system's default input
 * method ID. The flags it sets decide, in initInputFields, how the fields are typed and filtered
 * and whether the editor listener is attached. In dispatchKeyEvent they decide how DPAD_CENTER
 * releases are handled. A Done action on a full field reaches handleChangeButtonPressed, which
 * fetches the stored PIN asynchronously and calls validFields from the callback.
 * isPasswordFieldEmpty and showPasswordToast each look up which of the three fields has focus.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Locale

import retrofit2.Call

class CustomChangePinView(context: Context) : AbstractChangeChooser(context) {
    /**
     * Shared by the editor listener and the key handler, both of which call restartInput on a PIN
     * field.
     */
    private val imm: InputMethodManager
    private val mOnEditorActionListener: TextView.OnEditorActionListener
    /**
     * init sets at most one of these two flags from the default input method ID; both stay false
     * when the ID is null or matches neither prefix.
     */
    private var isLeanKeyKeyboard = false
    private var isAospKeyboard = false

    init {
        imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Next or Done on a focused field holding anything other than four characters is consumed
        // and input is restarted on that field. Done on a full field submits and returns false, so
        // default handling still runs. Example: Next with "12" in the focused field shows a toast
        // and returns true.
        mOnEditorActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false

                if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) && isPasswordFieldEmpty()) {
                    imm.restartInput(v)
                    handled = true
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleChangeButtonPressed()
                }

                return handled
            }
        }
        // The ID is lowercased with the default locale before the prefix checks, so letter case in
        // the ID does not change the result.
        val currentInputMethodId = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        if (currentInputMethodId != null) {
            val currentInputMethodIdLower = currentInputMethodId.lowercase(Locale.getDefault())
            if (currentInputMethodIdLower.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true
            } else if (currentInputMethodIdLower.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true
            }
        }
        // Called last in init, after the flags and the listener that the overrides below read have
        // been assigned.
        initialize()
    }

    override fun setTitles(rootView: View) {
        val oldTitle = findViewById<TextView>(R.id.changePinOldTitle)
        oldTitle.text = resources.getString(R.string.settings_title_old_pin)
        val newTitle = findViewById<TextView>(R.id.changePinNewTitle)
        newTitle.text = resources.getString(R.string.settings_title_new_pin)
        val repeatTitle = findViewById<TextView>(R.id.changePinRepeatTitle)
        repeatTitle.text = resources.getString(R.string.settings_title_repeat_pin)
    }

    /**
     * Makes all three fields numeric password inputs capped at four characters, chains their IME
     * actions Next, Next, Done, and then adjusts input types and filters for the isLeanKeyKeyboard
     * case.
     */
    override fun initInputFields(rootView: View) {
        val oldPin = findViewById<EditText>(R.id.oldPinEditText)
        val newPin = findViewById<EditText>(R.id.newPinEditText)
        val repeatPin = findViewById<EditText>(R.id.repeatPinEditText)
        val editTextList = arrayOf(oldPin, newPin, repeatPin)

        for (editText in editTextList) {
            editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

            // When isAospKeyboard is set, no editor listener is attached and editor actions never
            // submit; dispatchKeyEvent handles that case instead.
            if (!isAospKeyboard) {
                editText.setOnEditorActionListener(mOnEditorActionListener)
            }
            // setMaxLength replaces the whole filter array, so it must run before the digit filter
            // below is appended, or that filter would be lost.
            setMaxLength(editText)
        }

        oldPin.imeOptions = EditorInfo.IME_ACTION_NEXT
        newPin.imeOptions = EditorInfo.IME_ACTION_NEXT
        repeatPin.imeOptions = EditorInfo.IME_ACTION_DONE

        // In the isLeanKeyKeyboard case the fields switch to text password input without
        // suggestions. A DigitsKeyListener (unsigned, no decimal point) is then appended to the
        // existing filters, so only digits are accepted and the four-character limit is kept.
        // Example: one existing LengthFilter yields a two-element array, the length filter
        // followed by the digit filter.
        if (isLeanKeyKeyboard) {
            for (editText in editTextList) {
                editText.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD or
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                val oldFilterList = editText.filters
                val newFilterList = arrayOfNulls<InputFilter>(oldFilterList.size + 1)
                var i = 0
                while (i < oldFilterList.size) {
                    newFilterList[i] = oldFilterList[i]
                    i++
                }
                newFilterList[oldFilterList.size] = DigitsKeyListener(false, false)
                editText.filters = newFilterList
            }
        }
    }

    /**
     * Replaces every filter on the field with a single four-character LengthFilter; a null field
     * is left untouched.
     */
    private fun setMaxLength(editText: TextView?) {
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(4)

        editText?.filters = filterArray
    }

    override fun getViewTitle(): String {
        return resources.getString(R.string.settings_pin_title)
    }

    override fun getViewImage(): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    /**
     * Reads the new PIN before the request, then fetches the stored PIN. The server's settingsPin
     * is used, with defaultPin as the fallback when it is null. If validation passes, the new PIN
     * is sent to the server, pushed into ChannelController, and the screen closes through
     * onBackPressed when hosted by GlobalSettingsActivity. A failed request does nothing.
     */
    override fun handleChangeButtonPressed() {
        val newPinField = findViewById<EditText>(R.id.newPinEditText)
        val newPin = (newPinField?.text).toString()
        MHApi.getInstance().getUserPin(object : ARestService.WrapperCallback<ChannelDefaultPinWrapper> {
            override fun success(wrapper: ChannelDefaultPinWrapper?) {
                var oldPin = wrapper?.data?.settingsPin
                if (oldPin == null) {
                    oldPin = wrapper?.data?.defaultPin
                }
                if (validFields(oldPin, newPin)) {
                    val globalSettings = GlobalChannelSettings(newPin)
                    MHApi.getInstance().saveUserPin(globalSettings)
                    ChannelController.updateGlobalChannelPin(newPin)
                    if (context is GlobalSettingsActivity) {
                        (context as GlobalSettingsActivity).onBackPressed()
                    }
                }
            }

            override fun failure(call: Call<ChannelDefaultPinWrapper>, t: Throwable) {}
        })
    }

    /**
     * Compares the typed old PIN with the server's PIN, then the new PIN with the repeated one.
     * Only the first mismatch is reported as a toast. Returns true only when both match, after
     * showing the success message. A null server PIN never equals the typed text, so it fails the
     * old-PIN check.
     */
    private fun validFields(oldPin: String?, newPin: String): Boolean {
        var success = false
        val oldPinField = findViewById<EditText>(R.id.oldPinEditText)
        val typedOldPin = (oldPinField?.text).toString()
        val oldPinFits = typedOldPin == oldPin

        val repeatPinField = findViewById<EditText>(R.id.repeatPinEditText)
        val repeatedPin = (repeatPinField?.text).toString()
        val newPinFits = newPin == repeatedPin

        if (!oldPinFits) {
            val message: String = context.getString(R.string.old_pin_not_valid)
            ToastUtil.showStyledToastMessage(context, message)
        } else if (!newPinFits) {
            val message: String = context.getString(R.string.new_pin_not_valid)
            ToastUtil.showStyledToastMessage(context, message)
        } else if (oldPinFits && newPinFits) {
            val message: String = context.getString(R.string.pin_change_succes)
            ToastUtil.showStyledToastMessage(context, message)
            success = true
        }
        return success
    }

    /**
     * Treats the focused field as empty when its text is not exactly four characters long. Only
     * the focused field among the three is checked, and when none has focus the result is false.
     * Example: focus on the new PIN field holding "123" returns true and shows the new-PIN toast.
     */
    override fun isPasswordFieldEmpty(): Boolean {
        var isEmpty: Boolean
        val oldPin = findViewById<EditText>(R.id.oldPinEditText)
        isEmpty = if (oldPin?.isFocused == true) {
            val oldPinView = findViewById<EditText>(R.id.oldPinEditText)
            val oldPinText = oldPinView?.text
            oldPinText == null || oldPinText.length != 4
        } else {
            val changePin = findViewById<EditText>(R.id.newPinEditText)
            if (changePin?.isFocused == true) {
                val changePassView = findViewById<EditText>(R.id.newPinEditText)
                val changePass = changePassView?.text
                changePass == null || changePass.length != 4
            } else {
                val repeatPin = findViewById<EditText>(R.id.repeatPinEditText)
                if (repeatPin?.isFocused == true) {
                    val repeatPassView = findViewById<EditText>(R.id.repeatPinEditText)
                    val repeatPass = repeatPassView?.text
                    repeatPass == null || repeatPass.length != 4
                } else {
                    false
                }
            }
        }
        if (isEmpty) {
            showPasswordToast()
        }
        return isEmpty
    }

    /**
     * Chooses the message for whichever field has focus, checking in the same order as
     * isPasswordFieldEmpty, and falls back to a general prompt when none does.
     */
    private fun showPasswordToast() {
        val oldPin = findViewById<EditText>(R.id.oldPinEditText)
        val toastId: Int = if (oldPin?.isFocused == true) {
            R.string.settings_toast_old_pin
        } else {
            val changePin = findViewById<EditText>(R.id.newPinEditText)
            if (changePin?.isFocused == true) {
                R.string.settings_toast_new_pin
            } else {
                val repeatPin = findViewById<EditText>(R.id.repeatPinEditText)
                if (repeatPin?.isFocused == true) {
                    R.string.settings_toast_repeat_pin
                } else {
                    R.string.please_enter_pass
                }
            }
        }
        val message = resources.getString(toastId)
        ToastUtil.showStyledToastMessage(context, message, -1)
    }

    /**
     * With isAospKeyboard set, DPAD_CENTER releases are swallowed unless the change button has
     * focus. With isLeanKeyKeyboard set, a release on any PIN field restarts input there and is
     * still passed on. Every other event goes to the superclass.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isAospKeyboard) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    val changePinButton = findViewById<Button>(R.id.changePinViewButton)
                    if (changePinButton?.isFocused != true) {
                        // Consume the release unless the change button has focus
                        return true
                    }
                }
            }
        } else if (isLeanKeyKeyboard) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    val focusedView: View? = findFocus()
                    val editViewList = arrayOf<View>(
                            findViewById(R.id.oldPinEditText),
                            findViewById(R.id.newPinEditText),
                            findViewById(R.id.repeatPinEditText))

                    if (editViewList.contains(focusedView)) {
                        // Reopen the keyboard on the focused PIN field
                        imm.restartInput(focusedView)
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
