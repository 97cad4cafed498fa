/*
 * Shows the user's referrals in two tabs, accepted (currentTab 1) and waiting (currentTab 2), with
 * the account balance, a total credit line and a name filter. onCreate starts a
 * ReferralInviteManager summary fetch and shows SIPProvider.balance; later balances come in
 * through a local broadcast receiver, and setReferralLists installs the lists. currentTab, the two
 * lists and the current adapter are shared by setReferralLists, the tab clicks and the search
 * watcher. Each change of the visible list builds a new adapter rather than editing the old one.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.List;

public class CheckReferralActivity extends Activity implements View.OnClickListener {

	/**
	 * Set only by setReferralLists; while null, a tab click changes styling but leaves the list as
	 * it is.
	 */
	List<ReferralItem> waitingReferrals;
	List<ReferralItem> acceptedReferrals;
	ReferralInviteManager loader;
	/**
	 * Replaced whenever the visible list changes; null until the first setReferralLists, so text
	 * typed before then filters nothing.
	 */
	public ReferralListAdapter adapter;
	private TextView acceptedTab, waitingTab;
	/**
	 * 1 means the accepted tab is selected, 2 the waiting tab; onCreate starts at 1.
	 */
	private int currentTab;
	ListView listView;
	EditText searchText;
	private TextView balanceView;
	/**
	 * Static so setTotalCredit can reach it without an instance; it holds the view assigned by the
	 * latest onCreate.
	 */
	public static TextView totalCreditView;
	private boolean fromMyAccount = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_referral_program);

		acceptedTab = (TextView) findViewById(R.id.accepted_tab);
		waitingTab = (TextView) findViewById(R.id.waiting_tab);

		acceptedTab.setBackgroundResource(R.drawable.check_referral_accepted_btn_select);
		acceptedTab.setTextColor(getResources().getColor(R.color.white));
		acceptedTab.setOnClickListener(this);

		waitingTab.setBackgroundResource(R.drawable.check_referral_waiting_btn_normal);
		waitingTab.setTextColor(getResources().getColor(R.color.check_referral_gray));
		waitingTab.setOnClickListener(this);

		currentTab = 1;
		adapter = null;
		listView = (ListView) findViewById(R.id.my_referral_listview);
		// Starts with no adapter, so the list stays empty until setReferralLists supplies data.
		listView.setAdapter(adapter);
		
		balanceView = (TextView)findViewById(R.id.my_balance);
		totalCreditView =(TextView)findViewById(R.id.total_credit);
		searchText = (EditText)findViewById(R.id.my_referral_searchText);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters only once an adapter exists; the whole current text is passed each time,
				// not just the changed part.
				if(adapter != null && searchText.getText().toString() != null) {
					adapter.filterByName(searchText.getText().toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// When the field is empty it is made focusable in touch mode again, so a tap can
				// put the cursor back in it.
				if(searchText.getText().toString() == null || searchText.getText().toString().isEmpty()) {
					searchText.setFocusableInTouchMode(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(searchText.getText().toString() == null || searchText.getText().toString().isEmpty()) {
					searchText.setFocusableInTouchMode(true);
				}
			}
		});

		loader = new ReferralInviteManager(this);
		loader.fetchSummary();
		// Registered here and unregistered in onDestroy; the receiver field is built at
		// construction, so it already exists at this point.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// Shows the last known balance at once rather than waiting for the next broadcast.
		updateBalance(SIPProvider.balance);
		
		// Decides in onClick whether leaving through the share view reports RESULT_OK to the
		// caller.
		fromMyAccount = getIntent().getBooleanExtra("from_my_tikki", false);

		((LinearLayout) findViewById(R.id.back_button_layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
	
			Bundle extras = intent.getExtras();
	
			// Broadcasts without extras carry no balance and are ignored.
			if(extras == null)
				return;	
			
			if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				updateBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			}
			
		}
	};

	/**
	 * Turns a status string into a short label: "Balance: 5.00 USD" becomes "$ 5.00 USD" and then
	 * "$ 5.00 ". Any exception, such as one from a null string, is printed and leaves the view
	 * unchanged.
	 */
	public void updateBalance(String balanceString) {
		try {
			balanceString = balanceString.replace("Balance:", "$");
			balanceString = balanceString.replace("USD", "");
			balanceView.setText(balanceString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always builds the accepted adapter first; if the waiting tab is selected and a waiting list
	 * was given, it is replaced by a waiting adapter, so with a null waiting list the waiting tab
	 * shows accepted items.
	 */
	public void setReferralLists(List<ReferralItem> waitingReferrals, List<ReferralItem> acceptedReferrals ) {
		this.acceptedReferrals = acceptedReferrals;
		this.waitingReferrals = waitingReferrals;
		adapter = new ReferralListAdapter(this.acceptedReferrals, getApplicationContext());
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		if(currentTab == 2 && this.waitingReferrals != null) {
			adapter = new ReferralListAdapter(this.waitingReferrals, getApplicationContext());
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the tab that is already selected does nothing; switching swaps both tabs'
		// drawables and text colours and shows the matching list once it has been loaded.
		if (v.getId() == R.id.accepted_tab) {
			if(currentTab == 2) {
				currentTab = 1;
				acceptedTab.setBackgroundResource(R.drawable.check_referral_accepted_btn_select);
				acceptedTab.setTextColor(getResources().getColor(R.color.white));
				waitingTab.setBackgroundResource(R.drawable.check_referral_waiting_btn_normal);
				waitingTab.setTextColor(getResources().getColor(R.color.check_referral_gray));
				
				if(this.acceptedReferrals != null) {
					adapter = new ReferralListAdapter(this.acceptedReferrals, getApplicationContext());
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

		} else if (v.getId() == R.id.waiting_tab) {
			if(currentTab == 1) {
				currentTab = 2;
				acceptedTab.setBackgroundResource(R.drawable.check_referral_accepted_btn_normal);
				acceptedTab.setTextColor(getResources().getColor(R.color.check_referral_gray));
				waitingTab.setBackgroundResource(R.drawable.check_referral_waiting_btn_selected);
				waitingTab.setTextColor(getResources().getColor(R.color.white));
				
				if(this.waitingReferrals != null) {
					adapter = new ReferralListAdapter(this.waitingReferrals, getApplicationContext());
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

		} else if(v.getId() == R.id.my_referral_backbutton) {
			finish();
		}
		else if(v.getId() == R.id.share_tikki_more_contatct){
			// With the flag set the caller gets RESULT_OK; otherwise the activity finishes with
			// the default result, RESULT_CANCELED.
			if(fromMyAccount) {
				setResult(RESULT_OK);
				finish();
			}
			else finish();
		}

	}
	
	/**
	 * Needs onCreate to have run at least once, since it writes to the static view assigned there.
	 */
	public static void setTotalCredit(String totalCredit) {
		totalCreditView.setText(totalCredit);
	}
}
