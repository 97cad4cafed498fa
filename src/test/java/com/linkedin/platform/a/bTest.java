package com.linkedin.platform.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bTest {

    @Test
    public void writtenResponseReadsBackToTheSameValues() throws Exception {
        String written = new b(201, "{\"id\":\"x1\"}", "http://127.0.0.1/people/x1").toString();
        b read = b.a(new JSONObject(written));
        assertEquals(written, read.toString());
        assertEquals(201, new JSONObject(read.toString()).getInt("StatusCode"));
    }

    @Test
    public void missingResponseDataGivesNullAndOtherKeysDefault() throws Exception {
        assertNull(b.a(new JSONObject("{\"StatusCode\":200,\"Location\":\"here\"}")));
        JSONObject read = new JSONObject(b.a(new JSONObject("{\"responseData\":\"ok\"}")).toString());
        assertEquals(0, read.getInt("StatusCode"));
        assertEquals("", read.getString("Location"));
    }
}
