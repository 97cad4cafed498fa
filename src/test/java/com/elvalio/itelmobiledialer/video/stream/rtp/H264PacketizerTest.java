/*
 * Tests H264Packetizer by feeding EncodedFrames into its queue and reading the RTP packets it
 * sends to a loopback UDP socket. setUp points SIPProvider's static videoSocket and
 * videoRemoteAddress at loopback sockets. It also sets VideoResumeState to resuming with a base
 * timestamp of 1000 before starting the packetizer, so RTP timestamps are predictable. The
 * assertions decode the 12-byte RTP header by hand and check single NAL units, FU-A fragments,
 * whole ffmpeg frames, empty frames, a changed payload type and stopping.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.VideoResumeState;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {
    private DatagramSocket receiver;
    private LinkedBlockingQueue<EncodedFrame> queue = new LinkedBlockingQueue<EncodedFrame>();
    private H264Packetizer packetizer;

    @Before
    public void setUp() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Port 0 takes any free port; the 5-second timeout makes a missing packet fail receive()
        // instead of blocking the test.
        receiver = new DatagramSocket(0, local);
        receiver.setSoTimeout(5000);
        SIPProvider.videoSocket = new DatagramSocket(0, local);
        SIPProvider.videoRemoteAddress = (InetSocketAddress) receiver.getLocalSocketAddress();
        // A resumed stream: the base timestamp is known, so the RTP timestamps are too.
        VideoResumeState.isResuming = true;
        VideoResumeState.savedBaseTimestamp = 1000;
        packetizer = new H264Packetizer(queue);
        packetizer.start();
    }

    @After
    public void tearDown() throws Exception {
        stopWithin(5000);
        SIPProvider.videoSocket.close();
        receiver.close();
    }

    /** Stops the packetizer on another thread, so a stop that never returns fails instead of hanging. */
    private Thread stopWithin(long millis) throws InterruptedException {
        // The thread is read before stop runs, so the caller can still check it afterwards.
        Thread packetizerThread = packetizer.thread;
        // stop runs on a daemon thread that is joined for at most millis, so a stop that never
        // returns cannot keep the JVM alive.
        Thread stopper = new Thread(packetizer::stop);
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(millis);
        return packetizerThread;
    }

    private void put(byte[] data, long timestamp, boolean ffmpeg, boolean marked) {
        EncodedFrame frame = new EncodedFrame();
        frame.data = data;
        frame.timestamp = timestamp;
        frame.isFfmpegFrame = ffmpeg;
        frame.isPacketMarked = marked;
        queue.add(frame);
    }

    private byte[] nalu(int header, int length) {
        byte[] data = new byte[length];
        // Fills bytes with i*7 truncated to a byte (i = 40 gives 280, stored as 24), so misplaced
        // or reordered fragments change the content.
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 7);
        data[0] = (byte) header;
        return data;
    }

    private byte[] receive() throws Exception {
        // 2000 bytes holds the largest packet expected here, 12 + 2 + 1106 = 1120.
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        receiver.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static int u16(byte[] p, int i) {
        // Big-endian: bytes 0x23, 0x28 give 9000.
        return (p[i] & 0xff) << 8 | (p[i + 1] & 0xff);
    }

    private static long u32(byte[] p, int i) {
        // Built in a long so values with the top bit set stay positive.
        return ((long) u16(p, i) << 16) | u16(p, i + 2);
    }

    @Test
    public void smallNaluGoesAsOnePacketAndLargeOneAsFuAFragments() throws Exception {
        byte[] small = nalu(0x41, 100);
        byte[] large = nalu(0x65, 2500);
        put(small, 1100, false, false);
        put(large, 1200, false, false);

        byte[] single = receive();
        assertEquals(0x80, single[0] & 0xff);              // version 2
        assertEquals(0x80 | 99, single[1] & 0xff);         // marker, payload type 99
        // The first packet after start carries sequence number 0.
        assertEquals(0, u16(single, 2));
        assertEquals(9000, u32(single, 4));                // 100 ms at 90 kHz
        assertArrayEquals(small, Arrays.copyOfRange(single, 12, single.length));

        // 2499 bytes after the NAL header, 1106 per fragment: 1106, 1106, 287.
        int[] lengths = {1106, 1106, 287};
        byte[] joined = new byte[0];
        // Every fragment must share the SSRC of the first packet.
        long ssrc = u32(single, 8);
        for (int j = 0; j < 3; j++) {
            byte[] p = receive();
            assertEquals(12 + 2 + lengths[j], p.length);
            // Only the last fragment carries the marker bit.
            assertEquals(j == 2 ? 0x80 | 99 : 99, p[1] & 0xff);
            assertEquals(1 + j, u16(p, 2));
            // 1200 − 1000 = 200 ms, which is 18000 at 90 kHz.
            assertEquals(18000, u32(p, 4));
            assertEquals(ssrc, u32(p, 8));
            assertEquals(0x60 | 28, p[12] & 0xff);         // F and NRI of 0x65, type FU-A
            // S (0x80) on the first fragment, E (0x40) on the last, and type 5 from 0x65 & 0x1f.
            int start = j == 0 ? 0x80 : 0, end = j == 2 ? 0x40 : 0;
            assertEquals(start | end | 5, p[13] & 0xff);
            int at = joined.length;
            joined = Arrays.copyOf(joined, at + lengths[j]);
            System.arraycopy(p, 14, joined, at, lengths[j]);
        }
        // The joined fragment payloads must equal the NAL unit without its header byte.
        assertArrayEquals(Arrays.copyOfRange(large, 1, large.length), joined);
    }

    @Test
    public void naluOfExactlyThePayloadSizeIsFragmented() throws Exception {
        // 1106 bytes leave 1105 after the header, which still go out as a single FU-A fragment.
        put(nalu(0x41, 1106), 1000, false, false);
        byte[] p = receive();
        assertEquals(12 + 2 + 1105, p.length);
        // F and NRI of 0x41 are 0x40, with type 28 for FU-A.
        assertEquals(0x40 | 28, p[12] & 0xff);
        assertEquals(0x80 | 0x40 | 1, p[13] & 0xff);      // one fragment: start and end
        assertEquals(0x80 | 99, p[1] & 0xff);
    }

    @Test
    public void ffmpegFrameGoesWholeAndIsMarkedOnlyWhenFlagged() throws Exception {
        byte[] data = nalu(0x41, 1108);        // would be fragmented if not ffmpeg
        put(data, 1000, true, false);
        put(data, 1000, true, true);
        byte[] first = receive();
        assertArrayEquals(data, Arrays.copyOfRange(first, 12, first.length));
        // The first frame is not flagged, so it carries no marker.
        assertEquals(99, first[1] & 0xff);
        assertEquals(0x80 | 99, receive()[1] & 0xff);
    }

    @Test
    public void anEmptyFrameIsSkippedAndTheNextOneSent() throws Exception {
        // A zero-length frame must produce no packet, so the next receive gets the following
        // frame.
        put(new byte[0], 1000, false, false);
        byte[] data = nalu(0x41, 10);
        put(data, 1000, false, false);
        byte[] p = receive();
        assertArrayEquals(data, Arrays.copyOfRange(p, 12, p.length));
    }

    @Test
    public void anotherPayloadTypeReplacesTheDefault() throws Exception {
        // The sender's payload type is changed after start, and the very next packet must use it.
        packetizer.rtpSender.setPayloadType((byte) 96);
        put(nalu(0x41, 10), 1000, false, false);
        assertEquals(0x80 | 96, receive()[1] & 0xff);
    }

    @Test
    public void stopEndsTheThreadWaitingOnTheQueue() throws Exception {
        // One frame is sent and received first, so the thread is back waiting on the queue when
        // stop runs.
        put(nalu(0x41, 10), 1000, false, false);
        receive();
        assertFalse(stopWithin(5000).isAlive());
    }
}
