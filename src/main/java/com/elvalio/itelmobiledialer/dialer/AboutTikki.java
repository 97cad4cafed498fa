/*
 * Shows an about screen with the app version filled into a string resource, and finishes when any
 * of its three controls is tapped: the back image button, the done button or the back layout.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.util.AppInfo;

public class AboutTikki extends Activity implements OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_tikki);
		ImageButton back = (ImageButton)findViewById(R.id.about_tikki_backbutton);
		back.setOnClickListener(this);
		ImageButton done = (ImageButton)findViewById(R.id.about_tikki_done);
		done.setOnClickListener(this);
		// add version number
		TextView version = (TextView) findViewById(R.id.aboutAppVersion);
		// AppInfo.versionNumber is passed as the format argument of the version_number string
		// resource.
		version.setText(getString(R.string.version_number, AppInfo.versionNumber));

		LinearLayout backButton = (LinearLayout)findViewById(R.id.back_button_layout);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutTikki.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Both ids finish the activity. The back layout has its own listener, so any other id does
		// nothing here.
		if (v.getId() == R.id.about_tikki_backbutton) {
			this.finish();
		} else if (v.getId() == R.id.about_tikki_done) {
			this.finish();
		}
	}

}
