/*
 * Talks to the package and billing HTTP APIs for one user: it lists, subscribes to and inspects
 * bundle packages, changes auto-renew, and looks up call and client rates for a dialed number.
 * Each public entry point starts a RequestTask whose background step picks a private request
 * method by an integer opcode. That method does the network work and reports an outcome code,
 * sometimes with a text, through the ItemSelectionListener; the task itself only shows and
 * dismisses an optional loading dialog. Most package calls are a two-step exchange: a first reply
 * must carry status "110" and a nonce, then a second request is signed with
 * PackageInfo.computeMd5(nonce, username, pin). The static nonce is written by
 * fetchAvailablePackages and fetchSubscribedPackages and read by fetchPackageDetails, so one of
 * those has to succeed first in the same process.
 */
package com.elvalio.itelmobiledialer.rate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold one user's credentials and a target list. Each request runs on a fresh
 * RequestTask, and most use the shared thread pool, so several requests can overlap and write to
 * packages and the static fields at the same time.
 */
public class RateService {

    /**
     * Last nonce taken from a first-step reply of fetchAvailablePackages or
     * fetchSubscribedPackages. It is static, so every instance shares it, and it is null until one
     * of them succeeds. fetchPackageDetails signs with it instead of doing its own handshake.
     */
    public static String nonce;
    /**
     * Set to false when loadSubscribedPackages starts, and to true once fetchSubscribedPackages
     * holds a nonce with status 110, before its second request runs. A later failure in that
     * method does not set it back.
     */
    public static boolean subscriptionPending = false;
    Handler handler;
    boolean showProgress;
    /**
     * Receives every outcome code. It is invoked from the worker thread inside doInBackground, not
     * on the main thread, so any view work in the listener has to be moved to the main thread.
     */
    ItemSelectionListener callback;
    String username;
    Context context;
    /**
     * Owned by the caller and handed to the PackageInfo parsers, which fill it from server replies
     * on background threads.
     */
    ArrayList<PackageInfo> packages;
    /**
     * Read by checkRate and checkClientRate both when building the URL and when building the
     * callback text. It is empty until checkRateFor sets it.
     */
    String dialedNumber = "";
    /**
     * Used only as an input to PackageInfo.computeMd5 together with the username and a nonce. The
     * resulting checksum is what goes out as the password parameter.
     */
    String pin;

    /**
     * Stores the collaborators and nothing more. No request is made until one of the load,
     * subscribe or check methods is called.
     */
    public RateService(Context context, Handler handler, String username,
                       String pin, ArrayList<PackageInfo> packages, ItemSelectionListener callback, boolean showProgress) {
        this.callback = callback;
        this.username = username;
        this.pin = pin;
        this.packages = packages;
        this.handler = handler;
        this.context = context;
        this.showProgress = showProgress;
    }

    /**
     * Runs opcode 1 on the shared thread pool, so it can overlap any other running request.
     */
    public void loadAvailablePackages() {
        new RequestTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{1});
    }

    /**
     * Clears subscriptionPending before the task starts. A reader therefore sees false until the
     * new handshake has obtained a nonce.
     */
    public void loadSubscribedPackages() {
        subscriptionPending = false;
        new RequestTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{3});
    }

    /**
     * Uses plain execute, which runs on AsyncTask's serial executor. This request waits behind any
     * other task queued that way, whereas the other entry points use the thread pool.
     */
    public void subscribePackageAsync(int id) {
        new RequestTask().execute(new Integer[]{2, id});
    }

    /**
     * The number is stored on the instance before the task starts. A second call made before the
     * first task reads it replaces the number the first request sends and reports.
     */
    public void checkRateFor(String number) {
        this.dialedNumber = number;
        new RequestTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{6});
    }

    /**
     * This is a raw AsyncTask: parameters arrive as Object[] and the result as Object. The casts
     * below depend on callers passing an Integer[] and on runRequest returning a String.
     */
    private class RequestTask extends AsyncTask {
        LoadingDialog dialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because every caller passes a new Integer[] as the varargs array
            // itself, so the array's runtime type is Integer[].
            return runRequest((Integer[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after runRequest has returned, and so after the callback has
            // already been invoked from the worker thread.
            handleResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only when showProgress is set. Otherwise dialog stays null and
            // handleResult skips the dismiss.
            if (showProgress) {
                dialog = new LoadingDialog(context, "Please Wait...");
                // Not cancelable, so it stays on screen until handleResult dismisses it once the
                // request method returns.
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        /**
         * Dispatches on params[0] as an opcode. params[1] is read only by opcodes 2 and 4, as the
         * package id and the auto-renew status. The returned string only reaches the log in
         * handleResult; real outcomes go out through the callback inside each request method. An
         * opcode outside 1 to 7 does nothing and returns an empty string.
         */
        protected String runRequest(Integer... params) {


            switch (params[0]) {
                case 1:
                    fetchAvailablePackages();
                    return "1";
                case 2:
                    subscribePackage(params[1]);
                    return "";
                case 3:
                    fetchSubscribedPackages();
                    return "";
                case 4:
                    updateAutoRenew(params[1]);
                    return "";
                case 5:
                    fetchPackageDetails();
                    return "";
                case 6:
                    checkRate();
                    return "";
                case 7:
                    checkClientRate();
                    return "";
            }
            return "";
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // The result is "1" after opcode 1 and empty after every other opcode.
            Log.e("Done", result);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Makes a single request signed with the static nonce from an earlier handshake, not a fresh
     * one. If no handshake has run, nonce is null and is passed into computeMd5 and the params as
     * null. A digit code of 0 in the first <br/> segment leads to parsing and code 41; any other
     * reply leads to 33.
     */
    private void fetchPackageDetails() {

        UrlUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection con = null;
        try {
            // Reads the static field once, so the checksum and the nonce parameter use the same
            // value even if another task overwrites the field during this request.
            String nonce = RateService.nonce;
            URL requestURL = new URL(ApiUrls.PACKAGE_API_URL);
            con = (HttpURLConnection)requestURL
                    .openConnection();

            // Sets 20000 ms for both connect and read. Exceeding either raises
            // SocketTimeoutException, which is reported as code 4.
            con.setConnectTimeout(20 * 1000);
            con.setReadTimeout(20 * 1000);

            String checksum = PackageInfo.computeMd5(nonce, this.username, pin);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", this.username);
            params.put("password", checksum);
            params.put("nonce", nonce);
            params.put("type", "getSubscribedPackageDetails");



            UrlUtils.encodeParams(params, "BundleManager");
            String requestBody = UrlUtils.encodeParams(params, "BundleManager");
            con.setDoOutput(true);
            con.setRequestMethod("GET");
            // Declares the exact body length before writing. getBytes() and PrintWriter both use
            // the platform default charset, so the declared count matches the bytes written; a
            // mismatch would make the stream fail when it is closed.
            con.setFixedLengthStreamingMode(requestBody.getBytes().length);

            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.print(requestBody);
            out.close();

            // getResponseCode completes the request and reads the status line. The body is read
            // only for status 200, so any other status leaves result empty.
            int responseCode = con.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);

            BufferedReader in = null;
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                // Lines are joined without separators, so a multi-line reply becomes one string
                // before it is trimmed.
                result = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            Log.i("BundleManager", "Subscription Detail Response" + result);
            System.out.println("SubscriptionDetailResponse " + result);


            // Example: a reply "status=0<br/>..." gives parts[0] "status=0", which strips down to
            // "0" and takes the parse branch. An empty result splits into one empty part, strips
            // to "" and yields 33.
            String parts[] = result.split("<br/>");
            Log.i("BundleManager", "res[0]" + parts[0]);
            parts[0] = parts[0].replaceAll("[^0-9]", "");
            if (parts[0].equals("0")) {
                // Parses the whole reply into packages, not only the segments after the first,
                // before the listener is told.
                PackageInfo.parseBrDelimitedPackages(result, packages);
                callback.onItemSelected(41);
            } else {
                callback.onItemSelected(33);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onItemSelected(4);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onItemSelected(5);

        } finally {

            // Releases the connection on every exit path, including exceptions thrown before the
            // response is read.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Two-step exchange that sends the same fields twice. The first request uses an empty nonce
     * and gets a nonce back in a comma-separated reply; the second is signed with that nonce. The
     * status is sent as text, so 1 becomes "1". The outcome is 51 on success, 3 on a rejected
     * first or second reply, and 4 or 5 on exceptions.
     */
    private void updateAutoRenew(int status) {

        UrlUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection con = null;
        HttpURLConnection con2 = null;
        try {
            // Empty for the first request, so the first checksum is computed over an empty nonce.
            String nonce = "";

            URL requestURL = new URL(ApiUrls.PACKAGE_API_URL);
            con = (HttpURLConnection)requestURL.openConnection();

            con.setConnectTimeout(20 * 1000);
            con.setReadTimeout(20 * 1000);

            String checksum = PackageInfo.computeMd5(nonce, this.username, pin);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", this.username);
            params.put("password", checksum);
            params.put("nonce", nonce);
            params.put("type", "updateAutoRenewStatus");
            params.put("autorenew", "" + status);


            String requestBody = UrlUtils.encodeParams(params, "BundleManager");
            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setFixedLengthStreamingMode(requestBody.getBytes().length);

            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.print(requestBody);
            out.close();

            int responseCode = con.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);

            BufferedReader in = null;
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            // Closes the first connection before the second opens. The finally block disconnects
            // it again on the way out.
            con.disconnect();

            // Example: "status=110,nonce=ab12" splits into "status=110" and "nonce=ab12". The
            // first part strips to "110", and the nonce becomes "ab12", everything after the first
            // '='. If parts[1] has no '=', indexOf returns -1 and the whole part becomes the
            // nonce. A reply with no comma makes parts[1] throw, which the generic catch turns
            // into code 5.
            String parts[] = result.split(",");
            if (parts[0].replaceAll("[^0-9]", "").equals("110") && parts[1] != null) {
                nonce = parts[1].substring(parts[1].indexOf("=") + 1);

                Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
            } else {
                // Any other first reply ends the exchange with code 3, and no second request is
                // made.
                callback.onItemSelected(3);
                return;
            }

            requestURL = new URL(ApiUrls.PACKAGE_API_URL);
            con2 = (HttpURLConnection)requestURL.openConnection();

            con2.setConnectTimeout(20 * 1000);
            con2.setReadTimeout(20 * 1000);

            // Same fields as the first request, except for the nonce and the checksum computed
            // from it.
            checksum = PackageInfo.computeMd5(nonce, this.username, pin);
            params = new HashMap<String, String>();
            params.put("user", this.username);
            params.put("password", checksum);
            params.put("nonce", nonce);
            params.put("type", "updateAutoRenewStatus");
            params.put("autorenew", "" + status);


            requestBody = UrlUtils.encodeParams(params, "BundleManager");
            con2.setDoOutput(true);
            con2.setRequestMethod("GET");
            con2.setFixedLengthStreamingMode(requestBody.getBytes().length);

            con2.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            out = new PrintWriter(con2.getOutputStream());
            out.print(requestBody);
            out.close();

            responseCode = con2.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);

            in = null;
            result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            con2.disconnect();

            // Example: "errcode=0<br/>done" gives codeArray ["errcode", "0"] and passes. If the
            // first segment has no '=', codeArray[1] throws and is reported as 5. An empty reply
            // does the same, because it splits into one empty part.
            parts = result.split("<br/>");
            if (parts.length < 1) {
                Log.e("Package", "response Length: " + parts.length);
                callback.onItemSelected(3);
                return;
            }
            String[] codeArray = parts[0].split("=");
            String errcode = codeArray[1];
            // Only an exact "0" after the first '=' counts as success. A value such as "00" or "
            // 0" ends with code 3.
            if (!errcode.equals("0")) {
                Log.e("Package", "status: " + errcode);
                callback.onItemSelected(3);
                return;
            }

            callback.onItemSelected(51);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onItemSelected(4);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onItemSelected(5);

        } finally {

            if (con != null) {
                con.disconnect();
            }
            if (con2 != null) {
                con2.disconnect();
            }
        }
    }

    /**
     * Captured once at class load, so later changes to HttpsURLConnection's default verifier do
     * not reach the delegate below.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Forwards every hostname check to the captured platform verifier and adds no rule of its own.
     */
    public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    /**
     * Builds a TLS context with null key and trust managers, so the provider's default managers
     * are used. Its socket factory becomes the default for every HttpsURLConnection opened
     * afterwards in the process. A failure is only printed, and the previous default stays in
     * place.
     */
    public static void installDefaultSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-step exchange. The first request has an empty body, and its JSON reply must carry status
     * "110" and a nonce. The second request puts the signed credentials, the package id and an
     * empty description in the query string. PackageInfo.isResponseOk then picks 31 or 32; a
     * failed first step gives 3.
     */
    private void subscribePackage(int id) {

        UrlUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection con = null;
        HttpURLConnection con2 = null;

        try {
            String nonce = "";
            URL requestURL = new URL(ApiUrls.PACKAGE_API_URL);
            Log.e("URl", requestURL.toString());
            // The protocol check guards the cast, because openConnection returns an
            // HttpsURLConnection only for https URLs. Timeouts are set only on this branch, so a
            // plain http URL keeps the connection's default timeouts.
            if (requestURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) requestURL
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con = https;
            } else {
                con = (HttpURLConnection) requestURL.openConnection();
            }


            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // The stream is closed without anything being written, so the first request carries no
            // body and no parameters.
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.close();

            int responseCode = con.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);
            BufferedReader in = null;
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            con.disconnect();

            Log.e("BundleManager", "Subscription Response" + result);

            JSONObject jsonDetail;
            String status = "";
            // An empty or non-JSON reply, or one without nonce or status, throws JSONException,
            // which is only logged. status then stays empty, and the check below reports 3.
            if (result != null) {
                try {
                    jsonDetail = new JSONObject(result);
                    nonce = jsonDetail.getString("nonce").trim();
                    status = jsonDetail.getString("status").trim();
                    Log.e("NONCE", nonce + " " + status);
                } catch (JSONException e) {
                    Log.e("BundleManager", "Json parsing error: " + e.getMessage());
                }
            } else {
                Log.e("BundleManager", "Couldn't get json from server.");
            }
            // Example: {"status":"110","nonce":"x"} passes with nonce "x". The trim above also
            // lets "110 " pass. If nonce is present but status is missing, status stays empty and
            // the result is still 3.
            if (!status.equals("110") || nonce == null) {
                callback.onItemSelected(3);
                return;
            }

            Log.e("BundleManager", "Subscription ->Nonce Received=" + nonce);


            String checksum = PackageInfo.computeMd5(nonce, this.username,
                    pin);
            // Here the parameters travel in the query string, not in the body. Example: id 7 gives
            // packageID=7 followed by an empty description parameter.
            requestURL = new URL(ApiUrls.PACKAGE_API_URL
                    + "?user=" + this.username + "&password=" + checksum
                    + "&nonce=" + nonce
                    + "&type=subscribePackage&"
                    + "packageID=" + id
                    + "&description=");
            Log.e("2nd URl", requestURL.toString());

            if (requestURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) requestURL
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con2 = https;
            } else {
                con2 = (HttpURLConnection) requestURL.openConnection();
            }


            con2.setDoOutput(true);
            con2.setRequestMethod("GET");
            con2.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            out = new PrintWriter(con2.getOutputStream());
            out.close();

            responseCode = con2.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);

            in = null;
            result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            con2.disconnect();


            Log.e("BundleManager", "Subscription Second response -> "
                    + result);


            // isResponseOk receives the reply together with packages. After a non-200 status, the
            // empty result is passed to it as well.
            if (PackageInfo.isResponseOk(result, packages)) {
                callback.onItemSelected(31);
            } else {
                callback.onItemSelected(32);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onItemSelected(4);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onItemSelected(5);

        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (con2 != null) {
                con2.disconnect();
            }
        }
    }

    /**
     * The first request reads a JSON reply with status and nonce. On "110", the nonce is saved to
     * the static field, and a second request signed with it sends the query string plus the form
     * body built before the first request. parseSecondJsonPackages fills packages and decides
     * between 21 and 6; a failed first step gives 3.
     */
    private void fetchAvailablePackages() {

        UrlUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection con = null;
        HttpURLConnection con2 = null;
        try {
            String nonce = "";
            URL requestURL = new URL(ApiUrls.PACKAGE_API_URL);
            Log.e("URl", requestURL.toString());
            if (requestURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) requestURL
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con = https;
            } else {
                con = (HttpURLConnection) requestURL.openConnection();
            }

           
            String checksum = PackageInfo.computeMd5("",
                    this.username, pin);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", this.username);
            params.put("password", checksum);
            params.put("nonce", "");
            params.put("type", "getAvailablePackage");
           

            // The encoded body holds the empty nonce and its checksum. It is kept and written into
            // the second request below.
            String requestBody = UrlUtils.encodeParams(params, "BundleManager");

            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // Closed without writing, so the first request goes out with no body.
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.close();

            int responseCode = con.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);
            BufferedReader in = null;
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + result);
                System.out.println();
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            con.disconnect();

            JSONObject jsonDetail = null;
            String status = "";
            if (result != null) {
                try {
                    jsonDetail = new JSONObject(result);
                    nonce = jsonDetail.getString("nonce").trim();
                    status = jsonDetail.getString("status").trim();
                    Log.e("NONCE", nonce + " " + status);
                } catch (JSONException e) {
                    Log.e("BundleManager", "Json parsing error: " + e.getMessage());
                }
            } else {
                Log.e("BundleManager", "Couldn't get json from server.");
            }
            if (!status.equals("110") || nonce == null) {
                callback.onItemSelected(3);
                return;
            }
            // Published to the static field before the second request runs, so fetchPackageDetails
            // can reuse it even if the rest of this exchange fails.
            RateService.nonce = nonce;

            Log.e("BundleManager", "First Request ->Nonce Received=" + nonce);


            checksum = PackageInfo.computeMd5(nonce, this.username, pin);
            // Both this query string and the body written below reach the server. The query
            // carries the fresh nonce and checksum, while the body still holds the first step's
            // empty-nonce values.
            requestURL = new URL(ApiUrls.PACKAGE_API_URL
                    + "?user=" + this.username + "&password=" + checksum
                    + "&nonce=" + nonce
                    + "&type=getAvailablePackages");
            Log.e("URl", requestURL.toString());

            if (requestURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) requestURL
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con2 = https;
            } else {
                con2 = (HttpURLConnection) requestURL.openConnection();
            }


            Log.e(requestBody, ".....");

            con2.setDoOutput(true);
            con2.setRequestMethod("GET");
            con2.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            out = new PrintWriter(con2.getOutputStream());
            out.print(requestBody);
            out.close();

            responseCode = con2.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);
            in = null;
            result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + result);
                System.out.println("chk2 " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            con2.disconnect();

            // The parser's return value decides the code. After a non-200 status, the empty result
            // is passed in too.
            if (PackageInfo.parseSecondJsonPackages(result, packages)) {
                callback.onItemSelected(21);
            } else {
                callback.onItemSelected(6);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onItemSelected(4);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onItemSelected(5);
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (con2 != null) {
                con2.disconnect();
            }
        }
    }

    /**
     * Makes one request to the billing server from SIPProvider with the username and the
     * URL-encoded dialed number. The first <br/> segment of the reply, or the whole reply when it
     * has none, is reported as code 61 with the text "number:rate".
     */
    private void checkRate() {
        

        UrlUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection con = null;

        try {
            // The billing URL is used as text, so it has to end with '/' for "api/..." to join
            // correctly. Only dialedNumber is URL-encoded; for example "+8801" becomes "%2B8801",
            // so the plus is not read as a space.
            URL url = new URL(SIPProvider.getInstance().billingUrl.toString()
                    + "api/checkRate.jsp?username=" + this.username
                    + "&dialedNumber=" + URLEncoder.encode(dialedNumber, "UTF-8"));
            Log.i("Demo-Billing",
                    "[ConnectionManager] urlToRequest = "
                            + url.toString());
            Log.e("URl", url.toString());
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con = https;
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.close();

            int responseCode = con.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);


            BufferedReader in = null;
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + result);
                System.out.println();
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            con.disconnect();

            // Example: for number "8801", the reply "0.05" gives "8801:0.05", and "0.05<br/>min"
            // gives the same text. A non-200 status leaves result empty and sends "8801:".
            if (!result.contains("<br/>")) {
                callback.onItemSelected(61
                        , dialedNumber + ":" + result);
                return;
            }

            String parts[] = result.split("<br/>");
            Log.e("Rate", parts[0]);

            callback.onItemSelected(61
                    , dialedNumber + ":" + parts[0]);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onItemSelected(4);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onItemSelected(5);

        } finally {

            if (con != null) {
                con.disconnect();
            }
        }

    }

    /**
     * Same handshake as fetchAvailablePackages, but the second query asks for
     * getSubscribedPackages and parseFirstJsonPackages is the parser. The result is 41 if parsing
     * succeeds and 33 if not, while a first reply without status "110" gives 3. The first
     * connection stays open until the finally block.
     */
    private void fetchSubscribedPackages() {

        UrlUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection con = null;
        HttpURLConnection con2 = null;
        try {
            String nonce = "";

            URL requestURL = new URL(ApiUrls.PACKAGE_API_URL);
            Log.e("URl", requestURL.toString());
            if (requestURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) requestURL
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con = https;
            } else {
                con = (HttpURLConnection) requestURL.openConnection();
            }



            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(con.getOutputStream());
            // Closed without writing, so the first step sends no credentials. Its reply alone
            // supplies the nonce.
            out.close();

            int responseCode = con.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + responseCode);

            BufferedReader in = null;
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            Log.i("BundleManager", "getSubscribedPackageDetails Response" + result);

            JSONObject jsonDetail;
            String status = "";
            if (result != null) {
                try {
                    jsonDetail = new JSONObject(result);
                    nonce = jsonDetail.getString("nonce").trim();
                    status = jsonDetail.getString("status").trim();
                    Log.e("NONCE", nonce + " " + status);
                } catch (JSONException e) {
                    Log.e("BundleManager", "Json parsing error: " + e.getMessage());
                }
            } else {
                Log.e("BundleManager", "Couldn't get json from server.");
            }
            if (!status.equals("110") || nonce == null) {
                callback.onItemSelected(3);
                return;
            }
            // The nonce is stored statically and the pending flag is set before the second
            // request. subscriptionPending stays true even if the second step fails or throws.
            RateService.nonce = nonce;
            Log.e("BundleManager", "getSubscribedPackageDetails ->Nonce Received=" + nonce);
            RateService.subscriptionPending = true;


            String checksum = PackageInfo.computeMd5(nonce, this.username,
                    pin);
            requestURL = new URL(ApiUrls.PACKAGE_API_URL
                    + "?user=" + this.username + "&password=" + checksum
                    + "&nonce=" + nonce
                    + "&type=getSubscribedPackages");
            Log.e("URl", requestURL.toString());

            if (requestURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) requestURL
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con2 = https;
            } else {
                con2 = (HttpURLConnection) requestURL.openConnection();
            }

            con2.setDoOutput(true);
            con2.setRequestMethod("GET");
            con2.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            out = new PrintWriter(con2.getOutputStream());
            out.close();

            responseCode = con2.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);

            in = null;
            result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + result);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            Log.e("BundleManager", "Subscription Detail Response" + result);
            System.out.println("SubscriptionDetailResponse " + result);

            // After a non-200 status, result is empty and still goes to the parser, whose return
            // value alone picks 41 or 33.
            if (PackageInfo.parseFirstJsonPackages(result, packages)) {
                callback.onItemSelected(41);
            } else {
                callback.onItemSelected(33);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            callback.onItemSelected(4);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onItemSelected(5);

        } finally {

            if (con != null) {
                con.disconnect();
            }
            if (con2 != null) {
                con2.disconnect();
            }
        }
    }

    /**
     * Rate lookup that sends the username as pinNO. The dialed number is prefixed with "SMS"
     * before encoding, so "8801" is sent as "SMS8801". The raw reply goes to the listener as code
     * 62 without any splitting.
     */
    private void checkClientRate() {
        

        UrlUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection con = null;

        try {
            URL url = new URL(SIPProvider.getInstance().billingUrl.toString()
                    + "api/checkClientRate.jsp?pinNO=" + this.username
                    + "&dialedNumber=" + URLEncoder.encode("SMS" + dialedNumber, "UTF-8"));
            Log.e("URl", url.toString());
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url
                        .openConnection();
                https.setConnectTimeout(20 * 1000);
                https.setReadTimeout(20 * 1000);
                con = https;
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.close();

            int responseCode = con.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);


            BufferedReader in = null;
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Get the response from the server
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // Cleanup
                in.close();

                result = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + result);
                System.out.println();
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            con.disconnect();
            // Reports whatever was read. After a non-200 status that is an empty string, so the
            // listener cannot tell an error from an empty rate.
            callback.onItemSelected(62, result);
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
            callback.onItemSelected(4);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onItemSelected(5);

        } finally {

            if (con != null) {
                con.disconnect();
            }
        }

    }
}
