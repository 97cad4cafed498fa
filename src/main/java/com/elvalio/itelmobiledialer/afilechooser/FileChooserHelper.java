package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked file's Uri into a path on the device.
 */
public class FileChooserHelper {

    /** The file path of a file or media Uri, or null when it has none. */
    public static String getPath(Context context, Uri uri) {
        // A null Uri gives null rather than an exception, so callers can pass an unchecked result.
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Only the DATA column is asked for, so index 0 below is that column.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // This runs on every path, including the return from the row above, so the
                    // cursor never stays open.
                    cursor.close();
                }
            }
        }
        // Reached for other schemes, a null cursor, or a query with no rows.
        return null;
    }
}
