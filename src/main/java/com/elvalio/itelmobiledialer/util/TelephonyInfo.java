/*
 * Gathers the SIM numbers from the active subscriptions and falls back to the TelephonyManager
 * line number. Callers get either a non-empty list or null, never an empty list.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the device's SIM cards.
 */
public class TelephonyInfo {

    private final Context context;

    private TelephonyInfo(Context context) {
        this.context = context;
    }

    public static TelephonyInfo getInstance(Context context) {
        // Each call makes a new instance. It keeps the application context, so it does not hold on
        // to an activity.
        return new TelephonyInfo(context.getApplicationContext());
    }

    /** The numbers the SIM cards know, or null when none tells its number. */
    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // This list can be null; the loop is then skipped and the fallback below decides.
        List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptions != null) {
            for (SubscriptionInfo info : subscriptions) {
                String number = info.getNumber();
                // Empty and repeated numbers are dropped; two subscriptions that report the same
                // number give one entry.
                if (number != null && number.length() > 0 && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        // The fallback runs only when no subscription reported a number.
        if (numbers.isEmpty()) {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            if (number != null && number.length() > 0) {
                numbers.add(number);
            }
        }
        return numbers.isEmpty() ? null : numbers;
    }
}
