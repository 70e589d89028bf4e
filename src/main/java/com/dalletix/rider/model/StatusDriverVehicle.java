/*
 * Public-field pairing of a short status id with its description, used as a nested value in
 * Vehicle.
 */
package com.dalletix.rider.model;

public class StatusDriverVehicle {
    public short StatusDriverId;
    public String StatusDriverVehicleDescription;
}
