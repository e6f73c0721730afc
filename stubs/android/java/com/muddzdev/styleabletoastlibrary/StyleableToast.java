/*
 * Stand-in for the StyleableToast library (com.muddzdev:styleabletoast 2.x), which is not served
 * here. It has only the members the app calls and shows the text through android.widget.Toast;
 * the style settings are kept but not drawn.
 */
package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.widget.Toast;

public class StyleableToast {

    private StyleableToast() {
    }

    public static class Builder {
        private final Context context;
        private String text = "";
        private int textColor;
        private int backgroundColor;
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
            Toast.makeText(context, text, length).show();
        }
    }
}
