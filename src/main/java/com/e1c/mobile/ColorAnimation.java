/*
 * Splits the start and end colors into their four 8-bit channels, blends each channel linearly at
 * the interpolated time, rounds it and packs the result back into one int. The subclass's apply
 * then shows that int on its property. Subclasses supply apply, end and the type bit; this class
 * holds the view, both colors and the callback id.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import util.AnimMath;

/**
 * Moves a color of an IView from startColor to endColor, each ARGB channel on its own.
 */
public abstract class ColorAnimation extends Animation implements IAnimation
{
    public final IView view;

    public final int startColor;

    public final int endColor;

    public long callbackId;

    public ColorAnimation(int startColor, int endColor, IView view)
    {
        this.startColor = startColor;
        this.endColor = endColor;
        this.view = view;
    }

    /** Shows the color of the current frame. */
    public abstract void apply(int color);

    @Override public final void setCallbackId(long callbackId)
    {
        this.callbackId = callbackId;
    }

    @Override public final boolean isLooping() { return false; }

    @Override
    public final boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        int color = 0;
        // Shifts 0, 8, 16 and 24 take blue, green, red and alpha in turn; the >>> shift keeps
        // alpha's sign bit from spreading into the masked byte.
        for (int shift = 0; shift < 32; shift += 8)
        {
            int from = (startColor >>> shift) & 0xff, to = (endColor >>> shift) & 0xff;
            // Example: a channel going from 0x00 to 0xff at time 0.5 gives 255 * 0.5 = 127.5,
            // rounded to 128 (0x80).
            color |= Math.round(AnimMath.interpolate(to, from, interpolatedTime, from)) << shift;
        }
        apply(color);
    }
}
