package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: starts the signalling side and routes to the welcome flow or the main screen.
 */
public class RootActivity extends Activity {

    public static boolean loggedIn = false;
    public static boolean isGetReferralApiCallFromRootActivity = false;
    public static ArrayList<String> creditItems = new ArrayList<String>();
    public static Map<String, Double> mobileRateCache = new HashMap<String, Double>();
    public static Map<String, Double> messageRateCache = new HashMap<String, Double>();
    public static Map<String, Double> landlineRateCache = new HashMap<String, Double>();
}
