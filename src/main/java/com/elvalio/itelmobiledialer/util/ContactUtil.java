package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Looks up the phone's contact that owns a number.
 */
public class ContactUtil {

    /** The contact's display name, or null when no contact has the number. */
    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /** The contact's id, or 0 when no contact has the number. */
    public static long getContactId(Context context, String number) {
        String id = lookup(context, number, PhoneLookup._ID);
        // A missing contact comes back as 0 rather than null, because the return type is a
        // primitive long.
        return id == null ? 0 : Long.parseLong(id);
    }

    /** The contact's lookup key, or null when no contact has the number. */
    public static String getLookupKey(Context context, String number) {
        return lookup(context, number, PhoneLookup.LOOKUP_KEY);
    }

    private static String lookup(Context context, String number, String column) {
        // Uri.encode keeps characters such as '#' or '/' in the number from breaking the path
        // segment of the filter URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row counts, so when several contacts share the number, the
                // provider's first one wins.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any failure, such as a missing contacts permission, ends as null, the same as a
            // miss.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
