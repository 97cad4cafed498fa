/*
 * Each public call builds an anonymous CreditTask whose doInBackground does the two HTTP requests
 * off the main thread. Its onPostExecute runs on the main thread and judges the parsed reply
 * there. isDone, showFailure and registerAgain are shared by both calls. Only submitPayment writes
 * the outcome to the local database and sends a global "online_payment_successful" broadcast. A
 * null reply always means a request or parse failed, not that the server refused.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.rate.PackageInfo;
import com.ivoipe.tikki.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The billing server's credit calls: sharing credit with another number (api/addFundAPI.jsp) and
 * submitting a PayPal payment so that the server credits it (api/rechargeByAPI.jsp). Each is a
 * nonce request, then the call with user, password = md5(nonce + user + password) and nonce; the
 * reply is JSON whose "status" is "0" when the server did it. The result is shown as a toast; when
 * the balance moved, the account registers again so that it shows the server's balance.
 */
public class RechargeApi {
    private static final String TAG = "RechargeApi";

    /**
     * Used from onPostExecute for strings, toasts, the database and broadcasts, so it must still
     * be usable when the reply arrives.
     */
    private Context context;

    public RechargeApi(Context context) {
        this.context = context;
    }

    /**
     * "user=" is appended straight to url, so url must already end in "?" or "&".
     */
    public void shareCredit(String url, String user, String password, String number, String amount) {
        // Each fragment starts with "&" because CreditTask appends it after the nonce parameter.
        // Only the query values are encoded; the toast shows amount and number as given.
        new CreditTask(url, user, password, "&number=" + encode(number) + "&amount=" + encode(amount)) {
            @Override
            protected void onPostExecute(JSONObject reply) {
                if (isDone(reply)) {
                    Toast.makeText(context, context.getString(R.string.credit_shared, amount, number), Toast.LENGTH_LONG).show();
                    registerAgain();
                } else {
                    showFailure(reply);
                }
            }
        }.execute();
    }

    public void submitPayment(String url, String user, String password, String amount, final String paymentId, String currency) {
        new CreditTask(url, user, password, "&amount=" + encode(amount) + "&paymentId=" + encode(paymentId)
                + "&currency=" + encode(currency)) {
            @Override
            protected void onPostExecute(JSONObject reply) {
                // Status 0 done, 1 failed; without a reply the recharge stays pending (2).
                if (isDone(reply)) {
                    DataHelper.getInstance(context).updatePaypalRecharge(paymentId, 0, 0);
                    Toast.makeText(context, R.string.credit_payment_done, Toast.LENGTH_LONG).show();
                    registerAgain();
                    // This uses context.sendBroadcast, which is global, unlike the local broadcast
                    // in registerAgain.
                    context.sendBroadcast(new Intent("online_payment_successful"));
                } else {
                    // Only a server refusal marks the recharge as failed (1); a lost or unreadable
                    // reply leaves it untouched.
                    if (reply != null) {
                        DataHelper.getInstance(context).updatePaypalRecharge(paymentId, 1, 0);
                    }
                    showFailure(reply);
                }
            }
        }.execute();
    }

    private boolean isDone(JSONObject reply) {
        // optString gives "" for a missing status, which counts as not done. The trim accepts a
        // status such as " 0 ".
        return reply != null && "0".equals(reply.optString("status").trim());
    }

    private void showFailure(JSONObject reply) {
        // A reply without "errorDescription" gives "", so the toast shows the refusal text with an
        // empty reason.
        String message = reply == null ? context.getString(R.string.credit_no_reply) : reply.optString("errorDescription");
        Toast.makeText(context, context.getString(R.string.credit_refused, message), Toast.LENGTH_LONG).show();
    }

    private void registerAgain() {
        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // this action hear it.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String encode(String value) {
        try {
            // If encoding throws, the raw value is returned and goes into the URL unencoded.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** The two requests of a call, off the main thread; null when either fails. */
    private static class CreditTask extends AsyncTask<Void, Void, JSONObject> {
        private final String url, user, password, parameters;

        CreditTask(String url, String user, String password, String parameters) {
            this.url = url;
            this.user = user;
            this.password = password;
            this.parameters = parameters;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                // The first reply must carry "nonce"; without it getString throws and the whole
                // call yields null.
                String nonce = request(url + "user=" + encode(user)).getString("nonce");
                // The second request repeats the user and adds the digest and the nonce, then the
                // call's own parameters.
                return request(url + "user=" + encode(user) + "&password=" + PackageInfo.computeMd5(nonce, user, password)
                        + "&nonce=" + encode(nonce) + parameters);
            } catch (Exception e) {
                // Timeouts, HTTP error statuses (getInputStream throws for them) and bad JSON all
                // end here as null.
                Log.e(TAG, "request failed: " + e);
                return null;
            }
        }

        private static JSONObject request(String address) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Each of the two requests may take 20 s to connect plus 20 s per read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the whole body before parsing, so a reply split over several reads is
                // joined first.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                // In finally, so the connection is dropped also when reading or parsing throws.
                connection.disconnect();
            }
        }
    }
}
