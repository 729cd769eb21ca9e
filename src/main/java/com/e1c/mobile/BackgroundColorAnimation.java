package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import util.AnimMath;

/**
 * Moves an IView's background color from startColor to endColor, each ARGB channel on its own.
 */
public final class BackgroundColorAnimation extends Animation implements IAnimation
{
    public final IView view;

    public final int startColor;

    public final int endColor;

    public long callbackId;

    public BackgroundColorAnimation(int startColor, int endColor, IView view)
    {
        this.startColor = startColor;
        this.endColor = endColor;
        this.view = view;
    }

    @Override public final void setCallbackId(long callbackId)
    {
        this.callbackId = callbackId;
    }

    @Override public final void end(AnimationSet s, boolean endSetAnimation)
    {
        if (callbackId != 0)
        {
            s.view.setBackgroundColor(s.savedBackgroundColor);

            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            callbackId = 0;
        }
    }

    @Override public final boolean isLooping() { return false; }

    @Override public final int getAnimationType() { return 2; }

    @Override
    public final boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int from = (startColor >>> shift) & 0xff, to = (endColor >>> shift) & 0xff;
            color |= Math.round(AnimMath.interpolate(to, from, interpolatedTime, from)) << shift;
        }
        view.setBackgroundColor(color);
    }
}
