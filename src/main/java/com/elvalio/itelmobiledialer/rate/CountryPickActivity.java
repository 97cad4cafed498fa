/*
 * Hosts AllCountryFragment in its "buy_credit" mode, then returns the picked country to the caller
 * as the result's extras and closes.
 */
package com.elvalio.itelmobiledialer.rate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ivoipe.tikki.R;

/**
 * Picks a country from the rate list (AllCountryFragment in its "buy_credit" form); returns the
 * country's extras (name, _id, countryData).
 */
public class CountryPickActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        // Runs only on a fresh start: after recreation the fragment manager restores the fragment,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            AllCountryFragment fragment = new AllCountryFragment();
            Bundle args = new Bundle();
            args.putString("activity", "buy_credit");
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.rate_container, fragment).commit();
        }
    }

    /**
     * Every key of the bundle is copied as it is into the result intent.
     */
    public void onCountrySelected(Bundle bundle) {
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
