// Stand-in for the Facebook SDK's FacebookSdk: the start-up call. The stand-ins need no app id and
// no server, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
