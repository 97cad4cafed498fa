/*
 * Plain mutable holder whose fields match the topuplog columns other than _id.
 */
package com.elvalio.itelmobiledialer.database;

public class LogRecord {

    public int topupId;
    public String number;
    public String amount;
    public int status;
    public long date;
}
