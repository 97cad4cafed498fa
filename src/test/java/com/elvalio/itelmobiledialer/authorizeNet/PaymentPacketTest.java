/*
 * Builds a server packet of type 3083 with a status field longer than 255 bytes ahead of the
 * nonce. It feeds the packet to CardPaymentClient and decodes the client's answer. The answer must
 * be type 269, carry its own length, and include the nonce, the digest and the payment fields.
 */
package com.elvalio.itelmobiledialer.authorizeNet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentPacketTest {

    /** The server's nonce packet, with a field longer than 255 bytes before the nonce, is answered with the payment request. */
    @Test
    public void nonceReplyIsReadAndAnsweredWithThePayment() throws Exception {
        StringBuilder status = new StringBuilder();
        // Appends 8-character words until at least 300 characters: 38 words, 304 characters. The
        // field length then does not fit in one byte.
        while (status.length() < 300) {
            status.append("waiting ");
        }
        byte[] packet = new byte[1024];
        PaymentPacket.writeHeader(packet, 3083);
        PaymentPacket.writeStringField(1564, status.toString(), packet);
        int length = PaymentPacket.writeStringField(1544, "n0nce", packet);
        // A 4-byte header, plus a 4-byte head and the content for each field: 4 + (4 + 304) + (4 +
        // 5) = 321.
        assertEquals(4 + 4 + status.length() + 4 + 5, length);
        // Bytes 2 and 3 of the header hold the packet's total length.
        assertEquals(length, PaymentPacket.readUint16(packet, 2));

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The input stream is empty, so the client only writes; everything it sends is captured in
        // sent.
        CardPaymentClient client = new CardPaymentClient(new DataInputStream(new ByteArrayInputStream(new byte[0])),
                new DataOutputStream(sent));
        client.setCredentials("8801711000000", "secret");
        client.setPaymentDetails("10", "4111111111111111", "123", "12/2030", "Ann", "Lee", "1 Road", "Dhaka", "DH",
                "1200", "880", "ann@example.com");
        client.processPacket(packet);

        byte[] reply = sent.toByteArray();
        assertEquals(269, PaymentPacket.readUint16(reply, 0));
        assertEquals(reply.length, PaymentPacket.readUint16(reply, 2));
        Map<Integer, String> fields = new HashMap<Integer, String>();
        // Each field is a 2-byte type, a 2-byte length and its content. ISO-8859-1 maps each byte
        // to exactly one char.
        for (int offset = 4; offset < reply.length; ) {
            int fieldLength = PaymentPacket.readUint16(reply, offset + 2);
            fields.put(PaymentPacket.readUint16(reply, offset), new String(reply, offset + 4, fieldLength, "ISO-8859-1"));
            offset += 4 + fieldLength;
        }
        assertEquals("n0nce", fields.get(1544));
        // Field 1543 must be the digest of the user, the password and the nonce read from the
        // server's packet.
        assertEquals(AuthDigest.compute("8801711000000", "secret", "n0nce"), fields.get(1543));
        assertEquals("4111111111111111", fields.get(775));
        assertEquals("10", fields.get(1545));
        assertEquals("ann@example.com", fields.get(805));
    }
}
