package com.dalletix.rider.model;

/**
 * One entry of a dispute thread. Exactly one of RiderName, DriverName and UserName names the
 * writer; the others are null.
 */
public class DisputeItem2 {
    public long DisputeItemId;
    public String Description;
    public String RegisteredDate;
    public String RiderName;
    public String DriverName;
    public String UserName;
}
