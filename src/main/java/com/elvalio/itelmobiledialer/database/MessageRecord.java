/*
 * Plain mutable holder for one message; content starts empty, every numeric field at zero and
 * isRead false.
 */
package com.elvalio.itelmobiledialer.database;

public class MessageRecord {

    public String number;
    public long date;
    public short type = 0;

    public long duration = 0L;
    public boolean isRead = false;
    public short status = 0;
    public String content = "";
    public String groupId;
    public String callerId;
    public int messageType;
    public int notification;
    public short deliveryStatus;
}
