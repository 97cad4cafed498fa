/*
 * Lists the members of the call group that DataHelper stores, filters them by the search box and
 * lets each row delete its member. A switch stores "accept_group_calls_status_key" in the shared
 * "MobileDialer" preferences, off by default. One loader, id 0, fills a CursorAdapter. It starts
 * from a handler post after onCreate and is restarted on resume, on each change of the search text
 * and after each delete. searchFilter and cursor are shared fields, read and written by the
 * loader's background load and by the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.calllog.TikkiCallsTabActivity;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.ContactRecord;
import com.elvalio.itelmobiledialer.database.DataHelper;

import java.util.ArrayList;

/**
 * The LoaderCallbacks interface is used raw, so onLoadFinished receives an Object that is cast to
 * Cursor before it reaches the adapter.
 */
public class TikkiCallsGroupActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    SwitchCompat acceptCallsSwitch;
    ImageButton addToGroupButton;
    private EditText searchEditText = null;
    /**
     * The current filter, null when the box is empty. applySearch sets it and the background load
     * reads it.
     */
    String searchFilter;
    /**
     * Holds the cursor from the latest background load; it is returned by loadCursor and handed to
     * the adapter.
     */
    Cursor cursor;
    Context context;
    Handler handler;
    private SharedPreferences prefs;
    ListView numbersList;
    CallGroupAdapter adapter;
    public static ArrayList<ContactRecord> groupMembers = new ArrayList<>();

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tikki_calls_group);
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        searchEditText = (EditText) findViewById(R.id.searchText);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        acceptCallsSwitch = (SwitchCompat) findViewById(R.id.switch_accept_call_status);
        // The listener is attached before the stored value is applied below. If the switch's
        // layout state differs from the stored value, setChecked fires the listener and writes the
        // same value back.
        acceptCallsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("accept_group_calls_status_key", true).apply();
                } else {
                    prefs.edit().putBoolean("accept_group_calls_status_key", false).apply();
                }
            }
        });

        if (prefs.getBoolean("accept_group_calls_status_key", false) == true) {
            acceptCallsSwitch.setChecked(true);
        } else {
            acceptCallsSwitch.setChecked(false);
        }

        addToGroupButton = (ImageButton) findViewById(R.id.add_to_group);
        addToGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TikkiCallsGroupActivity.this, AddToGroupActivity.class);
                startActivity(intent);
            }
        });

        context = this;
        handler = new Handler();
        // initLoader is posted rather than called directly, so it runs after onCreate has created
        // the adapter and the list that onLoadFinished writes into.
        scheduleLoaderStart();
        numbersList = (ListView) findViewById(R.id.call_group_numbers);
        // The adapter starts with no cursor, so the list stays empty until the first load
        // finishes.
        adapter = new CallGroupAdapter(context, null);

        numbersList.setAdapter(adapter);

        ImageView dialPad = (ImageView) findViewById(R.id.dial_pad);
        dialPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ITelMobileDialerGUI.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting on every resume reloads the group, so members added in AddToGroupActivity
        // show up on return. If this runs before the runnable posted by scheduleLoaderStart,
        // initLoader then finds loader 0 already present and reuses it.
        if (adapter != null){
            getSupportLoaderManager().restartLoader(0, null, TikkiCallsGroupActivity.this);
        }
    }

    private void scheduleLoaderStart() {
        handler.post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                getSupportLoaderManager().initLoader(0, null, TikkiCallsGroupActivity.this);
            }
        });
    }

    /**
     * Back does not finish this activity; it asks the hosting tab activity to show its recent tab.
     */
    @Override
    public void onBackPressed() {
        returnToTabs();
    }

    /**
     * Requires this activity to be embedded in a TikkiCallsTabActivity: getParent() is null for a
     * standalone activity, and any other parent type fails the cast.
     */
    public void returnToTabs() {
        ((TikkiCallsTabActivity) getParent()).showRecentTab();
    }

    /**
     * Ignores id and args; every load queries the call group with the filter current when the load
     * runs.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ContactCursorLoader cursorLoader = new ContactCursorLoader(context) {
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                try {
                    // searchFilter is read here on the loader's background thread. On SQLException
                    // the field is left as it was, so the previous load's cursor, or null on the
                    // first load, is returned.
                    cursor = DataHelper.getInstance(getContext()).searchCallGroupMembers(searchFilter);

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // For a SQLite cursor, getCount runs the query now, on the background thread,
                // instead of later when the list first draws.
                if (cursor != null) {
                    cursor.getCount();
                    // Watches callGroupUri, so changes published there trigger a reload.
                    registerContentObserver(cursor, DataHelper.callGroupUri);
                }

                return cursor;
            }
        };

        return cursorLoader;
    }

    /**
     * Treats an empty box as no filter and restarts the loader only when the filter really
     * changes; it always returns true. For example, null then "" gives no restart, "ab" then "ab"
     * gives no restart, and "ab" then "abc" restarts the loader.
     */
    public boolean applySearch(String search) {
        if (TextUtils.isEmpty(search)) {
            search = null;
        }

        if (searchFilter == null && search == null) {
            return true;
        }

        if (searchFilter != null && searchFilter.equals(search)) {
            return true;
        }

        searchFilter = search;
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    /**
     * swapCursor installs the new rows and returns the old cursor without closing it. Setting the
     * adapter again makes the list rebind from the top.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        numbersList.setAdapter(adapter);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Drops the adapter's reference so it no longer reads a cursor the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    /**
     * Binds each call-group row into the shared add_to_group_row layout, turning it into a name,
     * number and delete row.
     */
    private class CallGroupAdapter extends CursorAdapter {

        private ArrayList<Long> selectedIds = null;
        Context context;
        Handler handler = new Handler();

        public CallGroupAdapter(Context context, Cursor cursor) {
            // autoRequery is false: the adapter does not refresh on its own, and new data arrives
            // only through loader restarts.
            super(context, cursor, false);
            this.context = context;
            this.selectedIds = new ArrayList<>();
        }

        /**
         * Reads the row's "name" and "number" columns, shows both, and hides the profile images
         * and the invite checkbox, which this screen does not use.
         */
        private void bindRow(ViewHolder holder, Cursor cursor) {
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final String number = cursor.getString(cursor.getColumnIndex("number"));
            cursor.getLong(cursor.getColumnIndex("_id"));

            holder.nameView.setText(name);
            holder.numberView.setText(number);
            holder.numberView.setVisibility(View.VISIBLE);
            holder.profileImagesLayout.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.inviteCheck.setVisibility(View.GONE);

            // The number is captured per row. A click deletes the group member with that number
            // and restarts the loader so the list shows the change.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataHelper.getInstance(context).deleteCallGroupMember(number);
                    getSupportLoaderManager().restartLoader(0, null, TikkiCallsGroupActivity.this);
                }
            });
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            bindRow(holder, cursor);
        }

        /**
         * Returning false tells ListView that some rows may be disabled, which changes how it
         * draws dividers. isEnabled is not overridden, so each row still reports itself enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Inflates a row with a null parent, so the row root's layout_ attributes are dropped and
         * ListView supplies default layout params. Each child view is looked up once, and the
         * holder is stored in the tag for bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.add_to_group_row, null);
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tvName);
            holder.numberView = (TextView) view.findViewById(R.id.tvNumber);
            holder.inviteCheck = (CheckBox) view.findViewById(R.id.invite);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.initialView = (TextView) view.findViewById(R.id.name_initial);
            holder.deleteButton = (TextView) view.findViewById(R.id.delete_button);
            holder.profileImagesLayout = (LinearLayout) view.findViewById(R.id.profile_images);
            holder.rootView = view;
            view.setTag(holder);
            return view;
        }
    }


    /**
     * Caches a row's child views so bindView can skip findViewById on recycled rows.
     */
    static class ViewHolder {
        TextView nameView;
        TextView initialView;
        ImageView contactImage;
        TextView numberView;
        CheckBox inviteCheck;
        TextView deleteButton;
        LinearLayout profileImagesLayout;
        View rootView;
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            applySearch(searchEditText.getText().toString());
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable text) {
        }
    }
}
