/*
 * Shows the call log rows that DataHelper.getAllCallLogs(100) returns in a list, loaded off the
 * main thread by a ContactCursorLoader that queries again whenever DataHelper.callLogUri is
 * notified. The loader hands each new cursor to the adapter in onLoadFinished and takes it back in
 * onLoaderReset. Each row shows a name looked up once per number and kept in the shared
 * CallLogCache.nameCache, then the number and the call's date and time. A tap opens the dial pad
 * with the row's number, and every resume broadcasts "calls_tab_intent" with the
 * "reset_missed_call_notification" extra.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.util.ContactUtil;

/**
 * The "Recent Calls" tab: the call log, newest first; a tap dials the number. Showing it clears
 * the missed-call badge.
 */
public class CallLogActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks {

    private CallLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        ListView list = (ListView) findViewById(R.id.call_log_list);
        // The adapter starts with no cursor, so the list stays empty until the loader delivers its
        // first result.
        adapter = new CallLogAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem returns the shared cursor moved to that position, so
                // reading "number" gives the tapped row's number.
                Cursor cursor = (Cursor) adapter.getItem(position);
                Intent intent = new Intent(CallLogActivity.this, ITelMobileDialerGUI.class);
                // ITelMobileDialerGUI puts a "dialnumber" extra into its number field, both on a
                // fresh start and in onNewIntent.
                intent.putExtra("dialnumber", cursor.getString(cursor.getColumnIndex("number")));
                startActivity(intent);
            }
        });
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is sent on every resume, not only on create, so coming back to the tab sends the
        // reset again.
        Intent intent = new Intent("calls_tab_intent");
        intent.putExtra("reset_missed_call_notification", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(this) {
            @Override
            public Cursor loadCursor() {
                // Runs on the loader's background thread, because ContactCursorLoader calls
                // loadCursor from loadInBackground.
                Cursor cursor = DataHelper.getInstance(getContext()).getAllCallLogs(100);
                if (cursor != null) {
                    // A null cursor is returned without registering, since the registration calls
                    // methods on the cursor; while a cursor is registered, a notification on
                    // callLogUri forces a reload.
                    registerContentObserver(cursor, DataHelper.callLogUri);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // swapCursor does not close the previous cursor; ContactCursorLoader.deliverResult closes
        // it once the new one is handed over.
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The adapter lets go of the cursor here because the loader's onReset closes it right
        // after.
        adapter.swapCursor(null);
    }

    private static class CallLogAdapter extends CursorAdapter {

        CallLogAdapter(Context context) {
            // No cursor and flag false: no auto-requery, so fresh data comes only through the
            // loader.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, R.layout.call_log_row, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String number = cursor.getString(cursor.getColumnIndex("number"));
            // The cache is static, so names outlive this screen; a number with no contact stores
            // itself, so the lookup is not repeated for it either.
            if (!CallLogCache.nameCache.containsKey(number)) {
                String name = ContactUtil.getContactName(context, number);
                CallLogCache.nameCache.put(number, name == null ? number : name);
            }
            ((TextView) view.findViewById(R.id.call_log_name)).setText(CallLogCache.nameCache.get(number));
            // The stored date is read as epoch milliseconds and shown with both date and time.
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            ((TextView) view.findViewById(R.id.call_log_details)).setText(number + "  "
                    + DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
    }
}
