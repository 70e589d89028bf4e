package com.dalletix.rider.model;

/**
 * A saved favourite trip. IsSelected only marks the row in the list screen.
 */
public class FavRide {
    public long FavoriteDestinyId;
    public long RiderId;
    public String FavoriteDestinyName;
    public Double PickupLatitude;
    public Double PickupLongitude;
    public Double DestinationLatitude;
    public Double DestinationLongitude;
    public boolean IsSelected;
}
