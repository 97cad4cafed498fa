/*
 * Lets the user switch SIP call forwarding on and off, and shows the forwarded number with its
 * country flag. Each request is a local broadcast to the dialer, made under a non-cancelable wait
 * dialog. The reply comes back on another local broadcast, which the receiver turns into stored
 * preferences and UI state. The switch listener sends a request only when the switch differs from
 * the stored flag, so setting the switch from code to match the store sends nothing. On start the
 * screen shows the stored state, then asks the dialer for the current number.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.rate.LoadingDialog;
import com.elvalio.itelmobiledialer.util.CountryFlags;

public class CallForwardingSettingsActivity extends Activity {
    private SharedPreferences preferences;
    /**
     * Current forwarding number, taken from the dialog or from the dialer's reply; it is also sent
     * with the disable request.
     */
    private String forwardNumber = "";

    TextView forwardedNumberView;
    ImageView forwardedFlagView;
    SwitchCompat forwardSwitch;
    LoadingDialog waitDialog;

    BroadcastReceiver callForwardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                // Any reply with extras ends the wait, whether it reports success, failure or
                // neither key.
                dismissWaitDialog();
                if(extras.containsKey("sip_call_forwarding_enable_successful")){
                    Log.i("call-forward-test", "SIP_CALL_FORWARDING_OPERATION_SUCCESSFUL");
                    // 1 leads to the enabled UI and 0 to the disabled one. 2 reads the current
                    // number, which turns on the enabled UI only when it is non-empty. Other
                    // values change nothing but the dialog.
                    int forwardFlag = extras.getInt("sip_call_forwarding_enable_successful");
                    if(forwardFlag == 1){
                        enableForwardingUi();
                    }else if(forwardFlag == 0){
                        disableForwardingUi();
                    }else if(forwardFlag == 2){
                        forwardNumber = extras.getString("sip_call_forwarding_current_number");
                        Log.i("call-forward-test", "SIP_CALL_FORWARDING_CURRENT_NUMBER found = " + forwardNumber);
                        if(forwardNumber.length()>0){
                            enableForwardingUi();
                        }
                    }
                }else if(extras.containsKey("sip_call_forwarding_enable_failed")) {
                    Log.i("call-forward-test", "SIP_CALL_FORWARDING_ENABLE_FAILED");
                    // the switch goes back to the stored state, which the listener then leaves alone
                    forwardSwitch.setChecked(preferences.getBoolean("sip_call_forwarding", false));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding_settings);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        forwardedNumberView = (TextView) findViewById(R.id.forwardedNumber);
        forwardedFlagView = (ImageView) findViewById(R.id.forwardedFlag);
        forwardSwitch = (SwitchCompat) findViewById(R.id.forwardTikkiCalls);

        forwardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Comparing with the stored flag stops request loops when code sets the switch,
                // e.g. enableForwardingUi stores true before checking it, so this lands in the
                // do-nothing branch.
                if (isChecked) {
                    Log.i("call-forward-test", "switch button on operation");
                    if(!preferences.getBoolean("sip_call_forwarding",false)){
                        Log.i("call-forward-test", "call showForwardNumberInputDialog()...");
                        showForwardNumberInputDialog();
                    }else{
                        Log.i("call-forward-test", "do Nothing...");
                    }

                } else if (!isChecked) {
                    Log.i("call-forward-test", "switch button off operation");
                    if(preferences.getBoolean("sip_call_forwarding",false)){
                        Log.i("call-forward-test", "call disableCallForwarding()...");
                        disableCallForwarding();
                    }else{
                        Log.i("call-forward-test", "do Nothing...");
                    }
                }
            }
        });

        // get the initial state of the APP UI and display settings
        if (preferences.getBoolean("sip_call_forwarding", false)) {
            // The listener is already attached, but here the switch matches the store, so no
            // request is sent.
            forwardSwitch.setChecked(true);
        }else{
            forwardSwitch.setChecked(false);
        }

        // Registered before the request goes out, so the reply has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(callForwardReceiver,
                new IntentFilter("sip_call_forward_intent"));
        // The wait dialog is shown right away and stays up until a broadcast with extras arrives
        // or the screen ends.
        requestCurrentForwardNumber();

        LinearLayout backButton = (LinearLayout) findViewById(R.id.back_button_layout);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps replies from reaching a destroyed screen, and dismissing avoids a
        // leaked dialog window.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callForwardReceiver);
        dismissWaitDialog();
        super.onDestroy();
    }

    /**
     * Click handler for the settings back button id; other ids are ignored.
     */
    public void onClick(View view){

        switch (view.getId()){
            case R.id.settings_back_btn:
                finish();
                break;
        }
    }

    private void showWaitDialog(String message){
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // Sized from the display and non-cancelable, so the user waits for the reply.
        waitDialog = new LoadingDialog(this, message, displaySize);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    private void dismissWaitDialog(){
        if(waitDialog != null){
            waitDialog.dismiss();
            // Clearing the field makes a second dismiss, as from onDestroy, do nothing.
            waitDialog = null;
        }
    }

    private void disableForwardingUi() {
        // Clears the stored number and hides the flag, but leaves the switch as it is.
        forwardNumber = "";
        preferences.edit().putBoolean("sip_call_forwarding", false).commit();
        preferences.edit().putString("sip_call_forward_number_value", forwardNumber).commit();
        forwardedNumberView.setText(forwardNumber);
        forwardedFlagView.setVisibility(View.INVISIBLE);
    }

    private void enableForwardingUi(){
        // The flag is stored before setChecked, so the listener sees true and sends nothing.
        preferences.edit().putBoolean("sip_call_forwarding", true).commit();
        preferences.edit().putString("sip_call_forward_number_value", forwardNumber).commit();
        forwardSwitch.setChecked(true);
        if(forwardedNumberView != null) forwardedNumberView.setText(forwardNumber);

        // e.g. digits starting 44 parse as +44 and give region GB, whose index picks the flag; -1
        // hides it.
        int flagIndex = getCountryFlagIndex(forwardNumber);
        if(flagIndex != -1){
            forwardedFlagView.setVisibility(View.VISIBLE);
            forwardedFlagView.setImageResource(CountryFlags.flagResources[flagIndex]);

        }else {
            forwardedFlagView.setVisibility(View.INVISIBLE);
        }
    }

    private void showForwardNumberInputDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.insert_forwarding_number_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);

        final EditText text = (EditText) dialog.findViewById(R.id.forward_number);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
        Button confirm = (Button) dialog.findViewById(R.id.confirm);

        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking reaches the listener while the store is still false, so nothing is
                // sent.
                forwardSwitch.setChecked(false);
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String forwardedNumber = text.getText().toString().trim();
                // All non-digits are removed, e.g. "+1 234-567" becomes "1234567"; an empty result
                // is still sent.
                forwardNumber = forwardedNumber.replaceAll("\\D", "");

                Log.i("CallForwarding", "forwardedNumber = " + forwardNumber);

                dialog.dismiss();

                // The wait dialog stays up until the dialer replies with extras.
                showWaitDialog("Please wait...");
                sendDialerMessage("set_sip_call_forward_number", forwardNumber);
            }
        });
    }

    private void disableCallForwarding()
    {
        showWaitDialog("Please wait...");
        // Sends the current number with the disable request; the reply decides the UI.
        sendDialerMessage("disable_sip_call_forward_number", forwardNumber);
    }

    private void requestCurrentForwardNumber(){
        showWaitDialog("Please wait...");
        sendDialerMessage("get_sip_call_forward_number", "");
    }

    private void sendDialerMessage(String requestType, String requestValue){
        Log.i("CallForwarding", "sendIntentMessageToDialer");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The request type is the extra key and the number is its value; the get request sends an
        // empty value.
        intent.putExtra(requestType, requestValue);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private int getCountryFlagIndex(String virtualNumber) {
        int flagIndex = -1;
        String regionCode = getCountryCode(virtualNumber);
        // A null region skips the flag search and keeps -1.
        if(regionCode != null)
            flagIndex = CountryFlags.getIndexByIso(regionCode);
        return flagIndex;
    }

    private String getCountryCode(String mobileNumber){
        String regionCode = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try
        {
            // The plus makes the digits parse as international, so no default region is needed; a
            // parse failure is logged and the empty initial value is returned.
            PhoneNumber phoneNumberProto = phoneUtil.parse("+"+mobileNumber, "");
            regionCode = phoneUtil.getRegionCodeForNumber(phoneNumberProto);

        }catch (Exception e){
            Log.v("CallForwarding","Country Code Parsing Error: "+e.getMessage());
        }
        return regionCode;
    }
}
