package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.database.ContactRecord;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Names, numbers and photos of the phone's contacts.
 */
public class ContactPhotoUtil {

    /** The photo of the phone owner's own profile, or null. */
    public static Uri getPhotoUri(Context context) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.PHOTO_URI}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // moveToFirst is false when there is no profile row; the URI is null when the profile
            // has no photo.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.parse(cursor.getString(0));
            }
            return null;
        } finally {
            // The cursor is closed on every path, the returns included.
            cursor.close();
        }
    }

    /** The name of the contact that owns the number, or null when no contact has it. */
    public static String lookupDisplayName(Context context, String number) {
        return ContactUtil.getContactName(context, number);
    }

    /** The contact's first phone number, or "" when it has none. */
    public static String getPhoneNumber(Context context, long contactId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)}, null);
            // Only the first row is used, in the provider's default order, so a contact with
            // several numbers yields just one.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /** The photo of the contact with this lookup key, or null when it has none. */
    public static Bitmap loadContactPhoto(Context context, String lookupKey) {
        try {
            // lookupContact turns the lookup key into the contact's current URI, or null when no
            // contact matches.
            Uri contactUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(),
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
            return contactUri == null ? null : decodePhoto(context, contactUri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The photo of the contact with this id, or null when it has none. */
    public static Bitmap loadContactPhoto(Context context, long contactId) {
        // There is no try here; decodePhoto catches its own failures and returns null.
        return decodePhoto(context, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
    }

    private static Bitmap decodePhoto(Context context, Uri contactUri) {
        try {
            // The two-argument form opens the contact's small photo, and returns null when the
            // contact has none.
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            if (input == null) {
                return null;
            }
            try {
                // decodeStream returns null for data it cannot decode.
                return BitmapFactory.decodeStream(input);
            } finally {
                // The stream is closed even when decoding fails.
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Each phone number of the contact with its name, type and label; empty when it has none. */
    public static ArrayList<ContactRecord> getPhoneNumbers(Context context, String contactId) {
        ArrayList<ContactRecord> records = new ArrayList<ContactRecord>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        // A null cursor gives the same empty list as a contact without numbers.
        if (cursor == null) {
            return records;
        }
        try {
            while (cursor.moveToNext()) {
                ContactRecord record = new ContactRecord();
                // contactId must be numeric. Otherwise parseInt throws at the first row, after the
                // finally block closes the cursor.
                record.contactId = Integer.parseInt(contactId);
                record.name = cursor.getString(0);
                record.number = cursor.getString(1);
                record.type = cursor.getInt(2);
                record.label = cursor.getString(3);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
