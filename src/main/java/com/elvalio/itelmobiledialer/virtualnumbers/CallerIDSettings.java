package com.elvalio.itelmobiledialer.virtualnumbers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryFlags;
import com.elvalio.itelmobiledialer.util.DialogUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Screen for choosing the outgoing caller ID: the user's own number, "Anonymous", or one of the
 * DIDs loaded from the billing server. The choice is stored under the "phone" preference.
 */
public class CallerIDSettings extends Activity
{
    private ArrayList<HashMap<String, String>> didList;

    private String billingApiUrl;
    private String username;
    private String password;
    private String nonce = "";

    private SharedPreferences prefs;
    private Spinner outgoingVnSpinner;
    private DidListTask didListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caller_id_settings);

        //Caller ID Settings
        billingApiUrl = SIPProvider.getInstance().billingUrl + "api/didApi.jsp?";
        // Credentials are read once here. A change made while this screen is open is not seen
        // until it is created again.
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        // Display spinner of Dids

        /** spinner initialization */
        outgoingVnSpinner = (Spinner) findViewById(R.id.outGoingVnList);

        /** outgoing vn list initialization */
        didList = new ArrayList<>();

        // onPreExecute runs on this thread inside execute(), so didListTask is assigned before
        // onCreate returns and is never null in onDestroy.
        new DidListTask().execute();

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // a load still running ends with the screen (e.g. turned), and its dialog with the window
        didListTask.cancel(true);
        // After a 106 retry this is the retry task, because each task stores itself in
        // onPreExecute.
        DialogUtil.dismissDialog(didListTask.progressDialog);
        super.onDestroy();
    }

    /*
    * Fetch list of DIDs from server
    *
    * @param url billing api url
    * @param username user id
    * @param password
    * @param nonce
    *
    * @return status code of response from server
    *         return -1 for any kind of error
    */
    private int fetchDidList(String url, String username, String password, String nonce)
    {
        HttpResponse response;
        try
        {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            // set PostData
            nameValuePairs.add(new BasicNameValuePair("user", username));
            // The server receives the hex MD5 of nonce + username + password, never the plain
            // password. If loadNonce failed, the previous nonce (initially empty) is used.
            nameValuePairs.add(new BasicNameValuePair("pass", md5(nonce, username, password)));
            nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
            nameValuePairs.add(new BasicNameValuePair("service_type", "2"));
            nameValuePairs.add(new BasicNameValuePair("request_type", "1"));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Log.v("CallerIDSettings", "DID List Request Url: " + url + "user=" + username + "&pass=***" + "&nonce=" + nonce + "&service_type=2&request_type=1");
            response = httpClient.execute(httpPost);

        } catch (Exception ex)
        {
            Log.e("CallerIDSettings", "Exeption while http execute of get DID List - " + ex.getMessage());
            return -1;
        }

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null)
        {
            Log.d("CallerIDSettings", "responseEntity is null");
            return -1;
        }
        int responseCode;

        String responseString;
        try
        {
            responseString = EntityUtils.toString(response.getEntity());

            Log.d("CallerIDSettings", "Response before parsing " + responseString.trim());

            //Response will be one line per DID for success case
            /*
            Response is either 106 or 0. For 106 responseString.trim().split("\n") will have length == 1
            For successful request status = 0. Then first line will be status=0 and after then each line will contain did info. So, responseString.trim().split("\n").length will be > 1
             */
            String[] responseLines = responseString.trim().split("\n");
            // Keeps only the digits of the first line, so "status=106" gives 106. A first line
            // with no digits throws, and the catch below returns -1.
            responseCode = Integer.parseInt(responseLines[0].replaceAll("\\D", ""));
            // A bare status=0 returns success without clearing, so the spinner shows whatever
            // didList already held.
            if (responseCode == 0 && responseLines.length == 1)
            {
                // response 'status=0'
                // keep the did list as is
                return 0;
            }else if (responseCode == 0 && responseLines.length > 1)
            {
                // response 'status=0 did=someValue did_id=some_valu did_owner=owner_value forwarded_to=forward_number '....

                didList.clear();
                // response had did info
                for (int i = 1; i < responseLines.length; i++) {
                    HashMap<String, String> aDid = new HashMap<>();
                    // Fields are read by position, not by key, in the order
                    // did;did_id;did_owner;forwarded_to. Fields after the fourth are ignored.
                    String[] keyValues = responseLines[i].split(";");
                    int index = 0;
                    for (String aKeyValue : keyValues) {
                        switch (index) {
                            case 0:
                                // A field with nothing after '=' has no [1] element. The exception
                                // ends the whole fetch with -1, after didList was already cleared
                                // and partly refilled.
                                aDid.put("did", aKeyValue.split("=")[1]);
                                break;
                            case 1:
                                aDid.put("did_id", aKeyValue.split("=")[1]);
                                break;
                            case 2:
                                aDid.put("did_owner", aKeyValue.split("=")[1]);
                                break;
                            case 3:
                                // forwarded number might be empty. So, first check if the key is 'forwarded_to='
                                if (aKeyValue.endsWith("="))
                                {
                                    aDid.put("forwarded_number", "");
                                }else {
                                    aDid.put("forwarded_number", aKeyValue.split("=")[1]);
                                }
                                break;
                            default:
                                break;
                        }
                        ++index;
                    }
                    didList.add(aDid);
                }

                return 0;
            }else if (responseCode == 106)
            {
                return responseCode;
            }else
            {
                // Any code other than 0 or 106 is reported as -1.
                responseCode = -1;
            }
        } catch (Exception e) {
            Log.v("CallerIDSettings", "Country list Response parsing Error: " + e.getMessage());
            return -1;
        }
        return responseCode;
    }

    /**
     * This function will display DID list on a spinner
     * */
    private void populateSpinner()
    {
        int i;
        // Create an ArrayAdapter using the string array and a default spinner layout

        //If Did has come them Display them on spinner // did list array CAN'T be null at this point
        String[] didArray;
        // didList is created in onCreate, so it is never null here. An empty list still yields the
        // two fixed entries.
        if (didList != null && !didList.isEmpty())
        {
            // include extra two items for username and 'anonymous'
            didArray = new String[didList.size() + 2];
            didArray[0] = username;
            didArray[1] = "Anonymous";
            for (i=2; i<didList.size()+2; ++i)
            {
                didArray[i] = didList.get(i-2).get("did");
            }
        }else
        {
            didArray = new String[2]; // only username and anonymous will be shown
            didArray[0] = username;
            didArray[1] = "Anonymous";
        }

        DidSpinnerAdapter adapter = new DidSpinnerAdapter(CallerIDSettings.this, R.layout.vn_drop_down_item_selected, didArray);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.vn_drop_down_item);
        // Apply the adapter to the spinner
        outgoingVnSpinner.setAdapter(
                adapter);

        //pre selected depending on saved value
        int selectedPosition = 0;
        // The username is the default, so with nothing saved position 0 is chosen. A saved DID
        // that is no longer listed also falls back to position 0.
        String previousSelection = prefs.getString("phone", username);
        for (i = 0; i < didArray.length; i++)
        {
            if (didArray[i].equals(previousSelection))
            {
                selectedPosition = i;
                break;
            }
        }
        outgoingVnSpinner.setSelection(selectedPosition);

        //save selected item and re register sip if needed
        outgoingVnSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Stores the displayed text itself, so choosing the second entry saves the
                        // literal "Anonymous".
                        prefs.edit().putString("phone", outgoingVnSpinner.getSelectedItem().toString()).commit();
                        // Re-registration order is unregister, clear the registered flag, then
                        // register again.
                        sendUnregisterBroadcast();
                        SIPProvider.registered = false;
                        sendRegistrationBroadcast();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });
    }

    /**
     * This function determines the country flag that should be associated with the given phonenumber
     * @param phoneNumber The phone number whose country flag needs to be determined
     * @return The country flag index for the given phone number
     */
    private int getCountryFlagIndex(String phoneNumber)
    {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String regionCode = "";
        try
        {
            // With an empty default region, only numbers in international form (leading '+')
            // parse. Others, including "Anonymous", throw and leave regionCode as "".
            Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(phoneNumber, "");
            regionCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumberProto);
        } catch (Exception e)
        {
            Log.v("CallerIDSettings", "Country Code Parsing Error: " + e.getMessage());
        }
        // The parser can return null for a number with no region, which yields -1 and an invisible
        // flag.
        if (regionCode != null) return CountryFlags.getIndexByIso(regionCode);
        return -1;
    }

    /**
     * This function will get a nonce value from server.
     * It will be used to hash the password for the next request
     * */
    private void loadNonce()
    {
        // On any failure the previous nonce value is kept.
        NonceResult nonceResult = requestNonce(billingApiUrl, username, password);
        if (nonceResult != null)
        {
            if (nonceResult.nonce != null)
            {
                nonce = nonceResult.nonce;
            }
        }
    }

    /*
    * This function parses server response string and returns an array of values
    * Response string is like 'key=value;key=value'
    *
    * @param responseLine is the response string from server
    * @return Array of parsed values. **1st item will be the responseCode** if length is 1, then there is no other info
    * first value is always responseCode = 0/1xx/2xx, and then other info may follow if responseCode == 0
    * */
    private String[] parseKeyValues(String responseLine)
    {
        Log.d("CallerIDSettings", "Trying to parse server response");
        // For example, "status=0;nonce=abc" gives {"0", "abc"}.
        String[] keyValues = responseLine.split(";");
        String[] returnValues = new String[keyValues.length];

        int i = 0;
        for(String aKeyValueString: keyValues)
        {
            String[] keyValueArray = aKeyValueString.split("=");
            // Any piece that is not exactly key=value makes the whole line unparseable. An empty
            // value such as "nonce=" splits to length 1 and also gives null.
            if (keyValueArray.length != 2)
            {
                return null;
            }
            Log.d("CallerIDSettings", aKeyValueString.trim());
            String value = keyValueArray[1];
            returnValues[i] = value;
            ++i;
        }
        return returnValues;
    }

    /*
    * request for nonce from the server.
    *
    * @param url billing api url
    * @param username user id
    * @param password
    * @return NonceResult object, or null if the request could not be executed
    * for status=0 NonceResult.nonce will contain a valid nonce
    * for 106 NonceResult.nonce will be null
    * */

    private NonceResult requestNonce(String url, String username, String password)
    {
        Log.d("CallerIDSettings", "**********Inside get nonce new************");
        NonceResult nonceResult = new NonceResult();
        HttpResponse response;
        try
        {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            // set PostData
            nameValuePairs.add(new BasicNameValuePair("user", username));
            // The nonce request sends fixed placeholders: pass "1" and an empty nonce, with
            // service_type 3.
            nameValuePairs.add(new BasicNameValuePair("pass", "1"));
            nameValuePairs.add(new BasicNameValuePair("service_type", "3"));
            nameValuePairs.add(new BasicNameValuePair("nonce", ""));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Log.v("CallerIDSettings", "Nonce Url: " + url + "user=" + username + "&pass=1&service_type=3&nonce=");
            response = httpClient.execute(httpPost);

        } catch (Exception ex)
        {
            Log.e("CallerIDSettings", "Exeption while http execute of get nonce - " + ex);
            ex.printStackTrace();
            return null;
        }

        // With no entity, the result has status 0 (the int default) and a null nonce, so loadNonce
        // keeps the old nonce.
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null)
        {
            Log.d("CallerIDSettings", "responseEntity is null");
        } else
        {
            String responseString;
            String[] nonceAndStatusKeyValues;
            try
            {
                responseString = EntityUtils.toString(response.getEntity());
                Log.d("CallerIDSettings", "Response before parsing " + responseString.trim());

                nonceAndStatusKeyValues = parseKeyValues(responseString.trim());
                if (nonceAndStatusKeyValues != null)
                {
                    // Any other length leaves status 0 and nonce null. A non-numeric status
                    // throws, and the catch below leaves the same defaults.
                    if (nonceAndStatusKeyValues.length == 1)
                    {
                        // Server responded 106
                        nonceResult.status = Integer.parseInt(nonceAndStatusKeyValues[0]);
                        nonceResult.nonce = null;
                    } else if (nonceAndStatusKeyValues.length == 2)
                    {
                        // Server responded 0 and nonce value
                        nonceResult.status = Integer.parseInt(nonceAndStatusKeyValues[0]);
                        nonceResult.nonce = nonceAndStatusKeyValues[1];
                    }
                } else
                {
                    // server responded unknown string
                    nonceResult.status = -1;
                    nonceResult.nonce = null;
                    Log.d("CallerIDSettings", "Response can not be parsed properly");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return nonceResult;
    }

    /**
    * This function will hash nonce, username and password into an md5 string
    *
    * @param nonce obtained field value from server
    * @param username user id
    * @param password
    * @return md5 string concatenating nonce username password in order
    * */
    private String md5(String nonce, String username, String password)
    {
        // The order nonce, username, password must match what the server hashes. Changing it
        // changes every digest.
        String string_to_be_md5 = nonce + username + password;
        Log.d("CallerIDSettings", "Computing md5 string");
        MessageDigest mdEnc = null;
        try
        {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(string_to_be_md5.getBytes("UTF-8"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        byte[] digest = mdEnc.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
        {
            // Adding 0x100 forces three hex digits, and substring(1) drops the extra one, keeping
            // the leading zero. For example, 0x0a becomes "10a" and then "0a". The result is
            // always 32 lowercase hex characters.
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * 'class' used to return nested values from requestNonce() method
     */
    private static class NonceResult
    {
        public String nonce;
        public int status;
    }

    /**
    * Sends a local broadcast intent
    * */
    private synchronized void sendUnregisterBroadcast()
    {
        Intent unregisterIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        unregisterIntent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(CallerIDSettings.this).sendBroadcast(unregisterIntent);
    }

    private synchronized void sendRegistrationBroadcast()
    {
        Intent registerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        registerIntent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(CallerIDSettings.this).sendBroadcast(registerIntent);
    }

    /**
     * This class extends an ArrayAdapter to provide custom View for each string item
     *
     * The custom View will only contain the flag image (ImageView of flag) and
     * Text (TextView) string extracted from each item of String[] that we pass in the constructor
     */
    public class DidSpinnerAdapter extends ArrayAdapter
    {

        private String[] content;

        public DidSpinnerAdapter(Context context, int resourceId, String[] objects)
        {
            super(context, resourceId, objects);
            // Kept so both views index the same array the spinner was built from.
            content = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call, and convertView is not reused.
            View layoutView = getLayoutInflater().inflate(R.layout.vn_drop_down_item, parent, false);

            TextView didNumber = (TextView) layoutView.findViewById(R.id.didNumber);
            ImageView countryFlag = (ImageView) layoutView.findViewById(R.id.countryFlag);

            didNumber.setText(content[position]);

            int countryFlagIndex = getCountryFlagIndex(content[position]);
            if (countryFlagIndex != -1)
            {
                countryFlag.setVisibility(View.VISIBLE);
                countryFlag.setImageResource(CountryFlags.flagResources[countryFlagIndex]);
            } else
            {
                countryFlag.setVisibility(View.INVISIBLE);
            }
            return layoutView;
        }

        public View createItemView(int position, View convertView, ViewGroup parent)
        {
            View layoutView = getLayoutInflater().inflate(R.layout.vn_drop_down_item_selected, parent, false);

            TextView didNumber = (TextView) layoutView.findViewById(R.id.didNumber);
            ImageView countryFlag = (ImageView) layoutView.findViewById(R.id.countryFlag);

            didNumber.setText(content[position]);

            int countryFlagIndex = getCountryFlagIndex(content[position]);
            if (countryFlagIndex != -1)
            {
                countryFlag.setVisibility(View.VISIBLE);
                countryFlag.setImageResource(CountryFlags.flagResources[countryFlagIndex]);
            } else
            {
                countryFlag.setVisibility(View.INVISIBLE);
            }
            return layoutView;
        }
    }

    /**
     * AsyncTask to load DID list from server
     */
    private class DidListTask extends AsyncTask<Void, Void, Integer>
    {

        ProgressDialog progressDialog;
        // set on the one retry after status 106; a second 106 shows the list without DIDs
        boolean retry;

        @Override
        protected Integer doInBackground(Void... params)
        {
            int status;
            try
            {
                loadNonce();
                status = fetchDidList(billingApiUrl, username, password, nonce);
            } catch (Exception e)
            {
                e.printStackTrace();
                return -1;
            }

            return status;
        }

        @Override
        protected void onPreExecute()
        {
            // Overwrites any earlier task, so onDestroy always cancels and dismisses the most
            // recently started load.
            didListTask = this;
            progressDialog = new ProgressDialog(CallerIDSettings.this);
            // The load cannot be dismissed by the user. Only onPostExecute or onDestroy closes the
            // dialog.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.loading_did_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer status)
        {
            // When the activity is finishing, onDestroy dismisses the dialog instead.
            if (!isFinishing() && progressDialog != null) {
                DialogUtil.dismissDialog(progressDialog);
            }
            // Any status other than 0 or a first 106 still fills the spinner, showing only the
            // username and "Anonymous".
            if (status == 0)
            {
                populateSpinner();
            } else if (status == 106 && !retry)
            {
                DidListTask retryTask = new DidListTask();
                retryTask.retry = true;
                retryTask.execute();
            } else
            {
                populateSpinner();
            }
        }
    }
}
