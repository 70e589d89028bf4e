/*
 * Public-field pairing of a short ride status id with its description text.
 */
package com.dalletix.rider.model;

public class StatusRide {
    public short StatusRideId;
    public String StatusRideDescription;
}
