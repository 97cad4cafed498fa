/*
 * Lets the user turn SIP call forwarding on or off and shows the forwarded number with its country
 * flag. Turning the switch on opens a dialog for a number. The number is broadcast to the dialer
 * on its GUI action, and a progress dialog stays up until the dialer answers on
 * "sip_call_forward_intent". Replies mark forwarding as enabled, disabled, or report the current
 * number, and the state is written to the "sip_call_forwarding" and
 * "sip_call_forward_number_value" preferences. Those preferences and forwardedNumber decide
 * whether a switch change sends a request.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.rate.LoadingDialog;
import com.elvalio.itelmobiledialer.util.CountryFlags;

public class SIPCallForwardActivity extends Activity {

    private SharedPreferences prefs;
    SwitchCompat forwardSwitch;
    /**
     * Null whenever no request is pending. hideProgress relies on this.
     */
    LoadingDialog progressDialog;
    ImageView flagView;
    TextView forwardedNumberView;


    /**
     * Digits-only number currently shown. Empty means no forwarding is shown.
     */
    private String forwardedNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding_settings);

        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        forwardedNumberView = (TextView) findViewById(R.id.forwardedNumber);
        flagView = (ImageView) findViewById(R.id.forwardedFlag);

        forwardSwitch = (SwitchCompat) findViewById(R.id.forwardTikkiCalls);

        // The listener also fires when the switch is changed from code, so it sends a request only
        // when the switch differs from the forwarding this screen shows (stored, with a number):
        // the cancel button's setChecked(false) sends no disable request.
        forwardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    Log.i("jorin-dialer-test","switch button on operation");
                    if(!prefs.getBoolean("sip_call_forwarding", false) || forwardedNumber.isEmpty()) {
                        showNumberDialog();
                    }
                } else {
                    Log.i("jorin-dialer-test","switch button off operation");
                    Log.i("jorin-dialer-test","call disableCallForwarding()...");
                    if(prefs.getBoolean("sip_call_forwarding", false) && !forwardedNumber.isEmpty()) {
                        disableCallForwarding();
                    }
                }
            }
        });

        // Registered for the activity's lifetime and unregistered in onDestroy, so replies that
        // arrive after destruction are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(forwardReceiver, new IntentFilter("sip_call_forward_intent"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(forwardReceiver);
        super.onDestroy();
    }

    /**
     * Back leaves without a check, unlike the profile screen.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_back_btn: {
                finish();
                break;
            }
        }
    }


    BroadcastReceiver forwardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if(extras != null) {
                // Any reply with extras ends the wait, whatever its outcome.
                hideProgress();

                if(extras.containsKey("sip_call_forwarding_enable_successful")) {
                    Log.i("jorin-dialer-test","SIP_CALL_FORWARDING_OPERATION_SUCCESSFUL");

                    int result = extras.getInt("sip_call_forwarding_enable_successful");

                    // Result codes: 1 means enabled, 0 means disabled, and 2 carries the current
                    // number.
                    if(result == 1) {
                        showForwardingEnabled();
                    } else if(result == 0) {
                        showForwardingDisabled();
                    } else if(result == 2) {
                        String savedForwardedNumber = extras.getString("sip_call_forwarding_current_number");
                        forwardedNumber = savedForwardedNumber;
                        Log.i("jorin-dialer-test","SIP_CALL_FORWARDING_CURRENT_NUMBER found = " + savedForwardedNumber);
                        // An empty reported number updates forwardedNumber but leaves the view and
                        // preferences unchanged.
                        if(savedForwardedNumber.length() > 0) {
                            showForwardingEnabled();
                        }
                    }
                } else if(extras.containsKey("sip_call_forwarding_enable_failed")) {
                    Log.i("jorin-dialer-test","SIP_CALL_FORWARDING_ENABLE_FAILED");
                    // On failure the switch returns to the stored state. If that is false, the
                    // listener finds forwarding off and sends nothing.
                    forwardSwitch.setChecked(prefs.getBoolean("sip_call_forwarding", false));
                }

            }
        }
    };

    private void showProgress(String title)
    {
        // Each call builds a new non-cancelable dialog sized from the current display.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        progressDialog = new LoadingDialog(SIPCallForwardActivity.this, title ,size);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showForwardingDisabled() {
        // The number is cleared before it is stored, so the preference and the view both end up
        // empty. The switch is not touched here.
        forwardedNumber = "";
        prefs.edit().putBoolean("sip_call_forwarding", false).commit();
        prefs.edit().putString("sip_call_forward_number_value", forwardedNumber).commit();
        forwardedNumberView.setText(forwardedNumber);
        flagView.setVisibility(LinearLayout.INVISIBLE);
    }

    private void showForwardingEnabled() {

        // The preferences are committed before setChecked(true). Otherwise the listener would see
        // forwarding as off and open the number dialog again.
        prefs.edit().putBoolean("sip_call_forwarding",true).commit();
        prefs.edit().putString("sip_call_forward_number_value", forwardedNumber).commit();
        forwardSwitch.setChecked(true);
        if(forwardedNumberView != null) {
            forwardedNumberView.setText(forwardedNumber);
        }


        // -1 hides the flag, for example when the region cannot be found.
        int flagIndex = lookupFlagIndex(forwardedNumber);
        if(flagIndex != -1) {
            flagView.setVisibility(LinearLayout.VISIBLE);
            flagView.setImageResource(CountryFlags.flagResources[flagIndex]);
        } else {
            flagView.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    private void showNumberDialog()
    {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.insert_forwarding_number_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Not cancelable, so only Cancel or Confirm can close it and the switch always gets
        // settled.
        dialog.setCancelable(false);

        final EditText field = (EditText) dialog.findViewById(R.id.forward_number);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
        Button confirmButton = (Button) dialog.findViewById(R.id.confirm);

        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unchecking the switch fires the listener. Forwarding is not stored as on, so no
                // disable request goes out.
                forwardSwitch.setChecked(false);
                dialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // keep digits only
                forwardedNumber = field.getText().toString().trim().replaceAll("\\D", "");
                Log.i("CallForwarding", "forwardedNumber = " + forwardedNumber);
                dialog.dismiss();

                showProgress("Please wait..." );
                // The switch stays on while waiting. The receiver confirms the result or reverts
                // the switch.
                sendDialerIntent("set_sip_call_forward_number", forwardedNumber);
            }
        });

    }

    private void disableCallForwarding()
    {
        showProgress("Please wait..." );
        // Sends the number currently shown. The receiver's result 0 then clears it.
        sendDialerIntent("disable_sip_call_forward_number",  forwardedNumber );
    }

    private void sendDialerIntent(String key, String number)
    {
        Log.i("CallForwarding", "sendIntentMessageToDialer");
        // Same dialer action that ProfileActivity uses when saving. The request kind is chosen by
        // the extra's key.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

        intent.putExtra(key, number);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private int lookupFlagIndex(String forwardedNumber) {

        String countryCode = "";
        PhoneNumberUtil phUtil = PhoneNumberUtil.getInstance();
        try {
            // The "+" makes the digits parse as international with no default region. A valid
            // number starting with 44 gives "GB". A parse error leaves "" to be passed on.
            countryCode = phUtil.getRegionCodeForNumber(phUtil.parse("+" + forwardedNumber, ""));
        } catch(Exception e) {
            Log.v("CallForwarding", "Country Code Parsing Error: " + e.getMessage());
        }
        int flagPosition = -1;
        // The region lookup returns null for numbers it cannot place, and then -1 is returned.
        if (countryCode != null) {
            flagPosition = CountryFlags.getIndexByIso(countryCode);
        }

        return flagPosition;
    }

}
