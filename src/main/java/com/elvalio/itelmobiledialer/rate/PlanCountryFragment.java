/*
 * Lists only the countries whose lowercased names appear in RateFragment.countryNames, with search
 * filtering through CountryListAdapter. onCreateView builds a first list, and every onResume
 * rebuilds it, adding one entry at the top for each distinct package plan name containing
 * "special". A tapped row opens TikkiRateDetailsPage under AllCountryFragment's request code, and
 * an OK result is forwarded to the hosting RateActivity. While RateFragment.pendingPlanTab is set,
 * onResume skips showing the list and opens the first special entry directly.
 */
package com.elvalio.itelmobiledialer.rate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ivoipe.tikki.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PlanCountryFragment extends Fragment {
    /**
     * Shared with the adapter as its displayed list, so search filtering edits it in place and
     * click positions index the visible rows.
     */
    ArrayList<Country> planCountries;
    ListView countryList;
    EditText searchText;
    CountryListAdapter adapter;
    View rootView;

    public PlanCountryFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_all_country, container, false);

        ArrayList<Country> countries;
        planCountries = new ArrayList<>();

        // get all countries
        countries = Country.getAll();

        // match with the plan countries and assign them in planCountries
        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            if (RateFragment.countryNames.contains(country.getCountryName().toLowerCase()))
                planCountries.add(country);
        }
        Log.e("Countries!! ", String.valueOf(planCountries.size()));
        countryList = (ListView) rootView.findViewById(R.id.country_list);
        adapter = new CountryListAdapter(planCountries, getActivity());
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("name", planCountries.get(position).getCountryName());
                bundle.putLong("_id", position);
                bundle.putSerializable("countryData", planCountries.get(position));
                Intent intent = new Intent(getActivity(), TikkiRateDetailsPage.class);
                intent.putExtras(bundle);
                // Uses AllCountryFragment's code so the result check below matches the same value.
                startActivityForResult(intent, AllCountryFragment.requestCode);
            }
        });
        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                adapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume is calling", "..");
        // Runs after onCreateView, so rootView exists; it also runs again each time the details
        // page closes.
        loadPlanCountries();
    }

    public void loadPlanCountries() {
        Log.e("masud", "countries wth plan!");
        // Any exception in the rebuild, such as a null planName, is caught and ignored, stopping
        // the rebuild where it failed.
        try {
            ArrayList<Country> countries;


            if (planCountries == null) {
                planCountries = new ArrayList<>();
            } else {
                // Cleared in place rather than replaced, so the current adapter and click handler
                // keep pointing at the same list.
                planCountries.clear();
            }


            // get all countries
            countries = Country.getAll();

            // match with the plan countries and assign them in planCountries
            for (int i = 0; i < countries.size(); i++) {
                Country country = countries.get(i);
                if (RateFragment.countryNames.contains(country.getCountryName().toLowerCase())) {
                    planCountries.add(country);
                }

            }
            Log.e("Countries with paln!!! ", String.valueOf(planCountries.size()));

            // The set drops duplicate plan names, so two packages with the same name give one
            // entry; the match on "special" ignores case but the set does not.
            Set<String> planSet= new HashSet<>();

            for(int i=0; i<RateFragment.packages.size(); i++){
                RatePackage ratePackage = RateFragment.packages.get(i);
                if(ratePackage.planName.toLowerCase().contains("special"))
                    planSet.add(ratePackage.planName);
                Log.e("special-test", ratePackage.id + " plan "+ ratePackage.planName);
            }

            for(String planName: planSet){
                Country specialCountry = new Country(planName,"","");
                // Each entry goes in at index 0; HashSet order is unspecified, so the order of
                // several special rows is too.
                planCountries.add(0, specialCountry);
            }

            // If no entry contains "special", the flag stays set and neither the list nor the
            // adapter is replaced.
            if (RateFragment.pendingPlanTab) {
                Bundle bundle = new Bundle();
                for (int i = 0; i < planCountries.size(); i++) {
                    if (planCountries.get(i).getCountryName().toLowerCase().contains("special")) {
                        bundle.putString("name", planCountries.get(i).getCountryName());
                        bundle.putLong("_id", i);
                        bundle.putSerializable("countryData", planCountries.get(i));
                        Intent intent = new Intent(getActivity(), TikkiRateDetailsPage.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, AllCountryFragment.requestCode);
                        RateFragment.pendingPlanTab = false;
                        break;
                    }
                }
            } else {
                countryList = (ListView) rootView.findViewById(R.id.country_list);
                // A new adapter takes a new snapshot of the rebuilt list, so filtering works from
                // the current plans.
                adapter = new CountryListAdapter(planCountries, getActivity());
                countryList.setAdapter(adapter);
            }

        } catch (Exception exception) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Log.e("masud", "plan country!!" + requestCode);
        if (requestCode == AllCountryFragment.requestCode && resultCode == Activity.RESULT_OK) {
            ((RateActivity) getActivity()).onRateDetailsResult();
        }
    }
}
