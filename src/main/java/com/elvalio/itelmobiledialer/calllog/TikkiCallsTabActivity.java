/*
 * Hosts a four-tab screen (recent calls, favorite contacts, all contacts, groups), where each tab
 * runs its own activity, and keeps a missed-call count badge on the recent calls indicator. The
 * count is read from the "MobileDialer" preferences in onCreate, and read again whenever a local
 * broadcast on "calls_tab_intent" asks for the badge. A reset broadcast zeroes the stored count
 * and hides the badge. The static openContactsOnStart flag, set before launch, opens the contacts
 * tab instead of recent calls and is cleared once used. Every back control goes through closeTab,
 * which clears the phone book's dialFromContact flag before finishing.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.TikkiCallsGroupActivity;
import com.elvalio.itelmobiledialer.phonebook.TikkiFavoriteContactsContainerActivity;
import com.elvalio.itelmobiledialer.phonebook.TikkiPhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.util.PacketizerClock;

public class TikkiCallsTabActivity extends TabActivity{
	private TabHost tabHost; 
	private ImageButton backButton;
	private ImageButton dialPadButton;
	private SharedPreferences prefs;
	/**
	 * Static so that another class can set it before starting this activity; setupTabs reads it
	 * and then clears it.
	 */
	public static boolean openContactsOnStart;
	/**
	 * Assigned only in addTabWithBadge and stays null until the recent calls tab is built, which
	 * is why both badge methods check for null.
	 */
	TextView missedCallBadge;
	/**
	 * Copy of the persisted unseen count; addTabWithBadge uses it to decide whether the badge
	 * starts hidden or shown.
	 */
	int unseenMissedCallCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same preferences file and "unseen_missed_call_count" key are used by both badge
		// methods, so the count survives between launches.
		prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(callsTabReceiver, new IntentFilter("calls_tab_intent"));
		// Must be read before setupTabs, because addTabWithBadge sets the badge's initial
		// visibility from this field.
		unseenMissedCallCount = prefs.getInt("unseen_missed_call_count", 0);
		setupTabs();
		LinearLayout back = (LinearLayout) findViewById(R.id.back_button_layout);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTab();
			}
		});
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callsTabReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupTabs() {
		// The layout must be set before any findViewById below, including the lookup of the tab
		// host.
		setContentView(R.layout.tikki_calls_root_new);
		
		backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTab();
			}
		});
		
		dialPadButton = (ImageButton)findViewById(R.id.dial_pad);
		dialPadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TikkiCallsTabActivity.this, ITelMobileDialerGUI.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();


		// The order of the addTab calls below fixes the tab indexes: showRecentTab uses index 0
		// and showContactsTab uses index 2.
		TabSpec recentSpec = tabHost.newTabSpec("tide1");
		TabSpec favoritesSpec = tabHost.newTabSpec("tid2");
		TabSpec contactsSpec = tabHost.newTabSpec("tid3");
		TabSpec groupsSpec = tabHost.newTabSpec("tid4");

		// Only the recent calls tab is built with the badge indicator; the other three use the
		// plain indicator.
		addTabWithBadge(recentSpec, "Recent Calls", getResources().getDrawable(R.drawable.recent_calls_selector), new Intent(this, CallLogActivity.class));
		addPlainTab(favoritesSpec, "Favorite Contacts", getResources().getDrawable(R.drawable.favorites_contacts_selector), new Intent(this, TikkiFavoriteContactsContainerActivity.class));
		addPlainTab(contactsSpec, "All Contacts", getResources().getDrawable(R.drawable.all_contacts_selector), new Intent(this, TikkiPhoneBookContainerActivity.class));
		addPlainTab(groupsSpec, "Groups", getResources().getDrawable(R.drawable.tikki_calls_groups_selector), new Intent(this, TikkiCallsGroupActivity.class));
		LocalBroadcastManager.getInstance(this).registerReceiver(callsTabReceiver, new IntentFilter("calls_tab_intent"));
		// Works once per set: the flag is reset here, so the next creation opens recent calls
		// unless it is set again. dialFromContact is set to true before the contacts tab is shown.
		if (openContactsOnStart) {
			openContactsOnStart = false;
			TikkiPhoneBookContainerActivity.dialFromContact = true;
			showContactsTab();
		} else {
			showRecentTab();
		}
	}

	private void clearMissedCallBadge() {
		// Zeroes only the stored count. The field unseenMissedCallCount keeps its old value until
		// showMissedCallBadge or the next onCreate reads the preference again.
		prefs.edit().putInt("unseen_missed_call_count", 0).commit();
		if (missedCallBadge != null) {
			missedCallBadge.setVisibility(View.GONE);
		}
	}

	private void showMissedCallBadge() {
		// Re-reads the stored value instead of counting broadcasts, so the badge shows whatever is
		// saved when the broadcast arrives; a stored 3 displays "3".
		unseenMissedCallCount = prefs.getInt("unseen_missed_call_count", 0);
		if (missedCallBadge != null) {
			missedCallBadge.setText("" + unseenMissedCallCount);
			missedCallBadge.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only the presence of each key matters, not its value. An intent that carries both keys shows
	 * the badge, and an intent with no extras is ignored.
	 */
	BroadcastReceiver callsTabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("show_missed_call_notification"))
					showMissedCallBadge();
				else if (extras.containsKey("reset_missed_call_notification"))
					clearMissedCallBadge();
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// onUserLeaveHint runs when the user chooses to send this activity to the background, for
		// example by pressing Home.
		PacketizerClock.onUserLeave();
	}
	
	public void closeTab() {
		// Clears the flag that setupTabs may have set for the contacts tab, before the activity
		// finishes.
		TikkiPhoneBookContainerActivity.dialFromContact = false;
		this.finish();
	} 
	
	public void showRecentTab() {
		tabHost.setCurrentTab(0);
	} 

	public void showContactsTab() {
		tabHost.setCurrentTab(2);
	} 
	
	/**
	 * The indicator is inflated with the tab widget as its layout parent but is not attached
	 * (false); addTab attaches it.
	 */
	private void addPlainTab(TabSpec tabSpec, String label, Drawable drawable, Intent content) {
		LayoutInflater inflater = LayoutInflater.from(this);
		android.view.View tabIndicator = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);

		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageDrawable(drawable);
		icon.setScaleType(ScaleType.FIT_CENTER);

		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(content);
		tabHost.addTab(tabSpec);
	}
	
	/**
	 * Like addPlainTab, but uses the notification layout and keeps its badge view in
	 * missedCallBadge. A count of 0 hides the badge; a count of 5 shows "5".
	 */
	private void addTabWithBadge(TabSpec tabSpec, String label, Drawable drawable, Intent content) {
		LayoutInflater inflater = LayoutInflater.from(this);
		android.view.View indicator = inflater.inflate(R.layout.tab_indicator_with_notification, getTabWidget(), false);
		TextView title = (TextView) indicator.findViewById(R.id.title);
		title.setText(label);

		missedCallBadge = (TextView) indicator.findViewById(R.id.notification);
		
		if (unseenMissedCallCount == 0)
			missedCallBadge.setVisibility(View.GONE);
		else {
			missedCallBadge.setText("" + unseenMissedCallCount);
			missedCallBadge.setVisibility(View.VISIBLE);
		}

		ImageView icon = (ImageView) indicator.findViewById(R.id.icon);
		icon.setImageDrawable(drawable);
		icon.setScaleType(ScaleType.FIT_CENTER);

		tabSpec.setIndicator(indicator);
		tabSpec.setContent(content);
		tabHost.addTab(tabSpec);
	}
}
