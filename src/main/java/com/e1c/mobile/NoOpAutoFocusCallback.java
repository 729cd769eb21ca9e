/*
 * Auto-focus callback that ignores the result; the torch passes it to autoFocus.
 */
package com.e1c.mobile;

import android.hardware.Camera;

public final class NoOpAutoFocusCallback implements Camera.AutoFocusCallback
{
    @Override public final void onAutoFocus(boolean success, Camera camera) {}
}
