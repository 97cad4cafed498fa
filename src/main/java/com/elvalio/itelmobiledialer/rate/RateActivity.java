package com.elvalio.itelmobiledialer.rate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.MyTikkiActivity;
import com.ivoipe.tikki.R;

import java.util.ArrayList;

/**
 * The rates screen: hosts RateFragment and loads the plans on offer into the package table, from
 * which its lists are built.
 */
public class RateActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.rate_container, new RateFragment()).commit();
        }
        // Runs on every create, rotations included, so the plans load again each time.
        loadPackages();
    }

    /**
     * The plans on offer replace the package table; "package_list_action" makes the lists rebuild.
     */
    private void loadPackages() {
        SharedPreferences preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // RateService fills this list. It is read only when code 21 arrives.
        final ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
        ItemSelectionListener listener = new ItemSelectionListener() {
            @Override
            public void onItemSelected(int code) {
                // Only code 21 replaces the table; any other code leaves it as it was.
                if (code == 21) {
                    DataHelper dataHelper = DataHelper.getInstance(RateActivity.this);
                    // Clearing first drops plans no longer offered, so the table then holds
                    // exactly this list.
                    dataHelper.clearPackages();
                    for (PackageInfo packageInfo : packages) {
                        dataHelper.insertPackage(packageInfo);
                    }
                    // This is a global broadcast, unlike the local one in onRateDetailsResult.
                    sendBroadcast(new Intent("package_list_action"));
                }
            }

            @Override
            public void onItemSelected(int code, String text) {
            }
        };
        // Missing credentials are sent as empty strings.
        new RateService(this, null, preferences.getString("username", ""), preferences.getString("password", ""),
                packages, listener, false).loadAvailablePackages();
    }

    /**
     * A plan was bought, or credit paid, on a details page: the balance is asked for again and the
     * account screen, which lists the user's plans, opens.
     */
    public void onRateDetailsResult() {
        Intent registration = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        registration.putExtra("start_registration", "");
        // Sent locally, so only receivers registered with LocalBroadcastManager in this app get
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registration);
        startActivity(new Intent(this, MyTikkiActivity.class));
    }
}
