package com.linkedin.a.a;

/**
 * Holds generated integer resource ids; the values must match the app's compiled resources, so
 * they are not edited by hand.
 */
public final class a_2 {
    // string resource ids
    public static final class a_3 {
        public static final int update_linkedin_app_cancel = 2131690212;
        public static final int update_linkedin_app_download = 2131690213;
        public static final int update_linkedin_app_message = 2131690214;
        public static final int update_linkedin_app_title = 2131690215;
    }
}
