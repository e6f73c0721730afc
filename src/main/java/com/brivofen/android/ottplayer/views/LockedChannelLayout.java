/*
 * Shows a PIN entry screen over a locked channel and unlocks it when the typed digits match that
 * channel's PIN. The hosting MainActivity calls showPassword with the channel to arm the field,
 * sends key events through handleKeyEvent, and can refresh the logo with updateChannelLogo. The
 * default input method is read once at construction and decides how the PIN is submitted: by the
 * editor's done or enter action, by the D-pad center key, or by reaching four digits. A correct
 * PIN temporarily unlocks the channel, plays it and switches the main view back; a wrong one
 * clears the field for another try.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.ToastUtil;

public class LockedChannelLayout extends RelativeLayout {

    /**
     * When a number key is released and the field holds exactly this many characters, the PIN is
     * submitted automatically.
     */
    public static final int PASSWORD_LENGTH = 4;
    private EditText passwordField;
    private ImageView channelLogo;
    /**
     * Set only by showPassword, and the PIN comparison reads it, so showPassword must run before
     * any submission path.
     */
    private ChannelItem mChannelItem;
    private boolean isLeanKeyKeyboard = false;
    private boolean isAospKeyboard = false;
    private InputMethodManager imm;
    /**
     * The constructors cast the given context to MainActivity, so this view can only be created
     * with that activity as its context.
     */
    private MainActivity mContext;

    public LockedChannelLayout(Context context) {
        super(context);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The ID is lower-cased and matched by package prefix, so only two keyboards are told
        // apart; any other keyboard, or a missing setting, leaves both flags false.
        String inputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        if (inputMethod != null) {
            inputMethod = inputMethod.toLowerCase();

            if (inputMethod.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true;
            }
            else if (inputMethod.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true;
            }
        }

        mContext = (MainActivity) context;
        View thisView = LayoutInflater.from(getContext()).inflate(R.layout.locked_channel_view, this, true);
        setBackgroundResource(R.drawable.blurred_background_for_locked_screen);
        channelLogo = thisView.findViewById(R.id.channel_logo_password_check);
        passwordField = thisView.findViewById(R.id.password_field_et);

        if (isLeanKeyKeyboard) {
            // For this keyboard the field becomes a no-suggestion password text field, and a
            // digits-only filter is appended after the existing filters rather than replacing
            // them, so letters are dropped while any length or other filters still apply.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            InputFilter[] filters = passwordField.getFilters();
            InputFilter[] newFilters = new InputFilter[filters.length + 1];

            for (int i = 0; i < filters.length; i++) {
                newFilters[i] = filters[i];
            }
            newFilters[filters.length] = new DigitsKeyListener(false, false);

            passwordField.setFilters(newFilters);
            passwordField.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }

        // With the second checked keyboard no editor listener is set; that keyboard submits
        // through the D-pad center key in handleKeyEvent instead.
        if (!isAospKeyboard) {
            passwordField.setOnEditorActionListener((textView, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The enter or done button was pressed, handle it here
                    onUnlockBtnClicked(passwordField, mChannelItem);
                    return true;
                }
                return false;
            });
        }

        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    private void initPasswordField(Context context, final EditText passwordField) {
        passwordField.setText("");
        // Restarting input makes the keyboard start over from the now-empty text instead of
        // keeping its own state for the old input.
        imm.restartInput(passwordField);
        passwordField.requestFocus();

        passwordField.setBackground(context.getResources().getDrawable(R.drawable.input_bar_pass_active, context.getTheme()));
        imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onUnlockBtnClicked(EditText passwordField, ChannelItem channelItem) {
        // The comparison reads mChannelItem while the unlock path uses the argument; every caller
        // here passes mChannelItem, so both name the same channel.
        if (!passwordField.getText().toString().equals(mChannelItem.getLockedPin())) {
            ToastUtil.INSTANCE.showStyledToastMessage(mContext, mContext.getString(R.string.wrong_pin), -1);
            passwordField.setText("");
            imm.restartInput(passwordField);
            passwordField.requestFocus();
        } else {
            ToastUtil.INSTANCE.showStyledToastMessage(mContext, mContext.getString(R.string.unlocked_channel), -1);
            ChannelController.INSTANCE.temporaryUnlockChannelsWithSamePin(channelItem.getId());
            mContext.playChannelItem(channelItem);
            handleStateChangedToLive(mContext);
        }
    }
    /**
     * Returns true only when the event is consumed: a D-pad center release with the second checked
     * keyboard, or any up or down navigation event. Back on key-down and all other keys return
     * false so the caller can handle them, even when a number key has just triggered a PIN check.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Key codes are first remapped for the device, so the checks below compare against
        // standard codes.
        int keyCode = DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(event.getKeyCode());
        boolean isActionUp = event.getAction() == KeyEvent.ACTION_UP;

        if (isAospKeyboard) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (isActionUp) {
                    onUnlockBtnClicked(passwordField, mChannelItem);
                    return true;
                }
            }
        }
        else if (isLeanKeyKeyboard) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && isActionUp) {
                // For this keyboard a center press restarts input on the field instead of
                // submitting it.
                imm.restartInput(passwordField);
            }
        }

        if (DPadKeyHelper.INSTANCE.isNumberKeyEvent(keyCode)) {
            // Runs only on key-up. For example, after three digits the fourth release finds four
            // characters and checks the PIN; a wrong PIN empties the field, so the next four
            // digits make a new attempt.
            if (isActionUp && passwordField.getText().length() == PASSWORD_LENGTH) {
                onUnlockBtnClicked(passwordField, mChannelItem);
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        }
        else if (DPadKeyHelper.INSTANCE.isUpNavigationEvent(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(mContext);
                mContext.controller.nextChannel();
            }
            return true;
        } else if (DPadKeyHelper.INSTANCE.isDownNavigationEvent(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(mContext);
                mContext.controller.previousChannel();
            }
            return true;
        }

        return false;
    }

    private void handleStateChangedToLive(MainActivity context) {
        mContext.changeMainView(false);
    }

    public void updateChannelLogo(ChannelItem item) {
        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(channelLogo, item.getImages());
    }

    /**
     * Each call clears the field, focuses it, gives it the active background and asks for the soft
     * keyboard.
     */
    public void showPassword(ChannelItem item) {
        mChannelItem = item;
        initPasswordField(mContext, passwordField);
    }
}
