package com.dalletix.rider.model;

/**
 * A new dispute about a ride, as posted to the server.
 */
public class Dispute2 {
    public long RideId;
    public long RiderId;
    public int DisputeTypeId;
    public int DisputeStatusId;
    public String Description;
    public String RegisteredDate;
}
