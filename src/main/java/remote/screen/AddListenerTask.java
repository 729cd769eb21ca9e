/*
 * Registers a session as a sink of a screen capture source and, when that source is already
 * capturing, seeds the session with the source's current frame.
 */
package remote.screen;

public final class AddListenerTask implements Runnable {
    public final ScreenShareSession session;
    public final ScreenSource listener;

    public AddListenerTask(ScreenShareSession session, ScreenSource listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public final void run() {

        // Assumes the listener is a ScreenCaptureSource; the contains check keeps a session from
        // being added to sinks twice.
        ScreenCaptureSource screenReceiver = (ScreenCaptureSource) listener;
        if (!screenReceiver.sinks.contains(session)) {
            screenReceiver.sinks.add(session);
            if (screenReceiver.active) {
                // Marks the session dirty; without this, updateBlocks would return early and send
                // nothing.
                session.requestUpdate();
                if (screenReceiver.frame != null) {
                    session.setScreenSize(
                            (short) screenReceiver.frame.getWidth(),
                            (short) screenReceiver.frame.getHeight());
                    session.updateBlocks(screenReceiver.blocks,
                            screenReceiver.requestId,
                            screenReceiver.timestamp);
                }
            }
        }
    }
}
