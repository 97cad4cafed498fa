/*
 * Shows every country from Country.getAll() in a searchable list and turns a chosen row into a
 * Bundle holding its name, row position and Country object. When the fragment's "activity"
 * argument is "buy_credit", the Bundle goes to the hosting CountryPickActivity. Otherwise it opens
 * TikkiRateDetailsPage for a result, and an OK result is passed on to the hosting RateActivity.
 * The static selectedCountry lets a caller preselect a country, which onCreate dispatches the same
 * way before any view exists. Search text goes to CountryListAdapter.filter, which edits the
 * countries list in place.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class AllCountryFragment extends Fragment {
    ArrayList<Country> countries;
    ListView countryList;
    EditText searchText;
    CountryListAdapter adapter;
    /**
     * Shared with PlanCountryFragment, which starts the details page with this same code, so both
     * onActivityResult checks compare against one value.
     */
    public static int requestCode = 100;
    /**
     * Empty means no preselection; any other value is looked up by name in onCreate and dispatched
     * at once.
     */
    public static String selectedCountry = "";
    String originActivity = "";
    View rootView;

    public AllCountryFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_all_country, container, false);
        if (countries == null) {
            countries = Country.getAll();
        }

        Log.e("Countries ",String.valueOf(countries.size()));
        Bundle bundle = getArguments();
        if(bundle != null){
            String origin = bundle.getString("activity");
            Log.e("All_country",String.valueOf(origin));
            if(origin != null)
                originActivity = origin.trim();
        }

        countryList = (ListView) rootView.findViewById(R.id.country_list);
        // The adapter keeps this very list as its displayed list, so filtering shrinks countries
        // itself and countries.get(position) below always matches the tapped row; e.g. after a
        // search that leaves three matches, position 0 is the first match, not the first country
        // overall.
        adapter = new CountryListAdapter(countries, getActivity());
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("name",countries.get(position).getCountryName());
                // The stored id is the position in the filtered list, not in the full country
                // list.
                bundle.putLong("_id", position);
                bundle.putSerializable("countryData", countries.get(position));
                if(originActivity.equals("buy_credit")){
                    ((CountryPickActivity)getActivity()).onCountrySelected(bundle);
                }
                else {
                    Intent intent = new Intent(getActivity(), TikkiRateDetailsPage.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, requestCode);

                }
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
    public void onResume(){
        Log.e("I am Onresume","..");
        // Resets the list to all countries; clearing the search box then fires onTextChanged,
        // which filters with the empty string again.
        if(adapter != null){
            adapter.filter("");
        }
        searchText.setText("");
        super.onResume();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Log.e("masud","all country!!"+requestCode);
        // The parameter shadows the static field, so this.requestCode is needed to read the shared
        // code. The host must be a RateActivity here, or the cast throws.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            ((RateActivity) getActivity()).onRateDetailsResult();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        countries = Country.getAll();

        // This runs before onCreateView, so the "activity" argument is read here already.
        if(getArguments() != null && getArguments().getString("activity") != null)
            originActivity = getArguments().getString("activity").trim();
        if(!selectedCountry.equals("")){
            Country country = new Country();
            // The index is used on the list just loaded by Country.getAll(), so it must follow
            // that same order; -1 means no match and nothing is dispatched.
            int position =country.getPositionFromName(selectedCountry);
            Log.e("masud","all countries  name "+selectedCountry+" position "+position);
            if(position!=-1){
                Bundle bundle = new Bundle();
                bundle.putString("name",countries.get(position).getCountryName());
                bundle.putLong("_id", position);
                bundle.putSerializable("countryData", countries.get(position));
                if(originActivity.equals("buy_credit")){
                    ((CountryPickActivity)getActivity()).onCountrySelected(bundle);
                }
                else {
                    Intent intent = new Intent(getActivity(), TikkiRateDetailsPage.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, requestCode);

                }
            }
        }
    }
}
