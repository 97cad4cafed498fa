/*
 * Encodes and decodes the payment protocol's packets: a 4-byte header holding a big-endian 16-bit
 * type and total length, followed by fields made of a 16-bit type, a 16-bit length and text bytes.
 * writeHeader must come first, because writeStringField finds where to append by reading the
 * length in bytes 2-3 and then raises it.
 */
package com.elvalio.itelmobiledialer.authorizeNet;

public class PaymentPacket {

    public static boolean initialized;

    public static int code100 = 0x64;
    public static int code124 = 0x7c;
    public static int code101 = 0x65;
    public static int code102 = 0x66;
    public static int code103 = 0x67;
    public static int code104 = 0x68;
    public static int code105 = 0x69;
    public static int code106 = 0x6a;
    public static int code108 = 0x6c;
    public static int code109 = 0x6d;
    public static int code110 = 0x6e;
    public static int code111 = 0x6f;
    public static int code112 = 0x70;
    public static int code113 = 0x71;
    public static int code114 = 0x72;
    public static int code115 = 0x73;
    public static int code116 = 0x74;
    public static int code117 = 0x75;
    public static int code118 = 0x76;
    public static int code119 = 0x77;
    public static int code120 = 0x78;
    public static int code121 = 0x79;
    public static int code122 = 0x7a;
    public static int code123 = 0x7b;
    public static int code125 = 0x7d;
    public static int version = 1;
    public static int counter = 0;
    public static long startTime = 0;

    /**
     * The stored length starts at 4, the size of the header alone, and 4 is also the offset
     * returned.
     */
    public static int writeHeader(byte[] buffer, int packetType) {
        int offset = 0;
        buffer[offset++] = (byte) ((packetType >> 8) & 0xff);
        buffer[offset++] = (byte) (packetType & 0xff);
        buffer[offset++] = 0; //writing data length
        buffer[offset++] = 4; //writing data length
        return offset;
    }

    /**
     * Masking with 0xff stops sign extension, so the bytes 0x01 0xFF read as 511, not a negative
     * number.
     */
    public static int readUint16(byte[] buffer, int offset) {
        int n = ((buffer[offset + 0] & 0xff) << 8);
        n = n | (buffer[offset + 1] & 0xff);
        return n;
    }

    /**
     * Example: after writeHeader, writing type 1536 with "ab" puts 0x06 0x00 0x00 0x02 'a' 'b' at
     * offsets 4-9 and sets both the header length and the result to 10. A null message throws, and
     * anything past the buffer's end throws ArrayIndexOutOfBoundsException.
     */
    public static int writeStringField(int fieldType, String message, byte[] buffer) {
        int currentOffset = readUint16(buffer, 2);
        int len = message.length();
        buffer[currentOffset++] = (byte) ((fieldType >> 8) & 0xff);
        buffer[currentOffset++] = (byte) (fieldType & 0xff);
        buffer[currentOffset++] = (byte) ((len >> 8) & 0xff);
        buffer[currentOffset++] = (byte) (len & 0xff);
        // Each char is stored as one byte holding only its low eight bits, so the field length
        // counts characters.
        for (int i = 0; i < len; ++i) {
            buffer[currentOffset++] = (byte) message.charAt(i);
        }
        // writing new data length
        buffer[2] = (byte) ((currentOffset >> 8) & 0xff);
        buffer[3] = (byte) (currentOffset & 0xff);

        return currentOffset;
    }
}
