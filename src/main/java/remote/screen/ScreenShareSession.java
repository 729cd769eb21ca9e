/*
 * Handles both ends of a screen-sharing data channel for one session. As sender, it keeps a grid
 * of 128-pixel tiles and announces its local region. It sends each frame as a header followed by
 * one message per changed tile, then waits for the viewer's frame-done before sending again. As
 * viewer, it holds the remote region, canvas and frame counters that IncomingMessageTask updates.
 * 7169 equals 0x1C01, the share-screen group.
 */
package remote.screen;

import com.e1c.mobile.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;

public class ScreenShareSession implements ScreenShareControl, ScreenSink {
    public int sessionId;
    public SessionHost host;

    public DataChannel channel;

    /**
     * Set when the peer's keep-alive flag arrives; sendRegion sends nothing before then.
     */
    public boolean peerReady = false;
    public ScreenRegion remoteRegion = new ScreenRegion();

    public boolean sendPending = true;

    public FrameCanvas canvas = new FrameCanvas();
    public FrameState frameState = new FrameState();
    /**
     * The remote channel being viewed, set by ShareStartTask and reset to 0 on a remote stop;
     * frameSeq and pendingBlocks track the frame in progress.
     */
    public short currentId;
    public short frameSeq;
    public short pendingBlocks;

    /**
     * Set by requestUpdate and cleared by stop; updateBlocks does nothing while it is false.
     */
    public boolean dirty = false;
    /**
     * acked means the viewer accepted the local region; ready means the viewer may take the next
     * frame, and it is cleared after each frame is sent.
     */
    public boolean acked = false;
    public ScreenRegion localRegion = new ScreenRegion();
    public short width = 0, height = 0;
    public boolean ready = false;
    /**
     * blocksPending means tiles are stored but not yet sent; regionChanged means a resize message
     * must precede the next frame.
     */
    public boolean blocksPending = false;
    public boolean regionChanged = false;
    public int timestamp = 0;
    public short requestId = 0;
    public List<ScreenBlock> blocks = new ArrayList<>();

    public ScreenSource owner;

    /**
     * Shared by all sessions and pre-incremented, so local region ids start at 1 and 0 can mean no
     * region.
     */
    public static short idCounter = 0;

    public ScreenShareSession(int session) {
        this.sessionId = session;
    }

    @Override
    public boolean isReady() {
        return (acked && ready) || localRegion.id == 0;
    }

    @Override
    public void requestUpdate() {
        dirty = true;
    }

    @Override
    public void updateBlocks(List<ScreenBlock> blocks, short reqId, int ts) {
        if (!dirty) {
            return;
        }
        requestId = reqId;
        timestamp = ts;

        // The first update creates the local region from the current size and screen dpi, then
        // announces it. regionChanged is cleared because that announcement already carries the
        // size.
        if (this.localRegion.id == 0) {
            this.localRegion = new ScreenRegion(++idCounter, width, height, (short) Utils.getScreenDpi(), (byte) 0);
            this.regionChanged = false;
            this.sendRegion(this.localRegion);
        }

        for (ScreenBlock block : blocks) {
            // Tiles map row-major onto the grid from setScreenSize, which must run first. Example:
            // width 300 gives 3 columns, so a tile at (256, 128) lands at index 1*3+2 = 5.
            int hCountBlocks = (int) Math.ceil((double) width / 128.0d);
            int y = block.blockY / 128;
            int x = block.blockX / 128;
            ScreenBlock b = this.blocks.get(y * hCountBlocks + x);
            b.blockX = block.blockX;
            b.blockY = block.blockY;
            b.data = block.data;
        }

        this.blocksPending = true;
        sendPendingBlocks();
    }

    public final void sendPendingBlocks() {
        // Returns until the viewer is ready; stored tiles wait and are sent when frame-done
        // arrives.
        if (!ready) {
            return;
        }
        if (!blocksPending) {
            return;
        }
        // A size change since the last frame is sent first, as message 4 of 12 bytes, so the
        // viewer resizes its canvas before drawing.
        if (regionChanged) {
            localRegion.width = width;
            localRegion.height = height;
            regionChanged = false;
            ByteBuffer buf = ByteBuffer.allocateDirect(12);
            buf.putShort((short) 7169);
            buf.putShort((short) 4);
            buf.putShort(localRegion.id);
            buf.putShort(localRegion.width);
            buf.putShort(localRegion.height);
            buf.putShort(localRegion.dpi);
            send(buf);
        }
        int blocksCnt = 0;
        for (ScreenBlock block : blocks) {
            if (block.data != null) {
                blocksCnt++;
            }
        }
        // Cleared before sending, so the next frame waits for the viewer's frame-done (4098).
        ready = false;
        short chan = localRegion.id;
        // Frame header: region, request, timestamp, block count
        ByteBuffer buf = ByteBuffer.allocateDirect(14);
        buf.putShort((short) 7169);
        buf.putShort((short) 2);
        buf.putShort(chan);
        buf.putShort(requestId);
        buf.putInt(timestamp);
        buf.putShort((short) blocksCnt);
        send(buf);
        for (ScreenBlock block : blocks) {
            if (block.data != null) {
                ByteBuffer bytes = ByteBuffer.wrap(block.data);
                // One block: region, request, position, length, image data
                ByteBuffer sbuf = ByteBuffer.allocateDirect(16 + bytes.capacity());
                sbuf.putShort((short) 7169);
                sbuf.putShort((short) 3);
                sbuf.putShort(localRegion.id);
                sbuf.putShort(requestId);
                sbuf.putShort(block.blockX);
                sbuf.putShort(block.blockY);
                sbuf.putInt(bytes.capacity());
                ((Buffer) bytes).rewind();
                sbuf.put(bytes);
                send(sbuf);
                // Sent tiles are emptied, so the next frame carries only tiles updated since.
                block.data = null;
            }
        }
        blocksPending = false;
    }

    @Override
    public void setListener(ScreenSource listener) {
        // Moves the session from its old source to the new one through tasks on the screen worker;
        // a null listener only queues the removal.
        if (this.owner != null) {
            WorkerThreads.screen.execute(new RemoveListenerTask(this, owner));
        }
        if (listener != null) {
            this.owner = listener;
            WorkerThreads.screen.execute(new AddListenerTask(this, listener));
        }
    }

    @Override
    public void startSharing() {
        // Captures the remote region now; ShareStartTask checks on the message worker that a
        // remote region still exists.
        ScreenRegion region = this.remoteRegion;
        short chanId = region.id;
        WorkerThreads.messages.execute(new ShareStartTask(this, region, chanId));
    }

    @Override
    public void resetFrame() {
        short frame = currentId;
        WorkerThreads.messages.execute(new ResetFrameTask(this, frame));
    }

    @Override
    public void stop() {
        // Clearing dirty makes later updateBlocks calls return at once; with no local region,
        // nothing is sent.
        dirty = false;
        short chanId = localRegion.id;
        if (chanId == 0) {
            return;
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(6);
        buf.putShort((short) 7169);
        buf.putShort((short) 1);
        buf.putShort(chanId);
        send(buf);

        acked = false;
        ready = false;
        // A fresh region with id 0 makes the next update, after requestUpdate, create and announce
        // a new region id.
        localRegion = new ScreenRegion();
    }

    @Override
    public void setScreenSize(short screenWidth, short screenHeight) {
        this.width = screenWidth;
        this.height = screenHeight;
        regionChanged = true;
        blocks.clear();
        // refill
        int hCountBlocks = (int) Math.ceil((double) screenWidth / 128.0d);
        int vCountBlocks = (int) Math.ceil((double) screenHeight / 128.0d);
        this.blocks = new ArrayList<>();
        for (int i = 0; i < hCountBlocks * vCountBlocks; i++) {
            blocks.add(new ScreenBlock());
        }
    }

    public final void sendRegion(ScreenRegion region) {
        // Dropped until the peer is ready; IncomingMessageTask sends the local region again once
        // the ready flag arrives. The message is 13 bytes: six shorts and the format byte.
        if (!peerReady) {
            return;
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(13);
        buf.putShort((short) 7169);
        buf.putShort((short) 0);
        buf.putShort(region.id);
        buf.putShort(region.width);
        buf.putShort(region.height);
        buf.putShort(region.dpi);
        buf.put(region.format);
        send(buf);
    }

    public final void sendFrameDone(short clientId, short frameId) {
        ByteBuffer buf = ByteBuffer.allocateDirect(8);
        short RTCMGR_GROUP_SHARE_SCREEN = 0x1C01;
        buf.putShort(RTCMGR_GROUP_SHARE_SCREEN);
        // The peer's IncomingMessageTask uses this to set ready and send its pending tiles.
        buf.putShort((short) 4098);
        buf.putShort(clientId);
        buf.putShort(frameId);
        send(buf);
    }

    public final void sendKeepAlive() {
        short RTCMGR_GROUP_KEEP_ALIVE = 0x1C00;
        ByteBuffer buf = ByteBuffer.allocateDirect(8);
        buf.putShort(RTCMGR_GROUP_KEEP_ALIVE);
        buf.putShort((short) 0);
        buf.putInt(1);
        send(buf);
    }

    public final void send(ByteBuffer rawBuf) {
        ((Buffer) rawBuf).rewind();
        DataChannel.Buffer buffer = new DataChannel.Buffer(rawBuf, true);
        this.channel.send(buffer);
    }
}
