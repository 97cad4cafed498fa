/*
 * Shows CountryFlags.countryNames in a plain one-line list, in table order, so a list position is
 * also the array index. A tap returns RESULT_OK with that name and closes the screen.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks a country from the app's country table; returns its name as "CountryName".
 */
public class CountrySelectionActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, CountryFlags.countryNames));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Leaving with Back sets no result, so the caller gets the default RESULT_CANCELED and no
        // "CountryName" extra.
        setResult(RESULT_OK, new Intent().putExtra("CountryName", CountryFlags.countryNames[position]));
        finish();
    }
}
