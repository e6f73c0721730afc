/*
 * Stand-in for the StyleableToast library (com.muddzdev:styleabletoast 2.x), which is not served
 * here. It has only the members the app calls and shows the text through android.widget.Toast,
 * as a TextView drawn with the chosen colours, corner radius, bold text and end icon.
 */
package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class StyleableToast {

    private StyleableToast() {
    }

    public static class Builder {
        private final Context context;
        private String text = "";
        private int textColor = 0xFFFFFFFF;
        private int backgroundColor = 0xFF555555;
        private int cornerRadius = -1;
        private boolean textBold;
        private int iconEnd;
        private int length = Toast.LENGTH_SHORT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * @param cornerRadius the radius in dp
         */
        public Builder cornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder textBold() {
            this.textBold = true;
            return this;
        }

        public Builder iconEnd(int iconEnd) {
            this.iconEnd = iconEnd;
            return this;
        }

        public Builder length(int length) {
            this.length = length;
            return this;
        }

        public void show() {
            Toast toast = Toast.makeText(context, text, length);
            toast.setView(createView());
            toast.show();
        }

        private TextView createView() {
            float density = context.getResources().getDisplayMetrics().density;
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            if (cornerRadius >= 0) {
                background.setCornerRadius(cornerRadius * density);
            }
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(textColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setGravity(Gravity.CENTER_VERTICAL);
            if (textBold) {
                view.setTypeface(view.getTypeface(), Typeface.BOLD);
            }
            if (iconEnd != 0) {
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconEnd, 0);
                view.setCompoundDrawablePadding((int) (8 * density));
            }
            int padding = (int) (16 * density);
            view.setPadding(padding, padding / 2, padding, padding / 2);
            view.setBackground(background);
            return view;
        }
    }
}
