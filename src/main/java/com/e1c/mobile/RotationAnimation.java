/*
 * Rotates an IView from startAngle to endAngle through the frame's transformation matrix. The turn
 * is about the view's pivot, scaled by pivotScale, or about the origin when the pivot is (0, 0).
 * The scaled getTransformation overload records the scale before running the standard one. end
 * restores the AnimationSet's saved rotation and reports the end to native code once.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import util.AnimMath;

public final class RotationAnimation extends Animation implements IAnimation
{
    public IView view;

    public long callbackId;

    public float startAngle;

    public float currentAngle;

    public float endAngle;

    public float pivotScale;

    /**
     * One pivot buffer is shared by all instances, so applyTransformation relies on frames being
     * computed one at a time.
     */
    public static final PointF tmpPivot = new PointF();

    public final  void setCallbackId(long callbackId) { this.callbackId = callbackId; }

    public final boolean isLooping() { return false; }

    /**
     * Type bit 32, distinct from position's 16 and scale's 64.
     */
    public final int getAnimationType() { return 1 << 5; }

    public final void end(AnimationSet s, boolean endSetAnimation)
    {
        // A callbackId of 0 means the end was already reported; clearing it makes later calls do
        // nothing.
        if (this.callbackId != 0)
        {
            ((View) s.view).setRotation(s.savedRotation);

            UIView.NativeOnAnimationEnd(this.callbackId, endSetAnimation);
            this.callbackId = 0;
        }
    }

    public final boolean getTransformation(long currentTime, Transformation outTransformation, float scale)
    {
        // The scale must be stored first, because applyTransformation runs from inside
        // getTransformation and reads pivotScale.
        pivotScale = scale;
        return getTransformation(currentTime, outTransformation);
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        final float angle = AnimMath.interpolate(endAngle, startAngle, interpolatedTime, startAngle);
        view.getPivot(tmpPivot);
        // A pivot of (0, 0) rotates about the origin; otherwise the pivot is multiplied by
        // pivotScale, e.g. a pivot (50, 20) at scale 2 rotates about (100, 40).
        if (tmpPivot.x == 0 && tmpPivot.y == 0)
        {
            transformation.getMatrix().setRotate(angle);
        }
        else
        {
            transformation.getMatrix().setRotate(angle, tmpPivot.x * pivotScale, tmpPivot.y * pivotScale);
        }
        currentAngle = angle;
    }
}
