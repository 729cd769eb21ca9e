/*
 * Gives ColorAnimation's per-channel blend its target, the view's border color. On end it restores
 * the border color the AnimationSet saved, then reports the end to the engine once.
 */
package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Moves an IView's border color.
 */
public final class BorderColorAnimation extends ColorAnimation
{
    public BorderColorAnimation(int startColor, int endColor, IView view)
    {
        super(startColor, endColor, view);
    }

    @Override public final void apply(int color)
    {
        view.setBorderColor(color);
    }

    @Override public final void end(AnimationSet s, boolean endSetAnimation)
    {
        if (callbackId != 0)
        {
            s.view.setBorderColor(s.savedBorderColor);

            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            // Cleared so that a repeated end reports nothing.
            callbackId = 0;
        }
    }

    @Override public final int getAnimationType() { return 4; }
}
