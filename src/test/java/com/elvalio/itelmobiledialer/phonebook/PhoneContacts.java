/*
 * An in-memory SQLite database backs a content provider that Robolectric registers under the
 * contacts authority, so app code that queries contacts reads the rows a test inserts. add writes
 * one contacts row and one phones row per number, and phone_view joins each phone row to its
 * contact, giving data and phone-lookup queries the name, lookup key, starred flag and photo id.
 * query routes on the first path segment of the Uri. register must come before add or
 * deleteNumbers, because db is only created in onCreate during that setup.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test support: the phone's contacts, as the ContactsContract Uris the app reads answer them
 * (contacts with their filter, phone numbers, phone lookup; no photos). Numbers are kept as given.
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Null until onCreate runs inside register; add, deleteNumbers and query all go through it.
     */
    private SQLiteDatabase db;

    /** Registers an empty contacts provider for this test. */
    public static PhoneContacts register() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its numbers and returns its id. */
    public long add(String name, boolean starred, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The lookup key is built from the name, so two contacts with the same name share one key.
        contact.put("lookup", "lookup-" + name);
        // A contact added with no numbers, such as add("Carol", true), is still listed but flagged
        // 0 here and has no rows in phone_view.
        contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        contact.put("starred", starred ? 1 : 0);
        long id = db.insert("contacts", null, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("data1", number);
            // In the Phone data kind, data2 holds the number type, and 2 is TYPE_MOBILE, so every
            // number is stored as a mobile number.
            phone.put("data2", 2);
            db.insert("phones", null, phone);
        }
        return id;
    }

    /** Deletes the contact's numbers (as an edit on the phone would), keeping the contact listed. */
    public void deleteNumbers(long contactId) {
        // Only the phones rows go, so the contact keeps has_phone_number 1 and its place in
        // contact lists while data and lookup queries stop finding numbers for it.
        db.delete("phones", "contact_id = ?", new String[]{String.valueOf(contactId)});
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts(_id integer primary key, display_name text, lookup text, photo_id integer,"
                + " has_phone_number integer, starred integer)");
        db.execSQL("create table phones(_id integer primary key, contact_id integer, data1 text, data2 integer, data3 text)");
        // An inner join, so a contact with no numbers contributes no rows, and a contact with two
        // numbers contributes two.
        db.execSQL("create view phone_view as select phones.*, display_name, lookup, starred, photo_id from phones join contacts"
                + " on contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // This must be tested first, because the next check reads path.get(1), which would throw
        // on a one-segment path.
        if (path.get(0).equals("contacts") && path.size() == 1) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.get(0).equals("contacts") && path.get(1).equals("filter")) {
            // The name filter is a prefix match: the segment "Bo" becomes "Bo%" and matches "Bob",
            // and SQLite's LIKE ignores ASCII case.
            String where = "display_name like ?" + (selection == null ? "" : " and " + selection);
            // Only the pattern is bound, so the caller's selectionArgs are dropped and a caller's
            // selection must not contain ? placeholders.
            return db.query("contacts", projection, where, new String[]{path.get(2) + "%"}, null, null, sortOrder);
        }
        if (path.get(0).equals("data")) {
            // Further path segments are ignored, and the caller's selection is applied to the
            // joined view.
            return db.query("phone_view", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.get(0).equals("phone_lookup")) {
            // This branch needs a non-null projection; a requested _id is answered with the
            // contact's id, not the phone row's id.
            String[] columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                columns[i] = projection[i].equals("_id") ? "contact_id as _id" : projection[i];
            }
            // A row matches when the looked-up number ends with the stored text: "8805550101"
            // matches "5550101", while "+880 1711-000002" only matches a lookup that ends in
            // exactly those characters, spaces and hyphen included.
            return db.query("phone_view", columns, "? like '%' || data1", new String[]{path.get(1)}, null, null, null);
        }
        // Any other path, such as a photo request, gets a null cursor.
        return null;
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
