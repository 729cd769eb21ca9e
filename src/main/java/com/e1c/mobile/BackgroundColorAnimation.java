/*
 * Gives ColorAnimation's per-channel blend its target, the view's background color. On end it
 * restores the background color the AnimationSet saved, then reports the end to the engine once.
 */
package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Moves an IView's background color.
 */
public final class BackgroundColorAnimation extends ColorAnimation
{
    public BackgroundColorAnimation(int startColor, int endColor, IView view)
    {
        super(startColor, endColor, view);
    }

    @Override public final void apply(int color)
    {
        view.setBackgroundColor(color);
    }

    @Override public final void end(AnimationSet s, boolean endSetAnimation)
    {
        if (callbackId != 0)
        {
            s.view.setBackgroundColor(s.savedBackgroundColor);

            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            // Cleared so that a repeated end reports nothing.
            callbackId = 0;
        }
    }

    @Override public final int getAnimationType() { return 2; }
}
