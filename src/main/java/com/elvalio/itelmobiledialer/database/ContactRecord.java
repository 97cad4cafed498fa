/*
 * Plain mutable holder for one contact entry, with no behavior.
 */
package com.elvalio.itelmobiledialer.database;

public class ContactRecord {
    public int contactId;
    public String name;
    public String number;
    public String photoUri;

    public int type;
    public String label;
}
