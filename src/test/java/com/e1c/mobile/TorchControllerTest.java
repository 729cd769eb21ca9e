/*
 * Checks TorchController against Robolectric's camera and package manager. Flash support follows
 * the FEATURE_CAMERA_FLASH system feature, enabling opens a camera in torch mode with its preview
 * running, enabling again keeps that same camera, and disabling releases it.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorchControllerTest
{
    /** The torch is the camera in torch mode with its preview running, until disabled. */
    @Test
    public void enablesAndDisablesTheTorch()
    {
        Robolectric.buildActivity(App.class).setup();
        TorchController torch = new TorchController();
        // Robolectric reports no flash feature until it is set just below.
        assertFalse(torch.hasFlash());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        assertTrue(torch.hasFlash());

        torch.setTorchEnabled(true);
        // The camera field is read directly; the assertSame after the second enable shows that no
        // second camera was opened.
        Camera camera = (Camera) torch.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        torch.setTorchEnabled(true);
        assertSame(camera, torch.camera);

        torch.setTorchEnabled(false);
        assertNull(torch.camera);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
    }
}
