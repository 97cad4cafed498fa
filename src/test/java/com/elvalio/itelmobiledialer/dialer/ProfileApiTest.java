package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileApiTest {

    @Test
    public void fetchesTheProfileWithTheDigestOfTheNonceAndRefusesAWrongDigest() throws Exception {
        StandInServer.start();
        String url = "http://127.0.0.1:18080/billing/profilePictureHandler.do";
        String user = "8801711000001";
        // Both requests use this one nonce, so the refused request must not stop it from working
        // for the second one.
        String nonce = ProfileApi.getNonce(url, "getNonce", user).nonce;

        ProfileApi.ApiResponse refused = ProfileApi.sendProfileRequest("getProfileInfo", user, nonce,
                ProfileApi.computeDigest(nonce, user, "4712"), url);
        assertEquals(401, refused.status);

        ProfileApi.ApiResponse response = ProfileApi.sendProfileRequest("getProfileInfo", user, nonce,
                ProfileApi.computeDigest(nonce, user, "4711"), url);
        assertEquals(0, response.status);
        assertEquals("Ann Marie Lee ann@example.com", ProfileApi.ProfileData.name + " " + ProfileApi.ProfileData.email);
    }
}
