package com.linkedin.platform.a;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable holder for a status code, response body text and location, convertible to and from
 * JSON.
 */
public class b {
    private final static String a = "b";
    // status code
    private final int b;
    // response data
    private final String c;
    // location
    private final String d;

    /**
     * Returns null when "responseData" is absent, because getString throws and the exception is
     * only logged. Missing "StatusCode" gives 0 and missing "Location" gives an empty string,
     * since the opt getters supply those defaults.
     */
    public static synchronized b a(JSONObject json) {
        b response = null;

        try {
            int statusCode = json.optInt("StatusCode");
            String location = json.optString("Location");
            String responseData = json.getString("responseData");
            response = new b(statusCode, responseData, location);
        } catch (JSONException e) {
            Log.d(a, e.getMessage());
        }

        return response;
    }

    public b(int statusCode, String responseData, String location) {
        super();
        this.b = statusCode;
        this.c = responseData;
        this.d = location;
    }

    /**
     * Writes the same three keys that the factory reads, so the output can be parsed back.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            json.put("StatusCode", this.b);
            json.put("responseData", this.c);
            json.put("Location", this.d);
        } catch (JSONException e) {
            Log.d(a, e.getMessage());
        }

        return json.toString();
    }
}
