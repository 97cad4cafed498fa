/*
 * Runs a screen for sending part of the user's balance to another number. A circular seek bar
 * picks the amount, the number field shows a country flag as it is typed, and confirming sends the
 * request through RechargeApi.shareCredit. onCreate builds the addFundAPI URL from SIPProvider's
 * billing URL, reads the stored credentials and prefills the number from the intent. The contact
 * button opens SubscriberActivity for result 12321, and its returned number goes into the same
 * field. Each seek-bar change stores the value in selectedAmount, which onClick checks against the
 * cached balance before sending.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.CountryFlags;
import com.elvalio.itelmobiledialer.util.RechargeApi;

import java.util.ArrayList;

/**
 * Acts as the seek bar's listener, so picked values flow into the fields and selectedAmount.
 */
public class RechargeShareCreditActivity extends Activity implements View.OnClickListener, RechargeHoloCircleSeekBar.SeekBarChangeListener {

    EditText numberField;
    ImageView flagView;
    private ImageButton contactPickerButton = null;
    EditText amountField;
    TextView costText;
    private RechargeHoloCircleSeekBar picker;
    /**
     * Holds the whole-number value from the last seek-bar change, as text; it is null until the
     * bar is first moved.
     */
    private String selectedAmount;
    private SharedPreferences preferences;
    private String username, password, serverUrl;

    private ArrayList<String> amountLabels = new ArrayList<>();
    private ArrayList<Integer> amountValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_share_credit_layout);

        // The URL ends with "?" and is passed unchanged to RechargeApi.shareCredit.
        serverUrl = SIPProvider.getInstance().billingUrl.toString() + "api/addFundAPI.jsp?";


        Log.i("Tikki-Billing", "[RechargeShareCreditActivity] mServeruri = " + serverUrl);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        username = preferences.getString("username", "");
        password = preferences.getString("password", "");

        flagView = (ImageView) findViewById(R.id.country_flag);

        numberField = (EditText) findViewById(R.id.contact_number);
        // The watcher is added before the incoming number is set, so a prefilled number also shows
        // its flag.
        numberField.addTextChangedListener(new ContactNumberWatcher());

        String incomingContact = getIntent().getStringExtra("number");

        if (incomingContact != null) {
            numberField.setText(incomingContact);
        }

        amountField = (EditText) findViewById(R.id.amount);
        costText = (TextView) findViewById(R.id.dolllar_cost);

        picker = (RechargeHoloCircleSeekBar) findViewById(R.id.picker);
        picker.setOnSeekBarChangeListener(this);


        // Needs picker to be found first, because the labels are handed to it.
        populateAmounts();

        contactPickerButton = (ImageButton) findViewById(R.id.contact_picker);
        contactPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is opened only when at least one subscriber is stored; otherwise a
                // toast explains that there is no one to send to.
                if (DataHelper.getInstance(RechargeShareCreditActivity.this).getSubscriberCount() > 0) {
                    Intent intent = new Intent(RechargeShareCreditActivity.this, SubscriberActivity.class);
                    startActivityForResult(intent, 12321);
                } else {
                    Toast.makeText(RechargeShareCreditActivity.this, "No tikki contacts found to send balance", Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout backButton = (LinearLayout) findViewById(R.id.back_button_layout);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12321: result of the subscriber picker
        if (requestCode == 12321) {
            // A cancelled pick leaves the number field unchanged; an accepted one replaces it, and
            // the watcher updates the flag.
            if (resultCode == RESULT_OK) {
                String number = data.getStringExtra("number");
                numberField.setText(number);
            }
        }
    }

    /**
     * On every edit, the whole field text is resolved to a country code; a found code shows its
     * flag, and no code hides the flag view.
     */
    private class ContactNumberWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String iso2 = ContactNameResolver.getCountryIso(numberField.getText().toString());
            if (!iso2.equals("")) {
                flagView.setVisibility(View.VISIBLE);
                int resId = CountryFlags.getFlagResource(iso2);
                flagView.setBackgroundResource(resId);
            } else {
                flagView.setVisibility(View.GONE);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.confirm:
                // Stops the request until the seek bar has reported a value at least once.
                if (selectedAmount == null) {
                    Toast.makeText(this, "Please select an amount", Toast.LENGTH_SHORT).show();
                    return;
                }


                String phoneNumber = numberField.getText().toString();
                String amount = selectedAmount;

                if (phoneNumber.length() == 0 || amount.length() == 0) {
                    Toast.makeText(this, "Please fill out all the information needed", Toast.LENGTH_SHORT).show();
                } else {
                    boolean isDoubleParsable = true;
                    Double balanceValue = 0.0;
                    Double amountValue = 0.0;
                    // The balance check runs only when SIPProvider.balance is set and both strings
                    // parse as numbers; otherwise the request is sent without it. For example,
                    // with a balance of "12.5", an amount of "20" is refused and "10" is sent.
                    if (SIPProvider.balance != null) {
                        try {
                            balanceValue = Double.valueOf(SIPProvider.balance);
                            amountValue = Double.valueOf(amount);
                        } catch (NumberFormatException ex) {
                            isDoubleParsable = false;
                        }
                    } else {
                        isDoubleParsable = false;
                    }

                    // The bar's minimum reports 0, which gives the text "0" and is refused here.
                    if (amount.equalsIgnoreCase("0")) {
                        Toast.makeText(this, "Amount must be greater than 0", Toast.LENGTH_SHORT).show();
                    } else {
                        if (isDoubleParsable) {
                            if (amountValue > balanceValue) {
                                Toast.makeText(this, "You can not transfer more than your balance", Toast.LENGTH_SHORT).show();

                            } else {
                                RechargeApi rechargeApi = new RechargeApi(this);
                                rechargeApi.shareCredit(serverUrl, username, password, phoneNumber, amount);
                            }
                        } else {

                            // Sends the same request as the checked branch when the balance cannot
                            // be compared.
                            RechargeApi rechargeApi = new RechargeApi(this);
                            rechargeApi.shareCredit(serverUrl, username, password, phoneNumber, amount);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only the label list is handed to the picker; amountValues is filled here but not read in
     * this class.
     */
    private void populateAmounts() {
        amountLabels.add("$5");
        amountLabels.add("$10");
        amountLabels.add("$15");
        amountLabels.add("$20");
        amountLabels.add("$25");
        amountLabels.add("$30");
        amountLabels.add("$0");
        amountLabels.add("$2");

        amountValues.add(0);
        amountValues.add(2);
        amountValues.add(5);
        amountValues.add(10);
        amountValues.add(15);
        amountValues.add(20);
        amountValues.add(25);
        amountValues.add(30);

        picker.setCurrencyLabels(amountLabels);

    }

    @Override
    public void onValueChanged(RechargeHoloCircleSeekBar rechargeHoloCircleSeekBar, int value, boolean fromUser) {
        // Runs on each drag step with fromUser true. A value of 15 shows "15 $" in the amount
        // field and "15" as the cost, and stores "15" for confirm.
        String currency = value + " $";
        amountField.setText(currency);
        costText.setText(value + "");
        selectedAmount = value + "";
    }

    @Override
    public void onStartTracking(RechargeHoloCircleSeekBar rechargeHoloCircleSeekBar) {

    }

    @Override
    public void onStopTracking(RechargeHoloCircleSeekBar rechargeHoloCircleSeekBar) {

    }
}
