package com.elvalio.itelmobiledialer.util;

/**
 * Facts about this build of the app.
 */
public class AppInfo {

    /** The manifest's android:versionName. */
    public static String versionNumber = "1.0";
}
