/*
 * Drives SIPProvider only through local broadcasts. Each request is an intent on the dialer GUI
 * action carrying one key/value extra, and replies arriving on three actions are collected into a
 * list. The tests cover registration with a balance report, a call whose callee later receives it
 * as a missed call on registering, and signup with a PIN sent by the server. Switching accounts
 * means rewriting the stored credentials and clearing SIPProvider.registered, so the next
 * start_registration registers again.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    /**
     * Filled by the receiver and cleared by request() before each send, so lastReply sees only
     * replies to the current request.
     */
    private final List<Intent> replies = new ArrayList<Intent>();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        SIPProvider.getInstance().start(app);
        // One receiver is registered for all three reply actions, so replies from any of them land
        // in the same list in arrival order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        for (String action : new String[]{"com.elvalio.dialer.dialpad_intent_filter", "calls_tab_intent",
                "com.elvalio.itelmobiledialer.signupintent"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    @Test
    public void registersPlacesACallAndTheCalleeGetsItAsMissedAtRegistration() throws Exception {
        login("8801711000001", "4711");
        request("start_registration", "", "com.elvalio.itelmobiledialer.message.update_balance");
        assertTrue(SIPProvider.registered);
        // The balance reply is "Balance: " plus the server balance to two decimals plus " USD".
        assertEquals(String.format("Balance: %.2f USD", server.accounts.get("8801711000001").balance),
                lastReply("com.elvalio.itelmobiledialer.message.update_balance"));

        // The formatted number must be logged as plain digits; the wait here is for a new call-log
        // row, not a reply.
        request("startfreecall", "+880 1711-000002", null);
        // The first row of the log is expected to be the call just placed.
        assertEquals("8801711000002", lastLogNumber(DataHelper.getInstance(app).getCallLogs(1)));

        login("8801711000002", "2222");
        // The second account registers and waits for the missed-call notification reply.
        request("start_registration", "", "show_missed_call_notification");
        Cursor missed = DataHelper.getInstance(app).getType3CallLogs(100);
        // The stored unseen count must equal the number of type-3 call-log rows.
        assertEquals(missed.getCount(), prefs.getInt("unseen_missed_call_count", 0));
        assertEquals("8801711000001", lastLogNumber(missed));
    }

    @Test
    public void signupSendsThePinByTheServerAndOnlyThatPinActivatesTheAccount() throws Exception {
        // The number to sign up is read from username_changed.
        prefs.edit().putString("username_changed", "8801900000077").commit();
        request("requesttype", "signup_changenum", "requesttype");
        assertEquals("sms_ack", lastReply("requesttype"));
        // Strips every non-digit from the server's last message to the number, so a text such as
        // "PIN: 4821" leaves "4821".
        String pin = server.lastMessageTo("8801900000077").replaceAll("\\D", "");

        // Appending a digit gives a PIN that must be refused.
        prefs.edit().putString("TEMP_PIN", pin + "1").commit();
        request("requesttype", "pinverification_changenum", "requesttype");
        assertEquals("failed", lastReply("requesttype"));

        prefs.edit().putString("TEMP_PIN", pin).commit();
        request("requesttype", "pinverification_changenum", "requesttype");
        assertEquals("success", lastReply("requesttype"));
        // Successful verification sets the account's password on the server to the PIN.
        assertEquals(pin, server.accounts.get("8801900000077").password);
    }

    /** Sends a request as the screens do; waits for a reply with replyKey, or (null) a new call log row. */
    private void request(String key, String value, final String replyKey) throws Exception {
        // The count uses the same limit of 100 as the wait below, so the null case waits until
        // that count grows.
        final int logRows = DataHelper.getInstance(app).getCallLogs(100).getCount();
        replies.clear();
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With a replyKey, the wait ends when the latest reply carries that key. Without
                // one, it ends when the call log gains a row.
                return replyKey == null ? DataHelper.getInstance(app).getCallLogs(100).getCount() > logRows
                        : lastReply(replyKey) != null;
            }
        });
    }

    private void login(String username, String password) {
        prefs.edit().putString("username", username).putString("password", password).commit();
        // Clearing the flag makes the next start_registration register under the new credentials.
        SIPProvider.registered = false;
    }

    private String lastReply(String key) {
        // Returns null until a reply arrives, and also when the latest reply lacks the key. An
        // earlier reply that has the key is not looked at.
        return replies.isEmpty() ? null : replies.get(replies.size() - 1).getStringExtra(key);
    }

    private static String lastLogNumber(Cursor cursor) {
        // Reads the first row; the callers rely on the newest entry being returned there.
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex("number"));
    }
}
