package com.elvalio.itelmobiledialer.database;

/**
 * Plain holder for an SMS log row.
 */
public class SmsRecord {

    public String messageId;
    public String number;
    public long date;
    public short type;
    /**
     * content and cost default to empty rather than null.
     */
    public String content = "";
    public String cost = "";
}
