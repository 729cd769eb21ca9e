package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * A child animation of AnimationSet: its type bit, its native callback id and its end.
 */
public interface IAnimation
{
    void setCallbackId(long callbackId);

    /** Restores the property that the set saved and reports the end once. */
    void end(AnimationSet s, boolean endSetAnimation);

    boolean isLooping();

    int getAnimationType();
}
