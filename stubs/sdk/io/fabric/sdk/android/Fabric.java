// Stand-in for Fabric's Fabric: starts the kits it is given. The only kit used is Twitter's, and the
// tweet composer needs no start-up (it only builds an intent), so there is nothing to do.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Initializes nothing, unlike Fabric, which starts each kit given.
     */
    public static void with(Context context, Kit... kits) {
    }
}
