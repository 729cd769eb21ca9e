/*
 * Switches the device flash on and off as a torch through the legacy Camera API. Enabling opens
 * the default camera, sets infinity focus and torch flash mode, and starts a preview on an
 * offscreen SurfaceTexture, keeping the camera in a field. Disabling stops the preview and
 * releases the camera.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class TorchController implements ITorch
{
    public Object camera;

    @Override public void setTorchEnabled(boolean enable)
    {
        if (enable)
        {
            // While a camera is held, another enable call does nothing.
            if (camera != null)
                return;

            Camera camera = Camera.open();
            this.camera = camera;
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            camera.setParameters(params);
            try
            {
                // The preview target is a new SurfaceTexture; if setting it fails, the error is
                // only logged and the preview is still started.
                camera.setPreviewTexture(new SurfaceTexture(0));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            camera.startPreview();

            String manufacturer = Build.MANUFACTURER;
            // For one manufacturer, matched with a lower- or upper-case first letter, an autofocus
            // pass is also started, with a callback that ignores its result.
            if (manufacturer.contains("samsung") || manufacturer.contains("Samsung"))
                camera.autoFocus(new NoOpAutoFocusCallback());
        }
        else
        {
            Camera camera = (Camera) this.camera;
            // Disabling when no camera is held does nothing.
            if (camera != null)
            {
                camera.stopPreview();
                camera.release();
                this.camera = null;
            }
        }
    }

    @Override public boolean hasFlash()
    {
        // Reports only whether the device has a camera flash, whether or not a camera is open.
        return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public String getStringAt(int index)
    {
        return (String) ((Object[]) camera)[index];
    }
}
