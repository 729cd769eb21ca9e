/*
 * Moves an IView from a start position to an end position by setting its position on every frame,
 * without any matrix change. currentX and currentY keep the last values applied. end runs once per
 * native callback id. It puts the view at the AnimationSet's stored position and then reports the
 * end to native code.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import util.AnimMath;

public final class PositionAnimation extends Animation implements IAnimation
{
    public long callbackId;

    public IView view;

    public float startX;
    public float startY;

    public float endX;
    public float endY;

    public float currentX;
    public float currentY;

    public final void setCallbackId(long callbackId)
    {
        this.callbackId = callbackId;
    }

    public final void end(AnimationSet s, boolean endSetAnimation)
    {
        // A callbackId of 0 means the end was already reported; resetting it to 0 afterwards makes
        // repeated end calls do nothing.
        if (callbackId != 0)
        {
            s.view.setPosition(s.positionX, s.positionY);

            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            callbackId = 0;
        }
    }

    public final boolean isLooping()
    {
        return false;
    }

    public final int getAnimationType()
    {
        // Type bit 16, distinct from rotation's 32 and scale's 64.
        return 1 << 4;
    }

    @Override
    public final boolean willChangeTransformationMatrix()
    {
        // Position changes go through setPosition, so the frame's matrix stays untouched.
        return false;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        currentX = AnimMath.interpolate(endX, startX, interpolatedTime, startX);
        currentY = AnimMath.interpolate(endY, startY, interpolatedTime, startY);
        view.setPosition(currentX, currentY);
    }
}
