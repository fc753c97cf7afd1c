/*
 * Stand-in for a tooltip library (Android Simple Tooltip, not served here), with the builder
 * members as the app calls them: a popup window holding the given layout, its text view set to the
 * text, shown at the anchor.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final PopupWindow window;
    private final View anchor;
    private final int gravity;

    private SimpleTooltip(Builder b) {
        View content = LayoutInflater.from(b.context).inflate(b.layoutId, null);
        TextView text = content.findViewById(b.textId);
        text.setText(b.text);
        text.setTextColor(b.textColor);
        content.setBackgroundColor(b.backgroundColor);
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(!b.outsideTouch);
        window.setBackgroundDrawable(new ColorDrawable(b.borderColor));
        content.setOnClickListener(v -> window.dismiss());
        anchor = b.anchor;
        gravity = b.gravity;
    }

    public void show() {
        if (gravity == Gravity.TOP) {
            window.showAsDropDown(anchor, 0, -anchor.getHeight() * 2);
        } else {
            window.showAsDropDown(anchor);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int gravity;
        private int backgroundColor;
        private int textColor;
        private int borderColor;
        private int layoutId;
        private int textId;
        private CharSequence text;
        private boolean outsideTouch;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder borderColor(int color) {
            this.borderColor = color;
            return this;
        }

        public Builder contentLayout(int layoutId, int textId) {
            this.layoutId = layoutId;
            this.textId = textId;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * The flag is ignored and no arrow is ever drawn, whereas Android Simple Tooltip draws an
         * arrow pointing at the anchor.
         */
        public Builder arrow(boolean arrow) {
            return this;
        }

        /** When true, a touch outside keeps the tooltip open. */
        public Builder outsideTouch(boolean outsideTouch) {
            this.outsideTouch = outsideTouch;
            return this;
        }

        public Builder roundCorners(boolean round) {
            return this;
        }

        public SimpleTooltip create() {
            return new SimpleTooltip(this);
        }
    }
}
