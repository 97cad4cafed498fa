/*
 * Screen for choosing between forwarding all calls to one number and voicemail with conditions,
 * email and password. onCreate reads the stored username and password, builds a VoiceMailManager
 * around a shared settings list and asks it for the current settings. resultListener reads that
 * list back and fills the form through applySettings. Switch listeners keep the form consistent:
 * forward-all and voicemail-enabled act as a pair where turning one off turns the other on, and
 * forwarding everything to voicemail locks the other conditions. The submit button sends either
 * the forward number or the voicemail options through the manager.
 */
package com.elvalio.itelmobiledialer.voiceMail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.CountryFlags;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;

import java.util.ArrayList;

public class VoiceMailSettingsActivity extends Activity {

    String username;
    String password;
    /**
     * The same list instance is handed to voiceMailManager. resultListener reads its first entry
     * after status 1.
     */
    ArrayList<VoiceMailInfo> settingsList;
    VoiceMailManager voiceMailManager ;

    Context context;
    Handler handler;

    SwitchCompat unavailableSwitch;
    SwitchCompat busySwitch;
    SwitchCompat noAnswerSwitch;
    SwitchCompat forwardAllSwitch ;
    SwitchCompat forwardAllToVoicemailSwitch;
    SwitchCompat voicemailEnabledSwitch;

    EditText forwardedNumberField;
    EditText emailField;
    EditText voicemailPasswordField;

    /**
     * Last known voicemail email and password, kept so enableVoicemailOptions can refill the
     * fields after disableVoicemailOptions clears them.
     */
    String voiceEmail = "";
    String savedVoicePassword = "";
    private SharedPreferences prefs;

    /**
     * Each branch moves its UI work onto the main thread with runOnUiThread, so it works whichever
     * thread calls onResult. Codes 11 and 21 only show a toast; any other code besides 1 is logged
     * and ignored.
     */
    SettingsCallback resultListener = new SettingsCallback() {
        @Override
        public void onResult(int status_code) {

            Log.e("voiceMail", " " + status_code);

            // settings loaded
            if(status_code==1){

                if(settingsList.size()>0){
                    final VoiceMailInfo vmi= settingsList.get(0);
                    VoiceMailSettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            applySettings(vmi);
                    }

                });
                }
            }
            else if(status_code==11){

                VoiceMailSettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(context, "Voice Call Settings Updated Successfully!", Toast.LENGTH_SHORT).show();

                    }

                });
            }
            else if (status_code==21){
                VoiceMailSettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(context, "Call Forward Settings Updated Successfully!", Toast.LENGTH_SHORT).show();

                    }

                });

            }

        }
    };

    /**
     * Copies a settings entry into the form. Once the listeners from onCreate are attached, each
     * setChecked that changes a switch fires them. So checking forward-all here runs
     * disableVoicemailOptions, and a change to the voicemail switch runs enableCallForwarding or
     * disableCallForwarding.
     */
    public void applySettings(VoiceMailInfo info){
        //call forwarding enable
        if(info.callForwardEnabled){
            forwardAllSwitch.setChecked(true);
        }
        else{
            forwardAllSwitch.setChecked(false);

        }
        //voice mail enable
        if (info.voiceMailEnabled){
            voicemailEnabledSwitch.setChecked(true);
        }
        else{
            voicemailEnabledSwitch.setChecked(false);
        }

        //voice mail conditions
        if(info.voiceMailCondition.equals("NOT SET")){
            busySwitch.setChecked(false);
            unavailableSwitch.setChecked(false);
            noAnswerSwitch.setChecked(false);
            forwardAllToVoicemailSwitch.setChecked(false);

        }
        else{
            String cond = info.voiceMailCondition;
            Log.e("VoiceMailSettings", cond);
            String[] conditions = info.voiceMailCondition.split(",");
            if (conditions.length == 1) {
                if(cond.equals("BUSY")){
                    busySwitch.setChecked(true);
                }
                if(cond.equals("NO_ANSWER")){
                    noAnswerSwitch.setChecked(true);
                }
                if(cond.equals("UNAVAILABLE")){
                    unavailableSwitch.setChecked(true);
                }
                if(cond.equals("ALWAYS")){
                    forwardAllToVoicemailSwitch.setChecked(true);
                }

            }
            else {
                for (int i = 0; i < conditions.length; i++) {
                    if(conditions[i].equals("BUSY")){
                        busySwitch.setChecked(true);
                    }
                    if(conditions[i].equals("NO_ANSWER")){
                        noAnswerSwitch.setChecked(true);
                    }
                    if(conditions[i].equals("UNAVAILABLE")){
                        unavailableSwitch.setChecked(true);
                    }
                    if(conditions[i].equals("ALWAYS")){
                        forwardAllToVoicemailSwitch.setChecked(true);
                    }
                }
            }
        }

        //voice mail email
        if(!(info.voiceEmail==null || info.voiceEmail.trim().equals("null"))) {

            voiceEmail = info.voiceEmail;
            if(info.voiceMailEnabled){
                emailField.setText(voiceEmail);
            }

        }

        if(!(info.callForwardNumber==null || info.callForwardNumber.trim().equals("null")))
        {
            forwardedNumberField.setText(info.callForwardNumber);
            showCountryFlag(info.callForwardNumber);
        }
        if(!(info.voicePassword==null || info.voicePassword.trim().equals("null")))
        {
            savedVoicePassword = info.voicePassword;
            if(info.voiceMailEnabled){
                voicemailPasswordField.setText(info.voicePassword);
            }

        }

    }


	/**
	 * Reads the credentials from the "MobileDialer" preferences, getting empty strings when
	 * absent. It requests the current settings before wiring up the switches and buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_voice_mail_settings);

        context = this;
        handler = new Handler();
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        settingsList = new ArrayList<>();


        username  = prefs.getString("username","");

        password  = prefs.getString("password", "");

        TextView myNumberText = (TextView)findViewById(R.id.my_number);
        myNumberText.setText(username);

        unavailableSwitch = (SwitchCompat)findViewById(R.id.switch_on_unavailable);
        busySwitch = (SwitchCompat)findViewById(R.id.switch_when_busy);
        noAnswerSwitch = (SwitchCompat)findViewById(R.id.switch_on_no_answer);
        forwardAllSwitch = (SwitchCompat)findViewById(R.id.switch_forward_all_calls);
        forwardAllToVoicemailSwitch = (SwitchCompat)findViewById(R.id.switch_forward_all_calls_to_voicemail);
        voicemailEnabledSwitch = (SwitchCompat)findViewById(R.id.switch_voicemail_enabled);
        forwardedNumberField = (EditText)findViewById(R.id.forwardedNumber);
        emailField = (EditText)findViewById(R.id.email_address);
        voicemailPasswordField = (EditText)findViewById(R.id.voicemail_password);

        // resultListener is handed over here, and it is the only place in this class that reads
        // settingsList.
        voiceMailManager = new VoiceMailManager(context,handler,username,password,settingsList,resultListener,true);
        voiceMailManager.viewSettings();

        // Forward-all and voicemail-enabled stay opposite. Unchecking forward-all calls
        // enableVoicemailOptions, which checks voicemail; that listener then calls
        // disableCallForwarding. Its setChecked(false) on forward-all changes nothing and fires
        // nothing, which ends the cycle.
        forwardAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    disableVoicemailOptions();
                }
                else{
                    enableVoicemailOptions();
                }
            }
        });

        voicemailEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    disableCallForwarding();
                }
                else{
                    enableCallForwarding();
                }
            }
        });

        // Checking this turns voicemail on and locks the other conditions; unchecking unlocks
        // them.
        forwardAllToVoicemailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    enableVoicemailForwarding();
                }
                else{
                    disableVoicemailForwarding();
                }
            }
        });



        LinearLayout backButtonLayout = (LinearLayout)findViewById(R.id.back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        Button submitButton = (Button)findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Forward-all takes priority when both switches are on. The voicemail branch sends
                // only when at least one condition is on; otherwise hasEnableOption shows a toast
                // and nothing is sent.
                if(!forwardAllSwitch.isChecked() && !voicemailEnabledSwitch.isChecked()){

                    Toast.makeText(getApplicationContext(),"Please Select voice mail or Forward call option",Toast.LENGTH_SHORT).show();
                }
                else if(forwardAllSwitch.isChecked()){

                    // Rejects an empty field and the text "null", ignoring spaces around it.
                    if(forwardedNumberField.getText()!=null && !forwardedNumberField.getText().toString().equals("") && !forwardedNumberField.getText().toString().trim().equals("null")) {

                        voiceMailManager.setForwardNumber(forwardedNumberField.getText().toString());
                    }
                    else{
                        Toast.makeText(getApplicationContext(),"Forward Number can not be empty!",Toast.LENGTH_SHORT).show();
                    }

                }
                else if(voicemailEnabledSwitch.isChecked()){


                    if(hasEnableOption()){

                        String voicePassword = voicemailPasswordField.getText().toString();
                        voiceEmail = emailField.getText().toString();

                        voiceMailManager.updateForwarding(busySwitch.isChecked(),noAnswerSwitch.isChecked(),unavailableSwitch.isChecked(),forwardAllToVoicemailSwitch.isChecked(),voiceEmail,voicePassword);

                    }
                }
            }
        });

        forwardedFlag = (ImageView)findViewById(R.id.forwardedFlag);
        flagLayout = (LinearLayout)findViewById(R.id.flag_layout);
        flagLayout.setOnClickListener(flagClickListener);
	}

    /**
     * Falls back to the device's country code from ITelMobileDialerGUI when the number yields
     * none. If neither gives a code CountryFlags knows, the flag is left as it was.
     */
    private void showCountryFlag(String fromNumber) {
        String countryCode = ContactNameResolver.getCountryCodeFromNumber(fromNumber);
        Log.e("VoiceMailSettings", "country code " + countryCode);
        if(countryCode.length()==0){
            countryCode=ITelMobileDialerGUI.getCountryCode(context);
        }
        Log.e("VoiceMailSettings", "country code 2nd " + countryCode);
        if(countryCode==null || countryCode.length()==0)
            return;
        int flagIndex = CountryFlags.getFlagIndex(countryCode);
        if(flagIndex==-1)
            return;
        Drawable d = getResources().getDrawable(CountryFlags.flagResources[flagIndex]);
        forwardedFlag.setImageDrawable(d);
    }

    /**
     * Shows its own toast before returning false, so callers need no message of their own.
     */
    public boolean hasEnableOption(){
        if(!(busySwitch.isChecked() || noAnswerSwitch.isChecked() || unavailableSwitch.isChecked() || forwardAllToVoicemailSwitch.isChecked())){
            Toast.makeText(getApplicationContext(),"Please Select When voice mail will be enabled",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    ImageView forwardedFlag;
    LinearLayout flagLayout;

    /**
     * Request code 100 is the one onActivityResult checks for the chosen country.
     */
    View.OnClickListener flagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(VoiceMailSettingsActivity.this, CountrySelectionActivity.class);
			startActivityForResult(i,100);
		}
	};

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(data==null){
            return;
        }

        if(data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            data.getStringExtra("NumberPicked");
        }
        else{
            if (requestCode == 100) {

                // On a picked country, sets its flag and replaces the forward number text with
                // that country's entry from CountryFlags.countryCodes. The cursor goes at the end,
                // ready for the rest of the number.
                if (resultCode == RESULT_OK) {
                    int i = CountryFlags.indexOfCountryName(data.getStringExtra("CountryName"));
                    Drawable d = getResources().getDrawable((CountryFlags.flagResources[i]));
                    forwardedFlag.setImageDrawable(d);
                    forwardedNumberField.setText(CountryFlags.countryCodes[i]);
                    forwardedNumberField.setSelection(CountryFlags.countryCodes[i].length());
                }
            }
        }
    }

    /**
     * Checking the voicemail switch here fires its listener, which turns call forwarding off.
     */
    public void enableVoicemailOptions(){

        voicemailEnabledSwitch.setClickable(true);
        voicemailEnabledSwitch.setChecked(true);

        busySwitch.setClickable(true);
        unavailableSwitch.setClickable(true);
        noAnswerSwitch.setClickable(true);
        forwardAllToVoicemailSwitch.setClickable(true);

        emailField.setEnabled(true);
        emailField.setText(voiceEmail);
        voicemailPasswordField.setEnabled(true);
        voicemailPasswordField.setText(savedVoicePassword);
    }

    /**
     * The password field is saved into savedVoicePassword before it is cleared, so
     * enableVoicemailOptions can restore it. The email is not saved here, so it comes back from
     * voiceEmail as last loaded or submitted.
     */
    public void disableVoicemailOptions(){

        voicemailEnabledSwitch.setChecked(false);


        busySwitch.setChecked(false);
        unavailableSwitch.setChecked(false);
        noAnswerSwitch.setChecked(false);
        forwardAllToVoicemailSwitch.setChecked(false);

        emailField.setText("");
        savedVoicePassword = voicemailPasswordField.getText().toString();
        voicemailPasswordField.setText("");

        busySwitch.setClickable(false);
        unavailableSwitch.setClickable(false);
        noAnswerSwitch.setClickable(false);

        emailField.setEnabled(false);
        voicemailPasswordField.setEnabled(false);
    }

    /**
     * Turns voicemail on and locks its switch, so voicemail cannot be turned off while every call
     * goes to voicemail. It also unchecks and locks busy, unavailable and no-answer, and disables
     * the forward number field.
     */
    public void enableVoicemailForwarding(){

        voicemailEnabledSwitch.setChecked(true);
        voicemailEnabledSwitch.setClickable(false);

        forwardAllSwitch.setChecked(false);

        emailField.setEnabled(true);
        emailField.setText(voiceEmail);

        busySwitch.setChecked(false);
        unavailableSwitch.setChecked(false);
        noAnswerSwitch.setChecked(false);

        busySwitch.setClickable(false);
        unavailableSwitch.setClickable(false);
        noAnswerSwitch.setClickable(false);

        forwardedNumberField.setEnabled(false);

    }

    /**
     * Unlocks what enableVoicemailForwarding locked. The forward number field is re-enabled only
     * when voicemail is off, matching disableCallForwarding, which keeps it disabled while
     * voicemail is on.
     */
    public void disableVoicemailForwarding(){
        busySwitch.setClickable(true);
        unavailableSwitch.setClickable(true);
        noAnswerSwitch.setClickable(true);
        voicemailEnabledSwitch.setClickable(true);
        if(!voicemailEnabledSwitch.isChecked()) {
            forwardedNumberField.setEnabled(true);
        }
    }

    /**
     * Checking forward-all fires its listener, which clears and locks the voicemail options.
     * Restoring flagClickListener lets a country be picked again.
     */
    public void enableCallForwarding(){

        forwardedNumberField.setEnabled(true);
        forwardAllSwitch.setChecked(true);

        flagLayout.setOnClickListener(flagClickListener);

    }

    /**
     * Removing the click listener stops the country picker from opening while forwarding is off.
     */
    public void disableCallForwarding(){

        forwardAllSwitch.setChecked(false);

        forwardedNumberField.setEnabled(false);

        flagLayout.setOnClickListener(null);

    }

    String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
}
