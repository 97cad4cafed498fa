package com.linkedin.android.mobilesdk;

/**
 * Holds generated integer resource ids; the values must match the app's compiled resources, so
 * they are not edited by hand.
 */
public final class R {
    // string resource ids
    public static final class string {
        public static final int update_linkedin_app_cancel = 2131690212;
        public static final int update_linkedin_app_download = 2131690213;
        public static final int update_linkedin_app_message = 2131690214;
        public static final int update_linkedin_app_title = 2131690215;
    }
}
