/*
 * Pairs a native long handle with a TorchController instance.
 */
package com.e1c.mobile;

public final class TorchState
{
    public long handle;

    public TorchController torch;
}
