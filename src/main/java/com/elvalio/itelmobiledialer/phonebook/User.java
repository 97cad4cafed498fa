package com.elvalio.itelmobiledialer.phonebook;

/**
 * One row of the phone book list: a phone contact's name and id.
 */
public class User {
    public String name;
    public long id;
    public boolean isRegistered;

    /**
     * Null until name is set.
     */
    public String getName() {
        return name;
    }
}
