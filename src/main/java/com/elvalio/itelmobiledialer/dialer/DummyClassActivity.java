/*
 * Displays a fixed layout when created and has no other behaviour, state or user interaction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;

import com.ivoipe.tikki.R;

public class DummyClassActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dummy_class_activity);
	}

}
