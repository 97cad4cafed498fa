/*
 * Shows the terms and conditions layout and closes itself when the view with id done is clicked or
 * when back is pressed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ivoipe.tikki.R;

public class TermsConditionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
