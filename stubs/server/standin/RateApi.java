package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the provider's rate and plan servers: api/packageHandler.jsp (the plans on offer,
 * buying one from the balance, the account's plans) and api/checkRate.jsp (the rates of a country,
 * or of a dialled number) at the billing URL, and the USD currency quotes (api/live, the
 * currency_url setting). Destinations, plans and quotes are seeded from stubs/server/rates.json.
 * Parameters come in the query (the clients' GET or empty POST; a form body RateService sends
 * along with a query is not read, as a servlet reads the query's value first).
 * packageHandler statuses: 0 done, 110 new nonce, 401 wrong digest, 402 balance too low,
 * 404 unknown plan or request.
 */
public class RateApi implements HttpHandler {

    public static final String DATA = "stubs/server/rates.json";

    /** A plan an account bought. */
    public static class Subscription {
        public JSONObject plan;
        public long activated;
        public int unusedMinutes;
    }

    /** The plans each account bought, by user. */
    public final Map<String, List<Subscription>> subscriptions = new HashMap<String, List<Subscription>>();

    private final StandInServer server;
    private final JSONArray destinations, plans;
    private final JSONObject quotes;

    RateApi(StandInServer server) throws Exception {
        this.server = server;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8"));
        destinations = data.getJSONArray("destinations");
        plans = data.getJSONArray("packages");
        quotes = data.getJSONObject("quotes");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            Map<String, String> p = new HashMap<String, String>();
            StandInServer.addParams(p, exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            synchronized (server) {
                body = path.endsWith("packageHandler.jsp") ? packageHandler(p)
                        : path.endsWith("checkRate.jsp") ? checkRate(p) : quotes();
            }
        } catch (Exception e) {
            body = "{\"status\":500}";
        }
        StandInServer.send(exchange, body);
    }

    /** api/packageHandler.jsp: JSON with status; a call without a known nonce gets a new one. */
    private String packageHandler(Map<String, String> p) throws Exception {
        if (!server.nonces.contains(p.get("nonce"))) {
            return server.newNonceJson();
        }
        StandInServer.Account account = server.accounts.get(p.get("user"));
        if (account == null || !server.digestMatches(p, account.password)) {
            return status(401);
        }
        String type = p.get("type");
        if ("getAvailablePackages".equals(type)) {
            JSONArray offered = new JSONArray();
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                offered.put(new JSONObject().put("packageID", "" + plan.getInt("packageID"))
                        .put("packageName", plan.getString("packageName"))
                        .put("packageMins", "" + plan.getInt("packageMins"))
                        .put("totalPackageValue", amount(plan.getDouble("totalPackageValue")))
                        .put("autoRenew", "0").put("activationDate", "").put("deActivationDate", "")
                        .put("validityPeriod", "" + plan.getInt("validityPeriod")));
            }
            return new JSONObject().put("status", "0").put("response", offered).toString();
        } else if ("subscribePackage".equals(type)) {
            JSONObject plan = null;
            for (int i = 0; i < plans.length(); i++) {
                if (String.valueOf(plans.getJSONObject(i).getInt("packageID")).equals(p.get("packageID"))) {
                    plan = plans.getJSONObject(i);
                }
            }
            if (plan == null) {
                return status(404);
            }
            double price = plan.getDouble("totalPackageValue");
            if (account.balance < price) {
                return status(402);
            }
            account.balance -= price;
            Subscription subscription = new Subscription();
            subscription.plan = plan;
            subscription.activated = System.currentTimeMillis();
            subscription.unusedMinutes = plan.getInt("packageMins");
            if (!subscriptions.containsKey(account.user)) {
                subscriptions.put(account.user, new ArrayList<Subscription>());
            }
            subscriptions.get(account.user).add(subscription);
            return status(0);
        } else if ("getSubscribedPackages".equals(type)) {
            JSONArray bought = new JSONArray();
            List<Subscription> list = subscriptions.get(account.user);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (int i = 0; list != null && i < list.size(); i++) {
                Subscription s = list.get(i);
                long days = s.plan.getInt("validityPeriod");
                bought.put(new JSONObject().put("thumbnail", "").put("groupID", "")
                        .put("packageID", "" + s.plan.getInt("packageID")).put("unUsedMin", "" + s.unusedMinutes)
                        .put("availableMins", s.unusedMinutes + " min").put("packageType", "minutes")
                        .put("packageMins", "" + s.plan.getInt("packageMins"))
                        .put("packageValue", amount(s.plan.getDouble("totalPackageValue")))
                        .put("activationTime", format.format(new Date(s.activated)))
                        .put("deActivationTime", format.format(new Date(s.activated + days * 86400000L)))
                        .put("subtitle", "").put("packageName", s.plan.getString("packageName"))
                        .put("validity", "" + days).put("unUsedBalance", "0.00"));
            }
            return new JSONObject().put("status", "0").put("response", bought).toString();
        }
        return status(404);
    }

    /**
     * api/checkRate.jsp: "name,rate" per destination, each ending in "<br/>": all of a country's
     * (parameter country), or the one whose prefix the dialled number starts with, the longest
     * (parameter dialedNumber). Nothing known gives an empty reply.
     */
    private String checkRate(Map<String, String> p) throws Exception {
        StringBuilder reply = new StringBuilder();
        String country = p.get("country");
        String number = p.containsKey("dialedNumber") ? p.get("dialedNumber").replaceAll("\\D", "") : null;
        JSONObject best = null;
        for (int i = 0; i < destinations.length(); i++) {
            JSONObject destination = destinations.getJSONObject(i);
            if (country != null && destination.getString("country").equalsIgnoreCase(country.trim())) {
                reply.append(destination.getString("name")).append(',').append(destination.getDouble("rate")).append("<br/>");
            } else if (number != null && destination.has("prefix") && number.startsWith(destination.getString("prefix"))
                    && (best == null || destination.getString("prefix").length() > best.getString("prefix").length())) {
                best = destination;
            }
        }
        if (best != null) {
            reply.append(best.getString("name")).append(',').append(best.getDouble("rate")).append("<br/>");
        }
        return reply.toString();
    }

    /** The currency quotes, apilayer's "live" form: USD to each currency. */
    private String quotes() throws Exception {
        // Unlike apilayer's live endpoint, this ignores the query (access key, currencies,
        // source), always answers success with every seeded quote, and sends no timestamp.
        return new JSONObject().put("success", true).put("source", "USD").put("quotes", quotes).toString();
    }

    private static String status(int status) throws Exception {
        return new JSONObject().put("status", "" + status).toString();
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
