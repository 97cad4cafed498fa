/*
 * Shows a two-page rate screen, an all-countries page and a plan page, and fills the shared static
 * packages and countryNames lists from the package table. A cursor loader started after the view
 * is built queries DataHelper, and populatePackages walks the rows, derives a country name for
 * each and then asks the plan page to reload. While the fragment is resumed, a
 * "package_list_action" broadcast restarts that loader. The static selectedTab and pendingPlanTab
 * choose which page opens, and onResume applies selectedTab and then resets it to 0.
 */
package com.elvalio.itelmobiledialer.rate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;

import java.util.ArrayList;

public class RateFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * Copied into the all-countries page only when views are built, so it must be set before
     * onCreateView to take effect.
     */
    public static String countryFilter = "";
    /**
     * Static, so every instance shares both lists and each load rebuilds them. countryNames gets
     * an entry for every row, even one dropped from packages, so the two lists can differ in
     * length.
     */
    public static ArrayList<RatePackage> packages = new ArrayList<>();
    public static ArrayList<String> countryNames = new ArrayList<>();
    /**
     * Page index, 0 for all rates and 1 for plans, matching the order pages are added in
     * setupViews.
     */
    public static int selectedTab = 0;
    /**
     * Only read in this class: when true, onCreateView forces the plan page.
     */
    public static boolean pendingPlanTab = false;
    private View rootView;
    private Cursor cursor = null;
    private TextView allTab, planTab;
    private ViewPager viewPager;
    private RatePagerAdapter pagerAdapter;

    private AllCountryFragment allRatesFragment;
    private PlanCountryFragment planRatesFragment;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts refresh the list only
     * while resumed. Any exception from restarting the loader, such as when the fragment is no
     * longer attached, is ignored.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("devone", "Rate Fragment BroadcastReceived for action  : " + intent.getAction());
            if (intent.getAction().equals("package_list_action")) {
                Log.e("devone", "LIST Action Received!");
                try {
                    getLoaderManager().restartLoader(0, null, RateFragment.this);

                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * data is the cursor that loadCursor returned, handed over on the main thread.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        populatePackages(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public RateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_rate, container, false);

        // Posting defers initLoader until after onCreateView returns, by which time setupViews has
        // created planRatesFragment for populatePackages to call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().initLoader(0, null, RateFragment.this);
            }
        });
        if (pendingPlanTab) {
            selectedTab = 1;
        }
        setupViews();
        return rootView;

    }

    private void setupViews() {

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        ArrayList<Fragment> fragments = new ArrayList<>();


        allRatesFragment = new AllCountryFragment();
        allRatesFragment.selectedCountry = RateFragment.countryFilter;
        planRatesFragment = new PlanCountryFragment();

        allTab = (TextView) rootView.findViewById(R.id.all_tab);
        planTab = (TextView) rootView.findViewById(R.id.plan_tab);

        fragments.add(allRatesFragment);
        fragments.add(planRatesFragment);
        pagerAdapter = new RatePagerAdapter(fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectedTab);
        allTab.setOnClickListener(this);
        planTab.setOnClickListener(this);
        // With only two pages, this limit keeps both pages alive, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(4);

    }


    /**
     * Uses the child fragment manager because its pages are nested inside this fragment; getItem
     * returns the instances built in setupViews.
     */
    private class RatePagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments;

        public RatePagerAdapter(ArrayList<Fragment> fragments) {
            super(getChildFragmentManager());
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {

            return fragments.size();

        }
    }

    /**
     * The loader id and args are ignored; every load runs the same package query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {


        return new ContactCursorLoader(getActivity()) {

            @Override
            public Cursor loadCursor() {
                // The loaded cursor is stored in the field, not a local. populatePackages advances
                // the cursor it was handed, so a reload that replaces the field cannot stall it.
                try {
                    cursor = DataHelper.getInstance(getContext()).getPackages();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    Log.e("Number Row", " " + cursor.getCount());
                    registerContentObserver(cursor, DataHelper.packageTableUri);
                }
                return cursor;
            }

            // Delegating here makes the database query run on the loader's background thread.
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }
        };

    }


    public void populatePackages(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null) return;
        if (cursor.isClosed())
            return;
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // both lists end up empty.
        cursor.moveToFirst();

        int index = cursor.getColumnIndex("package_id");
        int nameIndex = cursor.getColumnIndex("package_name");
        int durationIndex = cursor.getColumnIndex("package_min");
        int totalValIndex = cursor.getColumnIndex("package_registration_value");
        int valIndex = cursor.getColumnIndex("package_value");
        int autoRenewIndex = cursor.getColumnIndex("auto_renew");
        int activationIndex = cursor.getColumnIndex("activation_date");
        int deActIndex = cursor.getColumnIndex("deactivation_date");
        int valdtIndex = cursor.getColumnIndex("period");

        packages.clear();
        countryNames.clear();
        while (!cursor.isAfterLast()) {

            String packId = cursor.getString(index);
            String packName = cursor.getString(nameIndex);
            // value reads package_registration_value and totalValue reads package_value, and they
            // are passed to RatePackage in that order.
            String value = cursor.getString(totalValIndex);
            String totalValue = cursor.getString(valIndex);
            String autoRenew = cursor.getString(autoRenewIndex);
            String activationTime = cursor.getString(activationIndex);
            String deActTime = cursor.getString(deActIndex);
            String validity = cursor.getString(valdtIndex);

            String[] parts = packName.split(" ");
            String packDuration = cursor.getString(durationIndex);
            Log.i("package-test", "packageDuration = " + packDuration);
            String countryName="";
            // "Special Offer" keeps its whole name. "India 100 min" takes the first word "india"
            // and scans Country.getAll for the first name containing it, ignoring case, such as
            // "India"; without a match the first word is kept as is. A name of only spaces splits
            // into no parts, so countryName stays "".
            if(packName.toLowerCase().contains("special")){
                countryName = packName;
            }else if (parts.length >= 1) {

                countryName = parts[0].trim();
                ArrayList<Country> countries = Country.getAll();

                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).getCountryName().toLowerCase().contains(countryName.toLowerCase())) {
                        countryName = countries.get(i).getCountryName();
                        break;
                    }

                }

            }
            Log.i("package-test", "countryName = " + countryName);
            try{
                // Integer.valueOf throws NumberFormatException for a non-numeric or null id or
                // duration; that row is then left out of packages but still counted in
                // countryNames.
                RatePackage pak = new RatePackage(Integer.valueOf(packId), packName, value, totalValue, autoRenew, activationTime, deActTime, validity, countryName.toLowerCase(), Integer.valueOf(packDuration));
                packages.add(pak);
            }catch (NumberFormatException e){
                Log.i("devtwo-app-test", "exception countries with plan");
            }

            countryNames.add(countryName.toLowerCase());

            cursor.moveToNext();
        }
        // The cursor is closed after reading, and the isClosed check at the top skips a cursor
        // delivered again after this.
        cursor.close();
        // planRatesFragment is null until setupViews has run, so the plan page is refreshed only
        // once views exist.
        if(planRatesFragment != null){
            planRatesFragment.loadPlanCountries();
        }



    }


    @Override
    public void onClick(View v) {
        Log.v("Tab id", v.getId() + "");
        switch (v.getId()) {

            case R.id.all_tab:
                selectedTab = 0;
                viewPager.setCurrentItem(0);
                break;
            case R.id.plan_tab:
                selectedTab = 1;
                viewPager.setCurrentItem(1);
                break;


        }

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("package_list_action");
        getActivity().registerReceiver(packageReceiver, filter);

        // The chosen page is applied once and then reset to 0, so a later resume opens the
        // all-rates page unless selectedTab is set again.
        if (viewPager != null) {
            viewPager.setCurrentItem(selectedTab);
            selectedTab = 0;
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that case is only printed.
        try {
            getActivity().unregisterReceiver(packageReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }
}
