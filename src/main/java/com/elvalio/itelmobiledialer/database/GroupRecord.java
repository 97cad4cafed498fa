/*
 * Plain mutable holder for group data; number, content and label start empty, notified false.
 */
package com.elvalio.itelmobiledialer.database;

public class GroupRecord {
    public String groupId;
    public String groupName;
    public int creator;
    public long date;
    public String number = "";
    public String content = "";
    public int member;
    public String label = "";
    public boolean notified = false;
}
