/*
 * Shows the numbers returned by VirtualNumberHelper.getDidList and lets the user set or clear call
 * forwarding and switch accept-calls for each one. onCreate reads the stored credentials, builds
 * the helper and starts LoadDidsTask. That task fills didList and then starts one
 * VirtualNumberTask status query per row. The answers come back through the VNStateListener
 * callbacks into acceptCallStatus and redraw the rows. Forwarding changes go through
 * ForwardNumberTask, which on success sends a command 7 request and reloads the list. Both task
 * types share didList, apiUrl and the helper, and each records itself in runningTask so onDestroy
 * can stop it.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryFlags;

import java.util.ArrayList;
import java.util.HashMap;

public class ManageVNActivity extends Activity implements VNStateListener {

    /**
     * Set to the activity itself in onCreate and used for toasts from the callbacks and row
     * listeners.
     */
    Context context;

    private VNListAdapter adapter;
    /**
     * Each row is a map read by the keys "did", "did_id" and "forwarded_number". LoadDidsTask
     * replaces the whole list object rather than changing it.
     */
    private ArrayList<HashMap<String, String>> didList;
    private RecyclerView recyclerView;

    /**
     * The helper holds the credentials given at construction, and every call on it also passes
     * apiUrl.
     */
    private VirtualNumberHelper service;
    private String username;
    private String password;
    private String apiUrl;

    /**
     * Keyed by the id passed to onAcceptCallsState, which rows look up by their "did_id". A value
     * of "0" shows the accept-calls switch off, and any other value shows it on.
     */
    private HashMap<String, String> acceptCallStatus;

    // the request whose progress dialog shows
    private AsyncTask<?, ?, ?> runningTask;
    /**
     * Each task's onPreExecute overwrites both fields, so they refer only to the task started
     * last.
     */
    private ProgressDialog runningDialog;

    private SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mange_vn);

        // The stored username and password are read once here and passed to the helper.
        sharedPreferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        context = this;

        // Built once from the provider's billing URL and reused by every helper call in both
        // tasks.
        apiUrl = SIPProvider.getInstance().billingUrl.toString() + "api/didApi.jsp?";
        // Missing preferences give empty strings rather than null, so the helper is always built
        // with non-null credentials.
        username = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");

        recyclerView = (RecyclerView) findViewById(R.id.vnList);

        didList = new ArrayList<>();
        acceptCallStatus = new HashMap<>();
        service = new VirtualNumberHelper(this, username, password);

        // execute runs onPreExecute at once on the main thread, so the spinner shows and
        // runningTask is set before onCreate returns.
        new LoadDidsTask().execute();

        final ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        final Button addVN = (Button) findViewById(R.id.addVN);
        addVN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(ManageVNActivity.this, BuyVirtualNumbersActivity.class));
                // Finishing removes this screen from the back stack, so leaving the purchase
                // screen does not land on this list as it was.
                finish();
            }
        });

        LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A request still running ends with the screen (e.g. turned), and its dialog with the
        // screen's window.
        runningTask.cancel(true);
        runningDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onAcceptCallsEnabled(boolean isSuccess) {
        // None of the three result callbacks reads isSuccess, and each one only shows a toast.
        showToast("'Accept Call' enabled ");
    }

    @Override
    public void onAcceptCallsDisabled(boolean isSuccess) {
        showToast("'Accept Call' disabled ");
    }

    @Override
    public void onAcceptCallsFailed(boolean isSuccess) {
        showToast("Failed");
    }

    @Override
    public void onAcceptCallsState(String did, String status) {
        // The adapter is still null if an answer arrives before refreshList. The value is kept in
        // the map and used when the rows are first bound.
        acceptCallStatus.put(did, status);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void refreshList() {
        if (didList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.noData).setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.noData).setVisibility(View.GONE);
        }

        recyclerView.setVisibility(View.VISIBLE);

        // A new adapter is built on every call because LoadDidsTask swaps in a new list object
        // that an older adapter would not see.
        adapter = new VNListAdapter(didList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }


    private void showForwardDialog(final String didId) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.insert_forwarding_number_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final EditText forwardNumber = (EditText) dialog.findViewById(R.id.forward_number);
        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final Button confirm = (Button) dialog.findViewById(R.id.confirm);

        dialog.show();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every non-digit is stripped, so "+1 (555) 010-0000" becomes "15550100000". Input
                // with no digits becomes "", which ForwardNumberTask treats as clearing
                // forwarding.
                String number = forwardNumber.getText().toString().trim().replaceAll("\\D", "");
                new ForwardNumberTask().execute(number, didId);
                // The dialog closes right after the task starts, and the task's own spinner covers
                // the request.
                dialog.dismiss();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 with RESULT_OK reloads the list. Any other result is ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            new LoadDidsTask().execute();
        }
    }

    private class VNListAdapter extends RecyclerView.Adapter<VNListAdapter.VNViewHolder> {
        /**
         * This is the list given at construction, so a later reload reaches the screen only
         * through the new adapter that refreshList builds.
         */
        ArrayList<HashMap<String, String>> didList;
        // Set on touch so that only user-initiated toggles send a request
        Boolean userToggled = false;

        public VNListAdapter(ArrayList<HashMap<String, String>> didList) {
            this.didList = didList;
        }

        @Override
        public VNViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_vn_list_item_selector, parent, false);
            return new VNViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final VNViewHolder holder, final int position) {
            holder.numberText.setText(didList.get(position).get("did"));
            // An empty "forwarded_number" means no forwarding is set. The key must be present,
            // because a null value would throw here.
            if (didList.get(position).get("forwarded_number").length() == 0) {
                holder.forwardedText.setText(getString(R.string.not_set_yet));
            } else {
                holder.forwardedText.setText(didList.get(position).get("forwarded_number"));
            }
            holder.forwardCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showForwardDialog(didList.get(position).get("did_id"));
                }
            });
            // The flag follows the forwarded number, not the row's own number.
            int countryFlagIndex = countryFlagIndex(didList.get(position).get("forwarded_number"));
            final String did_id = didList.get(position).get("did_id");
            if (countryFlagIndex != -1) {
                holder.flagImage.setVisibility(View.VISIBLE);
                holder.flagImage.setImageResource(CountryFlags.flagResources[countryFlagIndex]);
            } else {
                holder.flagImage.setVisibility(View.INVISIBLE);
            }

            // A recycled row still has the listeners of the number it showed before, which must
            // not hear the switches being set for this one.
            holder.forwardingSwitch.setOnCheckedChangeListener(null);
            holder.acceptCallsSwitch.setOnCheckedChangeListener(null);
            // The forwarding switch mirrors whether a forwarded number is stored. It turns on only
            // when a reload returns one.
            if (didList.get(position).get("forwarded_number").length() == 0) {
                holder.forwardingSwitch.setChecked(false);
            } else {
                holder.forwardingSwitch.setChecked(true);
            }
            if (acceptCallStatus.get(did_id) != null) {
                if (acceptCallStatus.get(did_id).equals("0")) {
                    holder.acceptCallsSwitch.setChecked(false);
                } else {
                    holder.acceptCallsSwitch.setChecked(true);
                }
            }

            holder.forwardingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on only opens the dialog. The switch is set back off with
                    // its listener detached, so that change sends no clear request. The switch
                    // shows on after a successful update reloads the list.
                    if (isChecked) {
                        showForwardDialog(didList.get(position).get("did_id"));
                        buttonView.setOnCheckedChangeListener(null);
                        holder.forwardingSwitch.setChecked(false);
                        buttonView.setOnCheckedChangeListener(this);
                    } else {
                        // Turning the switch off clears forwarding at once by sending an empty
                        // number.
                        new ForwardNumberTask().execute("", didList.get(position).get("did_id"));
                    }
                }
            });

            holder.callHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ManageVNActivity.this, VNCallHistoryActivity.class).putExtra("did", didList.get(position).get("did")));
                }
            });

            Log.e("VNDebug", "did_id " + did_id);

            holder.acceptCallsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.e("VNDebug", "isChecked " + isChecked);

                    // Accept-calls needs a forwarding number, so without one the switch is forced
                    // back off.
                    if (didList.get(position).get("forwarded_number").length() == 0) {
                        Toast.makeText(context, "Please Set The Forwarding Number to Enable Accept Calls", Toast.LENGTH_SHORT).show();
                        holder.acceptCallsSwitch.setChecked(false);

                    } else if (isChecked) {
                        // Only a change that follows a touch sends a request. Command 7 goes out
                        // with 1 when checked and with 0 when unchecked.
                        if (userToggled) {
                            new VirtualNumberTask(
                                    7, 1, ManageVNActivity.this, ManageVNActivity.this, did_id, false).execute();
                        }
                    } else if (userToggled) {
                        new VirtualNumberTask(
                                7, 0, ManageVNActivity.this, ManageVNActivity.this, did_id, false).execute();
                    }
                    // The flag is shared by every row and cleared after each change, so the next
                    // touch on any row must set it again.
                    userToggled = false;
                }
            });

            holder.acceptCallsSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    userToggled = true;
                    // Returning false leaves the event to the switch, so it still toggles and
                    // fires the change listener.
                    return false;
                }
            });

        }

        @Override
        public int getItemCount() {
            return didList.size();
        }

        public class VNViewHolder extends RecyclerView.ViewHolder {

            private TextView numberText;
            private TextView expiryText;
            private TextView forwardedText;
            private LinearLayout forwardCallButton;
            private ImageView flagImage;
            private ImageView callHistoryButton;
            private SwitchCompat forwardingSwitch;
            private SwitchCompat acceptCallsSwitch;

            private VNViewHolder(View v) {
                super(v);
                numberText = (TextView) v.findViewById(R.id.vnNumber);
                expiryText = (TextView) v.findViewById(R.id.expDate);
                forwardedText = (TextView) v.findViewById(R.id.forwardedNumber);
                forwardCallButton = (LinearLayout) v.findViewById(R.id.forwardCallButton);
                flagImage = (ImageView) v.findViewById(R.id.forwardedFlag);
                callHistoryButton = (ImageView) v.findViewById(R.id.call_history);
                forwardingSwitch = (SwitchCompat) v.findViewById(R.id.switch_forwarding);
                acceptCallsSwitch = (SwitchCompat) v.findViewById(R.id.switch_accept_calls);
            }
        }
    }

    /**
     * Returns an index into CountryFlags.flagResources for the region of a number given without
     * its plus sign, or -1 when no region is found.
     */
    private int countryFlagIndex(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        String countryCode = null;
        try {
            // The leading "+" lets the parser read the country code from the digits, so no default
            // region is needed. An empty number leaves only "+", which fails to parse and takes
            // the catch path.
            Phonenumber.PhoneNumber phoneNumber = util.parse("+" + number, "");
            countryCode = util.getRegionCodeForNumber(phoneNumber);
        } catch (Exception e) {
            Log.v("ManageVNActivity", "Country Code Parsing Error: " + e.getMessage());
            // On a parse failure the empty region is still passed to getIndexByIso. Only a null
            // region returns -1 directly.
            countryCode = "";
        }
        if (countryCode != null) {
            return CountryFlags.getIndexByIso(countryCode);
        }
        return -1;
    }

    /**
     * The parameters are (number, did_id), and an empty number clears forwarding for that row.
     */
    private class ForwardNumberTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog progressDialog;
        String forwardedNumber;
        String didId;
        // set on the one retry after status 106, which first asks for a new nonce
        boolean retry;

        @Override
        protected void onPreExecute() {
            // The dialog is built per task and is also published through runningDialog so
            // onDestroy can close it.
            progressDialog = new ProgressDialog(ManageVNActivity.this);
            // The spinner cannot be dismissed by the user. Only handleResult closes it, after the
            // request returns, or the end of the screen.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.call_Forward_in_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            runningTask = this;
            runningDialog = progressDialog;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Runs on the background thread. Any exception from the helper becomes -1, which ends
            // in the error toast.
            return updateForwarding(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        protected Integer updateForwarding(String... params) {
            try {
                // The arguments are kept in fields so handleResult can reuse them for the
                // accept-calls request or the retry.
                forwardedNumber = params[0];
                didId = params[1];
                // Only a retry task loads a fresh nonce before sending the update.
                if (retry) {
                    service.loadNonce(apiUrl);
                }
                return service.updateForwarding(apiUrl, params[0], params[1]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        }

        protected void handleResult(Integer status) {
            progressDialog.dismiss();
            // On success, accept-calls is set to match the change: 1 when a number was set, 0 when
            // it was cleared. The list is then reloaded to show the new forwarded number.
            if (status == 0) {

                if (!forwardedNumber.equals("")) {
                    Log.e("VNDebug", "forwarded number not empty!");
                    new VirtualNumberTask(
                            7, 1, ManageVNActivity.this, ManageVNActivity.this, didId, true).execute();
                } else {
                    Log.e("VNDebug", "forwarded number empty!");
                    new VirtualNumberTask(
                            7, 0, ManageVNActivity.this, ManageVNActivity.this, didId, true).execute();
                }

                new LoadDidsTask().execute();
            } else if (status == 106 && !retry) {
                ForwardNumberTask retryTask = new ForwardNumberTask();
                retryTask.retry = true;
                retryTask.execute(forwardedNumber, didId);
            } else {
                Toast.makeText(ManageVNActivity.this, "Error Occured!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class LoadDidsTask extends AsyncTask<Void, Void, Integer> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ManageVNActivity.this);
            // Like the forwarding spinner, this one can only be closed by handleResult or
            // onDestroy.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.loading_did_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            runningTask = this;
            runningDialog = progressDialog;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return loadDids(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * Runs on the background thread. The field is replaced by a copy of the helper's list only
         * when getDidList returns; if it throws, the earlier list stays.
         */
        protected Integer loadDids(Void... params) {
            try {
                didList = new ArrayList<>(service.getDidList(apiUrl));
                // 0 means at least one row came back. -1 covers both an empty list and a failure,
                // so handleResult cannot tell them apart.
                return didList.size() > 0 ? 0 : -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return -1;
        }

        protected void handleResult(Integer status) {
            progressDialog.dismiss();
            if (status == 0) {
                // One status query (command 6) is sent per DID. Each answer arrives through
                // onAcceptCallsState, which stores it and redraws the rows.
                for (int i = 0; i < didList.size(); i++) {
                    String did_id = didList.get(i).get("did_id");
                    new VirtualNumberTask(
                            6, -1, ManageVNActivity.this, ManageVNActivity.this, did_id, false).execute();
                }

                // The list is drawn right after the queries start. Their answers arrive later and
                // redraw the rows through onAcceptCallsState.
                refreshList();
            } else {
                // On -1 the existing adapter is left in place and only the empty view is toggled,
                // based on whichever list the field now holds.
                if (didList.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    findViewById(R.id.noData).setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    findViewById(R.id.noData).setVisibility(View.GONE);
                }
            }
        }
    }
}
