/*
 * Gives read access to an animation's type code, native callback id and callback.
 */
package com.e1c.mobile;

import java.util.function.Consumer;

public interface AnimationHandle
{
    int getAnimationType();

    long getCallbackId();

    Consumer getCallback();
}
