/*
 * Stand-in for Ryan Harter's android-tooltips ToolTipLayout (not served here): a frame that shows
 * a tooltip's content below (or above, for Gravity.TOP) its anchor; a tap on the frame clears it.
 */
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ToolTipLayout extends FrameLayout {

    public ToolTipLayout(Context context) {
        this(context, null);
    }

    public ToolTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> removeAllViews());
    }

    public void addTooltip(ToolTip tip) {
        removeAllViews();
        int[] anchorAt = new int[2];
        int[] ownAt = new int[2];
        tip.anchor.getLocationInWindow(anchorAt);
        getLocationInWindow(ownAt);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = anchorAt[0] - ownAt[0];
        params.topMargin = tip.gravity == Gravity.TOP ? anchorAt[1] - ownAt[1] - tip.offset
                : anchorAt[1] - ownAt[1] + tip.anchor.getHeight() + tip.offset;
        if (ViewGroup.class.isInstance(tip.content.getParent())) {
            ((ViewGroup) tip.content.getParent()).removeView(tip.content);
        }
        tip.content.setBackgroundColor(tip.backgroundColor);
        addView(tip.content, params);
    }
}
