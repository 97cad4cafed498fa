/*
 * Shows the SMS log rows for the number in numberField through loader 0, and sends new messages as
 * "send_sms" broadcasts to SIPProvider's receiver. The loader reads numberField only when it is
 * created, so every change of number needs restartLoader. That is why picking a contact and
 * sending both restart it. A sent message appears only after SIPProvider gets a successful reply
 * and writes the SMS log; the loader's cursor is tied to DataHelper.smsLogUri.
 */
package com.elvalio.itelmobiledialer.sms;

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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;

/**
 * The SMS conversation with one number (extra "number"; extra "message" fills the text field).
 * A message is sent through the signalling side and shows here once it is in the SMS log; the
 * recipient can be picked from the contacts.
 */
public class ShowSMSDetailsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks {

    /**
     * The recipient. It is read when sending and when the loader is created.
     */
    private EditText numberField;
    private EditText messageField;
    /**
     * Starts without a cursor; onLoadFinished and onLoaderReset swap cursors in and out.
     */
    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_details);
        numberField = (EditText) findViewById(R.id.sms_number);
        messageField = (EditText) findViewById(R.id.sms_message);
        numberField.setText(getIntent().getStringExtra("number"));
        messageField.setText(getIntent().getStringExtra("message"));
        // autoRequery is false; refreshing is left to the loader.
        adapter = new CursorAdapter(this, null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // A two-line row: the SMS content in text1, and its date and time in text2.
                return View.inflate(context, android.R.layout.simple_list_item_2, null);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndex("content")));
                ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.formatDateTime(context,
                        cursor.getLong(cursor.getColumnIndex("date")), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            }
        };
        ((ListView) findViewById(R.id.sms_list)).setAdapter(adapter);
        // Starts the loader with id 0, the same id that restartLoader uses later.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    public void onPickContact(View view) {
        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(new Intent(this, ContactSelectionActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes change nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            numberField.setText(data.getStringExtra("number"));
            // Restarted because the running loader still holds the previous number.
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    public void onSend(View view) {
        String number = numberField.getText().toString().trim();
        String message = messageField.getText().toString();
        // Nothing is sent when the number is empty or the message is only whitespace. A message
        // that passes is sent untrimmed.
        if (number.length() == 0 || message.trim().length() == 0) {
            return;
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_sms", number);
        intent.putExtra("sms_content", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The field is cleared as soon as the request is broadcast, without waiting for the
        // server's answer.
        messageField.setText("");
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Captured once, so this loader keeps showing this number until it is restarted.
        final String number = numberField.getText().toString().trim();
        return new ContactCursorLoader(this) {
            @Override
            public Cursor loadCursor() {
                Cursor cursor = DataHelper.getInstance(getContext()).getSmsLogsByNumber(number);
                // A null cursor is not registered and reaches onLoadFinished, which leaves the
                // list empty.
                if (cursor != null) {
                    registerContentObserver(cursor, DataHelper.smsLogUri);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // swapCursor leaves closing the previous cursor to the loader that produced it.
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it no longer uses one the loader is releasing.
        adapter.swapCursor(null);
    }
}
