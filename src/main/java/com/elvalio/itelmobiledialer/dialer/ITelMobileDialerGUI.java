/*
 * Runs the dial pad: a number field, the balance from SIPProvider's static fields, and the rate of
 * whatever number is typed. Every edit of the field starts a fresh rate request through
 * RateService, and a reply is shown only while the field still holds the number it was asked for.
 * The balance is drawn at create and again whenever a local broadcast on
 * "com.elvalio.dialer.dialpad_intent_filter" carries the update_balance extra. The call button
 * sends a local broadcast with "startfreecall" or "startpaidcall", chosen by whether the number
 * belongs to an app subscriber.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.calllog.TikkiCallsTabActivity;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.rate.ItemSelectionListener;
import com.elvalio.itelmobiledialer.rate.PackageInfo;
import com.elvalio.itelmobiledialer.rate.RateActivity;
import com.elvalio.itelmobiledialer.rate.RateService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ivoipe.tikki.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: the dial pad, the balance and the ways to the app's other screens.
 */
public class ITelMobileDialerGUI extends Activity {

    private EditText numberField;
    private TextView balanceText, rateText;

    /**
     * Other broadcasts on the same action without the update_balance extra are ignored here.
     */
    private final BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_balance")) {
                showBalance();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        numberField = (EditText) findViewById(R.id.dial_number);
        balanceText = (TextView) findViewById(R.id.dial_balance);
        rateText = (TextView) findViewById(R.id.dial_rate);
        // The watcher fires on every change, including the text set by showDialNumber, so a number
        // passed in from the call log also gets its rate shown.
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showRate(s.toString().trim());
            }
        });
        // Only the launch intent is read here; later intents to a reused instance come through
        // onNewIntent.
        showDialNumber(getIntent());
        showBalance();
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showDialNumber(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver never touches views of a destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        super.onDestroy();
    }

    private void showDialNumber(Intent intent) {
        // Without the extra the field keeps whatever was typed before.
        if (intent.hasExtra("dialnumber")) {
            numberField.setText(intent.getStringExtra("dialnumber"));
        }
    }

    private void showBalance() {
        balanceText.setText(getString(R.string.dial_balance, SIPProvider.balance, SIPProvider.currencyCode));
    }

    /** Asks the server the rate of the typed number; a reply shows while its number is still typed. */
    private void showRate(String number) {
        // Cleared first so that a rate for an earlier number never stays next to a changed number
        // while the new reply is pending.
        rateText.setText("");
        if (number.length() == 0) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        ItemSelectionListener listener = new ItemSelectionListener() {
            @Override
            public void onItemSelected(int code) {
            }

            @Override
            public void onItemSelected(int code, final String rate) {
                // View updates are posted to the UI thread, whatever thread the reply arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read again at reply time, not taken from the request, so a
                        // late reply for an old number is dropped.
                        String number = numberField.getText().toString().trim();
                        // the server's line is "destination,rate"
                        String[] line = rate.substring(rate.indexOf(':') + 1).split(",");
                        // Example: the typed number is "4420" and the reply is "4420:UK,0.02"; it
                        // starts with "4420:", and the split gives two parts, so "UK" and "0.02"
                        // fill the rate text. If "44201" had been typed by then, the prefix test
                        // fails and nothing shows.
                        if (rate.startsWith(number + ":") && line.length == 2) {
                            rateText.setText(getString(R.string.dial_rate, line[0], line[1]));
                        }
                    }
                });
            }
        };
        // A new RateService is built for every keystroke, with the saved credentials and an empty
        // package list.
        new RateService(this, null, preferences.getString("username", ""), preferences.getString("password", ""),
                new ArrayList<PackageInfo>(), listener, false).checkRateFor(number);
    }

    /** A dial pad key: its text is the digit. */
    public void onDigit(View view) {
        numberField.append(((Button) view).getText());
    }

    public void onDelete(View view) {
        int length = numberField.length();
        if (length > 0) {
            // Removes only the last character; on an empty field the length test makes the key do
            // nothing.
            numberField.getText().delete(length - 1, length);
        }
    }

    /** Calls the number: free to an app user, paid otherwise. */
    public void onCall(View view) {
        String number = numberField.getText().toString().trim();
        if (number.length() == 0) {
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without SIP registration no call broadcast is sent; the user only sees a toast.
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the subscriber lookup chooses the extra key; the number itself is sent the same way
        // in both cases.
        boolean appUser = DataHelper.getInstance(this).isSubscriber(number);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(appUser ? "startfreecall" : "startpaidcall", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onRates(View view) {
        startActivity(new Intent(this, RateActivity.class));
    }

    public void onAccount(View view) {
        startActivity(new Intent(this, MyTikkiActivity.class));
    }

    public void onCalls(View view) {
        startActivity(new Intent(this, TikkiCallsTabActivity.class));
    }

    /** The SIM's country calling code in digits (e.g. "880"), or "" when the SIM tells no country. */
    public static String getCountryCode(Context context) {
        // getSimCountryIso gives the SIM's two-letter region in lower case, or an empty or null
        // value when the SIM reports none.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager.getSimCountryIso();
        if (iso == null || iso.length() == 0) {
            return "";
        }
        // The region is upper-cased with Locale.US so a device locale such as Turkish cannot
        // change the letter i; "bd" becomes "BD", which maps to 880.
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        // getCountryCodeForRegion returns 0 for a region it does not know, and that case also
        // yields "".
        return code == 0 ? "" : String.valueOf(code);
    }
}
