/*
 * Fetches the exchange-rate JSON from the currency_url string resource on a background thread.
 * Back on the main thread, it passes the quote from USD to the local currency to the callback. A
 * network failure or non-200 status yields an empty body, which fails JSON parsing, so the
 * callback is only called when a rate was read.
 */
package com.elvalio.itelmobiledialer.rate;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.ivoipe.tikki.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyConversionTask extends AsyncTask<String, Void, String> {
    private JSONObject quotes = null;
    /**
     * Appended to "USD" to form the quote key, e.g. "EUR" looks up "USDEUR" in quotes.
     */
    String localCurrency;
    CurrencyCallback callback;
    private String TAG = "CurrencyConversionAPI";
    private Activity activity;

    public CurrencyConversionTask(Activity activity, CurrencyCallback callback, String localCurrency) {
        this.activity = activity;
        this.callback = callback;
        this.localCurrency = localCurrency;
        Log.i(TAG, "mLocalCurrency = " + localCurrency);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        String response = "";
        String url = activity.getString(R.string.currency_url);
        Log.d(TAG, "doInBackground: url = " + url);
        // The passed urls are ignored; the quote address of the settings is always used.
        response = fetchUrl(url);
        return response;
    }

    private String fetchUrl(String url) {

        StringBuilder stringBuilder = new StringBuilder();

        URL httpUrl;
        HttpURLConnection connection;

        try {
            httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();

            // getResponseCode sends the request; only status 200 has its body read, and other
            // codes return the empty builder.
            int status = connection.getResponseCode();

            if (status == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
            } else {
                Log.d(TAG, "status code not 200 " + status);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute: response -> "+result);

        try {
            JSONObject json = new JSONObject(result);
            // The success flag is only logged; parsing goes on whatever its value, and a missing
            // flag throws JSONException.
            if(json.getBoolean("success")==true){
                Log.d(TAG,"success true");
            }
            quotes = json.getJSONObject("quotes"); //quotes -> object
            Double rate;
            rate = quotes.getDouble("USD"+localCurrency);
            Log.d(TAG,"d "+rate.toString());
            // onPostExecute runs on the main thread, so the callback may update views.
            callback.onRateReceived(rate);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "onPostExecute: failed to parse");
        }

    }



}
