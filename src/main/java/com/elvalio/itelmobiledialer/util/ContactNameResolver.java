package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device lookups the screens share.
 */
public class ContactNameResolver {

    /** A new, empty picture file for the camera to write to. */
    public static File createImageFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is not checked; if the folder cannot be made, createTempFile throws
        // IOException.
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds random characters, so two pictures taken in the same second still
        // get different files.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
    }

    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, for example on a device without telephony.
        return telephonyManager.getDeviceId();
    }

    /** The number to dial for a contact's number: an app user's number as the account has it, else the number itself. */
    public static String getDialNumber(Context context, String number) {
        return DataHelper.getInstance(context).findSubscriberNumber(number);
    }

    /** The country calling code a full number starts with (digits, no "+"), or "" when unknown. */
    public static String getCountryCodeFromNumber(String number) {
        try {
            // The "+" makes the digits parse as an international number, so the "ZZ" region is
            // never needed. For example, "8801712345678" gives "880".
            return String.valueOf(PhoneNumberUtil.getInstance().parse("+" + number.replaceAll("[^0-9]", ""), "ZZ").getCountryCode());
        } catch (NumberParseException e) {
            return "";
        }
    }

    /**
     * The two-letter ISO code of the country of a number written with its calling code
     * ("8801712345678", "+1 202 ..."), or "" while the number does not tell.
     */
    public static String getCountryIso(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse("+" + number.replaceAll("\\D", ""), null);
            String iso = util.getRegionCodeForNumber(parsed);
            // The region is null when the number is not valid for any region. The fallback is the
            // calling code's main region, so "1..." gives "US".
            if (iso == null) {
                iso = util.getRegionCodeForCountryCode(parsed.getCountryCode());
            }
            // "ZZ" (unknown) and "001" (non-geographic) both become "".
            return "ZZ".equals(iso) || "001".equals(iso) ? "" : iso;
        } catch (NumberParseException e) {
            return "";
        }
    }
}
