/*
 * Declares torch control: switching the torch on or off, and asking whether a flash is there.
 */
package com.e1c.mobile;

public interface ITorch
{
    void setTorchEnabled(boolean enable);

    boolean hasFlash();
}
