/*
 * Checks ApiResponse against JSON. toString writes JSON that buildApiResponse reads back to the
 * same string, with StatusCode kept. JSON without responseData gives null. JSON with only
 * responseData gives StatusCode 0 and an empty Location.
 */
package com.linkedin.platform.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

    @Test
    public void writtenResponseReadsBackToTheSameValues() throws Exception {
        String written = new ApiResponse(201, "{\"id\":\"x1\"}", "http://127.0.0.1/people/x1").toString();
        ApiResponse read = ApiResponse.buildApiResponse(new JSONObject(written));
        // Comparing the two strings checks status, body and location at once.
        assertEquals(written, read.toString());
        assertEquals(201, new JSONObject(read.toString()).getInt("StatusCode"));
    }

    @Test
    public void missingResponseDataGivesNullAndOtherKeysDefault() throws Exception {
        // StatusCode and Location alone are not enough: without responseData nothing is built.
        assertNull(ApiResponse.buildApiResponse(new JSONObject("{\"StatusCode\":200,\"Location\":\"here\"}")));
        JSONObject read = new JSONObject(ApiResponse.buildApiResponse(new JSONObject("{\"responseData\":\"ok\"}")).toString());
        assertEquals(0, read.getInt("StatusCode"));
        assertEquals("", read.getString("Location"));
    }
}
