package com.elvalio.itelmobiledialer.invite;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The referral API for the invite tests, in the formats ReferralInviteManager parses: a nonce
 * first, then the digest of nonce + user + password on every call. Account "alice"/"secret".
 */
class ReferralServer implements HttpHandler {
    final HttpServer http;
    final List<String> confirmedInvites = new ArrayList<String>();

    ReferralServer(Context context) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/referralAPI.jsp", this);
        http.start();
        SIPProvider.getInstance().billingUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("password", "secret").commit();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String action = p.get("actionType");
        String body;
        if (p.get("nonce").isEmpty()) {
            body = "GetDetailedReport".equals(action) ? "{\"status\":false,\"reason\":\"no nonce\",\"nonce\":\"n1\"}" : "nonce=\"n1\";";
        } else if (!p.get("password").equals(ReferralInviteManager.md5Hash("alice", "secret", p.get("nonce")))) {
            body = "false;wrong password";
        } else if ("GetReferURL".equals(action)) {
            body = "true;ok;http://127.0.0.1/ref/r" + p.get("mediaID") + ".html";
        } else if ("ConfirmInvite".equals(action)) {
            confirmedInvites.add(p.get("contact") + ";;" + p.get("referrer"));
            body = "true;confirmed";
        } else if ("GetReferralReport".equals(action)) {
            body = "true<br>alice<br>3<br>2<br>1<br>Referrer bonus;2.5<br>Referee bonus;1.0";
        } else if ("1".equals(p.get("status"))) {
            body = "{\"data\":[" + row("Bob", "2.0") + "," + row("FB:Share", "1.0") + "]}";
        } else {
            body = "{\"data\":[" + row("5551234", "0.5") + "]}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs the main looper while the app's requests go out, until done or 10 s have passed. */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static String row(String contact, String amount) {
        return "{\"friendContact\":\"" + contact + "\",\"eventTime\":\"1500000000000\",\"referrerBonusAmount\":\"" + amount + "\"}";
    }
}
