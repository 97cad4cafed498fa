package com.elvalio.itelmobiledialer.video.stream.rtp;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

/**
 * Takes encoded frames from a queue on its own thread and sends them through an RtpSender;
 * subclasses write the payload after the RTP header in buffer, the sender's own packet buffer.
 */
public abstract class BasePacketizer implements Runnable {
    /**
     * The fixed RTP header is 12 bytes, so the payload starts at buffer[12].
     */
    protected final int rtpHeaderLength = 12;
    protected int maxPacketSize;
    protected long baseTimestamp;
    protected volatile boolean running = false;
    protected BlockingQueue<EncodedFrame> queue;
    protected RtpSender rtpSender;
    protected byte[] buffer;
    protected Thread thread = null;

    public BasePacketizer(BlockingQueue<EncodedFrame> q) throws SocketException {
        queue = q;
        rtpSender = new RtpSender();
        buffer = rtpSender.getPacketBuffer();
        // A packet, header included, can never be larger than the sender's buffer.
        maxPacketSize = buffer.length;
    }

    public void start() {
        // Calling start again while the thread exists is ignored.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the thread, also while it waits on the queue, and closes the sender.
     */
    public void stop() {
        if (thread != null) {
            // running is volatile, so the thread sees the change without locking.
            running = false;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status if it is interrupted while waiting for
                // the join.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        // The sender is closed even when the thread never started.
        rtpSender.close();
    }
}
