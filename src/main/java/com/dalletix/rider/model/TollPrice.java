/*
 * Public-field request data for a toll price: origin, destination, a key, a map provider name and
 * a nested vehicle type.
 */
package com.dalletix.rider.model;

public class TollPrice {
    public String origin;
    public String destination;
    public String key;
    public String map_provider;
    public TollPriceVehicle vehicle;
}
