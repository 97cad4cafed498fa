/*
 * Activity that shows the contact picker by inflating its layout in onCreate; its contact-selected
 * callback has an empty body, so calls to it do nothing.
 */
package com.elvalio.itelmobiledialer.sms;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.phonebook.OnContactSelectedListener;

public class ContactSelectionActivity extends FragmentActivity implements OnContactSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_picker);
	}

	@Override
	public void onContactSelected(Bundle b) {}

}
