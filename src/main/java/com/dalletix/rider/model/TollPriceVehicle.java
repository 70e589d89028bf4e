/*
 * Holds only the vehicle type string nested inside TollPrice.
 */
package com.dalletix.rider.model;

public class TollPriceVehicle {
    public String vehicle_type;
}
