package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Whether the dialer's signalling side is up.
 */
public class PacketizerClock {

    /** True once the signalling side has been started and knows its server. */
    public static boolean isReady() {
        // Readiness rests only on a non-empty billing URL; nothing else about the signalling state
        // is checked.
        return SIPProvider.getInstance().billingUrl.length() > 0;
    }

    /** The user left the app's screens; the signalling side stays up, so nothing changes. */
    public static void onUserLeave() {
    }
}
