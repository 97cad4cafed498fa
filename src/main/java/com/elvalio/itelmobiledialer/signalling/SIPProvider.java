package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.ivoipe.tikki.R;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * The app's signalling side: account registration, online status, signup and calls,
 * driven by the local broadcasts of the screens.
 */
public class SIPProvider {

    private static SIPProvider instance;

    public static String balance = "";
    public static String currencyCode = "";
    public static boolean registered = false;
    public static boolean smsSignupEnabled = false;

    /** Where the packets of a video call go; a video call sets them. */
    public static DatagramSocket videoSocket;
    public static InetSocketAddress videoRemoteAddress;

    public String billingUrl = "";

    public static synchronized SIPProvider getInstance() {
        if (instance == null) {
            instance = new SIPProvider();
        }
        return instance;
    }

    /** Starts the signalling side; RootActivity calls it when the app starts. */
    public void start(Context context) {
        billingUrl = context.getString(R.string.billing_url);
    }

    public void reset() {
        registered = false;
        balance = "";
        currencyCode = "";
    }
}
