package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for the provider's virtual-number servers: api/didApi.jsp and api/didCallHistoryAPI.jsp
 * at the billing URL, in the line formats the virtualnumbers screens parse, and the account's SIP
 * call forwarding (signalling actions on the forwarding portal's settings) and caller ID. Countries,
 * states, cities, the numbers (for sale, or owned by an account) and the calls to them are seeded
 * from stubs/server/dids.json.
 * Statuses: 0 done, 106 unknown nonce, 401 wrong digest, 402 balance too low, 403 refused,
 * 404 not found.
 */
public class DidApi {

    public static final String DATA = "stubs/server/dids.json";

    /** A virtual number; user is null while it is for sale. */
    public static class Did {
        public String number, owner, country, city, user, forwardedNumber = "";
        public double setupCost, rate;
        public boolean acceptCalls;
    }

    /** A call to a virtual number. */
    public static class Call {
        public String did, originator;
        public long time;
        public int duration;
        public double cost;
    }

    public final List<Did> numbers = new ArrayList<Did>();
    public final List<Call> calls = new ArrayList<Call>();
    /** The caller ID the account registered with: its own number, "Anonymous" or one of its numbers. */
    public final Map<String, String> callerIds = new HashMap<String, String>();
    /** For tests: this many of the next signed api/didApi.jsp requests find their session ended (106). */
    public volatile int expiring;

    private final StandInServer server;
    private final JSONArray countries;
    private final Set<String> nonces = new HashSet<String>();
    private final Random random = new Random();

    public DidApi(StandInServer server) throws Exception {
        this.server = server;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8"));
        countries = data.getJSONArray("countries");
        JSONArray seeded = data.getJSONArray("numbers");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject n = seeded.getJSONObject(i);
            Did did = new Did();
            did.number = n.getString("did");
            did.owner = n.getString("owner");
            did.country = n.getString("country");
            did.city = n.getString("city");
            did.setupCost = n.getDouble("setupCost");
            did.rate = n.getDouble("rate");
            did.user = n.optString("user", null);
            did.forwardedNumber = n.optString("forwardedNumber", "");
            did.acceptCalls = n.optBoolean("acceptCalls", false);
            numbers.add(did);
        }
        JSONArray seededCalls = data.getJSONArray("calls");
        for (int i = 0; i < seededCalls.length(); i++) {
            JSONObject c = seededCalls.getJSONObject(i);
            Call call = new Call();
            call.did = c.getString("did");
            call.originator = c.getString("originator");
            call.time = System.currentTimeMillis() - c.getLong("minutesAgo") * 60000;
            call.duration = c.getInt("duration");
            call.cost = c.getDouble("cost");
            calls.add(call);
        }
    }

    /** For tests: the sessions end, so every nonce handed out so far is unknown (106). */
    public void endSessions() {
        synchronized (server) {
            nonces.clear();
        }
    }

    /** api/didApi.jsp or api/didCallHistoryAPI.jsp. */
    public String reply(String path, Map<String, String> p) throws Exception {
        return path.endsWith("/didCallHistoryAPI.jsp") ? callHistory(p) : didApi(p);
    }

    /** api/didApi.jsp: "k=v;k=v" status lines; service_type 3 with an empty nonce asks for one. */
    private String didApi(Map<String, String> p) throws Exception {
        if (p.get("nonce").length() == 0) {
            return "status=0;nonce=" + newNonce();
        }
        if (expiring > 0) {
            expiring--;
            return "status=106";
        }
        StandInServer.Account account = check(p, p.get("pass"));
        if (account == null) {
            return nonces.contains(p.get("nonce")) ? "status=401" : "status=106";
        }
        int service = Integer.parseInt(p.get("service_type"));
        StringBuilder reply = new StringBuilder("status=0");
        if (service == 3) {
            for (int i = 0; i < countries.length(); i++) {
                reply.append("\ncountry=").append(countries.getJSONObject(i).getString("name"));
            }
        } else if (service == 4 || service == 5) {
            JSONArray places = find(countries, "name", p.get("country_name"), "states");
            if (service == 5) {
                places = find(places, "code", p.get("state_code"), "cities");
            }
            if (places == null) {
                return "status=404";
            }
            String kind = service == 4 ? "state" : "city";
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                reply.append('\n').append(kind).append("_code=").append(place.getString("code"))
                        .append(';').append(kind).append("_name=").append(place.getString("name"));
            }
        } else {
            return numbers(account, Integer.parseInt(p.get("request_type")), p, reply);
        }
        return reply.toString();
    }

    /** service_type 2: the numbers for sale and the account's own numbers. */
    private String numbers(StandInServer.Account account, int request, Map<String, String> p, StringBuilder reply) {
        if (request == 2) {
            // numbers for sale in a country, or in one of its cities; chunks end with "<br/>"
            for (Did did : numbers) {
                if (did.user == null && did.country.equals(p.get("country_name"))
                        && (p.get("city_code").length() == 0 || did.city.equals(p.get("city_code")))) {
                    reply.append("<br/>did_id=").append(did.number).append(";did_owner=").append(did.owner)
                            .append(";setup_cost=").append(amount(did.setupCost)).append(";rate=").append(amount(did.rate));
                }
            }
            return reply.toString().contains("<br/>") ? reply.toString() : "status=404";
        } else if (request == 1) {
            for (Did did : numbers) {
                if (account.user.equals(did.user)) {
                    reply.append("\ndid=").append(did.number).append(";did_id=").append(did.number)
                            .append(";did_owner=").append(did.owner).append(";forwarded_number=").append(did.forwardedNumber);
                }
            }
            return reply.toString();
        }
        Did did = null;
        for (Did d : numbers) {
            if (d.number.equals(p.get("did_id")) && (request == 5 ? d.user == null && d.owner.equals(p.get("did_owner"))
                    : account.user.equals(d.user))) {
                did = d;
            }
        }
        if (did == null) {
            return "status=404";
        }
        if (request == 5) {
            // the setup cost is charged to the balance
            if (account.balance < did.setupCost) {
                return "status=402";
            }
            account.balance -= did.setupCost;
            did.user = account.user;
        } else if (request == 3) {
            did.forwardedNumber = p.get("forwarded_number").replaceAll("\\D", "");
        } else if (request == 6) {
            reply.append("\naccept_calls=").append(did.acceptCalls ? 1 : 0);
        } else if (request == 7) {
            // a number accepts calls only when they have somewhere to go
            boolean accept = p.get("accept_calls").equals("1");
            if (accept && did.forwardedNumber.length() == 0) {
                return "status=403";
            }
            did.acceptCalls = accept;
        } else {
            return "status=404";
        }
        return reply.toString();
    }

    /**
     * api/didCallHistoryAPI.jsp: the calls to one of the account's numbers between from_time and
     * to_time, oldest first, after a line naming the fields.
     */
    private String callHistory(Map<String, String> p) throws Exception {
        if (p.get("nonce").length() == 0) {
            return "status=0<br/>nonce=" + newNonce();
        }
        StandInServer.Account account = check(p, p.get("password"));
        if (account == null) {
            return nonces.contains(p.get("nonce")) ? "status=401" : "status=106";
        }
        boolean owned = false;
        for (Did did : numbers) {
            owned |= did.number.equals(p.get("DIDNumber")) && account.user.equals(did.user);
        }
        if (!owned) {
            return "status=404";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long from = format.parse(p.get("from_time")).getTime(), to = format.parse(p.get("to_time")).getTime();
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls) {
            if (call.did.equals(p.get("DIDNumber")) && call.time >= from && call.time <= to + 999) {
                int at = 0;
                while (at < found.size() && found.get(at).time <= call.time) {
                    at++;
                }
                found.add(at, call);
            }
        }
        StringBuilder reply = new StringBuilder("status=0\nid;originator;terminator;connect_time;duration;call_cost");
        for (int i = 0; i < found.size(); i++) {
            Call call = found.get(i);
            reply.append('\n').append(i + 1).append(';').append(call.originator).append(';').append(call.did)
                    .append(';').append(format.format(call.time)).append(';').append(call.duration)
                    .append(';').append(amount(call.cost));
        }
        return reply.toString();
    }

    /**
     * The signalling actions of the account's SIP call forwarding: "getCallForward",
     * "setCallForward" (number, as the portal's forward to a number) and "disableCallForward"; the
     * reply carries the number calls are forwarded to, "" when off.
     */
    public String callForward(StandInServer.Account account, Map<String, String> p) throws Exception {
        ForwardSettingsApi.Settings s = server.portal.settings.get(account.user);
        if (s == null) {
            s = new ForwardSettingsApi.Settings();
            server.portal.settings.put(account.user, s);
        }
        String action = p.get("action");
        if ("setCallForward".equals(action)) {
            String number = p.get("number").replaceAll("\\D", "");
            if (number.length() == 0) {
                return new JSONObject().put("status", 403).put("errorDescription", "NO_NUMBER").toString();
            }
            s.callForward = true;
            s.callForwardNumber = number;
            s.conditions.clear();
        } else if ("disableCallForward".equals(action)) {
            s.callForward = false;
        }
        return new JSONObject().put("status", 0).put("number", s.callForward ? s.callForwardNumber : "").toString();
    }

    /**
     * The caller ID a register asks for: the account's own number, "Anonymous" or one of its
     * numbers; anything else registers with the own number.
     */
    public void register(StandInServer.Account account, String callerId) {
        String registered = account.user;
        for (Did did : numbers) {
            if (did.number.equals(callerId) && account.user.equals(did.user)) {
                registered = callerId;
            }
        }
        callerIds.put(account.user, "Anonymous".equals(callerId) ? callerId : registered);
    }

    private StandInServer.Account check(Map<String, String> p, String digest) throws Exception {
        StandInServer.Account account = server.accounts.get(p.get("user"));
        if (account == null || !nonces.contains(p.get("nonce"))) {
            return null;
        }
        String value = p.get("nonce") + account.user + account.password;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, md5)).equals(digest) ? account : null;
    }

    private static JSONArray find(JSONArray places, String key, String value, String children) throws Exception {
        for (int i = 0; places != null && i < places.length(); i++) {
            if (places.getJSONObject(i).getString(key).equals(value)) {
                return places.getJSONObject(i).getJSONArray(children);
            }
        }
        return null;
    }

    private String newNonce() {
        String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        nonces.add(nonce);
        return nonce;
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
