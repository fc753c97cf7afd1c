/*
 * Stand-in for Ryan Harter's android-tooltips ToolTip (not served here): the builder members the
 * app calls, holding an anchor view and a content view to show beside it.
 */
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.view.View;

public class ToolTip {

    final View anchor;
    final View content;
    final int backgroundColor;
    final int gravity;
    final int offset;

    private ToolTip(Builder b) {
        anchor = b.anchor;
        content = b.content;
        backgroundColor = b.backgroundColor;
        gravity = b.gravity;
        offset = b.offset;
    }

    public static class Builder {
        private View anchor;
        private View content;
        private int backgroundColor;
        private int gravity;
        private int offset;

        public Builder(Context context) {
        }

        public Builder anchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder contentView(View content) {
            this.content = content;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
