package com.dalletix.rider.model;

/**
 * One stop of a ride (pickup, stop or destination) as the ride-step API names it. Action is "I"
 * for a stop where the rider boards and "F" for one where the ride ends.
 */
public class LocationPojo {
    public long RideStepId;
    public long RideId;
    public double Latitude;
    public double Longitude;
    public String Address;
    public String AddressNotes;
    public String ContactName;
    public String ContactPhone;
    public String Instructions;
    public String Action;
}
