/*
 * Shows the blocked contacts from DataHelper in a self-refreshing list. A loader queries the
 * blocked table and watches blockedContactsUri, so any change reported on that uri reloads the
 * query and the adapter swaps in the new cursor. The add button opens AddToGroupActivity in its
 * "blocked" mode, and each row's delete button removes that number from the table.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.AddToGroupActivity;

/**
 * The blocked contacts: the list, an add button (picks app users in AddToGroupActivity) and a
 * remove button per row.
 */
public class TikkiBlockedContactsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks {

    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_contacts);
        // The adapter starts with no cursor, so rows appear only once onLoadFinished swaps one in;
        // the false flag turns off the adapter's own requery and leaves refreshes to the loader.
        adapter = new CursorAdapter(this, null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Reuses the group picker's row layout, hiding its invite button and pictures and
                // showing the number and delete button that this list needs.
                View row = View.inflate(context, R.layout.add_to_group_row, null);
                row.findViewById(R.id.invite).setVisibility(View.GONE);
                row.findViewById(R.id.profile_images).setVisibility(View.GONE);
                row.findViewById(R.id.tvNumber).setVisibility(View.VISIBLE);
                row.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
                return row;
            }

            @Override
            public void bindView(View view, final Context context, Cursor cursor) {
                // The number is captured on each bind, so a recycled row's delete button removes
                // the contact the row currently shows, not the one it showed before.
                final String number = cursor.getString(cursor.getColumnIndex("number"));
                ((TextView) view.findViewById(R.id.tvName)).setText(cursor.getString(cursor.getColumnIndex("name")));
                ((TextView) view.findViewById(R.id.tvNumber)).setText(number);
                view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the database row is deleted here and the list is not touched; it
                        // updates only when the loader is told of the change through
                        // blockedContactsUri.
                        DataHelper.getInstance(context).deleteBlockedContact(number);
                    }
                });
            }
        };
        ((ListView) findViewById(R.id.blocked_list)).setAdapter(adapter);
        // Loader id 0; after a configuration change initLoader reuses the existing loader and its
        // cursor instead of querying again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Opens the picker with startActivity, not for a result, so picked users reach this list only
     * through the loader's reload.
     */
    public void onAddBlocked(View view) {
        startActivity(new Intent(this, AddToGroupActivity.class).putExtra("activity", "blocked"));
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(this) {
            @Override
            public Cursor loadCursor() {
                // A non-null cursor gets a content observer on blockedContactsUri so later changes
                // reload it; a null cursor is passed on as it is and leaves the list empty.
                Cursor cursor = DataHelper.getInstance(getContext()).getBlockedContacts(null);
                if (cursor != null) {
                    registerContentObserver(cursor, DataHelper.blockedContactsUri);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use the raw Loader type, so the result arrives as Object and is cast to
        // Cursor here.
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the cursor from the adapter so the list never reads from a cursor the loader is
        // about to release.
        adapter.swapCursor(null);
    }
}
