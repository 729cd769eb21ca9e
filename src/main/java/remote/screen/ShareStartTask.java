/*
 * Runs on the message worker to begin viewing a remote region. If the session still has a remote
 * region, it records that region's id as the current channel, resizes the canvas, marks the frame
 * state for the manager, and asks the peer to start.
 */
package remote.screen;

import java.nio.ByteBuffer;

public final class ShareStartTask implements Runnable {
    public final ScreenShareSession session;
    public final ScreenRegion region;
    public final short regionId;

    public ShareStartTask(ScreenShareSession session, ScreenRegion region, short regionId) {
        this.session = session;
        this.region = region;
        this.regionId = regionId;
    }

    @Override
    public final void run() {
        if (session.remoteRegion.id != 0) {
            session.currentId = region.id;
            session.frameState.region = region;
            session.canvas.resize(region.width, region.height);
            session.sendPending = true;

            // Message 4096 carries the region id; the peer sets acked and ready when it matches
            // the peer's local region.
            ByteBuffer buf = ByteBuffer.allocateDirect(6);
            buf.putShort((short) 7169);
            buf.putShort((short) 4096);
            buf.putShort(regionId);
            session.send(buf);
        }
    }
}
