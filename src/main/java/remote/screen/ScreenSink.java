/*
 * Operations a capture source uses to size, feed and stop a viewer session.
 */
package remote.screen;

import java.util.List;

public interface ScreenSink {
    boolean isReady();

    void requestUpdate();

    void updateBlocks(List<ScreenBlock> blocks, short reqId, int ts);

    void setScreenSize(short w, short h);

    void stop();
}
