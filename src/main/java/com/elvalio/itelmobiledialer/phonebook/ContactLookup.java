/*
 * Turns the records that ContactPhotoUtil returns for a phone contact into ContactNumber objects
 * that carry only the number.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;

import com.elvalio.itelmobiledialer.database.ContactRecord;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The phone numbers of a phone contact.
 */
public class ContactLookup {

    /**
     * Builds a new list with one ContactNumber per record, in the order getPhoneNumbers yields
     * them; no records give an empty list, and an IOException from the lookup passes to the
     * caller.
     */
    public static ArrayList<ContactNumber> findNumbers(Context context, String contactId) throws IOException {
        ArrayList<ContactNumber> numbers = new ArrayList<ContactNumber>();
        for (ContactRecord record : ContactPhotoUtil.getPhoneNumbers(context, contactId)) {
            ContactNumber contactNumber = new ContactNumber();
            contactNumber.number = record.number;
            numbers.add(contactNumber);
        }
        return numbers;
    }
}
