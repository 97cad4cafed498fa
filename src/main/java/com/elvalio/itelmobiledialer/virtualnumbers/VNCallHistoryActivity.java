/*
 * Shows the call history of one virtual number, passed as the "did" intent extra, for the ten days
 * up to when the screen opened. onCreate reads the saved username and password, builds the request
 * URL and the time window, then starts a CallHistoryTask. In the background the task first posts
 * to the URL for a nonce, then posts the history request, whose password field is an MD5 of nonce,
 * user and password. Parsed rows go into the shared callRecords list, which showCallList reverses
 * in place and hands to CallHistoryAdapter on the UI thread. A server status of 106 starts one
 * more task, which fetches a fresh nonce and asks again; any other failure only updates the
 * empty-list message.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;
import com.elvalio.itelmobiledialer.util.ContactUtil;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class VNCallHistoryActivity extends Activity {
    private RecyclerView callList;
    private SharedPreferences prefs;
    private String did;
    private String username;
    private String password;
    /**
     * Starts empty and is only overwritten when the nonce request returns a value, so a failed
     * nonce request leaves the previous nonce (empty on the first run) for the history request.
     */
    private String nonce = "";
    /**
     * Filled by fetchCallHistory on the background thread and read by the adapter on the UI
     * thread; the adapter holds this same list object, and showCallList reverses it in place.
     */
    private ArrayList<HashMap<String, String>> callRecords;
    private CallHistoryAdapter adapter;
    private String callHistoryUrl;
    /**
     * Both bounds are "yyyy-MM-dd HH:mm:ss" strings in the device time zone, fixed once in
     * onCreate and reused by every request, including a retry.
     */
    private String fromTime;
    private String toTime;
    /**
     * Each task assigns itself here in onPreExecute, so after a retry this holds the second task,
     * not the first.
     */
    private CallHistoryTask historyTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vn_call_history);

        Intent intent = getIntent();
        did = intent.getStringExtra("did");

        // The nonce request and the history request both post to this URL; the trailing "?" only
        // lets the logged request strings append their parameters directly.
        callHistoryUrl = SIPProvider.getInstance().billingUrl + "api/" + "didCallHistoryAPI.jsp" + "?";
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        callList = (RecyclerView) findViewById(R.id.vnCallList);
        callRecords = new ArrayList<HashMap<String, String>>();

        // Falls back to an empty string when no login is saved, and the requests are still sent
        // with it.
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");

        callRecords = new ArrayList<>();

        initFromTime();
        initToTime();

        // The task is not kept here; it records itself in historyTask once it starts.
        new CallHistoryTask().execute();
    }

    @Override
    protected void onDestroy() {
        // a load still running ends with the screen (e.g. turned), and its dialog with the window
        historyTask.cancel(true);
        historyTask.progressDialog.dismiss();
        super.onDestroy();
    }

    public void onClick(View v) {
        int id = v.getId();
        // Only the back button is handled; clicks from any other view id do nothing.
        if (id == R.id.backButton) {
            this.finish();
        }
    }


    private void initFromTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Ten days back from now at the same time of day; DAY_OF_YEAR arithmetic rolls correctly
        // across month and year boundaries.
        cal.add(Calendar.DAY_OF_YEAR, -10);
        Date fromDate = cal.getTime();
        // Locale.US keeps ASCII digits and fixed formatting whatever the device language, so the
        // server receives timestamps in the expected pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fromTime = simpleDateFormat.format(fromDate);
    }

    private void initToTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Captures the moment the screen was created; the send time of each request goes
        // separately as current_time.
        Date toDate = cal.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        toTime = simpleDateFormat.format(toDate);
    }

    private void showCallList() {
        if (callRecords.size() == 0) {
            callList.setVisibility(View.GONE);
            TextView noData = (TextView) findViewById(R.id.noData);
            noData.setVisibility(View.VISIBLE);
        } else {
            callList.setVisibility(View.VISIBLE);
            TextView noData = (TextView) findViewById(R.id.noData);
            noData.setVisibility(View.GONE);
        }

        // Reverses the rows in the order the server sent them. fetchCallHistory clears the list
        // before refilling it, so each successful load reverses only fresh rows.
        Collections.reverse(callRecords);
        callList.setVisibility(View.VISIBLE);
        // A new adapter is built on every successful load and wraps the same callRecords list.
        adapter = new CallHistoryAdapter(callRecords);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        callList.setLayoutManager(linearLayoutManager);
        callList.setAdapter(adapter);
    }

    private class CallHistoryTask extends AsyncTask<Void, Void, Integer> {
        ProgressDialog progressDialog;
        // set on the one retry after status 106
        boolean retry;

        @Override
        protected void onPreExecute() {
            // Registers this task so onDestroy can cancel it and close its dialog.
            historyTask = this;
            progressDialog = new ProgressDialog(VNCallHistoryActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.loading_call_history));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog can't be dismissed by the user; it closes only in onPostExecute or
            // onDestroy.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The task yields 0 on success, 106 when the server returns that status, and -1 for
            // every other failure, including exceptions.
            int result = -1;

            try {
                // The nonce is fetched at the start of every attempt, so the retry after 106 sends
                // a fresh nonce.
                fetchNonce();
                result = fetchCallHistory(callHistoryUrl, username, password, nonce, fromTime, toTime, did);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            // The dialog is dismissed before the result is checked, so a retry task shows its own
            // new dialog.
            progressDialog.dismiss();

            if (result == 0) {
                showCallList();
            } else if (result == 106 && !retry) {
                //retry state
                // after fetching Nonce from server
                // fetch call history request should be requested again
                CallHistoryTask task = new CallHistoryTask();
                task.retry = true;
                task.execute();
            } else {
                // On failure the list is not rebuilt, and only the visibility follows whatever
                // callRecords currently holds. A failed request leaves the list unchanged, but a
                // parse error partway through the rows can leave it partly refilled.
                if (callRecords.size() == 0) {
                    callList.setVisibility(View.GONE);
                    TextView noData = (TextView) findViewById(R.id.noData);
                    noData.setVisibility(View.VISIBLE);
                } else {
                    callList.setVisibility(View.VISIBLE);
                    TextView noData = (TextView) findViewById(R.id.noData);
                    noData.setVisibility(View.GONE);
                }
            }
        }
    }


    private class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallHistoryViewHolder> {

        /**
         * This is the activity's callRecords object itself, not a copy, so positions match the
         * reversed order.
         */
        ArrayList<HashMap<String, String>> records;

        public CallHistoryAdapter(ArrayList<HashMap<String, String>> records) {
            this.records = records;
        }

        @Override
        public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vn_call_history_items, parent, false);
            return new CallHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CallHistoryViewHolder holder, int position) {

            String originator = records.get(position).get("originator");
            // The contact photo and name are looked up by the originator number on every bind; a
            // missing photo falls back to the unknown-profile icon.
            Bitmap contactPhoto = ContactPhotoUtil.loadContactPhoto(VNCallHistoryActivity.this, ContactUtil.getContactId(VNCallHistoryActivity.this, originator));
            if (contactPhoto == null) {
                holder.contactImage.setImageResource(R.drawable.unknown_profile_icon);
            } else {
                holder.contactImage.setImageBitmap(contactPhoto);
            }
            String contactName = ContactUtil.getContactName(VNCallHistoryActivity.this, originator);
            // A number with no saved contact name is shown as the raw number.
            if (contactName == null || contactName.equals(""))
                holder.contactName.setText(originator);
            else
                holder.contactName.setText(contactName);


            // The online icon needs both a registered SIP session and the number being a
            // subscriber in the local database; otherwise the offline icon is shown.
            if (SIPProvider.registered && DataHelper.getInstance(VNCallHistoryActivity.this)
                    .isSubscriber(originator)) {
                holder.statusImage.setImageResource(R.drawable.online);
            } else {
                holder.statusImage.setImageResource(R.drawable.offline);
            }

            // Cost and duration are shown exactly as the server sent them; a field missing from
            // the row makes get return null, which displays as "$ null".
            holder.callCostText.setText("$ " + records.get(position).get("call_cost"));
            holder.durationText.setText(records.get(position).get("duration") + " min");

            // Parsing uses the device default locale and time zone. If it fails, the time and
            // AM/PM views are left with whatever text they already had.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                date = format.parse(records.get(position).get("connect_time"));
                // "hh:mm" gives a 12-hour clock and "aaa" the marker, so a connect_time of
                // 15:07:00 shows "03:07" and "PM".
                DateFormat timeFormat = new SimpleDateFormat("hh:mm");
                String timeText = timeFormat.format(date);
                holder.timeText.setText(timeText);

                DateFormat ampmFormat = new SimpleDateFormat("aaa");
                holder.ampmText.setText(ampmFormat.format(date));
            } catch (Exception ex) {
                Log.v("VNCallHistoryActivity", "Date Parsing Error: " + ex.getMessage());
            }

            DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

            // Only the first row can get "Today" or "Yesterday". Its day is compared with today's
            // date and with the date 86,400,000 ms ago, both formatted as "dd MMM yyyy".
            if (position == 0) {
                String header;
                if (formatDate(records.get(position).get("connect_time"))
                        .equals(dateFormat.format(new Date()))) {
                    header = "Today";
                } else if (formatDate(records.get(position).get("connect_time"))
                        .equals(dateFormat.format(new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000))))) {
                    header = "Yesterday";
                } else {
                    // Older days show the "dd MMM yyyy" string from formatDate, which is empty if
                    // parsing failed.
                    header = formatDate(records.get(position).get("connect_time"));
                }

                holder.headerText.setText(header);
                holder.headerText.setVisibility(View.VISIBLE);
            }

            // a date header is shown only where the day changes
            if (position != 0) {
                // Each row is compared with the row above it in display order, so a header appears
                // on the first row of each new day. Two unparseable rows both give "" and count as
                // the same day.
                String previousDate = formatDate(records.get(position - 1).get("connect_time"));
                String currentDate = formatDate(records.get(position).get("connect_time"));

                if (currentDate.equals(previousDate)) {
                    holder.headerText.setVisibility(View.GONE);
                } else {
                    // Later rows show the plain date, even when it is today or yesterday.
                    holder.headerText.setText(currentDate);
                    holder.headerText.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Reformats "yyyy-MM-dd HH:mm:ss" as "dd MMM yyyy". A null or badly formed input throws
         * inside the try and yields "", so callers never get null.
         */
        public String formatDate(String dateTime) {
            String formattedDate = "";
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = format.parse(dateTime);
                DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                formattedDate = dateFormat.format(date);
            } catch (Exception ex) {
                Log.v("VNCallHistoryActivity", "Date Parsing Error: " + ex.getMessage());
            }

            return formattedDate;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Looks up the row's views once when the row is inflated, so binding only sets their
         * content.
         */
        public class CallHistoryViewHolder extends RecyclerView.ViewHolder {
            private TextView headerText;
            private ImageView contactImage, statusImage;
            private TextView contactName;
            private TextView timeText;
            private TextView ampmText;
            private TextView callCostText;
            private TextView durationText;

            private CallHistoryViewHolder(View itemView) {
                super(itemView);

                headerText = (TextView) itemView.findViewById(R.id.header);
                contactName = (TextView) itemView.findViewById(R.id.contact_name);
                timeText = (TextView) itemView.findViewById(R.id.time);
                ampmText = (TextView) itemView.findViewById(R.id.ampm);
                durationText = (TextView) itemView.findViewById(R.id.duration);
                callCostText = (TextView) itemView.findViewById(R.id.callCost);

                contactImage = (ImageView) itemView.findViewById(R.id.contact_image);
                statusImage = (ImageView) itemView.findViewById(R.id.status);
            }
        }
    }


    /**
     * Returns 0 after replacing callRecords with the parsed rows, 106 when the server asks for a
     * new nonce, and -1 for a network error, an empty body, a parse error or any other status.
     */
    private int fetchCallHistory(String url, String user, String password, String nonce, String fromTime, String toTime, String did) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // current_time is the moment this request is built, separate from the to_time fixed in
        // onCreate.
        String currentTime = simpleDateFormat.format(new Date());

        HttpResponse response = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user", user));
            // The form field named "password" carries md5Hash(nonce, user, password), never the
            // stored password itself.
            nameValuePairs.add(new BasicNameValuePair("password", md5Hash(nonce, user, password)));
            nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
            nameValuePairs.add(new BasicNameValuePair("from_time", fromTime));
            nameValuePairs.add(new BasicNameValuePair("to_time", toTime));
            nameValuePairs.add(new BasicNameValuePair("current_time", currentTime));
            nameValuePairs.add(new BasicNameValuePair("DIDNumber", did));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Used only for the log line below, with the password masked; the request itself sends
            // the form body set above.
            String reqUrl = url +
                    "user=" + user +
                    "&password=" + "****" +
                    "&nonce=" + nonce +
                    "&from_time=" + URLEncoder.encode(fromTime) +
                    "&to_time=" + URLEncoder.encode(toTime) +
                    "&current_time=" + URLEncoder.encode(currentTime) +
                    "&DIDNumber=" + did;
            Log.v("VNCallHistoryActivity", "DID List Request Url: " + reqUrl);
            // The HTTP status code is not checked, so any body that comes back is parsed.
            response = client.execute(request);
        } catch (Exception ex) {
            Log.e("VNCallHistoryActivity", "Exeption while http execute of get DID List - " + ex.getMessage());
            return -1;
        }

        HttpEntity responseEntity = response.getEntity();

        if (responseEntity == null) {
            Log.d("VNCallHistoryActivity", "responseEntity is null");
            return -1;
        } else {
            try {
                String respString = EntityUtils.toString(responseEntity);
                Log.d("VNCallHistoryActivity", "Response before parsing " + respString.trim());

                String[] lines = respString.trim().split("\n");

                // first line carries the status code, records start at the third line
                int statusCode = Integer.parseInt(lines[0].replaceAll("\\D", ""));
                Log.d("VNCallHistoryActivity", "Status code " + statusCode);

                // statusCode keeps only the digits of the first line, so "status=106" gives 106. A
                // first line with no digits makes parseInt throw, which is caught below as -1.
                // Success also needs a second line: if it is absent, indexing throws (-1); if it
                // is empty, the error branch runs.
                if (statusCode == 0 && lines[1].length() > 0) {
                    // The old rows are cleared only after the status is known to be 0, so an error
                    // status leaves the previous rows in place.
                    callRecords.clear();

                    // Records start at the third line; the second line is only checked for being
                    // non-empty.
                    for (int i = 2; i < lines.length; i++) {
                        HashMap<String, String> item = new HashMap<>();

                        int field = 0;
                        // Fields are numbered from 0, and field 0 is ignored. For "a;b;c;d;e;f",
                        // originator=b, terminator=c, connect_time=d, duration=e and call_cost=f;
                        // any fields past the sixth are dropped, and missing ones are left out of
                        // the map.
                        for (String part : lines[i].split(";")) {
                            switch (field) {
                                case 1:
                                    item.put("originator", part);
                                    break;
                                case 2:
                                    item.put("terminator", part);
                                    break;
                                case 3:
                                    item.put("connect_time", part);
                                    break;
                                case 4:
                                    item.put("duration", part);
                                    break;
                                case 5:
                                    item.put("call_cost", part);
                                    break;
                            }
                            field++;
                        }
                        callRecords.add(item);
                    }
                } else if (statusCode == 106) {
                    return 106;
                } else {
                    // This runs on the background thread, so the toast has to be posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VNCallHistoryActivity.this, "Error Occured!", Toast.LENGTH_LONG).show();
                        }
                    });
                    return -1;
                }
            } catch (Exception ex) {
                Log.v("VNCallHistoryActivity", "Call List Response parsing Error: " + ex.getMessage());
                return -1;
            }
        }

        return 0;
    }

    private void fetchNonce() {
        // The returned statusCode is not examined; only a non-null nonceValue replaces the stored
        // nonce.
        NonceResponse nonceResponse = requestNonce(callHistoryUrl, username, password);

        if (nonceResponse != null && nonceResponse.nonceValue != null)
            nonce = nonceResponse.nonceValue;
    }

    /**
     * Splits a "key=value<br/>key=value" response and returns the values,
     * or null if any part is not a key=value pair.
     */
    private String[] parseServerLines(String response) {
        Log.d("VNCallHistoryActivity", "Trying to parse server response");
        // For example, "status=0<br/>nonce=abc" gives {"0", "abc"}. A part with a second "="
        // splits into three pieces, and a part like "key=" splits into one, so both make the
        // method return null.
        String[] lines = response.split("<br/>");
        String[] innerResult = new String[lines.length];

        for (int i = 0; i < lines.length; i++) {
            String[] innerLines = lines[i].split("=");
            if (innerLines.length != 2) {
                return null;
            }
            Log.d("VNCallHistoryActivity", lines[i].trim());
            innerResult[i] = innerLines[1];
        }
        return innerResult;
    }

    /**
     * Requests a nonce from the server.
     *
     * @return the parsed {@link NonceResponse}, or null if the request failed
     */
    private NonceResponse requestNonce(String url, String user, String password) {
        Log.d("VNCallHistoryActivity", "**********Inside get nonce new************");
        // Starts with statusCode 0 and a null nonce; these defaults are returned unchanged when
        // the body is null or parsing throws.
        NonceResponse resp = new NonceResponse();
        HttpResponse response = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user", user));
            // The nonce request sends the fixed password "1" and an empty nonce instead of the
            // real credentials.
            nameValuePairs.add(new BasicNameValuePair("password", "1"));
            nameValuePairs.add(new BasicNameValuePair("nonce", ""));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            Log.v("VNCallHistoryActivity", "Nonce Url: " + url + "user=" + user + "&password=1&service_type=3&nonce=");
            response = client.execute(request);
        } catch (Exception ex) {
            Log.e("VNCallHistoryActivity", "Exeption while http execute of get nonce - " + ex);
            ex.printStackTrace();
            return null;
        }

        HttpEntity responseEntity = response.getEntity();

        if (responseEntity == null) {
            Log.d("VNCallHistoryActivity", "responseEntity is null");
        } else {
            try {
                String respString = EntityUtils.toString(responseEntity);
                Log.d("VNCallHistoryActivity", "Response before parsing " + respString.trim());

                String[] lines = parseServerLines(respString.trim());

                if (lines != null) {
                    // One value sets only the status, and two set the status and the nonce. Three
                    // or more values leave the defaults, and a non-numeric status throws, which is
                    // caught below, also leaving the defaults.
                    if (lines.length == 1) {
                        resp.statusCode = Integer.parseInt(lines[0]);
                        resp.nonceValue = null;
                    } else if (lines.length == 2) {
                        resp.statusCode = Integer.parseInt(lines[0]);
                        resp.nonceValue = lines[1];
                    }
                } else {
                    resp.statusCode = -1;
                    resp.nonceValue = null;
                    Log.d("VNCallHistoryActivity", "Response can not be parsed properly");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resp;
    }

    /**
     * A plain holder for one parsed nonce reply, used only between requestNonce and fetchNonce.
     */
    private static class NonceResponse {

        public int statusCode;
        public String nonceValue;
    }


    private String md5Hash(String nonceStr, String user, String password) {

        // The digest input is nonce, user and password concatenated in that order; with an empty
        // nonce it is just user followed by password.
        String md5ThisStr = nonceStr + user + password;
        Log.d("VNCallHistoryActivity", "Computing md5 for user " + user);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(md5ThisStr.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        byte byteData[] = md.digest();

        //convert the bytes to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first one keeps exactly two
            // per byte: 0x0a becomes 0x10a, then "10a", then "0a". The 16 digest bytes give 32
            // characters.
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }
}
