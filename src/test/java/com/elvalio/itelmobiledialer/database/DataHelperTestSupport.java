package com.elvalio.itelmobiledialer.database;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support for the DataHelper tests: the phone's contacts as ContactsContract.PhoneLookup
 * answers them, and a count of the notified Uris.
 */
public class DataHelperTestSupport {

    /** How many times the Uri was notified so far. */
    static int notifications(Uri uri) {
        int count = 0;
        for (ShadowContentResolver.NotifiedUri notified
                : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris()) {
            if (notified.uri.equals(uri)) {
                count++;
            }
        }
        return count;
    }

    /** Registers the contacts provider; a lookup finds a contact whose number ends the one looked up. */
    static Contacts contacts() {
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    public static class Contacts extends ContentProvider {
        private final Map<String, String> names = new HashMap<String, String>();

        void add(String number, String name) {
            names.put(number, name);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map.Entry<String, String> contact : names.entrySet()) {
                if (uri.getLastPathSegment().endsWith(contact.getKey())) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        if (projection[i].equals(ContactsContract.PhoneLookup._ID)) {
                            row[i] = contact.getKey().length();
                        } else if (projection[i].equals(ContactsContract.PhoneLookup.LOOKUP_KEY)) {
                            row[i] = "lookup-" + contact.getKey();
                        } else {
                            row[i] = contact.getValue();
                        }
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
