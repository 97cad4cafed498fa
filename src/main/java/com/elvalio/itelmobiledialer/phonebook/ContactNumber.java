package com.elvalio.itelmobiledialer.phonebook;

/**
 * One phone number of a contact.
 */
public class ContactNumber {
    /**
     * Unset until ContactLookup fills it.
     */
    public String number;
}
