package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The billing server's credit calls, in StandInServer's conventions (a nonce this server handed
 * out, the digest of nonce + user + password, JSON with status 0 when done):
 * api/addFundAPI.jsp (number, amount) moves the amount from the user's balance to the account of
 * that number, refusing more than the balance or an unknown number; api/rechargeByAPI.jsp (amount,
 * paymentId, currency) credits a PayPal payment once, if PayPal approved it, which only a test's
 * own call approvePayPal(paymentId, amount) does here.
 */
public class CreditApi {

    /** PayPal payment id to the amount PayPal took; removed when credited. */
    private static final Map<String, Double> approvedPayPal = new HashMap<String, Double>();

    /** For tests: PayPal approved this payment of this amount. */
    public static synchronized void approvePayPal(String paymentId, double amount) {
        approvedPayPal.put(paymentId, amount);
    }

    static boolean serves(String path) {
        return path.equals("/billing/api/addFundAPI.jsp") || path.equals("/billing/api/rechargeByAPI.jsp");
    }

    static String reply(StandInServer server, String path, Map<String, String> p) throws Exception {
        if (!server.nonces.contains(p.get("nonce"))) {
            return server.newNonceJson();
        }
        StandInServer.Account account = server.accounts.get(p.get("user"));
        if (account == null || !server.digestMatches(p, account.password)) {
            return StandInServer.status(401, "INVALID_PASSWORD");
        }
        double amount = Double.parseDouble(p.get("amount"));
        if (path.endsWith("addFundAPI.jsp")) {
            StandInServer.Account to = server.accounts.get(p.get("number").replaceAll("\\D", ""));
            if (to == null || to == account) {
                return StandInServer.status(404, "UNKNOWN_NUMBER");
            } else if (amount <= 0 || amount > account.balance) {
                return StandInServer.status(402, "INSUFFICIENT_BALANCE");
            }
            account.balance -= amount;
            to.balance += amount;
        } else {
            Double paid;
            synchronized (CreditApi.class) {
                paid = approvedPayPal.get(p.get("paymentId"));
                if (paid == null || paid != amount) {
                    return StandInServer.status(402, "PAYMENT_NOT_APPROVED");
                }
                approvedPayPal.remove(p.get("paymentId"));
            }
            account.balance += paid;
        }
        return new JSONObject().put("status", 0).put("balance", StandInServer.amount(account.balance)).toString();
    }
}
