/*
 * Computes each frame's alpha as a straight-line blend from startAlpha to endAlpha at the
 * interpolated time and gives it to the platform's Transformation instead of setting it on the
 * view. When the set ends it, the view's alpha goes back to the value the AnimationSet saved, and
 * the engine is told once through the callback id.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import util.AnimMath;

/**
 * Fades an IView from startAlpha to endAlpha through the transformation's alpha.
 */
public final class AlphaAnimation extends Animation implements IAnimation
{
    public long callbackId;

    public float startAlpha;

    public float endAlpha;

    public float currentAlpha;

    @Override public final void setCallbackId(long callbackId)
    {
        this.callbackId = callbackId;
    }

    @Override public final void end(AnimationSet s, boolean endSetAnimation)
    {
        // The alpha saved in the set is restored before the end is reported, once.
        if (callbackId != 0)
        {
            ((View) s.view).setAlpha(s.savedAlpha);

            UIView.NativeOnAnimationEnd(callbackId, endSetAnimation);
            // Clearing the id turns a second end call into a no-op, so the engine hears of this
            // animation's end only once.
            callbackId = 0;
        }
    }

    @Override public final boolean isLooping() { return false; }

    /**
     * Type bit 1, apart from the 2, 4 and 8 of the background, border and bounds animations.
     */
    @Override public final int getAnimationType() { return 1; }

    @Override
    public final boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        // Example: startAlpha 0.2, endAlpha 1 and interpolatedTime 0.5 give (1 - 0.2) * 0.5 + 0.2
        // = 0.6.
        currentAlpha = AnimMath.interpolate(endAlpha, startAlpha, interpolatedTime, startAlpha);
        transformation.setAlpha(currentAlpha);
    }
}
