package com.elvalio.itelmobiledialer.virtualnumbers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.rate.PackageInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The "accept calls" state of one of the user's virtual numbers, on the DID API (request_type =
 * command): command 6 asks for it, command 7 sets it to value (1 on, 0 off). The listener hears on
 * the UI thread: onAcceptCallsState(didId, state) with the state ("0" off), then for a set
 * onAcceptCallsEnabled (on) or onAcceptCallsDisabled (off); a failed set gives onAcceptCallsFailed.
 */
public class VirtualNumberTask extends AsyncTask<Void, Void, String> {

    private int command;
    private int value;
    private Context context;
    private VNStateListener listener;
    private String didId;

    /**
     * followsForwarding is true when the change follows a change of the forwarding number; the
     * request and the reply are the same either way.
     */
    public VirtualNumberTask(int command, int value, Context context, VNStateListener listener,
                             String didId, boolean followsForwarding) {
        this.command = command;
        this.value = value;
        this.context = context;
        this.listener = listener;
        this.didId = didId;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Credentials come from the "MobileDialer" preferences, and missing ones are sent as empty
        // strings.
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String user = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String url = SIPProvider.getInstance().billingUrl + "api/didApi.jsp?";
        try {
            // "status=0;nonce=<nonce>"
            String nonce = post(url, "user", user, "pass", "1", "service_type", "3", "nonce", "").split(";")[1].split("=")[1];
            String pass = PackageInfo.computeMd5(nonce, user, password);
            // Only command 6 is a query. Every other command is sent as request type 7 with
            // accept_calls.
            String[] lines = (command == 6
                    ? post(url, "user", user, "pass", pass, "nonce", nonce, "service_type", "2", "request_type", "6", "did_id", didId)
                    : post(url, "user", user, "pass", pass, "nonce", nonce, "service_type", "2", "request_type", "7", "did_id", didId,
                    "accept_calls", String.valueOf(value))).split("\n");
            // All non-digits are stripped from the first line, so "status=0" passes but
            // "status=10" does not.
            if (!lines[0].replaceAll("\\D", "").equals("0")) {
                return null;
            }
            // a query answers "accept_calls=<0|1>" on the second line
            return command == 6 ? lines[1].split("=")[1].trim() : String.valueOf(value);
        } catch (Exception e) {
            // Network and parse errors, including a missing second line, all end as null.
            Log.v("VirtualNumberTask", "Accept calls request failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String state) {
        // A failed query is silent; only a failed set tells the listener.
        if (state == null) {
            if (command == 7) {
                listener.onAcceptCallsFailed(false);
            }
            return;
        }
        listener.onAcceptCallsState(didId, state);
        // The literal 7 is tested, so another command still gets onAcceptCallsState but no enabled
        // or disabled call.
        if (command == 7) {
            if (value == 1) {
                listener.onAcceptCallsEnabled(true);
            } else {
                listener.onAcceptCallsDisabled(true);
            }
        }
    }

    private static String post(String url, String... keysAndValues) throws Exception {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments come in key/value pairs, and an odd count throws
            // ArrayIndexOutOfBoundsException.
            pairs.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs));
        // Each request uses a new client. The trim drops surrounding whitespace, so a trailing
        // newline adds no empty last line.
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()).trim();
    }
}
