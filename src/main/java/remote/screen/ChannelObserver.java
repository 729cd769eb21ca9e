/*
 * Routes data channel events into a session. When the channel opens, it sends a keep-alive. Each
 * incoming message is copied and queued on the message worker as an IncomingMessageTask.
 */
package remote.screen;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public class ChannelObserver implements DataChannel.Observer {
    public final ScreenShareSession session;
    public final DataChannel channel;
    public ChannelObserver(ScreenShareSession session, DataChannel channel) {
        this.session = session;
        this.channel = channel;
    }

    @Override
    public void onStateChange() {
        if (channel.state() == DataChannel.State.OPEN) {
            // The keep-alive carries flag bit 0, which the receiving IncomingMessageTask treats as
            // the peer being ready.
            session.sendKeepAlive();
        } else if (session.channel.state() == DataChannel.State.CLOSED) {
            // The session takes no action when the channel closes
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data;

        // Messages shorter than the 2-byte group plus 2-byte id header are dropped. The rest are
        // copied into a fresh array, so the queued task owns its bytes.
        if (data.limit() >= 4) {
            byte[] bdata = new byte[data.remaining()];
            data.get(bdata);
            WorkerThreads.messages.execute(new IncomingMessageTask(session, ByteBuffer.wrap(bdata)));
        }
    }

    @Override
    public void onBufferedAmountChange(long l) {

    }
}
