package com.elvalio.itelmobiledialer.database;

/**
 * Plain holder for a mobile-money log row.
 */
public class MobileMoneyRecord {

    /**
     * No field has a default: number and amount stay null until set.
     */
    public int transactionId;
    public String number;
    public String amount;
    public int status;
    public long date;
}
