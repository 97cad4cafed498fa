/*
 * Writes one info line per user action to the Android log under a fixed tag, naming the screen by
 * its class's simple name.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Notes what the user did in the Android log.
 */
public class ActivityLogger {
    private static final String TAG = "ActivityLogger";

    public static void log(Context context, String message) {
        Log.i(TAG, context.getClass().getSimpleName() + " " + message);
    }

    public static void logRecharge(Context context, String username, String amount) {
        // The amount is logged exactly as the caller passes it.
        Log.i(TAG, username + " recharged " + amount + " from " + context.getClass().getSimpleName());
    }

    public static void logPackagePurchase(Context context, String username, double cost) {
        // cost goes through double's default text form, so a cost of 5 is logged as "5.0".
        Log.i(TAG, username + " bought a plan for " + cost + " from " + context.getClass().getSimpleName());
    }

    public static void logScreenOpen(Activity activity, String username) {
        Log.i(TAG, username + " opened " + activity.getClass().getSimpleName());
    }
}
