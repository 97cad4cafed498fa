package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: starts the signalling side and routes to the welcome flow or the main screen.
 * It stays under the app's screens and closes the app when one of them asks on "splash_intent".
 */
public class RootActivity extends Activity implements ReferralInviteManager.ReferralListener {

    /**
     * These fields are static, so they outlive this activity and are shared with the rest of the
     * app.
     */
    public static boolean loggedIn = false;
    public static boolean isGetReferralApiCallFromRootActivity = false;
    public static ArrayList<String> creditItems = new ArrayList<String>();
    public static Map<String, Double> mobileRateCache = new HashMap<String, Double>();
    public static Map<String, Double> messageRateCache = new HashMap<String, Double>();
    public static Map<String, Double> landlineRateCache = new HashMap<String, Double>();

    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("exit")) {
                // This also removes the task from the recent apps list.
                finishAndRemoveTask();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new launch clears this, so registration runs again even if the process kept the old
        // value.
        loggedIn = false;
        creditItems = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.credit_items)));
        // Signalling starts before any screen opens.
        SIPProvider.getInstance().start(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("splash_intent"));
    }

    /**
     * Without an account the welcome flow opens; with one, registration and the fetch of the
     * referral links start and the dial pad opens. Coming back here from the dial pad closes the app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // After finish() or an exit request, nothing is routed.
        if (isFinishing()) {
            return;
        }
        String username = getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", "");
        // Without an account, the welcome flow opens above this activity, which stays below it.
        if (username.length() == 0) {
            startActivity(new Intent(this, WelcomeActivity.class));
        } else if (!loggedIn) {
            // Setting this first makes a later resume finish instead of registering again.
            loggedIn = true;
            Intent registration = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            registration.putExtra("start_registration", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registration);
            // the referral links, so that the invites have them at once: the e-mail link, which
            // goes on to the SMS link while the flag is set
            isGetReferralApiCallFromRootActivity = true;
            ReferralInviteManager invites = new ReferralInviteManager(getIntent(), this);
            invites.shareChannel("2");
            invites.sendSmsInviteFromRoot("6", 0);
            // The dial pad opens above this activity; coming back to it reaches the finish below.
            startActivity(new Intent(this, ITelMobileDialerGUI.class));
        } else {
            finish();
        }
    }

    /** The links that the start fetches stay with ReferralInviteManager; nothing is shared here. */
    @Override
    public void onReferralValue(String url, String channel) {
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        super.onDestroy();
    }
}
