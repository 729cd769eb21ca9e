package com.e1c.mobile;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Shows frames on a UIView in turn. durations holds each frame's end time within one cycle, as
 * AnimationSet.setFrameAnimation leaves it. It has no type bit of its own and loops.
 */
public final class FrameAnimation extends Animation implements IAnimation
{
    public long callbackId;

    public UIView view;

    public Bitmap[] frames;

    public int[] durations;

    @Override public final void setCallbackId(long callbackId)
    {
        this.callbackId = callbackId;
    }

    @Override public final void end(AnimationSet s, boolean endSetAnimation)
    {
        if (callbackId != 0)
        {
            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            callbackId = 0;
        }
    }

    @Override public final boolean isLooping() { return true; }

    @Override public final int getAnimationType() { return 0; }

    @Override
    public final boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        long time = (long) (interpolatedTime * getDuration());
        int i = 0;
        while (i < durations.length - 1 && time >= durations[i])
            i++;
        if (view.frame != frames[i])
            view.setFrame(frames[i]);
    }
}
