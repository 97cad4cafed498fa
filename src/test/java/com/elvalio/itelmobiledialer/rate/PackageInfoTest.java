/*
 * Checks how PackageInfo parses plan replies from the server. parseSecondJsonPackages turns one
 * offered plan into one entry, using packageMins as the duration and totalPackageValue as both the
 * total and the package value. isResponseOk and both parsers return false on a non-zero status, a
 * non-JSON body or an empty one. A bare status of "0" counts as ok, the second parser rejects a
 * plan without validityPeriod, and the first parser rejects a plan of this shape.
 */
package com.elvalio.itelmobiledialer.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoTest {

    /**
     * Every field, numbers included, is a JSON string, and both dates are empty.
     */
    private static final String PLAN = "{\"packageID\":\"7\",\"packageName\":\"India 200\",\"packageMins\":\"200\","
            + "\"totalPackageValue\":\"3.5\",\"autoRenew\":\"0\",\"activationDate\":\"\",\"deActivationDate\":\"\","
            + "\"validityPeriod\":\"30\"}";

    @Test
    public void offeredPlansKeepMinutesAsDurationAndTheTotalAsBothValues() {
        ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
        // The plan is wrapped in a status of "0" and a response array, the shape the second parser
        // accepts.
        assertTrue(PackageInfo.parseSecondJsonPackages("{\"status\":\"0\",\"response\":[" + PLAN + "]}", packages));
        assertEquals(1, packages.size());
        assertEquals("200", packages.get(0).getPackageDuration());
        assertEquals("3.5", packages.get(0).getTotalPackageValue());
        assertEquals("3.5", packages.get(0).getPackageValue());
    }

    /** A refusal, a garbled or empty body and a plan lacking a key are no success. */
    @Test
    public void badRepliesAreNotOk() {
        ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
        // One list is reused across all calls; only the boolean results are asserted, not what the
        // list holds afterwards.
        for (String reply : new String[]{"{\"status\":\"1\"}", "<html>Error 500</html>", ""}) {
            assertFalse(reply, PackageInfo.isResponseOk(reply, packages));
            assertFalse(reply, PackageInfo.parseSecondJsonPackages(reply, packages));
            assertFalse(reply, PackageInfo.parseFirstJsonPackages(reply, packages));
        }
        assertTrue(PackageInfo.isResponseOk("{\"status\":\"0\"}", packages));
        assertFalse(PackageInfo.parseSecondJsonPackages(
                "{\"status\":\"0\",\"response\":[" + PLAN.replace("\"validityPeriod\"", "\"validity\"") + "]}", packages));
        assertFalse(PackageInfo.parseFirstJsonPackages("{\"status\":\"0\",\"response\":[" + PLAN + "]}", packages));
    }
}
