/*
 * Runs on the screen worker after the viewer acks the local region. If the session is still a sink
 * of an active source that holds a frame, it rebuilds the tile grid at that frame's size and
 * offers the source's blocks, which go out only if the session is still dirty.
 */
package remote.screen;

public final class NotifyReadyTask implements Runnable {
    public final ScreenShareSession session;

    public NotifyReadyTask(ScreenShareSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        ScreenCaptureSource screenReceiver = (ScreenCaptureSource) session.owner;
        if (screenReceiver.sinks.contains(session)) {
            if (screenReceiver.active) {
                if (screenReceiver.frame != null) {
                    session.setScreenSize((short) screenReceiver.frame.getWidth(), (short) screenReceiver.frame.getHeight());
                    session.updateBlocks(screenReceiver.blocks, screenReceiver.requestId, screenReceiver.timestamp);
                }
            }
        }
    }
}
