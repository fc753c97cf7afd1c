/*
 * Stand-in for LikeButton (com.github.jd-alexander:LikeButton, not served here): a heart that a
 * tap toggles between liked and not liked, telling its listener, with no animation.
 */
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LikeButton extends ImageView {

    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.star_off);
        setOnClickListener(v -> {
            setLiked(!liked);
            if (listener != null) {
                if (liked) {
                    listener.liked(this);
                } else {
                    listener.unLiked(this);
                }
            }
        });
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
        setImageResource(liked ? android.R.drawable.star_on : android.R.drawable.star_off);
        setColorFilter(liked ? Color.RED : Color.GRAY);
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }
}
