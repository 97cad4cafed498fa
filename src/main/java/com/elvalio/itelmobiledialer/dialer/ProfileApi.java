package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.rate.PackageInfo;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The profile calls of the billing server's profilePictureHandler.do: a nonce first, then the
 * request with the digest of nonce + user + password. Replies are JSON with "status" (0 done).
 */
public class ProfileApi {

    public static class ApiResponse {
        /**
         * The status stays -1 until a reply has been parsed.
         */
        public int status = -1;
        public String nonce;
    }

    /** The profile of the last good getProfileInfo. */
    public static class ProfileData {
        public static String name;
        public static String email;
    }

    public static ApiResponse getNonce(String baseUrl, String action, String username) throws Exception {
        // The "?" is added only when the base lacks it: "profilePictureHandler.do" becomes
        // "profilePictureHandler.do?action=a&user=u".
        return send(baseUrl + (baseUrl.endsWith("?") ? "" : "?") + "action=" + action + "&user=" + username);
    }

    public static String computeDigest(String nonce, String username, String password) {
        // The argument order nonce, username, password must match what the server digests.
        return PackageInfo.computeMd5(nonce, username, password);
    }

    public static ApiResponse sendProfileRequest(String action, String username, String nonce, String digest,
                                                 String baseUrl) throws Exception {
        // Here the "password" parameter carries the digest, and a "?" is always added.
        return send(baseUrl + "?action=" + action + "&user=" + username + "&nonce=" + nonce + "&password=" + digest);
    }

    private static ApiResponse send(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect and read limits are 20 seconds each, so one call can wait about 40 seconds
        // in total.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        StringBuilder builder = new StringBuilder();
        try {
            // For an HTTP error status, getInputStream throws, and the caller gets that exception
            // rather than a status.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } finally {
            // The connection is released on failure too.
            connection.disconnect();
        }
        // Lines are joined without newlines; a body that is not JSON throws a JSONException to the
        // caller.
        JSONObject reply = new JSONObject(builder.toString().trim());
        ApiResponse response = new ApiResponse();
        // A reply without "status" throws here.
        response.status = reply.getInt("status");
        response.nonce = reply.has("nonce") ? reply.getString("nonce") : null;
        // ProfileData changes only on a successful reply that carries a profile; nonce replies
        // leave it alone.
        if (response.status == 0 && reply.has("name")) {
            // a missing value comes as the text "null", which the profile screen shows as empty
            ProfileData.name = reply.optString("name");
            ProfileData.email = reply.optString("email");
        }
        return response;
    }
}
