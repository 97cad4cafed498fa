package com.elvalio.itelmobiledialer.database;

/**
 * Plain holder for a call log row.
 */
public class CallLogEntry {

    public String number;
    public int type;
    public long date;
    public long duration;
    public int callType;
    /**
     * The cost defaults to empty rather than null.
     */
    public String cost = "";
}
