package com.elvalio.itelmobiledialer.phonebook;

import android.telephony.PhoneNumberUtils;

/**
 * Phone book numbers in the form the app compares them.
 */
public class PhoneBookHelper {

    /** The number without separators: digits and a leading "+" stay. */
    public static String normalizeNumber(String number) {
        // Keypad letters become digits first, so "ABC" compares as "222".
        return PhoneNumberUtils.normalizeNumber(number);
    }
}
