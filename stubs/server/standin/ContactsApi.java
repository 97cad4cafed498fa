package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stands in for the provider's contact and SMS calls of SIPProvider on api/signallingAPI.jsp (this
 * stand-in's own names): "findUsers" tells which of the numbers sent (comma-separated, as the phone
 * keeps them) belong to other accounts and whether those are online (registered and published);
 * "sendSms" puts the text into the outbox for the number, from a registered account.
 */
class ContactsApi {

    static boolean handles(String action) {
        return "findUsers".equals(action) || "sendSms".equals(action);
    }

    /** Called by StandInServer after the nonce and digest of the account were checked. */
    static String reply(StandInServer server, StandInServer.Account account, String action, Map<String, String> p)
            throws Exception {
        if ("findUsers".equals(action)) {
            JSONArray users = new JSONArray();
            for (String number : p.get("numbers").split(",")) {
                // a number matches the account it ends; local forms lose their leading zeros
                String digits = number.replaceAll("\\D", "").replaceFirst("^0+", "");
                for (StandInServer.Account other : server.accounts.values()) {
                    if (digits.length() > 0 && other != account && other.user.endsWith(digits)) {
                        users.put(new JSONObject().put("number", number).put("online", other.registered && other.online));
                    }
                }
            }
            return new JSONObject().put("status", 0).put("users", users).toString();
        }
        if (!account.registered) {
            return new JSONObject().put("status", 403).put("errorDescription", "NOT_REGISTERED").toString();
        }
        server.outbox.add(new StandInServer.Message(p.get("to"), "sms", p.get("text")));
        return new JSONObject().put("status", 0).put("messageId", account.user + "-" + server.outbox.size()).toString();
    }
}
