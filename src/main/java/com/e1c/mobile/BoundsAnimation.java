/*
 * Each frame blends all four edges linearly from start to end at the interpolated time. It keeps
 * them in the current fields and lays the view out with them directly, so the Transformation is
 * left untouched. Ending restores the bounds the AnimationSet saved and reports to the engine
 * once, clearing callbackId.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import util.AnimMath;

/**
 * Moves an IView's edges from the start bounds to the end bounds, pushing each frame's bounds to
 * the view.
 */
public final class BoundsAnimation extends Animation implements IAnimation
{
    public long callbackId;

    public IView view;

    public float startLeft, startTop, startRight, startBottom;

    public float endLeft, endTop, endRight, endBottom;

    public float currentLeft, currentTop, currentRight, currentBottom;

    @Override public final void setCallbackId(long callbackId)
    {
        this.callbackId = callbackId;
    }

    @Override public final void end(AnimationSet s, boolean endSetAnimation)
    {
        if (callbackId != 0)
        {
            s.view.setBounds(s.boundsLeft, s.boundsTop, s.boundsRight, s.boundsBottom);

            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            callbackId = 0;
        }
    }

    @Override public final boolean isLooping() { return false; }

    /**
     * Type bit 8, after the alpha, background and border bits 1, 2 and 4.
     */
    @Override public final int getAnimationType() { return 1 << 3; }

    @Override
    public final boolean willChangeTransformationMatrix()
    {
        // False because the movement is done through the view's layout, not through the
        // transformation's matrix.
        return false;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        // Example: startLeft 10, endLeft 50 and interpolatedTime 0.25 give (50 - 10) * 0.25 + 10 =
        // 20. UIView's setBounds then rounds each edge to whole pixels.
        currentLeft = AnimMath.interpolate(endLeft, startLeft, interpolatedTime, startLeft);
        currentTop = AnimMath.interpolate(endTop, startTop, interpolatedTime, startTop);
        currentRight = AnimMath.interpolate(endRight, startRight, interpolatedTime, startRight);
        currentBottom = AnimMath.interpolate(endBottom, startBottom, interpolatedTime, startBottom);
        view.setBounds(currentLeft, currentTop, currentRight, currentBottom);
    }
}
