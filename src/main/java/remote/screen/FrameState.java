/*
 * Renderer, remote region and last bitmap, handed together to the session manager.
 */
package remote.screen;

import android.graphics.Bitmap;

public class FrameState {
    public ScreenRenderer renderer;
    public ScreenRegion region;
    public Bitmap bitmap;
}
