/*
 * Lets a user browse and buy virtual phone numbers from a billing server through a chain of form
 * POSTs to one endpoint. The country list loads on start. Choosing a country, then a state, then a
 * city each starts a background task that posts with a different service_type and fills the next
 * spinner, ending in a paged list of numbers. Every request sends an MD5 digest of nonce, username
 * and password, and any task that gets status 106 fetches a fresh nonce and reruns itself once.
 * Picking a number opens a confirmation whose Yes runs the purchase, and success returns to the
 * manage screen.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.MyTikkiActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Holds the whole selection state of the purchase screen in fields, since the tasks and spinner
 * listeners hand results to each other through them rather than through parameters.
 */
public class BuyVirtualNumbersActivity extends Activity {

    private SharedPreferences prefs;
    private String apiUrl;
    private String username;
    private String password;

    private ArrayList<String> countryNames;
    /**
     * stateNames and stateCodes are filled index for index in server order, but
     * populateStateSpinner then sorts stateNames in place, so afterwards only its saved copy still
     * lines up with stateCodes.
     */
    private ArrayList<String> stateNames;
    private ArrayList<String> stateCodes;
    /**
     * Same pairing rule as the state lists: cityNames is sorted in place for display while
     * cityCodes keeps server order.
     */
    private ArrayList<String> cityNames;
    private ArrayList<String> cityCodes;
    private ArrayList<String> regionNames;
    /**
     * After paging starts this holds only the entries not yet moved to shownDids; loadFirstPage
     * and loadMoreDids take from its front four at a time.
     */
    private ArrayList<HashMap<String,String>> allDids;
    /**
     * The adapter keeps a reference to this list, so loadMoreDids must add to this same object for
     * notifyDataSetChanged to show the new rows.
     */
    private ArrayList<HashMap<String,String>> shownDids;

    private Spinner countrySpinner;
    private Spinner stateSpinner;
    private Spinner citySpinner;
    private Spinner regionSpinner;
    private RecyclerView didRecyclerView;
    private DidListAdapter didAdapter;

    private Button checkButton;
    private ImageButton viewMoreButton;
    private LinearLayout regionLayout;
    /**
     * Shared by all tasks: written by fetchNonce on a worker thread and read when each request is
     * built. It is only replaced when a nonce reply actually carries a value.
     */
    private String nonce = "";
    /**
     * Set by the country spinner and sent with both the city and DID requests, so it must be set
     * before a state is chosen.
     */
    private String selectedCountry ="" ;
    private String selectedStateCode ="" ;
    private String selectedCityCode = "";
    // the numbers a DidListTask found, which showDids puts on the screen
    private ArrayList<HashMap<String,String>> foundDids;
    // the request whose progress dialog shows
    private AsyncTask<?, ?, ?> runningTask;
    /**
     * Paired with runningTask; only CountryListTask and PurchaseDidTask set the two, so they point
     * at the most recent of those blocking tasks.
     */
    private ProgressDialog runningDialog;
    /**
     * Result of a nonce request: the status and, when the reply had a second value, the nonce.
     * nonceValue stays null when the reply held only a status or could not be parsed.
     */
    private static class NonceResponse
    {
        public int statusCode;
        public String nonceValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vn);

        // The same URL serves every request; parameters travel in the POST body, and the trailing
        // "?" only matters in the log lines that append them.
        apiUrl = SIPProvider.getInstance().billingUrl.toString()+ "api/didApi.jsp?";

        // Credentials are read once here, so a login change made while this screen is open is not
        // picked up; absent keys give empty strings.
        prefs=  getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");

        countrySpinner = (Spinner) findViewById(R.id.countryList);
        stateSpinner = (Spinner) findViewById(R.id.stateList);
        citySpinner = (Spinner) findViewById(R.id.cityList);
        regionSpinner = (Spinner) findViewById(R.id.regionList);
        didRecyclerView  = (RecyclerView) findViewById(R.id.vnList);

        checkButton = (Button) findViewById(R.id.checkVN);
        regionLayout = (LinearLayout) findViewById(R.id.regionLayout);

        countryNames = new ArrayList<String>();
        stateNames  = new ArrayList<String>();
        stateCodes = new ArrayList<String>();
        cityNames  = new ArrayList<String>();
        cityCodes = new ArrayList<String>();
        regionNames  = new ArrayList<String>();
        allDids  = new ArrayList<HashMap<String,String>>();
        shownDids  = new ArrayList<HashMap<String,String>>();

        // Starts the chain: until this task returns, every spinner is empty and no listener is
        // attached to any of them.
        new CountryListTask().execute();

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no countries loaded the spinner has no selection and getSelectedItem would
                // give null, so the button then does nothing.
                if (countryNames.size() > 0)
                {
                    didRecyclerView.setVisibility(View.GONE);
                    // Sends an empty city code, unlike the city spinner, which sends the chosen
                    // code; the list stays hidden until the result arrives.
                    new DidListTask().execute(countrySpinner.getSelectedItem().toString(),"");
                }
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens the manage screen explicitly and finishes this one, the same as the
                // hardware back key in onKeyDown.
                startActivity(new Intent(BuyVirtualNumbersActivity.this,ManageVNActivity.class));
                finish();
            }
        });

        viewMoreButton = (ImageButton) findViewById(R.id.viewMore);
        viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreDids();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // a request still running ends with the screen (e.g. turned), and its dialog with the window
        runningTask.cancel(true);
        runningDialog.dismiss();
        super.onDestroy();
    }

    // the fetches run on a worker thread, where a toast cannot be made
    private void showToastOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BuyVirtualNumbersActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the country list behind a non-cancelable progress dialog. It always asks for a nonce
     * first, because it is the first request the screen makes.
     */
    private class CountryListTask extends AsyncTask<Void, Void, Integer> {
        ProgressDialog progressDialog;
        // set on the one retry after status 106
        boolean retry;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(BuyVirtualNumbersActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.loading_country_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Registers itself so onDestroy can cancel it; a later PurchaseDidTask replaces this
            // entry.
            runningTask = this;
            runningDialog = progressDialog;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // A failed nonce request leaves the nonce field unchanged, and the country request
                // still goes out with it.
                fetchNonce();
                return fetchCountries(apiUrl, username, password, nonce);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result){
            progressDialog.dismiss();
            // 0 means the list was filled. 106 on a first attempt starts a new task with retry
            // set, because an AsyncTask instance can be executed only once. Anything else,
            // including a second 106, shows the no-country text.
            if(result == 0)
                populateCountrySpinner();
            else if(result == 106 && !retry)
            {
                CountryListTask task = new CountryListTask();
                task.retry = true;
                task.execute();
            }
            else
            {
                TextView noCountryText = (TextView) findViewById(R.id.noCountryFound);
                noCountryText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows or hides the empty-list message, sorts the names without regard to case, and binds
     * them to the spinner. For example, brazil, Angola, chad displays as Angola, brazil, chad.
     */
    private void populateCountrySpinner()
    {
        if (countryNames.size() == 0)
        {
            TextView noCountryText = (TextView) findViewById(R.id.noCountryFound);
            noCountryText.setVisibility(View.VISIBLE);
        }
        else
        {
            TextView noCountryText = (TextView) findViewById(R.id.noCountryFound);
            noCountryText.setVisibility(View.GONE);
        }
        Collections.sort(countryNames, String.CASE_INSENSITIVE_ORDER);
        String[] stringArray = new String[countryNames.size()];
        stringArray = countryNames.toArray(stringArray);
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,R.layout.vn_buy_drop_down_item_selected, stringArray);
        countryAdapter.setDropDownViewResource(R.layout.vn_buy_drop_down_item);
        countrySpinner.setAdapter(countryAdapter);
        // A spinner reports its initial selection once laid out, so loading the countries normally
        // goes straight on into loading states for the first one. Each pick also hides the region
        // row.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                regionLayout.setVisibility(View.GONE);
                selectedCountry = countrySpinner.getSelectedItem().toString();
                Log.i("BuyVirtualNumbers", "mSelectedCountry = " + selectedCountry);
                new StateListTask().execute(selectedCountry);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Posts the country request and returns 0 when countries were parsed, 106 when the server
     * answered with that status, and -1 on a network error, empty entity, parse error or any other
     * status. The reply is read line by line: the first line holds the status, and each later line
     * is "key=value".
     */
    private int fetchCountries(String apiUrl, String username, String password, String nonce)
    {
        HttpResponse response;

        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(apiUrl);
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);
            pairs.add(new BasicNameValuePair("user", username));
            // The password itself is never sent; the server gets the digest of nonce, username and
            // password.
            pairs.add(new BasicNameValuePair("pass", md5Hash(nonce, username, password)));
            pairs.add(new BasicNameValuePair("nonce", nonce));
            pairs.add(new BasicNameValuePair("service_type", "3"));

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(pairs);
            post.setEntity(urlEncodedFormEntity);
            // The log line masks the digest but shows the nonce and user.
            Log.v("BuyVirtualNumbers","Country List Request Url: " +apiUrl  + "user=" + username + "&pass=***" + "&nonce=" + nonce+"&service_type=3");
            response = client.execute(post);
        }
        catch(Exception e){
            Log.e("BuyVirtualNumbers", "Exeption while http execute of get nonce - " + e.getMessage());
            return -1;
        }

        if (response.getEntity() == null) {
            Log.d("BuyVirtualNumbers", "responseEntity is null");
            return -1;
        }
        try {
            String responseString = EntityUtils.toString(response.getEntity());
            Log.d("BuyVirtualNumbers", "Response before parsing " + responseString.trim());
            String apiResponse[] = responseString.trim().split("\n");
            // Every non-digit is stripped and the rest parsed, so a first line "status: 106" gives
            // 106. A line with no digits throws, and the catch below turns that into -1.
            int parsedStatus = Integer.parseInt(apiResponse[0].replaceAll("\\D",""));

            // A status of 0 also needs a non-empty second line. With an empty one the code falls
            // through to the error toast, and a one-line reply throws on apiResponse[1] and gives
            // -1.
            if(parsedStatus == 0 && apiResponse[1].length() > 0)
            {
                // Written directly on the worker thread; the UI thread reads it only in
                // onPostExecute. The list is cleared only on success, so a failed load keeps the
                // earlier names.
                countryNames.clear();
                for(int i=1; i<apiResponse.length; i++)
                {
                    // The value is the text after the first "=", with "<br/>" removed:
                    // "name=Chad<br/>" gives "Chad". A line with no "=" throws part way through,
                    // leaving the list partly filled and returning -1.
                    String lineSplit[] = apiResponse[i].split("=");
                    countryNames.add(lineSplit[1].replaceAll("<br/>",""));
                    Log.v("BuyVirtualNumbers","Adding Country: "+lineSplit[1]);
                }
                return 0;
            }
            else if (parsedStatus == 106)
                return 106;
            else
            {
                showToastOnUiThread("Error Occured!");
                return -1;
            }
        }
        catch(Exception e)
        {
            Log.v("BuyVirtualNumbers", "Country list Response parsing Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Loads the states for one country without a dialog. On a first attempt it reuses the nonce
     * left by an earlier request and only fetches a new one on the retry.
     */
    private class StateListTask extends AsyncTask<String, Void, Integer> {
        // set on the one retry after status 106, which first asks for a new nonce
        boolean retry;
        String[] args;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Kept so the retry task can resend exactly the same country.
                args = params;
                if (retry)
                    fetchNonce();
                return fetchStates(apiUrl, username, password, nonce, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result){
            // On success the fresh lists have already been swapped in by the runnable posted from
            // fetchStates, so populateStateSpinner reads them.
            if(result == 0)
                populateStateSpinner();
            else if(result == 106 && !retry)
            {
                StateListTask task = new StateListTask();
                task.retry = true;
                task.execute(args);
            }
            else
                Toast.makeText(BuyVirtualNumbersActivity.this , "Error Occured While loading State!",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same request shape and return values as fetchCountries, with service_type 4 and the country
     * name added. Each data line carries a code and a name separated by ";", for example
     * "a=X1;b=Alpha<br/>" gives code X1 and name Alpha.
     */
    private int fetchStates(String apiUrl, String username, String password, String nonce, String country)
    {
        HttpResponse response;

        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(apiUrl);
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);
            pairs.add(new BasicNameValuePair("user", username));
            pairs.add(new BasicNameValuePair("pass", md5Hash(nonce, username, password)));
            pairs.add(new BasicNameValuePair("nonce", nonce));
            pairs.add(new BasicNameValuePair("service_type", "4"));
            pairs.add(new BasicNameValuePair("country_name", country));

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(pairs);
            post.setEntity(urlEncodedFormEntity);
            Log.v("BuyVirtualNumbers","Region List Request Url: " +  apiUrl + "user=" + username + "&pass=***" + "&nonce=" + nonce + "&service_type=4&country_name="+country);
            response = client.execute(post);
        }
        catch(Exception e){
            Log.e("BuyVirtualNumbers", "Exeption while http execute of get nonce - " + e.getMessage());
            return -1;
        }

        if (response.getEntity() == null) {
            Log.d("BuyVirtualNumbers", "responseEntity is null");
            return -1;
        }
        try {
            String responseString = EntityUtils.toString(response.getEntity());
            Log.d("BuyVirtualNumbers", "Response before parsing " + responseString.trim());
            String apiResponse[] = responseString.trim().split("\n");
            Log.d("BuyVirtualNumbers", "State Parsing... responses.length "+apiResponse.length);
            int parsedStatus = Integer.parseInt(apiResponse[0].replaceAll("\\D",""));

            if(parsedStatus == 0 && apiResponse[1].length() > 0)
            {
                // new lists, which the screen takes on the UI thread before the task's result
                final ArrayList<String> names = new ArrayList<String>();
                final ArrayList<String> codes = new ArrayList<String>();
                for(int i=1; i<apiResponse.length; i++)
                {
                    Log.i("BuyVirtualNumbers","**********responses line = "+apiResponse[i]);
                    // Trimming first keeps a trailing carriage return or space out of the name
                    // field; a line without ";" throws on parts[1] and the whole parse gives -1.
                    String parts[] = apiResponse[i].trim().split(";");
                    String stateCodeSplit[] = parts[0].split("=");
                    Log.v("BuyVirtualNumbers","Adding stateCode: "+stateCodeSplit[1]);
                    codes.add(stateCodeSplit[1]);
                    String stateNameSplit[] = parts[1].split("=");
                    names.add(stateNameSplit[1].replaceAll("<br/>",""));
                    Log.v("BuyVirtualNumbers","Adding state: "+stateNameSplit[1]);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stateNames = names;
                        stateCodes = codes;
                    }
                });
                return 0;
            }
            else if (parsedStatus == 106)
                return 106;
            else
            {
                // Reached both for an unknown status and for status 0 with an empty second line.
                showToastOnUiThread("Error Occured Parsing State!");
                return -1;
            }
        }
        catch(Exception e)
        {
            Log.v("BuyVirtualNumbers", "Country list Response parsing Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Rebinds the state spinner to the sorted names. Selecting a state starts the city load for
     * that state's code.
     */
    private void populateStateSpinner()
    {
        // codes stay in server order, so remember it to map a sorted position back to its code
        final ArrayList<String> namesInServerOrder = new ArrayList<String>(stateNames);
        Collections.sort(stateNames, String.CASE_INSENSITIVE_ORDER);
        String[] stringArray = new String[stateNames.size()];
        stringArray = stateNames.toArray(stringArray);
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this,R.layout.vn_buy_drop_down_item_selected, stringArray);
        stateAdapter.setDropDownViewResource(R.layout.vn_buy_drop_down_item);
        stateSpinner.setAdapter(stateAdapter);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the shown name back to its code through the saved server order. For
                // example, server order [Beta, alpha] with codes [B1, A1] displays as [alpha,
                // Beta], and picking position 0 finds alpha at index 1, giving A1. With duplicate
                // names, indexOf returns the first match, so both rows give the first code.
                selectedStateCode = stateCodes.get(namesInServerOrder.indexOf(adapterView.getItemAtPosition(i)));
                Log.i("BuyVirtualNumbers", "mSelectedStateCode = " + selectedStateCode);
                // Picking a state, including the spinner's automatic first pick, moves the chain
                // on to cities.
                new CityListTask().execute(selectedCountry, selectedStateCode);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Loads the cities for a country and state code, with the same once-only 106 retry as the
     * other tasks. On failure it shows the same toast text as the state task.
     */
    private class CityListTask extends AsyncTask<String, Void, Integer> {
        // set on the one retry after status 106, which first asks for a new nonce
        boolean retry;
        String[] args;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                args = params;
                if (retry)
                    fetchNonce();
                // params[0] is the country and params[1] the state code, in the order
                // populateStateSpinner passes them.
                return fetchCities(apiUrl, username, password, nonce, params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result){
            if(result == 0)
                populateCitySpinner();
            else if(result == 106 && !retry)
            {
                CityListTask task = new CityListTask();
                task.retry = true;
                task.execute(args);
            }
            else
                Toast.makeText(BuyVirtualNumbersActivity.this , "Error Occured While loading State!",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Like fetchStates, but with service_type 5 and a state_code parameter; each line again
     * carries a code and a name separated by ";".
     */
    private int fetchCities(String apiUrl, String username, String password, String nonce, String country, String stateCode)
    {
        HttpResponse response;

        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(apiUrl);
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);
            pairs.add(new BasicNameValuePair("user", username));
            pairs.add(new BasicNameValuePair("pass", md5Hash(nonce, username, password)));
            pairs.add(new BasicNameValuePair("nonce", nonce));
            pairs.add(new BasicNameValuePair("service_type", "5"));
            pairs.add(new BasicNameValuePair("country_name", country));
            pairs.add(new BasicNameValuePair("state_code", stateCode));

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(pairs);
            post.setEntity(urlEncodedFormEntity);
            Log.v("BuyVirtualNumbers","Region List Request Url: " + apiUrl + "user=" + username + "&pass=***" + "&nonce=" + nonce+ "&service_type=4&country_name="+country+"&state_code="+stateCode);
            response = client.execute(post);
        }
        catch(Exception e){
            Log.e("BuyVirtualNumbers", "Exeption while http execute of get nonce - " + e.getMessage());
            return -1;
        }

        if (response.getEntity() == null) {
            Log.d("BuyVirtualNumbers", "responseEntity is null");
            return -1;
        }
        try {
            String responseString = EntityUtils.toString(response.getEntity());
            Log.d("BuyVirtualNumbers", "Response before parsing " + responseString.trim());
            String apiResponse[] = responseString.trim().split("\n");
            Log.d("BuyVirtualNumbers", "State Parsing... responses.length "+apiResponse.length);
            int parsedStatus = Integer.parseInt(apiResponse[0].replaceAll("\\D",""));

            if(parsedStatus == 0 && apiResponse[1].length() > 0)
            {
                // new lists, which the screen takes on the UI thread before the task's result
                final ArrayList<String> names = new ArrayList<String>();
                final ArrayList<String> codes = new ArrayList<String>();
               // The code is the text after the first "=" of the first field and the name that of
               // the second, with "<br/>" removed from the name only.
               for(int i=1; i<apiResponse.length; i++)
                {
                    Log.i("BuyVirtualNumbers", "**********responses line = " + apiResponse[i]);
                    String parts[] = apiResponse[i].trim().split(";");
                    String cityCodeSplit[] = parts[0].split("=");
                    Log.v("BuyVirtualNumbers", "Adding cityCode: " + cityCodeSplit[1]);
                    codes.add(cityCodeSplit[1]);
                    String cityNameSplit[] = parts[1].split("=");
                    names.add(cityNameSplit[1].replaceAll("<br/>",""));
                    Log.v("BuyVirtualNumbers", "Adding city: " + cityNameSplit[1]);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cityNames = names;
                        cityCodes = codes;
                    }
                });
                return 0;
            }
            else if (parsedStatus == 106)
                return 106;
            else
            {
                showToastOnUiThread("Error Occured Parsing State!");
                return -1;
            }
        }
        catch(Exception e)
        {
            Log.v("BuyVirtualNumbers", "City list Response parsing Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Rebinds the city spinner. Selecting a city starts the number search for the chosen country
     * and city code.
     */
    private void populateCitySpinner()
    {
        // codes stay in server order, so remember it to map a sorted position back to its code
        final ArrayList<String> namesInServerOrder = new ArrayList<String>(cityNames);
        Collections.sort(cityNames, String.CASE_INSENSITIVE_ORDER);
        String[] stringArray = new String[cityNames.size()];
        stringArray = cityNames.toArray(stringArray);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,R.layout.vn_buy_drop_down_item_selected, stringArray);
        cityAdapter.setDropDownViewResource(R.layout.vn_buy_drop_down_item);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the same sorted-name-to-code lookup as the state spinner, so duplicate city
                // names also resolve to the first code.
                selectedCityCode = cityCodes.get(namesInServerOrder.indexOf(adapterView.getItemAtPosition(i)));
                Log.i("BuyVirtualNumbers", "mSelectedCityCode = " + selectedCityCode);
                new DidListTask().execute(selectedCountry, selectedCityCode);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Fetches the numbers for a country and city code without a dialog. Success pages them into
     * the list; a final failure only decides whether any earlier list stays visible.
     */
    private class DidListTask extends AsyncTask<String, Void, Integer> {
        // set on the one retry after status 106, which first asks for a new nonce
        boolean retry;
        String[] args;
        @Override
        protected void onPreExecute() {}

        @Override
        protected Integer doInBackground(String... params) {
            try {
                args = params;
                if (retry)
                    fetchNonce();
                return fetchDids(apiUrl, username, password, nonce, params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result){
            if(result == 0)
                showDids();
            else if(result == 106 && !retry)
            {
                DidListTask task = new DidListTask();
                task.retry = true;
                task.execute(args);
            }
            else
            {
                // allDids here is whatever the last successful search left unshown. If it is empty
                // the no-data text shows; otherwise the list hidden by the check button is shown
                // again.
                if (allDids.size() == 0)
                {
                    didRecyclerView.setVisibility(View.GONE);
                    TextView noDataText = (TextView) findViewById(R.id.noData);
                    noDataText.setVisibility(View.VISIBLE);
                }
                else
                {
                    didRecyclerView.setVisibility(View.VISIBLE);
                    TextView noDataText = (TextView) findViewById(R.id.noData);
                    noDataText.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Posts the number search with service_type 2 and request_type 2. Unlike the other list
     * replies, records here are separated by "<br/>" rather than by newlines, and the status is
     * taken from the first such chunk.
     */
    private int fetchDids(String apiUrl, String username, String password, String nonce, String country, String cityCode)
    {
        HttpResponse response;

        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(apiUrl);
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);
            pairs.add(new BasicNameValuePair("user", username));
            pairs.add(new BasicNameValuePair("pass", md5Hash(nonce, username, password)));
            pairs.add(new BasicNameValuePair("nonce", nonce));
            pairs.add(new BasicNameValuePair("service_type", "2"));
            pairs.add(new BasicNameValuePair("request_type", "2"));
            pairs.add(new BasicNameValuePair("country_name", country));
            pairs.add(new BasicNameValuePair("city_code", cityCode));

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(pairs);
            post.setEntity(urlEncodedFormEntity);
            Log.v("BuyVirtualNumbers", "DID List Request Url: " + apiUrl + "user=" + username + "&pass=***" + "&nonce=" + nonce + "&service_type=2&country_name=" + country + "&city_code=" + cityCode + "&request_type=2");
            response = client.execute(post);
        }
        catch(Exception e){
            Log.e("BuyVirtualNumbers", "Exeption while http execute of get DID List - " + e.getMessage());
            return -1;
        }

        if (response.getEntity() == null) {
            Log.d("BuyVirtualNumbers", "responseEntity is null");
            return -1;
        }
        try {
            String responseString = EntityUtils.toString(response.getEntity());
            Log.d("BuyVirtualNumbers", "DID List Response before parsing " + responseString.trim());
            String apiResponse[] = responseString.trim().split("<br/>");
            int parsedStatus = Integer.parseInt(apiResponse[0].replaceAll("\\D",""));

            if(parsedStatus == 0 && apiResponse[1].length() > 0)
            {
                // a new list, which the screen takes on the UI thread before the task's result
                final ArrayList<HashMap<String, String>> dids = new ArrayList<HashMap<String, String>>();
                // Each record yields one map, even a record whose fields are all ignored.
                for(int i=1; i<apiResponse.length; i++)
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    String parts[] = apiResponse[i].split(";");
                    int count = 0;
                    for (String part : parts)
                    {
                        // Fields are taken by position, not by key name. For example,
                        // "i=100;o=7;s=1.00;r=0.05" gives did_id 100, did_owner 7, setup_cost 1.00
                        // and rate 0.05. Missing trailing fields leave those keys absent, extra
                        // fields are skipped, and a field with no "=" throws, ending the parse
                        // with -1.
                        switch (count)
                        {
                            case 0:
                                map.put("did_id", part.split("=")[1]);
                                break;
                            case 1:
                                map.put("did_owner", part.split("=")[1]);
                                break;
                            case 2:
                                map.put("setup_cost", part.split("=")[1]);
                                break;
                            case 3:
                                map.put("rate", part.split("=")[1]);
                                break;
                        }
                        count++;
                    }
                    dids.add(map);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        foundDids = dids;
                    }
                });
                return 0;
            }
            else if (parsedStatus == 106)
                return 106;
            else
            {
                showToastOnUiThread("Error Occured!");
                return -1;
            }
        }
        catch(Exception e)
        {
            Log.v("BuyVirtualNumbers", "Country list Response parsing Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Takes the list handed over by fetchDids and starts a fresh page. allDids becomes that same
     * list object, so paging consumes it.
     */
    private void showDids()
    {
        allDids = foundDids;
        shownDids = new ArrayList<HashMap<String, String>>();
        if (allDids.size() == 0)
        {
            didRecyclerView.setVisibility(View.GONE);
            TextView noDataText = (TextView) findViewById(R.id.noData);
            noDataText.setVisibility(View.VISIBLE);
        }
        else
        {
            didRecyclerView.setVisibility(View.VISIBLE);
            TextView noDataText = (TextView) findViewById(R.id.noData);
            noDataText.setVisibility(View.GONE);
        }
        // Must run before the adapter is built, because with four or fewer numbers loadFirstPage
        // replaces shownDids with a new list, and the adapter has to hold that final list.
        loadFirstPage();
        didRecyclerView.setVisibility(View.VISIBLE);
        didAdapter = new DidListAdapter(shownDids);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        didRecyclerView.setLayoutManager(linearLayoutManager);
        didRecyclerView.setAdapter(didAdapter);
    }
    /**
     * With more than four numbers, moves the first four into shownDids and shows the view-more
     * button; otherwise shows them all and hides it. For example, 10 numbers show 4 and leave 6,
     * while exactly 4 shows all 4 with no button.
     */
    private void loadFirstPage()
    {
        if(allDids.size() > 4)
        {
            for (int i = 0; i < 4; i++)
            {
                shownDids.add(allDids.get(0));
                allDids.remove(0);
            }
            viewMoreButton.setVisibility(View.VISIBLE);
        }
        else
        {
            shownDids = new ArrayList<HashMap<String, String>>(allDids);
            viewMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows four more when more than four remain, otherwise the rest. For example, 10 numbers go
     * 4, then 8 with 2 left, then all 10 with the button hidden; 8 numbers go 4, then all 8.
     */
    private void loadMoreDids()
    {
        if(allDids.size() >4)
        {
            for (int i = 0; i < 4; i++)
            {
                shownDids.add(allDids.get(0));
                allDids.remove(0);
            }
            viewMoreButton.setVisibility(View.VISIBLE);
            didAdapter.notifyDataSetChanged();
            // The new rows are scrolled into view.
            didRecyclerView.scrollToPosition(shownDids.size());
        }
        else
        {
            // The last few are copied rather than moved, so they stay in allDids. The button is
            // hidden, so this branch is not reached again for the same list.
            for(int i=0; i<allDids.size(); i++)
            {
                shownDids.add(allDids.get(i));
            }
            viewMoreButton.setVisibility(View.GONE);
            didAdapter.notifyDataSetChanged();
            didRecyclerView.scrollToPosition(shownDids.size());
        }
    }

    /**
     * Buys one number behind a non-cancelable progress dialog, taking the number id and owner as
     * its two arguments, with the same once-only 106 retry.
     */
    private class PurchaseDidTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog progressDialog;
        // set on the one retry after status 106, which first asks for a new nonce
        boolean retry;
        String[] args;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BuyVirtualNumbersActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.buy_did_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            runningTask = this;
            runningDialog = progressDialog;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                args = params;
                if (retry)
                    fetchNonce();
                return purchaseDid(apiUrl, username, password, nonce, params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result){
            // The dialog is dismissed before the result is handled, so a retry shows its own new
            // dialog.
            progressDialog.dismiss();
            if(result == 0)
            {
                // The success dialog cannot be dismissed without pressing OK, which sets
                // RESULT_OK, opens the manage screen and finishes this one.
                AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(BuyVirtualNumbersActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                alertDialogBuilder .setMessage(getResources().getString(R.string.did_purchase_successfull))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BuyVirtualNumbersActivity.this.setResult(RESULT_OK);
                                BuyVirtualNumbersActivity.this.startActivity(new Intent(BuyVirtualNumbersActivity.this, ManageVNActivity.class));
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // The flag is set as soon as the success dialog shows, before OK is pressed.
                MyTikkiActivity.refreshNeeded = true;
            }
            else if(result == 106 && !retry)
            {
                PurchaseDidTask task = new PurchaseDidTask();
                task.retry = true;
                task.execute(args);
            }
            else
                Toast.makeText(BuyVirtualNumbersActivity.this, "DID Purchase Failed", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Posts the purchase with service_type 2 and request_type 5 and returns the reply's status as
     * parsed from its first line, or -1 on any error. Any status other than 0 or 106 is reported
     * by the task as a failed purchase.
     */
    private int purchaseDid(String apiUrl, String username, String password, String nonce, String did_id, String did_owner)
    {
        HttpResponse response;

        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(apiUrl);
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);
            pairs.add(new BasicNameValuePair("user", username));
            pairs.add(new BasicNameValuePair("pass", md5Hash(nonce, username, password)));
            pairs.add(new BasicNameValuePair("nonce", nonce));
            pairs.add(new BasicNameValuePair("service_type", "2"));
            pairs.add(new BasicNameValuePair("request_type", "5"));
            pairs.add(new BasicNameValuePair("did_id", did_id));
            pairs.add(new BasicNameValuePair("did_owner", did_owner));

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(pairs);
            post.setEntity(urlEncodedFormEntity);
            Log.v("BuyVirtualNumbers", "DID List Request Url: " + apiUrl + "user=" + username + "&pass=***" + "&nonce=" + nonce + "&service_type=2&did_id=" + did_id + "&did_owner=" + did_owner + "&request_type=5");
            response = client.execute(post);
        }

        catch(Exception e)
        {
            Log.e("BuyVirtualNumbers", "Exeption while http execute of get DID List - " + e.getMessage());
            return -1;
        }

        if (response.getEntity() == null)
        {
            Log.d("BuyVirtualNumbers", "responseEntity is null");
            return -1;
        }

        try
        {
            String responseString = EntityUtils.toString(response.getEntity());
            Log.d("BuyVirtualNumbers", "DID Purchase Response before parsing " + responseString.trim());
            // Digits of the first line only, as in the list parsers; a reply with no digits there
            // throws and gives -1.
            return Integer.parseInt(responseString.trim().split("\n")[0].replaceAll("\\D",""));
        }
        catch(Exception e)
        {
            Log.v("BuyVirtualNumbers", "DID Purchase Response parsing Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Replaces the shared nonce only when the reply carried one; a null result, a status-only
     * reply or an unparseable reply keeps the previous value.
     */
    private void fetchNonce()
    {
        NonceResponse nonceResponse =  requestNonce(apiUrl, username, password);
        if(nonceResponse != null)
        {
            if(nonceResponse.nonceValue != null)
                nonce = nonceResponse.nonceValue;
        }
    }

    /**
     * Splits "key=value;key=value" and returns the values in order, so "a=0;b=xyz" gives ["0",
     * "xyz"]. It returns null as soon as any piece has no "=" or more than one.
     */
    private String[] parseResponse(String httpresponse)
    {
        String[] parsedResult;
        Log.d("BuyVirtualNumbers", "Trying to parse server response");
        String responseSplit[] = httpresponse.split(";");
        parsedResult = new String[responseSplit.length];
        for(int i=0; i<responseSplit.length; i++)
        {
            String valueSplit[] = responseSplit[i].split("=");
            if(valueSplit.length != 2)
                return null;
            Log.d("BuyVirtualNumbers", responseSplit[i].trim());
            parsedResult[i] = valueSplit[1];
        }
        return parsedResult;
    }

    /**
     * Asks the server for a nonce. It returns null only when the request itself throws; otherwise
     * it returns a NonceResponse whose fields keep their defaults (status 0, nonce null) when the
     * entity is missing, or the parsed values have a count other than one or two.
     */
    private NonceResponse requestNonce(String apiUrl, String username, String password) {

        Log.d("BuyVirtualNumbers", "**********Inside get nonce new************");
        HttpResponse response;
        NonceResponse newResponse = new NonceResponse();

        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(apiUrl);
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);
            pairs.add(new BasicNameValuePair("user", username));
            // Unlike every other request, this one carries no digest: a fixed pass value and an
            // empty nonce field.
            pairs.add(new BasicNameValuePair("pass", "1"));
            pairs.add(new BasicNameValuePair("service_type", "3"));
            pairs.add(new BasicNameValuePair("nonce", ""));
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(pairs);
            post.setEntity(urlEncodedFormEntity);
            Log.v("BuyVirtualNumbers","Nonce Url: " +  apiUrl+ "user=" + username + "&pass=1&service_type=3&nonce=");
            response = client.execute(post);
        }
        catch(Exception e){
            Log.e("BuyVirtualNumbers", "Exeption while http execute of get nonce - " + e);
            e.printStackTrace();
            return null;
        }

        if (response.getEntity() == null) {
            Log.d("BuyVirtualNumbers", "responseEntity is null");
        }
        else
        {
            try {
                String responseString = EntityUtils.toString(response.getEntity());
                Log.d("BuyVirtualNumbers", "Response before parsing " + responseString.trim());
                String parsedResponse[] = parseResponse(responseString.trim());

                if (parsedResponse != null)
                {
                    // One value is read as a status alone and two as status then nonce. A
                    // non-numeric status throws, and the catch below returns the object as far as
                    // it was filled.
                    if(parsedResponse.length == 1)
                    {
                        newResponse.statusCode = Integer.parseInt(parsedResponse[0]);
                        newResponse.nonceValue = null;
                    }
                    else  if(parsedResponse.length == 2)
                    {
                        newResponse.statusCode = Integer.parseInt(parsedResponse[0]);
                        newResponse.nonceValue = parsedResponse[1];
                    }
                }
                else
                {
                    newResponse.statusCode = -1;
                    newResponse.nonceValue = null;
                    Log.d("BuyVirtualNumbers", "Response can not be parsed properly");
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newResponse;
    }

    /**
     * Returns the lowercase hex MD5 of nonce, username and password joined with no separator, read
     * as UTF-8 bytes.
     */
    private String md5Hash(String nonce, String username, String password)
    {
        String stringToBeHashed = nonce + username + password;
        Log.d("BuyVirtualNumbers","Building md5 of request credentials");
        MessageDigest md5  = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(stringToBeHashed.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] md5Bytes = md5.digest();
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++)
        {
            // Masks off sign extension so each byte reads 0 to 255, and pads values below 16 so
            // every byte gives two digits. For example, byte 0x0a gives "0a" rather than "a",
            // keeping the result at 32 characters.
            int val = ((int) md5Bytes[i]) & 0xff;
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toString(val, 16));
        }
        return hexValue.toString();
    }

    /**
     * Lists the shown numbers, one row each, and opens the purchase confirmation when a row or its
     * buy button is tapped.
     */
    private class DidListAdapter extends RecyclerView.Adapter<DidListAdapter.DidViewHolder>
    {
        @Override
        public DidViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_did_list_items, parent, false);
            return new DidViewHolder(view);
        }
        @Override
        public void onBindViewHolder(DidViewHolder holder, final int position)
        {
            // Each row shows only the did_id value; rate and owner are read only when a purchase
            // is confirmed.
            holder.didText.setText(dids.get(position).get("did_id"));
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // did_id is passed both as the id to buy and as the text to show, with the
                    // row's rate and owner.
                    showPurchaseConfirm(dids.get(position).get("did_id"), dids.get(position).get("did_id"), dids.get(position).get("rate"), dids.get(position).get("did_owner"));
                }
            });
            holder.didLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPurchaseConfirm(dids.get(position).get("did_id"), dids.get(position).get("did_id"), dids.get(position).get("rate"), dids.get(position).get("did_owner"));
                }
            });
        }
        /**
         * The same list object that showDids passes in, so additions made by loadMoreDids reach
         * the adapter.
         */
        ArrayList<HashMap<String,String>> dids;
        public DidListAdapter(ArrayList<HashMap<String,String>> dids)
        {
            this.dids = dids;
        }
        @Override
        public int getItemCount()
        {
            return dids.size();
        }

        public class DidViewHolder extends RecyclerView.ViewHolder
        {
            private TextView didText;
            private ImageButton buyButton;
            private RelativeLayout didLayout;

            private DidViewHolder(View itemView)
            {
                super(itemView);
                didText = (TextView) itemView.findViewById(R.id.did);
                buyButton = (ImageButton) itemView.findViewById(R.id.buy);
                didLayout = (RelativeLayout) itemView.findViewById(R.id.didLayout);
            }
        }
    }

    /**
     * Asks for confirmation with the rate and the provider's currency code filled into the
     * message; Yes starts PurchaseDidTask with the id and owner, and No just closes the dialog.
     */
    private void showPurchaseConfirm(final String didId, String didToShow, String rate, final String didOwner)
    {
        AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(BuyVirtualNumbersActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder .setMessage(getResources().getString(R.string.did_purchase_confirm,rate, SIPProvider.currencyCode ))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PurchaseDidTask().execute(didId, didOwner);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Back opens the manage screen and finishes this one. The method returns false for every key,
     * so the system's own handling still runs afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(event.getDeviceId());
        int character = keyCharacterMap.getNumber(keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            startActivity(new Intent(this, ManageVNActivity.class));
            finish();
        }
        return false;
    }

}
