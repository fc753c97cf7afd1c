/*
 * Builds a fresh pair of TranslateAnimations for each flip and installs them on the ViewAnimator
 * just before showNext, so the animations that play are those of this call's direction. Offsets
 * are fractions of the parent's size. The incoming child starts one parent width or height
 * off-screen and ends at 0. The outgoing child moves from 0 to one parent size on the opposite
 * side.
 */
package ui;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator to its next child: the new child slides in and the old one slides out in
 * the given direction.
 */
public class AnimationHelper {

    /** The way the views move: BOTTOM_TOP moves them up, TOP_BOTTOM down, and so on. */
    public enum Direction {
        LEFT_RIGHT, RIGHT_LEFT, TOP_BOTTOM, BOTTOM_TOP
    }

    /**
     * Milliseconds, shared by the in and out animations so they end together.
     */
    private static final long DURATION = 500;

    public static void animate(ViewAnimator viewAnimator, Direction direction) {
        viewAnimator.setInAnimation(inAnimation(direction));
        viewAnimator.setOutAnimation(outAnimation(direction));
        viewAnimator.showNext();
    }

    private static Animation inAnimation(Direction direction) {
        float fromX = 0f, fromY = 0f;
        // A null direction throws NullPointerException here; each of the four constants sets
        // exactly one offset.
        switch (direction) {
            case LEFT_RIGHT:
                // For LEFT_RIGHT the new child enters from -1, one parent width to the left, and
                // the old one leaves to +1.
                fromX = -1f;
                break;
            case RIGHT_LEFT:
                fromX = 1f;
                break;
            case TOP_BOTTOM:
                fromY = -1f;
                break;
            case BOTTOM_TOP:
                fromY = 1f;
                break;
        }
        return translate(fromX, 0f, fromY, 0f);
    }

    private static Animation outAnimation(Direction direction) {
        float toX = 0f, toY = 0f;
        switch (direction) {
            case LEFT_RIGHT:
                toX = 1f;
                break;
            case RIGHT_LEFT:
                toX = -1f;
                break;
            case TOP_BOTTOM:
                toY = 1f;
                break;
            case BOTTOM_TOP:
                toY = -1f;
                break;
        }
        return translate(0f, toX, 0f, toY);
    }

    private static Animation translate(float fromX, float toX, float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, fromY,
                Animation.RELATIVE_TO_PARENT, toY);
        animation.setDuration(DURATION);
        return animation;
    }
}
