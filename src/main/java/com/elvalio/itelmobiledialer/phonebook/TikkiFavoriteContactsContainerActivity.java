/*
 * Lists the phone's starred contacts that have a number, using a CursorLoader on the contacts
 * provider that feeds a SimpleCursorAdapter showing each display name. A tap turns the row id into
 * a phone number through ContactPhotoUtil and opens ITelMobileDialerGUI with it as "dialnumber".
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;

/**
 * The "Favorite Contacts" tab: the phone's starred contacts that have a number; a tap dials.
 */
public class TikkiFavoriteContactsContainerActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_contacts);
        ListView list = (ListView) findViewById(R.id.favorite_list);
        // Starts with no cursor; CursorAdapter needs the _ID column that the loader projects, and
        // flags 0 leave requerying to the loader.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TikkiFavoriteContactsContainerActivity.this, ITelMobileDialerGUI.class);
                // In a cursor-backed list the id passed to onItemClick is the row's _ID, here the
                // contact id.
                intent.putExtra("dialnumber", ContactPhotoUtil.getPhoneNumber(TikkiFavoriteContactsContainerActivity.this, id));
                startActivity(intent);
            }
        });
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps only starred contacts with at least one number, sorted by display name in the
        // device locale's order; CursorLoader watches the provider and reloads when contacts
        // change.
        return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.STARRED + "=1 AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor before the loader closes it.
        adapter.swapCursor(null);
    }
}
