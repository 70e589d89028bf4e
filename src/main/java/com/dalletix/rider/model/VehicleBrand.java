/*
 * Public-field pairing of a numeric brand id with the brand name, nested inside Vehicle.
 */
package com.dalletix.rider.model;

public class VehicleBrand {
    public int VehicleBrandId;
    public String VehicleBrandName;
}
