/*
 * Collects card and billing details for an account recharge, checks them, and starts the payment
 * exchange with the server named by the payment_host and payment_port string resources. The amount
 * comes from the launching intent's "amount" extra, and the login comes from the MobileDialer
 * preferences. submitPayment() opens the socket on an AsyncTask, sends the first login packet
 * itself, then hands both streams to a CardPaymentClient running on a new thread. The outcome
 * returns only through the credit_card_intent_filter local broadcast. resultReceiver handles it by
 * closing the progress dialog and, on success, asking for registration and logging the recharge.
 */
package com.elvalio.itelmobiledialer.authorizeNet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.CountryFlags;
import com.elvalio.itelmobiledialer.util.ActivityLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Calendar;

public class CreditCardActivity extends Activity implements View.OnClickListener {
    public static final String CLASS_NAME = CreditCardActivity.class.getName();
    /**
     * Being static, the dialog is shared by every instance of the activity; dismissProgressDialog
     * nulls it, so a second result broadcast finds nothing to close.
     */
    private static ProgressDialog progressDialog;
    private SharedPreferences preferences;

    /**
     * The expiry watcher compares these two lengths to tell typing from deleting; previousLength
     * starts at -1 so the first edit always counts as growth.
     */
    int previousLength = -1;
    int currentLength = 0;
    private String zipValue;
    private String countryValue;
    private String emailValue;
    private String cardNumberValue;
    private String cvvValue;
    /**
     * Set only by the expiry watcher, and set to -1 by resetForm or when parsing fails, which
     * makes validateForm reject the date.
     */
    private int expiryMonth;
    private String expiryDateText;
    private int expiryYear;
    private float amountValue;

    private String username;
    private String password;
    private TextView amountText;
    private EditText cardNumberField;
    private EditText cvcField;
    private EditText expiryDateField;
    private EditText expiryYearField;
    private Spinner amountSpinner;
    private Button resetButton;
    private Button rechargeButton;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText streetField;
    private EditText cityField;
    private EditText stateField;
    private EditText zipField;
    private EditText countryField;
    private EditText emailField;

    private String firstNameValue;
    private String lastNameValue;
    private String streetValue;
    private String cityValue;
    private String stateValue;
    /**
     * Passed to CardPaymentClient, which casts it to Activity to post toasts.
     */
    private Context context = this;
    private String amountString = null;

    /**
     * Receives the result that CardPaymentClient broadcasts at the end of every exchange.
     */
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                if (bundle.containsKey("payment_result")) {
                    Log.i("rowan", "got payment result");
                    int paymentResult = intent.getExtras().getInt("payment_result");
                    // The dialog closes for any result; only result 1 goes further.
                    dismissProgressDialog();
                    if (paymentResult == 1) {
                        Log.i("rowan", "got payment result==1");
                        // On success it asks the dialer GUI to start registration through a local
                        // broadcast and logs the recharge with the login and the amount text.
                        Intent registrationIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        registrationIntent.putExtra("start_registration", "");
                        LocalBroadcastManager.getInstance(CreditCardActivity.this.context).sendBroadcast(registrationIntent);
                        ActivityLogger.logRecharge(CreditCardActivity.this, username, amountString);
                    }
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);
        // Missing username or password become empty strings, and they are sent to the server as
        // they are.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");

        cardNumberField = (EditText) findViewById(R.id.etCardNumber);
        cvcField = (EditText) findViewById(R.id.etCvc);
        expiryDateField = (EditText) findViewById(R.id.etExpireDate);
        expiryYearField = (EditText) findViewById(R.id.etExpireYear);
        amountSpinner = (Spinner) findViewById(R.id.spinnerAmount);
        resetButton = (Button) findViewById(R.id.btnReset);
        rechargeButton = (Button) findViewById(R.id.btnRechargeAccount);
        amountText = (TextView) findViewById(R.id.tv_amount);
        /*Below  fields are for Card Holders Information*/
        firstNameField = (EditText) findViewById(R.id.etFirstName);
        lastNameField = (EditText) findViewById(R.id.etLastName);
        streetField = (EditText) findViewById(R.id.etStreet);
        cityField = (EditText) findViewById(R.id.etCity);
        stateField = (EditText) findViewById(R.id.etState);
        zipField = (EditText) findViewById(R.id.etZipCode);
        countryField = (EditText) findViewById(R.id.etCountry);
        emailField = (EditText) findViewById(R.id.etEmail);
        // Registered here and removed in onDestroy, so a result that arrives after the activity is
        // destroyed is not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("credit_card_intent_filter"));
        //here setting the amount text from the prev activity amount value that is selected
        amountString = getIntent().getStringExtra("amount");
        Log.e("Recharge Amount", amountString);
        amountText.setText(amountString);

        // Formats the expiry field as MM/ while typing and parses month and year from the text on
        // every change.
        expiryDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                previousLength = currentLength;
                currentLength = expiryDateField.getText().length();
                // Removed while this method calls setText, so its own edits do not re-enter it; it
                // is added back at the end.
                expiryDateField.removeTextChangedListener(this);
                // The text is captured before this pass reformats it, so the parsed values reflect
                // the text as typed; the next edit picks up the formatted form.
                String date = CreditCardActivity.this.expiryDateField.getText().toString();

                // A single first digit other than 0 or 1 can only be a one-digit month, so "5"
                // becomes "05/" with the cursor after the slash. A 0 or 1 is left alone because a
                // second digit may follow.
                if (currentLength == 1) {
                    if (!expiryDateField.getText().toString().contains("1") &&
                            !expiryDateField.getText().toString().contains("0")) {
                        expiryDateField.setText("0" + expiryDateField.getText() + "/");
                        expiryDateField.setSelection(3);
                    }
                } else {
                    if (currentLength == 2) {
                        //doing the back space and also if onekey press is greater than 12 then it is handled here
                        if (previousLength < currentLength) {
                            // Typing a second digit after 1 that gives more than 12, such as "13",
                            // resets the field to "1"; any other two digits, such as "09" or "12",
                            // gain a trailing slash.
                            if (Integer.parseInt(expiryDateField.getText().toString()) > 12 &&
                                    expiryDateField.getText().toString().charAt(0) == '1') {
                                expiryDateField.setText("1");
                                expiryDateField.setSelection(1);
                            } else {
                                expiryDateField.setText(expiryDateField.getText() + "/");
                                expiryDateField.setSelection(3);
                            }
                        } else {
                            //here backspace is pressed so make it valid
                            currentLength = 1;
                            expiryDateField.setText(expiryDateField.getText().subSequence(0, 1));
                            expiryDateField.setSelection(1);
                        }
                    }
                }

                expiryDateText = date;
                String[] pairs = date.split("/");
                String month = pairs[0];
                String year = "";

                if (pairs.length > 1) {
                    year = pairs[1];
                }

                //here parse the entered month and year
                {
                    Log.e("Date", month + "_" + year);
                    // Both parts are parsed in one try, so a missing year fails it. For "05/2",
                    // month 5 and year 2 are stored. For "5", month parses to 5, but parseInt("")
                    // then throws and the month is set back to -1.
                    if (!"".equalsIgnoreCase(month) || !"".equalsIgnoreCase(year)) {
                        try {
                            expiryMonth = Integer.parseInt(month);
                            expiryYear = Integer.parseInt(year);
                        } catch (Exception e) {
                            expiryMonth = -1;
                            Log.e(CLASS_NAME, e.getMessage());
                        }
                    }
                }
                CreditCardActivity.this.expiryDateField.addTextChangedListener(this);
            }
        });

        resetButton.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The recharge button snapshots the fields, validates them and submits only if every check
     * passes.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.etCountry:
                intent = new Intent(this, CountrySelectionActivity.class);
                startActivityForResult(intent, 100);
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.btnRechargeAccount:
                readFormFields();
                if (validateForm()) {
                    submitPayment();
                }
                break;
            case R.id.btnReset:
                resetForm();
                break;
        }
    }

    //here reset the form values after successful submit request of the payment
    //in the credit card
    private void resetForm() {
        amountValue = -1;
        expiryMonth = -1;
        expiryYear = -1;
        cardNumberValue = null;
        cvvValue = null;
        cardNumberField.setText("");
        cvcField.setText("");
        expiryDateField.setText("");
        expiryYearField.setText("");
        amountSpinner.setSelection(0);

        firstNameField.setText("");
        lastNameField.setText("");
        streetField.setText("");
        stateField.setText("");
        cityField.setText("");
        zipField.setText("");
        countryField.setText("");
        emailField.setText("");
    }

    //GETTING THE VALUES ATTACHED TO THE FIELDS LINE IN UI/UX
    private void readFormFields() {
        cardNumberValue = cardNumberField.getText().toString();
        cvvValue = cvcField.getText().toString();

        firstNameValue = firstNameField.getText().toString();
        lastNameValue = lastNameField.getText().toString();
        streetValue = streetField.getText().toString();
        stateValue = stateField.getText().toString();
        cityValue = cityField.getText().toString();
        zipValue = zipField.getText().toString();
        countryValue = countryField.getText().toString();
        emailValue = emailField.getText().toString();
    }

    /**
     * Checks run in a fixed order, and the first failure is the only one reported. City, state,
     * country and email are not checked.
     */
    private boolean validateForm() {
        Log.e("validate()", "Y_" + expiryYear + "_M_" + expiryMonth);
        boolean isValid = true;

        //Check year & month
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        if (cardNumberValue.length() <= 0) {
            handleViewUpdate(cardNumberField);
            showFieldError(cardNumberField, "Enter Card Number");
            isValid = false;
        } else if (cvvValue.length() <= 0) {
            handleViewUpdate(cvcField);
            showFieldError(cvcField, "Enter CVC");
            isValid = false;
        } else if (expiryYear < year) {
            handleViewUpdate(expiryDateField);
            showFieldError(expiryDateField, "Expire Year should be equal or greater than current year");
            isValid = false;
        } else if (expiryMonth < 1 || expiryMonth > 12) {
            handleViewUpdate(expiryDateField);
            showFieldError(expiryDateField, "Invalid Month");
            isValid = false;
        } else if (expiryYear == year && expiryMonth < cal.get(Calendar.MONTH) + 1/* Calendar.MONTH is zero-based */) {
            Toast.makeText(context, "This card has expired on: " + expiryMonth + "/" + expiryYear, Toast.LENGTH_SHORT).show();
            handleViewUpdate(expiryDateField);
            isValid = false;
        } else if (!(Float.parseFloat(amountString) > 0)) {
            handleViewUpdate(amountSpinner);
            Toast.makeText(context, "Enter a Valid Amount", Toast.LENGTH_SHORT).show();
            isValid = false;
        } else if (firstNameValue.length() <= 0) {
            handleViewUpdate(firstNameField);
            showFieldError(firstNameField, "Enter First Name");
            isValid = false;
        } else if (lastNameValue.length() <= 0) {
            handleViewUpdate(lastNameField);
            showFieldError(lastNameField, "Enter Last Name");
            isValid = false;
        } else if (streetValue.length() <= 0) {
            handleViewUpdate(streetField);
            showFieldError(streetField, "Enter Address");
            isValid = false;
        } else if (zipValue.length() <= 0) {
            handleViewUpdate(zipField);
            showFieldError(zipField, "Enter Zip Code");
            isValid = false;
        }
        Log.e("validate() ", "" + isValid);
        return isValid;
    }

    // no visual change is applied to the invalid view
    private void handleViewUpdate(View view) {
    }

    /**
     * The username and password are copied into finals for the background task. The progress
     * dialog opened here is closed only by resultReceiver.
     */
    private void submitPayment() {
        final String username = this.username;
        final String password = this.password;
        final byte[] requestBuffer = new byte[1024];
        new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();

            }

            @Override
            protected String doInBackground(Void... voids) {
                Log.e("Recharge Request", "Started");
                Log.e("Expiration Date", expiryDateText);
                String status = "ok";
                Socket socket;
                try {
                    // The host and port come from string resources; a non-numeric port throws and
                    // reports "exception".
                    String ip = getString(R.string.payment_host);
                    int port = Integer.parseInt(getString(R.string.payment_port));
                    socket = new Socket(ip, port);

                    Log.e("Request ", "A$: " + amountString + " Ex: " + expiryDateText + " User: " + username
                            + " SiP: " + ip + " SPort: " + port);


                    final DataInputStream is = new DataInputStream(socket.getInputStream());
                    final DataOutputStream os = new DataOutputStream(socket.getOutputStream());

                    final CardPaymentClient client = new CardPaymentClient(is, os);
                    client.setServerHost(ip);
                    client.setCredentials(username, password);
                    client.setContext(context);
                    // A null amount is sent as "0" to the client, although validateForm has
                    // already parsed it.
                    if (amountString == null) {
                        amountString = "0";
                    }
                    client.setPaymentDetails(amountString, cardNumberValue, cvvValue, expiryDateText, firstNameValue, lastNameValue, streetValue, cityValue, stateValue, zipValue, countryValue, emailValue);
                    // The opening packet 3082 carries only the login. No server nonce exists yet,
                    // so the digest is computed over the literal text "nonce".
                    int offset = PaymentPacket.writeHeader(requestBuffer, 3082);
                    offset = PaymentPacket.writeStringField(1536, username, requestBuffer);
                    offset = PaymentPacket.writeStringField(1543, AuthDigest.compute(username, password, "nonce"), requestBuffer);
                    os.write(requestBuffer, 0, offset);
                    os.flush();

                    // The client thread takes over reading the socket after the first packet has
                    // been flushed; everything after that happens there.
                    Thread t = new Thread(client);
                    t.start();
                } catch (Exception e) {
                    Log.e(CLASS_NAME, e.getMessage());
                    status = "exception";
                }
                // "ok" means only that the first packet was sent and the client thread started;
                // the payment result arrives later by broadcast.
                return status;

            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                // After "ok", the form is cleared at once, while the payment is still in progress.
                if (!"ok".equalsIgnoreCase(result)) {
                    Toast.makeText(context, "Unexpected Error Occured. Please Try Later", Toast.LENGTH_LONG).show();
                } else {
                    resetForm();
                }
            }
        }.execute();
    }

    private void showFieldError(EditText fieldEditText, String msg) {
        fieldEditText.setError(msg);
        fieldEditText.requestFocus();
    }

    public void showProgressDialog() {
        progressDialog = ProgressDialog.show(this, "", "Loading..", true);
        // Being cancelable lets the user dismiss the dialog before any result arrives.
        progressDialog.setCancelable(true);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100 with RESULT_OK fills the country, and what it writes is the country
        // code that matches the returned name, not the name itself.
        if (data == null) return;
        String countryName = data.getStringExtra("CountryName");
        System.out.println("CountryName = " + countryName);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            int i = CountryFlags.indexOfCountryName(countryName);
            countryField.setText(CountryFlags.countryCodes[i]);
        }
    }
}
