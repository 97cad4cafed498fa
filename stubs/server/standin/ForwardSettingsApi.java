package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the forwarding portal, voicePortal_Test/api/forwardSettingsAPI.jsp (the portal_url
 * setting), which VoiceMailManager calls and whose view VoiceMailInfo parses. Parameters come in the
 * query (GET, or the client's empty POST). A call without a known nonce gets a new one; the others
 * carry user, nonce and the MD5 of nonce + user + the account's password, and either
 * viewSettings=true, or forwardTo=VOICE_MAIL with repeated voiceMailCondition, voiceEmail and
 * voicePassword, or forwardTo=FORWARD_NUMBER with forwardNumber. Each account's settings are kept.
 */
public class ForwardSettingsApi implements HttpHandler {

    static final List<String> CONDITIONS = Arrays.asList("BUSY", "NO_ANSWER", "UNAVAILABLE", "ALWAYS");

    /** One account's settings: calls go to callForwardNumber, or to voicemail on the conditions. */
    public static class Settings {
        public boolean callForward;
        public String callForwardNumber = "", voiceEmail = "", voicePassword = "";
        public final List<String> conditions = new ArrayList<String>();
    }

    /** By account user. */
    public final Map<String, Settings> settings = new HashMap<String, Settings>();
    private final StandInServer server;

    ForwardSettingsApi(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            synchronized (server) {
                body = reply(exchange.getRequestURI().getRawQuery());
            }
        } catch (Exception e) {
            body = "{\"result\":\"error\"}";
        }
        StandInServer.send(exchange, body);
    }

    private String reply(String query) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        List<String> conditions = new ArrayList<String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("voiceMailCondition")) {
                conditions.add(value);
            } else {
                p.put(kv[0], value);
            }
        }
        if (!server.nonces.contains(p.get("nonce"))) {
            return server.newNonceJson();
        }
        StandInServer.Account account = server.accounts.get(p.get("user"));
        if (account == null || !server.digestMatches(p, account.password)) {
            return failed("INVALID_PASSWORD");
        }
        Settings s = settings.get(account.user);
        if (s == null) {
            s = new Settings();
            settings.put(account.user, s);
        }
        String forwardTo = p.get("forwardTo");
        if ("true".equals(p.get("viewSettings"))) {
            boolean voiceMail = !s.conditions.isEmpty();
            return new JSONObject().put("result", "success").put("callForwardEnable", s.callForward)
                    .put("callForwardNumber", s.callForwardNumber).put("voiceMailEnable", voiceMail)
                    .put("voiceMailCondition", voiceMail ? String.join(",", s.conditions) : "NOT SET")
                    .put("voiceEmail", s.voiceEmail).put("forwardVoiceMailToEmail", s.voiceEmail.length() > 0)
                    .put("voicePassword", s.voicePassword).toString();
        } else if ("VOICE_MAIL".equals(forwardTo)) {
            // voicemail takes at least one known condition; ALWAYS stands alone
            if (conditions.isEmpty() || !CONDITIONS.containsAll(conditions)) {
                return failed("INVALID_CONDITION");
            }
            s.conditions.clear();
            s.conditions.addAll(conditions.contains("ALWAYS") ? Collections.singletonList("ALWAYS") : conditions);
            s.voiceEmail = p.getOrDefault("voiceEmail", "");
            s.voicePassword = p.getOrDefault("voicePassword", "");
            s.callForward = false;
        } else if ("FORWARD_NUMBER".equals(forwardTo)) {
            String number = p.getOrDefault("forwardNumber", "").replaceAll("\\D", "");
            if (number.length() == 0) {
                return failed("INVALID_NUMBER");
            }
            s.callForward = true;
            s.callForwardNumber = number;
            s.conditions.clear();
        } else {
            return failed("UNKNOWN_ACTION");
        }
        return new JSONObject().put("result", "success").toString();
    }

    private static String failed(String description) throws Exception {
        return new JSONObject().put("result", "failed").put("errorDescription", description).toString();
    }
}
