/*
 * Shows a ContactViewFragment as a contact picker and returns the chosen contact's phone number to
 * the caller under "number" with RESULT_OK. When the contact has several numbers, a dialog lists
 * them and the chosen one is returned with every non-digit removed. A single number is returned as
 * stored. With no numbers, no result is set and the activity stays open. Referral callbacks are
 * passed to the fragment to send SMS invites.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.phonebook.ContactLookup;
import com.elvalio.itelmobiledialer.phonebook.ContactNumber;
import com.elvalio.itelmobiledialer.phonebook.ContactViewFragment;
import com.elvalio.itelmobiledialer.phonebook.OnContactSelectedListener;

import java.io.IOException;
import java.util.ArrayList;

public class AllContactActivity extends FragmentActivity implements ReferralInviteManager.ReferralListener, OnContactSelectedListener {

	private ContactViewFragment contactFragment;
	private Context activityContext;
	private Intent resultIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_contact);
		activityContext = this;
		
        // If the layout has no fragment container, no fragment is created and only the title is
        // hidden.
        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager has already restored the fragment, so only the
            // reference is recovered; adding a new one would stack a second copy.
            if (savedInstanceState != null) {
                contactFragment = (ContactViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                return;
            }
            contactFragment = new ContactViewFragment();
            contactFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, contactFragment).commit();
        } else {
        	findViewById(R.id.title).setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onContactSelected(Bundle data) {
		Log.e("devlog", data.toString());
		long contactId = data.getLong("_id");
		ArrayList<ContactNumber> numbers = null;
		try {
			// The id is converted to a string for the lookup. An IOException is caught below and
			// leaves the activity open with no result.
			numbers = ContactLookup.findNumbers(activityContext, contactId + "");
			Log.e("devlog", numbers.size() + "");
			resultIntent = new Intent();
			if (numbers.size() > 1) {
			    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext,
			            android.R.layout.select_dialog_item);
			    for (int i = 0; i < numbers.size(); i++) {
			    	String phoneNumber = numbers.get(i).number;
			    	adapter.add(phoneNumber);
			    	Log.e("PhoneNumber", phoneNumber);
			    }
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activityContext);
				alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// "\\D" removes each non-digit, so "+1 (202) 555-0100" becomes
						// "12025550100".
						final String number = adapter.getItem(which).replaceAll("\\D", "");
						runOnUiThread(new Runnable() {
							public void run() {
						        resultIntent.putExtra("number", number);
						        setResult(RESULT_OK, resultIntent);
						        finish();
							}
						});
					}
				});
				alertBuilder.create().show();
			} else if(numbers.size() == 1) {
				resultIntent.putExtra("number", numbers.get(0).number);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onReferralValue(String branchUrl, String install) {
		System.out.println("branchUrl " + branchUrl);
		// The referral link is forwarded only once a fragment exists; it is null when the layout
		// has no container.
		if (contactFragment != null) {
			contactFragment.inviteBySms(branchUrl);
		}
	}
}
