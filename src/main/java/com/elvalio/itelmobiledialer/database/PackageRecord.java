/*
 * Plain holder for a package; status starts at 1, value and type empty.
 */
package com.elvalio.itelmobiledialer.database;

public class PackageRecord {
    public String packageId;
    public String packageName;
    public String packageValue = "";
    public String packageType = "";
    public short status = 1;
    public long activationDate;
}
