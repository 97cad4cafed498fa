package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for the card-payment server (authorizeNet/) on payment_port 18081: the packet protocol
 * CardPaymentClient speaks over TCP. A packet is [type u16][total length u16] and fields
 * [field u16][length u16][bytes], big-endian. 3082 (user 1536, digest 1543 over the nonce "nonce")
 * is answered by 3083 with a nonce (1544); the payment 269 by 522 with its transaction id (801);
 * the status request 267 by 523 with the status (791): "1" paid, "0" declined. Every digest is the
 * lower-case hex MD5 of nonce + user + password. A payment is declined unless a test's own call
 * approveNext(card number) approved the next payment by that card; a paid one adds its amount to
 * the account's balance.
 */
public class CardPaymentServer implements Closeable, Runnable {

    public static final int PORT = 18081;

    /** A payment the server was asked for: whose, how much, by which card; its status when answered. */
    static class Payment {
        String user, amount, card, status;
    }

    private static CardPaymentServer running;
    private static final Set<String> approvedCards = new HashSet<String>();

    private final StandInServer server;
    private final ServerSocket socket;
    private final Map<String, Payment> payments = new HashMap<String, Payment>();
    private final Random random = new Random();
    private final Thread acceptor = new Thread(this, "card payments");

    /** Starts the payment server beside the stand-in server, taking the port over from an earlier one. */
    public static synchronized void start(StandInServer server) throws IOException {
        Object previous = System.getProperties().get("standin.payments");
        if (previous instanceof Closeable) {
            ((Closeable) previous).close();
        }
        running = new CardPaymentServer(server);
        System.getProperties().put("standin.payments", running);
        running.acceptor.start();
    }

    /** For tests: the next payment by this card number is paid. */
    public static synchronized void approveNext(String card) {
        approvedCards.add(card);
    }

    private CardPaymentServer(StandInServer server) throws IOException {
        this.server = server;
        acceptor.setDaemon(true);
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
    }

    /** Closes the port; it is free once the thread waiting in accept has left. */
    @Override
    public void close() throws IOException {
        socket.close();
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        converse(client);
                    }
                }, "card payment").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One client: each packet it sends is answered with one write; ends when the client closes. */
    private void converse(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String nonce = null;
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort() - 4];
                in.readFully(body);
                Map<Integer, String> f = fields(body);
                byte[] reply;
                synchronized (server) {
                    StandInServer.Account account = server.accounts.get(f.get(1536));
                    if (type == 3082 && account != null && digestMatches("nonce", f, account)) {
                        nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                        reply = packet(3083, 1544, nonce);
                    } else if (account == null || nonce == null || !nonce.equals(f.get(1544))
                            || !digestMatches(nonce, f, account)) {
                        reply = packet(523, 791, "0", 1564, "INVALID_PASSWORD");
                    } else if (type == 269) {
                        Payment payment = new Payment();
                        payment.user = account.user;
                        payment.amount = f.get(1545);
                        payment.card = f.get(775);
                        String id = Long.toString(random.nextLong() & Long.MAX_VALUE);
                        payments.put(id, payment);
                        reply = packet(522, 801, id, 1544, nonce, 1564, "PENDING");
                    } else if (type == 267 && payments.containsKey(f.get(801))) {
                        reply = packet(523, 791, settle(payments.get(f.get(801)), account), 801, f.get(801));
                    } else {
                        reply = packet(523, 791, "0", 1564, "UNKNOWN_REQUEST");
                    }
                }
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            // the client closed the connection
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The payment's status, decided once: "1" and the amount credited if its card was approved, else "0". */
    private String settle(Payment payment, StandInServer.Account account) {
        if (payment.status == null) {
            synchronized (CardPaymentServer.class) {
                payment.status = approvedCards.remove(payment.card) ? "1" : "0";
            }
            if (payment.status.equals("1")) {
                account.balance += Double.parseDouble(payment.amount);
            }
        }
        return payment.status;
    }

    private static Map<Integer, String> fields(byte[] body) throws IOException {
        Map<Integer, String> fields = new HashMap<Integer, String>();
        for (int offset = 0; offset + 4 <= body.length; ) {
            int field = ((body[offset] & 0xff) << 8) | (body[offset + 1] & 0xff);
            int length = ((body[offset + 2] & 0xff) << 8) | (body[offset + 3] & 0xff);
            fields.put(field, new String(body, offset + 4, length, "ISO-8859-1"));
            offset += 4 + length;
        }
        return fields;
    }

    /** A packet of this type with the given fields (number, text, number, text, ...). */
    private static byte[] packet(int type, Object... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(type);
        data.writeShort(0);
        for (int i = 0; i < fields.length; i += 2) {
            byte[] text = ((String) fields[i + 1]).getBytes("ISO-8859-1");
            data.writeShort((Integer) fields[i]);
            data.writeShort(text.length);
            data.write(text);
        }
        byte[] packet = out.toByteArray();
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        return packet;
    }

    /** Whether the digest field (1543) is the server's digest of this nonce and the account. */
    private boolean digestMatches(String nonce, Map<Integer, String> f, StandInServer.Account account) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("nonce", nonce);
        p.put("user", account.user);
        p.put("password", f.get(1543));
        return server.digestMatches(p, account.password);
    }
}
