/*
 * A singleton that turns the screens' local broadcasts into HTTP calls to the billing server's
 * signalling API, then broadcasts the results back. start must run first: it sets billingUrl and
 * registers requestReceiver on the application context. The receiver hands each extras bundle to a
 * single-thread executor, so requests run one at a time, in arrival order, off the main thread.
 * handleRequest reads the stored credentials and picks one action; each server call goes through
 * request, which first gets a nonce and then sends the call with its digest. register and reset
 * maintain the public static fields balance, currencyCode and registered.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.SmsRecord;
import com.elvalio.itelmobiledialer.rate.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's signalling side: account registration, online status, signup and calls,
 * driven by the local broadcasts of the screens.
 */
public class SIPProvider {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SIPProvider instance;

    /**
     * Set only after a successful register, and cleared by reset.
     */
    public static String balance = "";
    public static String currencyCode = "";
    /**
     * Becomes true only when the register reply has status 0. An unregister request sets it back
     * to false.
     */
    public static boolean registered = false;
    public static boolean smsSignupEnabled = false;

    /** Where the packets of a video call go; a video call sets them. */
    public static DatagramSocket videoSocket;
    public static InetSocketAddress videoRemoteAddress;

    /**
     * The prefix of every request URL. It stays empty until start reads it from
     * R.string.billing_url.
     */
    public String billingUrl = "";

    /**
     * The application context, set by start. Before start it is null, so start must run before any
     * request arrives.
     */
    private Context context;
    /**
     * A single worker thread, so a request never overlaps another and each sees the state the
     * previous one left.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();

    /** The requests of the screens; each is sent to the server off the main thread, in order. */
    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            final Bundle extras = intent.getExtras();
            // An intent without extras carries no request and is dropped.
            if (extras == null) {
                return;
            }
            // The bundle is handled on the worker thread because Android does not allow network
            // calls on the main thread.
            requests.execute(new Runnable() {
                @Override
                public void run() {
                    handleRequest(extras);
                }
            });
        }
    };

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SIPProvider getInstance() {
        if (instance == null) {
            instance = new SIPProvider();
        }
        return instance;
    }

    /** Starts the signalling side; RootActivity calls it when the app starts. */
    public synchronized void start(Context context) {
        // billingUrl is refreshed on every call, including a repeat call with the same context.
        billingUrl = context.getString(R.string.billing_url);
        Context application = context.getApplicationContext();
        // With the same application context the receiver is already registered. Registering it
        // again would make every request run twice.
        if (this.context == application) {
            return;
        }
        // When an earlier start used a different context, the receiver is first removed from that
        // context's manager.
        if (this.context != null) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(requestReceiver);
        }
        this.context = application;
        LocalBroadcastManager.getInstance(application).registerReceiver(requestReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    /**
     * Clears only the local state; nothing is sent to the server.
     */
    public void reset() {
        registered = false;
        balance = "";
        currencyCode = "";
    }

    /**
     * The checks run in order and the first matching key wins. For example, a bundle holding both
     * send_publish and send_sms only publishes.
     */
    private void handleRequest(Bundle extras) {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // Only the signup screen's requests carry requesttype; the catch block uses it to decide
        // whether to report a failure.
        String requestType = extras.getString("requesttype");
        try {
            if (extras.containsKey("start_registration")) {
                register(prefs, username, password);
            } else if (extras.containsKey("send_unregister")) {
                // The reply is not checked, so registered becomes false even if the server refused
                // the unregister.
                request("unregister", username, password, "");
                registered = false;
            } else if (extras.containsKey("send_publish")) {
                request("publish", username, password, "");
            } else if (extras.containsKey("send_unpublish")) {
                request("unpublish", username, password, "");
            } else if (extras.containsKey("send_profile")) {
                // Name and email are URL-encoded; the email is read from the preference key
                // "userEmain" as stored.
                request("setProfile", username, password, "&name=" + URLEncoder.encode(prefs.getString("fullName", ""), "UTF-8")
                        + "&email=" + URLEncoder.encode(prefs.getString("userEmain", ""), "UTF-8"));
            } else if (extras.containsKey("get_sip_call_forward_number") || extras.containsKey("set_sip_call_forward_number")
                    || extras.containsKey("disable_sip_call_forward_number")) {
                callForward(extras, username, password);
            } else if (extras.containsKey("startfreecall") || extras.containsKey("startpaidcall")) {
                // If a bundle carries both keys, it is placed as a free call.
                boolean free = extras.containsKey("startfreecall");
                String number = extras.getString(free ? "startfreecall" : "startpaidcall");
                placeCall(number, free, username, password);
            } else if (extras.containsKey("send_sms")) {
                sendSms(extras.getString("send_sms"), extras.getString("sms_content"), username, password);
            } else if ("signup_changenum".equals(requestType) || "voicecall".equals(requestType)
                    || "pinverification_changenum".equals(requestType)) {
                // Signup uses the number being changed to and the temporary PIN from preferences,
                // not the stored username and password.
                signup(requestType, prefs.getString("username_changed", ""), prefs.getString("TEMP_PIN", ""));
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "request failed: " + e);
            // Any exception is logged. The signup screen hears "failed" whenever the bundle
            // carried requesttype; other requests fail with no reply, except call forwarding,
            // which reports its own errors.
            if (requestType != null) {
                sendBroadcast("com.elvalio.itelmobiledialer.signupintent", "requesttype", "failed");
            }
        }
    }

    /**
     * A good register sets the balance, publishes the online status unless the user turned it off,
     * and reports the calls missed while away: each goes into the
     * call log as missed and into the unseen count of the calls screen.
     */
    private void register(SharedPreferences prefs, String username, String password) throws Exception {
        // The caller id is the "phone" preference, or the username when that preference is not
        // set.
        JSONObject reply = request("register", username, password, "&callerId=" + prefs.getString("phone", username));
        // Any status other than 0 leaves registered false and skips every later step.
        registered = reply.getInt("status") == 0;
        if (!registered) {
            return;
        }
        balance = reply.getString("balance");
        currencyCode = reply.getString("currency");
        // For example, balance "5.20" and currency "USD" are broadcast to the dialpad as "Balance:
        // 5.20 USD".
        sendBroadcast("com.elvalio.dialer.dialpad_intent_filter", "com.elvalio.itelmobiledialer.message.update_balance",
                "Balance: " + balance + " " + currencyCode);
        // Publishing is on unless the user has stored false for this preference.
        if (prefs.getBoolean("share_online_status_key", true)) {
            request("publish", username, password, "");
        }

        // A successful reply without missedCalls throws here into handleRequest's catch, after the
        // balance has already been set and broadcast.
        JSONArray missedCalls = reply.getJSONArray("missedCalls");
        for (int i = 0; i < missedCalls.length(); i++) {
            JSONObject call = missedCalls.getJSONObject(i);
            CallLogEntry entry = new CallLogEntry();
            entry.number = call.getString("number");
            entry.type = CallLog.Calls.MISSED_TYPE;
            entry.date = call.getLong("date");
            DataHelper.getInstance(context).insertCallLog(entry);
        }
        if (missedCalls.length() > 0) {
            // The new count is added to the unseen count already stored; for example, 2 unseen
            // plus 3 new gives 5. commit writes synchronously, which is acceptable on the worker
            // thread.
            prefs.edit().putInt("unseen_missed_call_count",
                    prefs.getInt("unseen_missed_call_count", 0) + missedCalls.length()).commit();
            sendBroadcast("calls_tab_intent", "show_missed_call_notification", "");
        }
        // Runs last, and only after a successful register. One register with publishing on
        // therefore costs six HTTP GETs: two each for register, publish and findUsers.
        findAppUsers(username, password);
    }

    /**
     * Asks the server which of the phone's contact numbers are accounts and whether they are
     * online; those become the app's subscribers with their presence (1 online, 4 offline).
     */
    private void findAppUsers(String username, String password) throws Exception {
        // Every phone number of every contact is read, in one column.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // With no cursor, the server is not asked at all.
        if (cursor == null) {
            return;
        }
        StringBuilder numbers = new StringBuilder();
        while (cursor.moveToNext()) {
            // The numbers are joined with a comma between entries only; for example "111", "222"
            // and "333" become "111,222,333". With no contacts an empty list is still sent.
            numbers.append(numbers.length() == 0 ? "" : ",").append(cursor.getString(0));
        }
        cursor.close();
        // The whole comma-joined list is URL-encoded as a single parameter.
        JSONArray users = request("findUsers", username, password, "&numbers=" + URLEncoder.encode(numbers.toString(), "UTF-8"))
                .getJSONArray("users");
        DataHelper dataHelper = DataHelper.getInstance(context);
        for (int i = 0; i < users.length(); i++) {
            String number = users.getJSONObject(i).getString("number");
            // Each number the server returns is added as a subscriber before its presence is set.
            dataHelper.addSubscriber(number);
            dataHelper.updateSubscriberPresence(number, users.getJSONObject(i).getBoolean("online") ? 1 : 4, "");
        }
    }

    /**
     * The account's call forwarding, asked for, set to a number or turned off. The forwarding screen
     * hears "sip_call_forwarding_enable_successful" 1 (on), 0 (off) or 2 (with the current number),
     * or "sip_call_forwarding_enable_failed".
     */
    private void callForward(Bundle extras, String username, String password) {
        // This reply is broadcast in every case, including when an exception is thrown.
        Intent reply = new Intent("sip_call_forward_intent");
        try {
            JSONObject result;
            int done;
            // If a bundle has several keys, set wins over disable, and get is the fallback.
            if (extras.containsKey("set_sip_call_forward_number")) {
                result = request("setCallForward", username, password, "&number=" + extras.getString("set_sip_call_forward_number"));
                done = 1;
            } else if (extras.containsKey("disable_sip_call_forward_number")) {
                result = request("disableCallForward", username, password, "");
                done = 0;
            } else {
                result = request("getCallForward", username, password, "");
                // optString gives an empty string when the reply has no number.
                reply.putExtra("sip_call_forwarding_current_number", result.optString("number"));
                done = 2;
            }
            // A non-zero server status is passed on as the failure code; -1 in the catch block
            // marks a failure that happened before any status was read.
            if (result.getInt("status") == 0) {
                reply.putExtra("sip_call_forwarding_enable_successful", done);
            } else {
                reply.putExtra("sip_call_forwarding_enable_failed", result.getInt("status"));
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "call forwarding failed: " + e);
            reply.putExtra("sip_call_forwarding_enable_failed", -1);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    /** The call is placed on the server and, once placed, written to the call log. */
    private void placeCall(String number, boolean free, String username, String password) throws Exception {
        // Non-digits are removed for the server: "+1 (202) 555-0100" is sent as "12025550100". The
        // call log keeps the number as it was typed.
        JSONObject reply = request("call", username, password,
                "&to=" + number.replaceAll("\\D", "") + "&type=" + (free ? "free" : "paid"));
        // A refused call writes nothing to the log and broadcasts nothing.
        if (reply.getInt("status") != 0) {
            return;
        }
        CallLogEntry entry = new CallLogEntry();
        entry.number = number;
        entry.type = CallLog.Calls.OUTGOING_TYPE;
        entry.date = System.currentTimeMillis();
        // 0 marks a free call and 1 a paid call.
        entry.callType = free ? 0 : 1;
        DataHelper.getInstance(context).insertCallLog(entry);
    }

    /** The SMS is sent by the server and, once sent, written to the SMS log. */
    private void sendSms(String number, String content, String username, String password) throws Exception {
        // The number is stripped to digits as in placeCall; the text is URL-encoded so spaces and
        // symbols survive the query string.
        JSONObject reply = request("sendSms", username, password,
                "&to=" + number.replaceAll("\\D", "") + "&text=" + URLEncoder.encode(content, "UTF-8"));
        if (reply.getInt("status") != 0) {
            return;
        }
        SmsRecord sms = new SmsRecord();
        // A successful reply must include messageId; otherwise getString throws and the SMS is not
        // logged.
        sms.messageId = reply.getString("messageId");
        sms.number = number;
        sms.date = System.currentTimeMillis();
        sms.type = (short) Telephony.Sms.MESSAGE_TYPE_SENT;
        sms.content = content;
        DataHelper.getInstance(context).insertSms(sms);
    }

    /**
     * The PIN is sent to the new number by SMS ("signup_changenum") or by a voice call ("voicecall");
     * verifying it ("pinverification_changenum") makes it the account's password.
     */
    private void signup(String requestType, String number, String pin) throws Exception {
        // Verifying uses the number as the user and the PIN as the password. Requesting a PIN
        // sends an empty password. SMS and voice PIN requests both report "sms_ack" on success.
        String reply;
        if (requestType.equals("pinverification_changenum")) {
            reply = request("verifyPin", number, pin, "").getInt("status") == 0 ? "success" : "failed";
        } else {
            String action = requestType.equals("voicecall") ? "voicePin" : "requestPin";
            reply = request(action, number, "", "").getInt("status") == 0 ? "sms_ack" : "failed";
        }
        sendBroadcast("com.elvalio.itelmobiledialer.signupintent", "requesttype", reply);
    }

    /** One call of the server's signalling API: a nonce first, then the call with the digest. */
    private JSONObject request(String action, String username, String password, String parameters) throws Exception {
        // The action and user go into the query for both the nonce call and the main call.
        String url = billingUrl + "api/signallingAPI.jsp?action=" + action + "&user=" + username;
        // The first GET, with an empty nonce, returns a nonce. The second GET sends that nonce
        // and, in the password parameter, the result of PackageInfo.computeMd5 over nonce,
        // username and password, plus the action's own parameters. Each action therefore takes two
        // round trips.
        String nonce = get(url + "&nonce=").getString("nonce");
        return get(url + "&nonce=" + nonce + "&password=" + PackageInfo.computeMd5(nonce, username, password) + parameters);
    }

    private JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 20 seconds with an exception that reaches the
        // caller.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        try {
            // On an HTTP error status, getInputStream throws an IOException, so error bodies are
            // never parsed.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, and the whole body must be one JSON
                // object.
                builder.append(line);
            }
            reader.close();
            return new JSONObject(builder.toString().trim());
        } finally {
            // The connection is closed whether parsing succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * Each broadcast carries one string extra and stays inside the app through
     * LocalBroadcastManager.
     */
    private void sendBroadcast(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
