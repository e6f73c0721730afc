/*
 * A TextView drawn in the app's regular font, with helpers for colouring text through spans,
 * shrinking the text size until the longest line fits a given width, and switching between the
 * bold and regular fonts. The setScalableText overloads run scaleToFitView before setText, so the
 * reduced size is already in place when the text is shown. Scaling only ever lowers the size, and
 * the change stays on the view, so shorter text set later is not enlarged again unless the
 * overload that takes a raw size resets it first.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.brivofen.android.ottplayer.managers.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifiedTextView extends TextView {

    /**
     * These three fields are used only inside the two-colour setColoredText.
     */
    private Spannable stringToSpan;

    private Pattern pattern;
    private Matcher matcher;
    public static final String NEW_LINE="\n";
    public static final String SPACE=" ";

    //constructor used when creating views from java code
    public ModifiedTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context);
    }

    protected void initTypeface(Context context) {
        setTypeface(FontManager.getInstance(context).getFont(FontManager.FontType.REGULAR));
    }

    public void setColoredText(String fullText, String spannedText, int textColor, int spannedTextColor) {
        // spannedText is matched as literal text, ignoring case. Each highlight covers the match.
        pattern = Pattern.compile(Pattern.quote(spannedText), Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(fullText);
        stringToSpan = new SpannableString(fullText);
        // The base colour covers the whole text, and each match gets a highlight span added
        // afterwards. For example, with "News at Nine" and "n", the highlight goes on the
        // characters at positions 0, 8 and 10.
        stringToSpan.setSpan(new ForegroundColorSpan(textColor), 0, fullText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        while (matcher.find()) {
            stringToSpan.setSpan(new ForegroundColorSpan(spannedTextColor), matcher.start(),
                    matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(stringToSpan);
    }

    public void setColoredText(String fullText, int textColor) {
        Spannable stringToSpan = new SpannableString(fullText);
        stringToSpan.setSpan(new ForegroundColorSpan(textColor), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(stringToSpan);
    }

    /**
     * A non-positive max skips scaling and only sets the text at the current size.
     */
    public void setScalableText(CharSequence cs, int max) {
        if (max > 0) {
            scaleToFitView(cs, max);
        }
        setText(cs);
    }

    public void setScalableText(CharSequence cs, int max, String token) {
        if (max > 0) {
            scaleToFitView(cs, max, token);
        }
        setText(cs);
    }

    public void setScalableText(CharSequence cs, int max, String token, float textSizeRaw) {
        // The size is set in raw pixels before scaling, so shrinking starts from a known size
        // rather than from a size reduced by an earlier call.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeRaw);
        if (max > 0) {
            scaleToFitView(cs, max, token);
        }
        setText(cs);
    }

    public void scaleToFitView(CharSequence cs, int width) {
        int maxWidth = width;
        if (getMeasuredWidth() <= 0) {
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measure(w, h);
        }
        StringBuilder sb = new StringBuilder(cs.length());
        sb.append(cs);
        String text = sb.toString();
        // Check if there are paragraphs or lines in the text
        // If true, set the text to the line with maximum length
        if (text.contains("\n")) {
            String[] lines = text.split("\n");
            int maxLength = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > maxLength) {
                    text = lines[i];
                    maxLength = text.length();
                }
            }
        }
        float textWidth = getPaint().measureText(text);
        // The space available is the given width minus left and right padding.
        float availableWidth = maxWidth - (getPaddingLeft() + getPaddingRight());

        if (textWidth > availableWidth) {
            // The size drops half a pixel at a time and the text is measured again after each
            // step. For example, text at 20px that measures 210 against 200 available goes to
            // 19.5, then 19, and so on until it fits.
            do {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 0.5f);
                textWidth = getPaint().measureText(text);
            } while (textWidth > availableWidth);
        }

        // Make sure we refresh the view after we set a new size. It's on par with setText() which would be done after.
        invalidate();
    }

    /**
     * Works like the two-argument version, but lines are split on token, which split treats as a
     * regular expression: "|" would split between every character. Here a non-positive max sets
     * the text directly, and invalidate runs only when the size actually shrank.
     */
    public void scaleToFitView(final CharSequence cs, int max, String token) {
        int maxWidth = max;

        if (max <= 0) {
            setText(cs);
            return;
        }
        if (getMeasuredWidth() <= 0) {
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measure(w, h);
        }
        StringBuilder sb = new StringBuilder(cs.length());
        sb.append(cs);
        String text = sb.toString();
        // Check if there are paragraphs or lines in the text
        // If true, set the text to the line with maximum length
        if (text.contains(token)) {
            String[] lines = text.split(token);
            int maxLength = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > maxLength) {
                    text = lines[i];
                    maxLength = text.length();
                }
            }
        }
        float textWidth = getPaint().measureText(text);
        float availableWidth = maxWidth - (getPaddingLeft() + getPaddingRight());

        if (textWidth > availableWidth) {
            do {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 0.5f);
                textWidth = getPaint().measureText(text);
            } while (textWidth > availableWidth);

            // Make sure we refresh the view after we set a new size. It's on par with setText() which would be done after.
            invalidate();
        }
    }

    /**
     * Returns whether the text was set. Null is ignored. The given CharSequence is compared with a
     * String, so a plain String with the same characters counts as unchanged and is not set again.
     */
    public boolean setTextIfNotSame(CharSequence text) {
        if (text != null && !text.equals(getText().toString())) {
            setText(text);
            return true;
        }

        return false;
    }

    public void setBoldText(boolean isBold) {
        Typeface typeface = null;
        if (isBold == true) {
            typeface = FontManager.getInstance(getContext()).getFont(FontManager.FontType.BOLD);
        }
        else {
            typeface = FontManager.getInstance(getContext()).getFont(FontManager.FontType.REGULAR);
        }

        setTypeface(typeface);

    }

    public int getAutomaticFontPadding() {
        // This is the distance in pixels from the baseline to the bottom of the view, which
        // includes descent and bottom padding. Before layout getHeight is 0, so the result only
        // makes sense once the view has been laid out.
        return getHeight() - getBaseline();
    }
}
