/*
 * Pulls encoded H.264 frames off a blocking queue and sends each NAL unit as RTP through
 * rtpSender's shared packet buffer. FFmpeg frames go out whole with their own marker flag. Other
 * frames go as one packet when they fit, or as FU-A fragments, with stored SPS and PPS sent ahead
 * of type 5 slices. Timestamps are the frame time minus a base time, in 90 kHz ticks, and that
 * base is kept across a resume.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.VideoResumeState;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

/**
 * Packetizes H.264 NAL units taken from a queue into RTP packets, either as
 * single NAL unit packets or as FU-A fragments (RFC 3984).
 */
public class H264Packetizer extends BasePacketizer {
    private final String logTag = "H264Packetizer";
    private byte[] sps = null, pps = null;
    private byte[] startCode = {0, 0, 0, 1};
    private int naluLength;
    /**
     * Two bytes are kept free after the RTP header for the FU indicator and the FU header.
     */
    private int maxPayloadSize = maxPacketSize - rtpHeaderLength - 2;

    public H264Packetizer(BlockingQueue<EncodedFrame> q) throws SocketException {
        super(q);

    }

    public synchronized void run() {
        try {
            // Reusing the saved base keeps timestamps continuous across a resume; clearing the
            // flag makes the next start take a fresh base.
            if (VideoResumeState.isResuming && VideoResumeState.savedBaseTimestamp != -1) {

                Log.i(logTag, "resuming packetizer with old timetamp");
                baseTimestamp = VideoResumeState.savedBaseTimestamp;
                VideoResumeState.isResuming = false;

            } else {

                Log.i(logTag, "starting packetizer with new timetamp");
                baseTimestamp = System.currentTimeMillis();
                VideoResumeState.savedBaseTimestamp = baseTimestamp;

            }
            running = true;


            for (; running; ) {
                // take() blocks until a frame arrives; an interrupt lands in the outer catch and
                // ends the loop.
                EncodedFrame frame = queue.take();
                if (frame.data == null)
                    continue;

                // Errors from one frame are only logged, and the loop goes on with the next frame.
                try {
                    naluLength = frame.data.length;
                    if (naluLength < 0) break;

                    if (frame.isFfmpegFrame) {
                        Log.i("FFMPEG_ENCODER", "sending frame type: " + (frame.data[0] & 0x1F) + " isPacketMarked: " + frame.isPacketMarked);
                        sendFfmpegSingleNalu(frame.data, frame.timestamp, frame.isPacketMarked);
                    } else {

                        // NAL type 5 is an IDR slice.
                        if ((frame.data[0] & 0x1F) == 5) {
                            sendSpsPps(frame.timestamp);
                        }
                        if (naluLength < maxPayloadSize) {
                            sendSingleNalu(frame.data, frame.timestamp);

                        } else {
                            sendFragmentedNalu(frame.data, frame.timestamp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendSpsPps(long ts) throws IOException {
        if (sps != null && pps != null) {
            // Milliseconds since the base times 90 give 90 kHz ticks, e.g. 40 ms gives 3600; the
            // first four bytes of each stored set are skipped before copying.
            rtpSender.setTimestamp((ts - baseTimestamp) * 90);
            System.arraycopy(this.sps, 4, buffer, rtpHeaderLength, this.sps.length - 4);
            rtpSender.writeSequence();
            rtpSender.send(rtpHeaderLength + this.sps.length - 4);

            System.arraycopy(this.pps, 4, buffer, rtpHeaderLength, this.pps.length - 4);
            rtpSender.writeSequence();
            rtpSender.send(rtpHeaderLength + this.pps.length - 4);
            Log.d(logTag, "SPS-PPS sending SPS: " + String.format("%02X ", sps[0]) + " PPS: " + String.format("%02X ", pps[0]));
        }
    }

    private void sendSingleNalu(byte[] buffer, long ts) throws IOException {
        Log.d(logTag, "Sending single NALU " + String.format("%02X ", buffer[0]) + " length: " + buffer.length);
        // naluLength must already hold this frame's length, which run sets before the call.
        System.arraycopy(buffer, 0, this.buffer, rtpHeaderLength, this.naluLength);
        rtpSender.setMarker();
        rtpSender.setTimestamp((ts - baseTimestamp) * 90);
        rtpSender.writeSequence();
        rtpSender.send(rtpHeaderLength + this.naluLength);
    }

    private void sendFragmentedNalu(byte[] buffer, long ts) throws IOException {
        Log.d(logTag, "Sending single FragmentedNALU " + String.format("%02X ", buffer[0]) + " length: " + buffer.length);
        byte head = buffer[0];
        // The header byte is dropped and its bits travel in the FU bytes; ceiling division gives
        // the count, e.g. with maxPayloadSize 1000 a 2500-byte NALU has 2499 payload bytes, sent
        // as 1000, 1000 and 499.
        int payloadLength = naluLength - 1;
        int fragmentCount = (payloadLength + maxPayloadSize - 1) / maxPayloadSize;
        rtpSender.setTimestamp((ts - baseTimestamp) * 90);
        // FU indicator: the F and NRI bits from the header with type 28, written once for all
        // fragments.
        this.buffer[rtpHeaderLength] = (byte) ((head & 0xe0) | 0x1c);
        for (int j = 0; j < fragmentCount; j++) {
            int length;
            if (payloadLength - j * maxPayloadSize > maxPayloadSize)
                length = maxPayloadSize;
            else
                length = payloadLength - j * maxPayloadSize;
            // FU header: start bit on the first fragment, end bit on the last, then the original
            // NAL type.
            this.buffer[rtpHeaderLength + 1] = (byte) ((j == 0 ? 1 : 0) << 7 | (j == fragmentCount - 1 ? 1 : 0) << 6 | (head & 0x1f));
            System.arraycopy(buffer, j * maxPayloadSize + 1, this.buffer, rtpHeaderLength + 2, length);
            if (j == fragmentCount - 1) rtpSender.setMarker();
            rtpSender.writeSequence();
            rtpSender.send(rtpHeaderLength + 2 + length);
        }
    }

    /**
     * No size check or fragmentation here; the marker comes from the frame's own flag.
     */
    private void sendFfmpegSingleNalu(byte[] buffer, long ts, boolean isPacketMarked) throws IOException {
        Log.d(logTag, "Sending single FFMPEGSingleNALU " + String.format("%02X ", buffer[0]) + " length: " + buffer.length);
        System.arraycopy(buffer, 0, this.buffer, rtpHeaderLength, this.naluLength);
        if (isPacketMarked) rtpSender.setMarker();
        rtpSender.setTimestamp((ts - baseTimestamp) * 90);

        rtpSender.writeSequence();
        rtpSender.send(rtpHeaderLength + this.naluLength);
    }
}
