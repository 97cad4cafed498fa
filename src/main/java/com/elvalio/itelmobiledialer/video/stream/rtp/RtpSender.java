/*
 * Builds RTP packets in one reusable buffer whose 12-byte header is kept field by field, and sends
 * them through the video socket held by SIPProvider. Callers copy the payload after the header,
 * set marker and timestamp, call writeSequence, then send. Because send clears the marker, it must
 * be set again for each packet.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public class RtpSender {
    private final byte[] extraBytes = {101, 111, 112};
    int timestamp;
    private String logTag = "RTPSocket";
    private DatagramSocket socket;
    private byte[] packetBuffer = new byte[1120];

    private short sequenceNumber = 0;
    private int ssrc = new Random().nextInt();
    private byte payloadType;

    public RtpSender() throws SocketException {
        socket = new DatagramSocket();
        // 0x80 is version 2 with no padding, no extension and no CSRCs.
        packetBuffer[0] = (byte) 0x80;
        packetBuffer[1] = 0x00;
        setPayloadType((byte) 99);
        writeSsrc();
    }

    public byte[] getPacketBuffer() {
        return packetBuffer;
    }

    public void setPayloadType(byte pt) {
        this.payloadType = pt;
        // Keeps the marker bit and replaces the low seven bits with the payload type.
        this.packetBuffer[1] = (byte) ((packetBuffer[1] & 0x80) | (pt & 0x7F));
    }

    public void setMarker() {
        this.packetBuffer[1] |= 0x80;
    }

    public void writeSequence() {
        this.packetBuffer[2] = (byte) (sequenceNumber >> 8 & 0xff);
        this.packetBuffer[3] = (byte) (sequenceNumber & 0xff);
        // The short wraps from 32767 to -32768, but only its low 16 bits are written, so the wire
        // value rolls over to 0 after 65535.
        sequenceNumber++;
    }

    private void writeSsrc() {
        this.packetBuffer[8] = (byte) (this.ssrc >> 24 & 0xff);
        this.packetBuffer[9] = (byte) (this.ssrc >> 16 & 0xff);
        this.packetBuffer[10] = (byte) (this.ssrc >> 8 & 0xff);
        this.packetBuffer[11] = (byte) (this.ssrc & 0xff);
    }

    public void setTimestamp(long timestamp) {
        // The int cast keeps the low 32 bits, so the tick count wraps modulo 2^32.
        this.timestamp = (int) (timestamp & 0xFFFFFFFF);
        this.packetBuffer[4] = (byte) (this.timestamp >> 24 & 0xff);
        this.packetBuffer[5] = (byte) (this.timestamp >> 16 & 0xff);
        this.packetBuffer[6] = (byte) (this.timestamp >> 8 & 0xff);
        this.packetBuffer[7] = (byte) (this.timestamp & 0xff);
    }

    public void send(int length) throws IOException {
        DatagramPacket packet = new DatagramPacket(packetBuffer, length);
        packet.setSocketAddress(SIPProvider.videoRemoteAddress);

        // Send failures are only logged; a null or closed socket means nothing is sent, but the
        // marker is still cleared.
        try {
            if (SIPProvider.videoSocket != null
                    && !SIPProvider.videoSocket.isClosed()) {
                SIPProvider.videoSocket.send(packet);
                Log.d(logTag, "LocalVideoSocket: " + SIPProvider.videoSocket.getLocalSocketAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        packetBuffer[1] &= 0x7F;
    }

    public void close() {
        socket.close();
    }
}
