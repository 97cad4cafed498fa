/*
 * Shows the account screen: the number, the balance, the subscribed plans, and buttons to the
 * account's other screens. Other screens signal what changed through the public static flags, and
 * onResume redraws the number and balance only when one of them is set. When refreshNeeded is set,
 * onResume also broadcasts a registration request so the balance is fetched again. Plans are
 * reloaded only while planRefreshPending is set; they go into a list that RateService fills, and
 * are drawn when the listener gets code 41. The balance text is also updated directly by the
 * update_balance broadcast, whatever the flags say.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.invite.CheckReferralActivity;
import com.elvalio.itelmobiledialer.invite.Invite_Activity;
import com.elvalio.itelmobiledialer.recharge.BuyCreditActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeHistoryActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeShareCreditActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.rate.ItemSelectionListener;
import com.elvalio.itelmobiledialer.rate.PackageInfo;
import com.elvalio.itelmobiledialer.rate.RateService;
import com.elvalio.itelmobiledialer.virtualnumbers.CallForwardingSettingsActivity;
import com.elvalio.itelmobiledialer.virtualnumbers.ManageVNActivity;
import com.ivoipe.tikki.R;

import java.util.ArrayList;

/**
 * The account screen: number, balance and the entries to the account's screens.
 */
public class MyTikkiActivity extends Activity {

    /**
     * When set, the next resume broadcasts "start_registration" and redraws the number and
     * balance; showAccount clears it.
     */
    public static boolean refreshNeeded = false;
    /**
     * When set, the next resume loads the plans; loadPlans clears it before sending its request.
     */
    public static boolean planRefreshPending = false;
    /**
     * Any of these three flags makes the next resume redraw the number and balance; all are
     * cleared together in showAccount.
     */
    public static boolean accountChanged = false;
    public static boolean profileChanged = false;
    public static boolean numberChanged = false;

    /**
     * The request code for the referral screen, checked again in onActivityResult.
     */
    private static final int REFERRAL_REQUEST = 1;

    private TextView numberText, balanceText, plansText;

    /**
     * This updates the balance whenever the broadcast arrives, so it does not wait for a flag or a
     * resume.
     */
    private final BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_balance")) {
                balanceText.setText(getString(R.string.dial_balance, SIPProvider.balance, SIPProvider.currencyCode));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tikki);
        numberText = (TextView) findViewById(R.id.my_tikki_number);
        balanceText = (TextView) findViewById(R.id.my_tikki_balance);
        plansText = (TextView) findViewById(R.id.my_tikki_plans);
        // drawn at the first resume; the balance is fetched again only when a refresh is needed
        accountChanged = true;
        // Setting both flags makes the first onResume draw the account and load the plans, because
        // onResume is the only place that does either.
        planRefreshPending = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showAccount runs before the plans check, so a pending registration broadcast goes out
        // before the plans request.
        showAccount();
        if (planRefreshPending) {
            loadPlans();
        }
    }

    /** Lists the user's plans as the server has them. */
    private void loadPlans() {
        // The flag is cleared before the request, so a resume while the request is under way does
        // not send a second one.
        planRefreshPending = false;
        SharedPreferences preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // RateService fills this list, and the listener reads it only after code 41, which is why
        // it is final and shared.
        final ArrayList<PackageInfo> plans = new ArrayList<PackageInfo>();
        ItemSelectionListener listener = new ItemSelectionListener() {
            @Override
            public void onItemSelected(int code) {
                // Only code 41 redraws; any other code leaves the plans text as it was.
                if (code == 41) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Builds one line per plan; trim drops the final newline, and an empty
                            // list leaves the text empty.
                            String text = "";
                            for (PackageInfo plan : plans) {
                                text += getString(R.string.my_tikki_plan, plan.getPackageName(), plan.getUnusedMin()) + "\n";
                            }
                            plansText.setText(text.trim());
                        }
                    });
                }
            }

            @Override
            public void onItemSelected(int code, String text) {
            }
        };
        new RateService(this, null, preferences.getString("username", ""), preferences.getString("password", ""),
                plans, listener, false).loadSubscribedPackages();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver cannot update a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        super.onDestroy();
    }

    /**
     * Reloads the number and balance when something changed them; a needed refresh asks the server
     * for the balance again, which the registration reply brings.
     */
    private void showAccount() {
        if (refreshNeeded) {
            // The refreshed balance comes back with the registration reply and reaches the screen
            // through balanceReceiver.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("start_registration", ""));
        }
        if (refreshNeeded || accountChanged || numberChanged || profileChanged) {
            // All four flags are cleared before drawing, so the next resume skips the redraw
            // unless some screen sets a flag again.
            refreshNeeded = accountChanged = numberChanged = profileChanged = false;
            // The stored username is shown with a "+" in front; with nothing stored the text is
            // just "+".
            numberText.setText("+" + getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", ""));
            balanceText.setText(getString(R.string.dial_balance, SIPProvider.balance, SIPProvider.currencyCode));
        }
    }

    public void onClick(View view) {
        // Views with ids other than those listed fall through the switch and do nothing.
        switch (view.getId()) {
            case R.id.my_tikki_settings:
                startActivity(new Intent(this, SettingsActivityTikki.class));
                break;
            case R.id.my_tikki_profile:
                startActivity(new Intent(this, ProfileActivity.class).putExtra("title", getString(R.string.edit_profile)));
                break;
            case R.id.my_tikki_referral:
                // Started for a result so that the referral screen's RESULT_OK can lead on to the
                // invite screen.
                startActivityForResult(new Intent(this, CheckReferralActivity.class).putExtra("from_my_tikki", true), REFERRAL_REQUEST);
                break;
            case R.id.my_tikki_invite:
                startActivity(new Intent(this, Invite_Activity.class));
                break;
            case R.id.my_tikki_buy_credit:
                startActivity(new Intent(this, BuyCreditActivity.class));
                break;
            case R.id.my_tikki_share_credit:
                startActivity(new Intent(this, RechargeShareCreditActivity.class));
                break;
            case R.id.my_tikki_recharge_history:
                startActivity(new Intent(this, RechargeHistoryActivity.class));
                break;
            case R.id.my_tikki_virtual_numbers:
                startActivity(new Intent(this, ManageVNActivity.class));
                break;
            case R.id.my_tikki_call_forwarding:
                startActivity(new Intent(this, CallForwardingSettingsActivity.class));
                break;
            case R.id.my_tikki_about:
                startActivity(new Intent(this, AboutTikki.class));
                break;
        }
    }

    /** The referral programme's "invite more" row comes back with RESULT_OK: open the invite screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel, leaves this screen as it is.
        if (requestCode == REFERRAL_REQUEST && resultCode == RESULT_OK) {
            startActivity(new Intent(this, Invite_Activity.class));
        }
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, so
            // success alone means it is installed.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
