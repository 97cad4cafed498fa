package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The account screen: number, balance and the entries to the account's screens.
 */
public class MyTikkiActivity extends Activity {

    public static boolean refreshNeeded = false;
    public static boolean planRefreshPending = false;
    public static boolean accountChanged = false;
    public static boolean profileChanged = false;
    public static boolean numberChanged = false;

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
