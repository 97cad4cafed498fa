/*
 * Holds one calling package as plain strings and turns server replies into lists of those holders.
 * Every parser first clears the caller's list and then adds one object per package found. The two
 * JSON parsers and isResponseOk accept a reply only when its trimmed "status" is "0". The two JSON
 * parsers read different key sets, and parseBrDelimitedPackages reads a comma and "<br/>" text
 * format. computeMd5 is a separate helper that hashes a nonce and credentials into a hex string.
 */
package com.elvalio.itelmobiledialer.rate;

import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are package-private and set only through setters or the static parsers, so each object
 * holds just the fields its parser filled.
 */
public class PackageInfo {

    String packageId;
    String packageName;
    String packageType;
    String packageMinutes;
    String packageValue;
    String totalPackageValue;
    String activationTime;
    String deactivationTime;
    String subtitle;
    String validity;
    String groupId;
    String thumbnail;
    String availableMinutesText;
    String unusedMin;
    String unusedBalance;
    String autoRenew;
    String packageDuration;
    private String logTag = PackageInfo.class.getSimpleName();

    /**
     * Only autoRenew and availableMinutesText start as empty strings; every other field stays null
     * until its setter runs, so getUnusedMin returns null for objects built by the second-feed or
     * "<br/>" parsers.
     */
    public PackageInfo() {
        autoRenew = "";
        availableMinutesText = "";
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(String autoRenew) {
        this.autoRenew = autoRenew;
    }

    public String getUnusedMin() {
        return unusedMin;
    }

    public void setPackageDuration(String packageDuration) {
        this.packageDuration = packageDuration;
    }

    public String getPackageDuration() {
        return packageDuration;
    }

    public void setUnusedMin(String unusedMin) {
        this.unusedMin = unusedMin;
    }

    public void setAvailableMinutesText(String availableMinutesText) {
        this.availableMinutesText = availableMinutesText;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setPackageMinutes(String packageMinutes) {
        this.packageMinutes = packageMinutes;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public String getDeactivationTime() {
        return deactivationTime;
    }

    public void setDeactivationTime(String deactivationTime) {
        this.deactivationTime = deactivationTime;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getValidity() {
        return validity;
    }

    public String getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(String activationTime) {
        this.activationTime = activationTime;
    }

    public void setUnusedBalance(String unusedBalance) {
        this.unusedBalance = unusedBalance;
    }

    public String getTotalPackageValue() {
        return totalPackageValue;
    }

    public void setTotalPackageValue(String totalPackageValue) {
        this.totalPackageValue = totalPackageValue;
    }

    /**
     * Clears the list, then fills it from a JSON body whose "status" must be "0". Returns false
     * for a null body, a non-zero status or a JSON error (logged), which leaves whatever entries
     * were added before the failing element.
     */
    public static boolean parseSecondJsonPackages(String response, ArrayList<PackageInfo> packages) {
        Log.i("package-test", "[PackageSelectionObject] processSecondUrlForJsonFormat ++");

        // Clearing comes before the null check, so even a null body leaves the caller's list
        // empty.
        packages.clear();
        Log.i("package-test", "response = " + response);
        JSONArray packagesJsonArray;
        if (response != null) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                // getString throws JSONException when "status" is absent, which the catch below
                // turns into false; trimming lets a padded " 0 " pass.
                String status = jsonObj.getString("status").trim();
                Log.i("package-test", "status should be 0 = " + status);
                // Nothing has been added yet at this point, so a non-zero status returns false
                // with an empty list.
                if (!status.equals("0"))
                    return false;
                packagesJsonArray = jsonObj.getJSONArray("response");
                for (int j = 0; j < packagesJsonArray.length(); j++) {
                    Log.i("package-test", "" + j);
                    JSONObject c = packagesJsonArray.getJSONObject(j);

                    PackageInfo packageInfo = new PackageInfo();

                    // Each of these eight keys must be present in every element, or getString
                    // throws and the loop stops at that element.
                    packageInfo.setPackageId(c.getString("packageID"));
                    Log.i("package-test", "packageName = " + c.getString("packageName"));
                    packageInfo.setPackageName(c.getString("packageName"));

                    Log.i("package-test", "packageMin = " + c.getString("packageMins"));
                    // This feed's "packageMins" goes into packageDuration, while the first-feed
                    // parser stores the same key in packageMinutes, so each feed fills a different
                    // field.
                    packageInfo.setPackageDuration(c.getString("packageMins"));
                    // The one "totalPackageValue" key fills both totalPackageValue and
                    // packageValue, so the two getters return the same string for these entries.
                    packageInfo.setTotalPackageValue(c.getString("totalPackageValue"));
                    packageInfo.setPackageValue(c.getString("totalPackageValue"));
                    packageInfo.setAutoRenew(c.getString("autoRenew"));
                    packageInfo.setActivationTime(c.getString("activationDate"));
                    packageInfo.setDeactivationTime(c.getString("deActivationDate"));
                    packageInfo.setValidity(c.getString("validityPeriod"));

                    packages.add(packageInfo);
                }
            } catch (final JSONException e) {
                Log.e("Connection Manager", "Json parsing error: " + e.getMessage());
                return false;
            }

        } else {
            Log.e("Connection Manager", "Couldn't get json from server.");
            return false;
        }
        Log.i("package-test", "[PackageSelectionObject] processSecondUrlForJsonFormat --");
        return true;

    }

    /**
     * Reads at most one package from text split on "<br/>": the third segment holds
     * "name,value,activation,deactivation[,autoRenew[,availableMinutes]]", and later segments
     * become the minutes text; response is split directly, so it must not be null.
     */
    public static void parseBrDelimitedPackages(String response, ArrayList<PackageInfo> packages) {
        packages.clear();
        System.out.println("2nd " + response);
        String segments[] = response.split("<br/>");
        // For "a<br/>b<br/>Gold,5,t1,t2" there are three segments and segments[2] is
        // "Gold,5,t1,t2"; with two or fewer segments the list stays empty.
        if (segments.length > 2) {
            String fields[] = segments[2].split(",");
            // A third segment with fewer than four comma fields returns with the list cleared and
            // empty.
            if (fields.length < 4) return;
            PackageInfo packageInfo = new PackageInfo();

            packageInfo.setPackageName(fields[0]);
            packageInfo.setPackageValue(fields[1]);
            packageInfo.setActivationTime(fields[2]);
            packageInfo.setDeactivationTime(fields[3]);
            System.out.println("setingDeactTime " + fields[3]);
            if (fields.length > 4)
                packageInfo.setAutoRenew(fields[4]);
            if (fields.length > 5)
                packageInfo.setAvailableMinutesText(fields[5]);
            String availablePackage = "";
            // Segments from index three on are joined with "\n\r\t" and no separator after the
            // last; for five segments the result is segments[3] + "\n\r\t" + segments[4].
            // String.split drops trailing empty strings, so a trailing "<br/>" adds nothing.
            for (int i = 3; i < segments.length; i++) {
                availablePackage += segments[i] + ((segments.length - 1) == i ? "" : "\n\r\t");
            }
            // When extra segments exist, their joined text replaces any sixth comma field set
            // above.
            if (!availablePackage.equals("")) {
                packageInfo.setAvailableMinutesText(availablePackage);
                Log.d("PackageSelection", "AvaiableMinutes: " + availablePackage);

            }
            packages.add(packageInfo);

        }
    }

    /**
     * Returns the lowercase hex MD5 of nonce, username and password concatenated in that order and
     * encoded as UTF-8.
     */
    public static String computeMd5(String nonce, String username, String password) {


        // The parts are joined with no separator, so nonce "ab" with username "c" hashes the same
        // as nonce "a" with username "bc".
        String input = nonce + username + password;

        MessageDigest md;

        md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        byte[] array;
        array = md.digest();

        StringBuffer sb = new StringBuffer();


        for (byte anArray : array) {
            // Adding 0x100 forces a three-digit hex string and substring(1) drops the leading "1",
            // giving two digits per byte: byte 0x0A becomes 266, "10a", then "0a"; byte -1 masks
            // to 255, becomes 511, "1ff", then "ff".
            sb.append(Integer.toString((anArray & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();

    }

    /**
     * Only checks "status"; the list is cleared but never filled. A null body gives false, and so
     * does a JSON error (logged).
     */
    public static boolean isResponseOk(String response, ArrayList<PackageInfo> packages) {
        // The list is cleared here even though this method only reads the status.
        packages.clear();
        System.out.println("1st " + response);

        if (response != null) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                String status = jsonObj.getString("status").trim();

                // Trimmed status is compared, so " 0" counts as success.
                return (status.equals("0"));

            } catch (final JSONException e) {
                Log.e("Connection Manager", "Json parsing error: " + e.getMessage());
            }

        } else {
            Log.e("Connection Manager", "Couldn't get json from server.");
            return false;
        }
        // Reached only when the JSON could not be parsed or lacked "status".
        return false;
    }

    /**
     * Same contract as the second-feed parser but with the richer first-feed field set. Any
     * missing key aborts the loop with entries added so far and returns false.
     */
    public static boolean parseFirstJsonPackages(String response, ArrayList<PackageInfo> packages) {
        packages.clear();
        System.out.println("1st " + response);

        JSONArray packagesJsonArray;
        if (response != null) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                String status = jsonObj.getString("status").trim();
                // As in the second-feed parser, the status is trimmed before comparison and a
                // non-zero value returns with the list still empty.
                if (!status.equals("0"))
                    return false;
                packagesJsonArray = jsonObj.getJSONArray("response");
                for (int j = 0; j < packagesJsonArray.length(); j++) {
                    Log.e("Response", "" + j);
                    JSONObject c = packagesJsonArray.getJSONObject(j);


                    PackageInfo packageInfo = new PackageInfo();
                    // All fourteen keys must be present in each element; "availableMins"
                    // overwrites the empty default from the constructor.
                    packageInfo.setThumbnail(c.getString("thumbnail"));
                    packageInfo.setGroupId(c.getString("groupID"));
                    packageInfo.setPackageId(c.getString("packageID"));
                    packageInfo.setUnusedMin(c.getString("unUsedMin"));
                    packageInfo.setAvailableMinutesText(c.getString("availableMins"));
                    packageInfo.setPackageType(c.getString("packageType"));
                    packageInfo.setPackageMinutes(c.getString("packageMins"));
                    packageInfo.setPackageValue(c.getString("packageValue"));
                    // Key names differ from the second feed: "deActivationTime", "activationTime"
                    // and "validity" here versus "deActivationDate", "activationDate" and
                    // "validityPeriod" there.
                    packageInfo.setDeactivationTime(c.getString("deActivationTime"));
                    packageInfo.setSubtitle(c.getString("subtitle"));
                    packageInfo.setPackageName(c.getString("packageName"));
                    packageInfo.setValidity(c.getString("validity"));
                    packageInfo.setActivationTime(c.getString("activationTime"));
                    packageInfo.setUnusedBalance(c.getString("unUsedBalance"));


                    packages.add(packageInfo);
                }
            } catch (final JSONException e) {
                Log.e("Connection Manager", "Json parsing error: " + e.getMessage());
                return false;
            }

        } else {
            Log.e("Connection Manager", "Couldn't get json from server.");
            return false;
        }
        return true;
    }
}
