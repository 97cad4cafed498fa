package com.elvalio.itelmobiledialer.database;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Test support for the DataHelper tests: a count of the notified Uris. */
public class DataHelperTestSupport {

    /** How many times the Uri was notified so far. */
    static int notifications(Uri uri) {
        // Each notifyChange is recorded as its own entry, so a Uri notified three times counts 3,
        // not 1.
        int count = 0;
        for (ShadowContentResolver.NotifiedUri notified
                : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris()) {
            // Uri equality compares the whole Uri, so a child Uri with an extra path segment is
            // not counted.
            if (notified.uri.equals(uri)) {
                count++;
            }
        }
        return count;
    }
}
