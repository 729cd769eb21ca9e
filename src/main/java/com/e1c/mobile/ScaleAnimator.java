/*
 * Scales an IView from start to end factors on each axis through the frame's transformation
 * matrix. The scaling is about the view's pivot multiplied by pivotScale, or about the origin when
 * the pivot is (0, 0). The scaled getTransformation overload stores the scale before the standard
 * one runs. end restores the AnimationSet's saved X and Y scale and reports the end to native code
 * once.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import util.AnimMath;

public final class ScaleAnimator extends Animation implements IAnimation
{
    public IView view;

    public long callbackId;

    public float startScaleX;
    public float startScaleY;

    public float endScaleX;
    public float endScaleY;

    public float currentScaleX;
    public float currentScaleY;

    public float pivotScale;

    /**
     * One pivot buffer is shared by all instances, so frames must be computed one at a time.
     */
    public static final PointF tmpPivot = new PointF();

    @Override public final void setCallbackId(long callbackId)
    {
        this.callbackId = callbackId;
    }

    @Override public final void end(AnimationSet s, boolean endSetAnimation)
    {
        // A callbackId of 0 means the end was already reported; resetting it keeps repeated calls
        // from restoring or reporting again.
        if (callbackId != 0)
        {
            View v = (View) s.view;

            v.setScaleX(s.savedScaleX);
            v.setScaleY(s.savedScaleY);
            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            callbackId = 0;
        }
    }

    @Override public final boolean isLooping() { return false; }

    /**
     * Type bit 64, distinct from position's 16 and rotation's 32.
     */
    @Override public final int getAnimationType() { return 1 << 6; }

    @Override public final boolean getTransformation(long currentTime, Transformation outTransformation, float scale)
    {
        // Stored before delegating, because applyTransformation runs inside getTransformation and
        // reads pivotScale.
        pivotScale = scale;
        return getTransformation(currentTime, outTransformation);
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        final PointF pivot = tmpPivot;
        view.getPivot(pivot);

        final float startScaleX = this.startScaleX, endScaleX = this.endScaleX;
        // When both start and end are 1 on an axis, that axis stays exactly 1 with no
        // interpolation; otherwise each axis is interpolated on its own.
        final float scaleX = startScaleX == 1f && endScaleX == 1f ? 1f : AnimMath.interpolate(endScaleX, startScaleX, interpolatedTime, startScaleX);

        final float startScaleY = this.startScaleY, endScaleY = this.endScaleY;
        final float scaleY = startScaleY == 1f && endScaleY == 1f ? 1f : AnimMath.interpolate(endScaleY, startScaleY, interpolatedTime, startScaleY);

        // A pivot of (0, 0) scales about the origin; otherwise the pivot is multiplied by
        // pivotScale, e.g. a pivot (40, 10) at scale 3 scales about (120, 30).
        if (pivot.x == 0 && pivot.y == 0)
            transformation.getMatrix().setScale(scaleX, scaleY);
        else
            transformation.getMatrix().setScale(scaleX, scaleY, pivot.x * pivotScale, pivotScale * pivot.y);

        currentScaleX = scaleX;
        currentScaleY = scaleY;
    }
}
