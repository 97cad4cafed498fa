package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stands in for the provider's servers, which cannot be had here (DESIGN §5): the billing server
 * at http://127.0.0.1:18080/billing/ with the signalling and signup calls of SIPProvider
 * (api/signallingAPI.jsp, this stand-in's own), profilePictureHandler.do and api/referralAPI.jsp.
 * Accounts live in memory, seeded from stubs/server/catalogue.json. Every call carries a nonce this
 * server handed out and the lower-case hex MD5 of nonce + user + password; an unknown nonce gets a
 * new one. The card-payment protocol (TCP, payment_port 18081) is CardPaymentServer, started with it.
 */
public class StandInServer implements Closeable {

    public static final int PORT = 18080;
    public static final String CATALOGUE = "stubs/server/catalogue.json";

    /** An account; user is the number in digits. */
    public static class Account {
        public String user, password, currency, name, email;
        public double balance, refereeBonus;
        public boolean registered, online;
        /** Calls that came while the account was not registered: number and time, until reported. */
        public final List<String[]> missedCalls = new ArrayList<String[]>();
        public final List<String> calls = new ArrayList<String>();
        public byte[] picture;
    }

    /** An invite sent by a referrer; status 0 waiting, 1 accepted (the friend signed up). */
    public static class Invite {
        public String referrer, contact;
        public long time;
        public int status;
        public double bonus;
    }

    /** A PIN "sent" to a number, by "sms" or "voice". */
    public static class Message {
        public final String number, channel, text;

        Message(String number, String channel, String text) {
            this.number = number;
            this.channel = channel;
            this.text = text;
        }
    }

    private static StandInServer running;

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final DidApi dids = new DidApi(this);
    public final List<Invite> invites = new ArrayList<Invite>();
    public final List<Message> outbox = new ArrayList<Message>();
    private final JSONObject catalogue;
    final Set<String> nonces = new HashSet<String>();
    private final Map<String, String> pins = new HashMap<String, String>();
    private final Random random = new Random();
    private final HttpServer http;
    public final RateApi rates = new RateApi(this);
    public final ForwardSettingsApi portal = new ForwardSettingsApi(this);

    /**
     * Starts the server once and returns it. Each Robolectric sandbox loads its own copy of this
     * class; the copy that starts last takes the port over from the one before.
     */
    public static synchronized StandInServer start() {
        Object current = System.getProperties().get("standin.server");
        if (running != null && current == running) {
            return running;
        }
        try {
            if (current instanceof Closeable) {
                ((Closeable) current).close();
            }
            running = new StandInServer();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        System.getProperties().put("standin.server", running);
        return running;
    }

    /** For tests: runs the main looper while the app's requests go out, until done or 10 s pass. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private StandInServer() throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), "UTF-8"));
        JSONArray seeded = catalogue.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject a = seeded.getJSONObject(i);
            Account account = newAccount(a.getString("user"), a.getString("password"));
            account.balance = a.getDouble("balance");
            account.currency = a.getString("currency");
            account.name = a.isNull("name") ? null : a.getString("name");
            account.email = a.isNull("email") ? null : a.getString("email");
            account.refereeBonus = a.optDouble("refereeBonus", 0);
        }
        JSONArray seededInvites = catalogue.getJSONObject("referral").getJSONArray("invites");
        for (int i = 0; i < seededInvites.length(); i++) {
            JSONObject s = seededInvites.getJSONObject(i);
            addInvite(s.getString("referrer"), s.getString("contact"), s.getLong("time"), s.getInt("status"),
                    s.getDouble("bonus"));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange);
            }
        });
        http.createContext("/voicePortal_Test/api/forwardSettingsAPI.jsp", portal);
        http.createContext("/billing/api/packageHandler.jsp", rates);
        http.createContext("/billing/api/checkRate.jsp", rates);
        http.createContext("/api/live", rates);
        http.start();
        CardPaymentServer.start(this);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** The text of the last PIN message sent to a number, or null. */
    public synchronized String lastMessageTo(String number) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).number.equals(number)) {
                return outbox.get(i).text;
            }
        }
        return null;
    }

    private void reply(HttpExchange exchange) throws IOException {
        String body;
        try {
            byte[] content = readAll(exchange.getRequestBody());
            Map<String, String> p = new HashMap<String, String>();
            addParams(p, exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                // The form body's values go in after the query's, so a name that appears in both
                // takes the body's value. A servlet's getParameter works the other way and gives
                // the query's value first.
                addParams(p, new String(content, "UTF-8"));
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/billing/api/signallingAPI.jsp")) {
                    body = signalling(p);
                } else if (path.equals("/billing/profilePictureHandler.do")) {
                    body = profile(p, content);
                } else if (path.equals("/billing/api/referralAPI.jsp")) {
                    body = referral(p);
                } else if (CreditApi.serves(path)) {
                    body = CreditApi.reply(this, path, p);
                } else if (path.startsWith("/billing/api/did")) {
                    body = dids.reply(path, p);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
            }
        } catch (Exception e) {
            body = "{\"status\":500}";
        }
        send(exchange, body);
    }

    // ---- the signalling and signup calls of SIPProvider: JSON with status (0 done, 110 new nonce)

    private String signalling(Map<String, String> p) throws Exception {
        String action = p.get("action"), user = p.containsKey("user") ? p.get("user") : "";
        if (!nonces.contains(p.get("nonce"))) {
            return newNonceJson();
        }
        if ("requestPin".equals(action) || "voicePin".equals(action)) {
            // a number without an account yet: its password is empty until it verifies a PIN
            if (!digestMatches(p, "") || user.length() == 0) {
                return status(401, "INVALID_PASSWORD");
            }
            String pin = pins.get(user);
            if (pin == null) {
                pin = String.format(Locale.US, "%04d", random.nextInt(10000));
                pins.put(user, pin);
            }
            outbox.add(new Message(user, "requestPin".equals(action) ? "sms" : "voice", "Your password is " + pin));
            return status(0, "PIN_SENT");
        }
        Account account = accounts.get(user);
        if ("verifyPin".equals(action)) {
            // the digest is made with the PIN as the password; the verified PIN becomes the password
            String pin = pins.get(user);
            if (pin != null && digestMatches(p, pin)) {
                pins.remove(user);
                if (account == null) {
                    account = newAccount(user, pin);
                    account.balance = catalogue.getJSONObject("signup").getDouble("balance");
                    account.currency = catalogue.getJSONObject("signup").getString("currency");
                }
                account.password = pin;
                return status(0, "ACCOUNT_ACTIVATED");
            }
        }
        if (account == null || !digestMatches(p, account.password)) {
            return status(401, "INVALID_PASSWORD");
        }
        if ("verifyPin".equals(action)) {
            return status(0, "ACCOUNT_ACTIVATED");
        } else if ("register".equals(action)) {
            account.registered = true;
            dids.register(account, p.get("callerId"));
            JSONArray missed = new JSONArray();
            for (String[] call : account.missedCalls) {
                missed.put(new JSONObject().put("number", call[0]).put("date", Long.parseLong(call[1])));
            }
            account.missedCalls.clear();
            return new JSONObject().put("status", 0).put("balance", amount(account.balance))
                    .put("currency", account.currency).put("missedCalls", missed).toString();
        } else if ("unregister".equals(action)) {
            account.registered = false;
        } else if (action.endsWith("CallForward")) {
            return dids.callForward(account, p);
        } else if ("setProfile".equals(action)) {
            account.name = p.get("name");
            account.email = p.get("email");
        } else if ("publish".equals(action) || "unpublish".equals(action)) {
            account.online = "publish".equals(action);
        } else if ("call".equals(action)) {
            if (!account.registered) {
                return status(403, "NOT_REGISTERED");
            }
            String to = p.get("to").replaceAll("\\D", "");
            account.calls.add(to);
            Account callee = accounts.get(to);
            if (callee != null && !callee.registered) {
                callee.missedCalls.add(new String[]{user, "" + System.currentTimeMillis()});
            }
            return new JSONObject().put("status", 0).put("to", to).put("type", p.get("type")).toString();
        } else if (ContactsApi.handles(action)) {
            return ContactsApi.reply(this, account, action, p);
        } else {
            return status(400, "UNKNOWN_ACTION");
        }
        return status(0, "OK");
    }

    // ---- profilePictureHandler.do: getNonce, getProfileInfo, uploadPicture (the picture is the body)

    private String profile(Map<String, String> p, byte[] content) throws Exception {
        String action = p.get("action");
        if ("getNonce".equals(action) || !nonces.contains(p.get("nonce"))) {
            return newNonceJson();
        }
        Account account = accounts.get(p.get("user"));
        if (account == null || !digestMatches(p, account.password)) {
            return status(401, "INVALID_PASSWORD");
        }
        if ("getProfileInfo".equals(action)) {
            return new JSONObject().put("status", 0).put("name", account.name == null ? JSONObject.NULL : account.name)
                    .put("email", account.email == null ? JSONObject.NULL : account.email).toString();
        } else if ("uploadPicture".equals(action) && content.length > 0) {
            account.picture = content;
            return new JSONObject().put("status", 0).put("size", content.length).toString();
        }
        return status(400, "UNKNOWN_ACTION");
    }

    // ---- api/referralAPI.jsp in the formats ReferralInviteManager parses

    private String referral(Map<String, String> p) throws Exception {
        String action = p.get("actionType");
        boolean report = "GetDetailedReport".equals(action);
        if (!nonces.contains(p.get("nonce"))) {
            // the detailed report takes its nonce from the third comma field of a JSON reply
            return report ? newNonceJson() : "nonce=\"" + newNonce() + "\";";
        }
        Account account = accounts.get(p.get("user"));
        if (account == null || !digestMatches(p, account.password)) {
            return report ? status(401, "INVALID_PASSWORD") : "false;INVALID_PASSWORD";
        }
        JSONObject settings = catalogue.getJSONObject("referral");
        if ("GetReferURL".equals(action)) {
            // the referral id is the last path segment of the page, before the dot
            String media = p.get("mediaID");
            return "true;" + media + ";" + settings.getString("pageUrl") + account.user + "-" + media + ".html";
        } else if ("ConfirmInvite".equals(action)) {
            Account referrer = accounts.get(p.get("referrer").split("-")[0]);
            if (referrer == null) {
                return "false;UNKNOWN_REFERRER";
            }
            addInvite(referrer.user, p.get("contact"), System.currentTimeMillis(), 0, 0);
            return "true;INVITE_CONFIRMED";
        } else if ("RecordReferredSignUp".equals(action)) {
            Account referrer = accounts.get(p.get("referrer").split("-")[0]);
            if (referrer == null || referrer == account) {
                return "false;UNKNOWN_REFERRER";
            }
            Invite invite = null;
            for (Invite i : invites) {
                if (i.referrer.equals(referrer.user) && i.contact.replaceAll("\\D", "").equals(account.user) && i.status == 0) {
                    invite = i;
                }
            }
            if (invite == null) {
                invite = addInvite(referrer.user, account.user, 0, 0, 0);
            }
            invite.status = 1;
            invite.time = System.currentTimeMillis();
            invite.bonus = settings.getDouble("referrerBonus");
            referrer.balance += invite.bonus;
            account.refereeBonus += settings.getDouble("refereeBonus");
            account.balance += settings.getDouble("refereeBonus");
            return "true;SIGNUP_RECORDED";
        } else if ("GetReferralReport".equals(action)) {
            int accepted = 0, waiting = 0;
            double earned = 0;
            for (Invite i : invites) {
                if (i.referrer.equals(account.user)) {
                    accepted += i.status;
                    waiting += 1 - i.status;
                    earned += i.bonus;
                }
            }
            return "true<br>" + account.user + "<br>" + (accepted + waiting) + "<br>" + accepted + "<br>" + waiting
                    + "<br>Referrer bonus;" + amount(earned) + "<br>Referee bonus;" + amount(account.refereeBonus);
        } else if (report) {
            int status = Integer.parseInt(p.get("status"));
            long from = Long.parseLong(p.get("fromTime")), to = Long.parseLong(p.get("toTime"));
            JSONArray data = new JSONArray();
            for (Invite i : invites) {
                if (i.referrer.equals(account.user) && i.status == status && i.time >= from && i.time <= to) {
                    data.put(new JSONObject().put("friendContact", i.contact).put("eventTime", "" + i.time)
                            .put("referrerBonusAmount", amount(i.bonus)));
                }
            }
            return new JSONObject().put("data", data).toString();
        }
        return "false;UNKNOWN_ACTION";
    }

    // ---- state and helpers

    private Account newAccount(String user, String password) {
        Account account = new Account();
        account.user = user;
        account.password = password;
        accounts.put(user, account);
        return account;
    }

    private Invite addInvite(String referrer, String contact, long time, int status, double bonus) {
        Invite invite = new Invite();
        invite.referrer = referrer;
        invite.contact = contact;
        invite.time = time;
        invite.status = status;
        invite.bonus = bonus;
        invites.add(invite);
        return invite;
    }

    private String newNonce() {
        String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        nonces.add(nonce);
        return nonce;
    }

    String newNonceJson() throws Exception {
        return new JSONObject().put("status", 110).put("errorDescription", "NEW_NONCE_CREATED")
                .put("nonce", newNonce()).toString();
    }

    boolean digestMatches(Map<String, String> p, String password) throws Exception {
        String value = p.get("nonce") + p.get("user") + password;
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest)).equals(p.get("password"));
    }

    static String status(int status, String description) throws Exception {
        return new JSONObject().put("status", status).put("errorDescription", description).toString();
    }

    static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** Writes a 200 reply with the body and ends the exchange. */
    static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void addParams(Map<String, String> p, String query) throws Exception {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
