/*
 * Small HTTP helpers: one turns off keep-alive only below SDK level 8, and the other builds a
 * form-encoded query string.
 */
package com.elvalio.itelmobiledialer.rate;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {
    public static void disableKeepAliveOnOldDevices() {
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static String encodeParams(Map<String, String> params, String logTag) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        if (params != null) {
            boolean firstParam = true;
            // Pairs follow the map's key order, and only values are UTF-8 encoded, so {a="x y",
            // b="1&2"} gives a=x+y&b=1%262. A null map gives an empty string, and a null value
            // makes encode throw.
            for (String paramName : params.keySet()) {
                Log.d(logTag!=null?logTag:"URLParameters", "key: " + paramName
                        + " value: " + params.get(paramName));

                if (!firstParam) {
                    encodedParams.append('&');
                }

                encodedParams.append(paramName);
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(params.get(paramName), "UTF-8"));

                firstParam = false;
            }
        }
        return encodedParams.toString();
    }
}
