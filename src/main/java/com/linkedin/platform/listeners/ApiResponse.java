/*
 * Immutable result holding a status code, a response data string and a location, converted from
 * and to JSON under the keys StatusCode, responseData and Location. toString writes those same
 * three keys, so its output has the shape buildApiResponse reads.
 */
package com.linkedin.platform.listeners;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    private final static String TAG = "b";
    // status code
    private final int statusCode;
    // response data
    private final String responseData;
    // location
    private final String location;

    public static synchronized ApiResponse buildApiResponse(JSONObject json) {
        ApiResponse response = null;

        try {
            int statusCode = json.optInt("StatusCode");
            String location = json.optString("Location");
            // Only responseData is required: a missing StatusCode or Location yields 0 or an empty
            // string, but a missing responseData throws, is logged, and the method returns null.
            String responseData = json.getString("responseData");
            response = new ApiResponse(statusCode, responseData, location);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return response;
    }

    public ApiResponse(int statusCode, String responseData, String location) {
        super();
        this.statusCode = statusCode;
        this.responseData = responseData;
        this.location = location;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            json.put("StatusCode", this.statusCode);
            json.put("responseData", this.responseData);
            json.put("Location", this.location);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return json.toString();
    }
}
