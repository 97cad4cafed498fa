package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One encoded H.264 NAL unit on its way to the packetizer.
 */
public class EncodedFrame {
    /** The NAL unit without start code; data[0] is its header. */
    public byte[] data;
    /** Capture time in ms, on the System.currentTimeMillis() clock. */
    public long timestamp;
    public boolean isFfmpegFrame;
    public boolean isPacketMarked;
}
