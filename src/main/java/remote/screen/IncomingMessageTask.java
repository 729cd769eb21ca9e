/*
 * Decodes one inbound data channel message and applies it to a session's state. Every message
 * starts with a short group and a short id. The keep-alive group marks the peer ready. The
 * share-screen group covers the remote side's region announce, stop, frame header, image blocks
 * and resize, plus acks and frame-done replies for the local region. Remote frames depend on
 * order: a header sets the expected block count, each matching block draws onto the canvas and
 * decrements it, and reaching zero hands the bitmap to the renderer and replies frame-done.
 */
package remote.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.e1c.mobile.App;
import com.e1c.mobile.UIRTCScreenRendererView;

import java.nio.ByteBuffer;

public final class IncomingMessageTask implements Runnable {
    public final ScreenShareSession session;
    public final ByteBuffer buffer;

    public IncomingMessageTask(ScreenShareSession session, ByteBuffer buffer) {
        this.session = session;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        final short RTCMGR_GROUP_KEEP_ALIVE = 0x1C00;
        final short RTCMGR_GROUP_SHARE_SCREEN = 0x1C01;

        // TRIGGERED EVENTS
        final RtcEvent.Type event = RtcEvent.Type.OnRemoteScreenSharing;

        // Reads are big-endian, the ByteBuffer default, which matches how ScreenShareSession
        // writes.
        short group = buffer.getShort();
        short id = buffer.getShort();

        if (group == RTCMGR_GROUP_KEEP_ALIVE) {
            // The length checks here and in each case below guard the reads that follow, so a
            // truncated message is ignored instead of throwing BufferUnderflowException.
            if (id == 0 && buffer.limit() - buffer.position() >= 4) {
                // Set of flags
                int flags = buffer.getInt();
                if ((flags & 1) != 0) {
                    session.peerReady = true;

                    // Announce the local region once the peer is ready
                    if (session.localRegion.id != 0) {
                        session.sendRegion(session.localRegion);
                    }
                }
            }
        } else if (group == RTCMGR_GROUP_SHARE_SCREEN) {
            switch (id) {
                case 0: {
                    if (buffer.limit() - buffer.position() >= 9) {
                        // chan, width, height, dpi, format
                        short chanId = buffer.getShort();
                        short w = buffer.getShort();
                        short h = buffer.getShort();
                        short dpi = buffer.getShort();
                        byte fmt = buffer.get();
                        // A zero or negative size is ignored, without recording the region or
                        // raising an event.
                        if (w <= 0 || h <= 0) {
                            break;
                        }

                        // Only records the region and raises an active event; viewing starts later
                        // through startSharing, which reads this region.
                        session.remoteRegion = new ScreenRegion(chanId, w, h, dpi, fmt);
                        SessionManager manager = (SessionManager) session.host;
                        RtcEvent shareEvent = new RtcEvent();
                        shareEvent.type = event;
                        shareEvent.sessionId = session.sessionId;
                        shareEvent.active = true;
                        manager.postEvent(shareEvent);
                    }
                } break;
                case 1: {
                    if (buffer.limit() - buffer.position() >= 2) {
                        short chanId = buffer.getShort();
                        // A stop applies only to the recorded remote region. It clears the frame
                        // region, resets currentId to 0 and sendPending, and posts an inactive
                        // event before forgetting the region.
                        if (session.remoteRegion.id == chanId) {
                            session.frameState.region = new ScreenRegion();

                            SessionManager manager = (SessionManager) session.host;
                            manager.onRemoteShareStopped(session.sessionId);

                            session.currentId = 0;
                            session.sendPending = false;

                            RtcEvent stopEvent = new RtcEvent();
                            stopEvent.type = event;
                            stopEvent.sessionId = session.sessionId;
                            stopEvent.active = false;
                            manager.postEvent(stopEvent);

                            session.remoteRegion = new ScreenRegion();
                        }
                    }
                } break;
                case 2: {
                    // Needs 10 bytes: chan, frame id and count as shorts, plus the int timestamp.
                    if (buffer.limit() - buffer.position() >= 10) {
                        // chan, id, timestamp, count
                        short chanId = buffer.getShort();
                        short frameId = buffer.getShort();
                        int timestamp = buffer.getInt();
                        short count = buffer.getShort();
                        // Headers for any channel other than the one set by ShareStartTask are
                        // ignored. The timestamp is read only to reach count.
                        if (chanId == session.currentId) {
                            session.frameSeq = frameId;
                            session.pendingBlocks = count;
                            // An empty frame completes at once: frame-done goes out and, after a
                            // share start or resize, the frame state is pushed to the manager.
                            if (count == 0) {
                                session.sendFrameDone(session.currentId, session.frameSeq);
                                if (session.sendPending) {
                                    SessionManager manager = (SessionManager) session.host;
                                    manager.updateFrameState(session.sessionId, session.frameState);
                                    session.sendPending = false;
                                }
                            }
                        }
                    }
                } break;
                case 3: {
                    if (buffer.limit() - buffer.position() >= 12) {
                        // chan, id, top, left, len
                        short chan = buffer.getShort();
                        short frame = buffer.getShort();
                        short top = buffer.getShort(); short left = buffer.getShort();
                        int len = buffer.getInt();
                        // A block must match both the current channel and the frame from the last
                        // header; any other block is dropped without touching pendingBlocks.
                        if (session.currentId == chan && session.frameSeq == frame) {
                            // The declared length must equal exactly the bytes left; for example,
                            // len 5000 needs a 12 + 5000 byte message. Otherwise the block is
                            // skipped and pendingBlocks is not decremented.
                            if (buffer.limit() - buffer.position() == len) {
                                // The count drops before drawing, so a block that fails to decode,
                                // or arrives with no canvas, still counts toward finishing the
                                // frame.
                                session.pendingBlocks--;
                                FrameCanvas canvas = session.canvas;
                                if (canvas.canvas != null) {
                                    int bSize = buffer.remaining();
                                    byte[] data = new byte[bSize];
                                    buffer.get(data);
                                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, bSize);
                                    if (bmp != null) {
                                        canvas.canvas.drawBitmap(bmp, left, top, canvas.paint);
                                    }
                                }
                                if (session.pendingBlocks == 0) {
                                    FrameState frameState = session.frameState;
                                    // The canvas bitmap reference itself is stored and passed to
                                    // the renderer view on the UI thread, so tiles from successive
                                    // frames accumulate in one image.
                                    Bitmap bitmap = frameState.bitmap = session.canvas.bitmap;
                                    ScreenRenderer renderer = frameState.renderer;
                                    if (renderer != null) {
                                        UIRTCScreenRendererView view = (UIRTCScreenRendererView) renderer;
                                        App.sActivity.runOnUiThread(new RenderFrameTask(view, bitmap));
                                    }

                                    // Frame-done (4098) lets the sender, which cleared its ready
                                    // flag after sending, transmit its next frame.
                                    session.sendFrameDone(session.currentId, session.frameSeq);
                                    if (session.sendPending) {
                                        SessionManager manager = (SessionManager) session.host;
                                        manager.updateFrameState(session.sessionId, session.frameState);
                                        session.sendPending = false;
                                    }
                                }
                            }
                        }
                    }
                } break;
                case 4: {
                    if (buffer.limit() - buffer.position() >= 8) {
                        // chan, width, height, dpi
                        short chanId = buffer.getShort();
                        short width = buffer.getShort();
                        short height = buffer.getShort();
                        short dpi = buffer.getShort();
                        ScreenRegion region = session.remoteRegion;
                        // A resize applies only to the recorded remote region and a positive size.
                        // It updates that region in place, resizes the canvas, and flags the frame
                        // state for the manager after the next complete frame.
                        if (region.id == chanId && width > 0 && height > 0) {
                            region.width = width;
                            region.height = height;
                            region.dpi = dpi;
                            session.frameState.region = region;
                            session.canvas.resize(width, height);
                            session.sendPending = true;
                        }
                    }
                } break;
                case 4096: {
                    if (buffer.limit() - buffer.position() >= 2) {
                        short chanId = buffer.getShort();
                        // Ack for the local region, as sent by the peer's ShareStartTask; the
                        // acked check makes a repeated ack do nothing.
                        if (session.localRegion.id == chanId && !session.acked) {
                            session.acked = true;
                            session.ready = true;

                            if (session.owner != null) {
                                // NotifyReadyTask resizes the session to the owner's current frame
                                // and offers it that frame's blocks.
                                WorkerThreads.screen.execute(new NotifyReadyTask(session));
                            }
                        }
                    }
                } break;
                case 4097: {
                    if (buffer.limit() - buffer.position() >= 2) {
                        short chanId = buffer.getShort();
                        if (session.localRegion.id == chanId) {
                            // Clearing both flags makes isReady false, and sendPendingBlocks stops
                            // sending for this region.
                            session.acked = false;
                            session.ready = false;
                        }
                    }
                } break;
                case 4098: {
                    if (buffer.limit() - buffer.position() >= 4) {
                        short chanId = buffer.getShort();
                        if (session.localRegion.id == chanId) {
                            // Frame-done from the viewer: ready returns only if the region was
                            // acked, and then tiles stored meanwhile are sent on the screen
                            // worker.
                            session.ready = session.acked;
                            WorkerThreads.screen.execute(session::sendPendingBlocks);
                        }
                    }
                } break;
                default: {
                    // Unknown messages are ignored
                } break;
            }
        }
    }
}
