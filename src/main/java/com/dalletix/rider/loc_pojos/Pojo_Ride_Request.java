/*
 * Plain data holder for one ride request, with one getter and setter per field and no checks. Each
 * field starts as null until it is set. The setters store the value as given, so any validation
 * must happen before the values are written.
 */
package com.dalletix.rider.loc_pojos;

import java.util.ArrayList;

/**
 * The ride request a rider writes into a driver's Firebase room. Every value but ride_steps
 * is text.
 */
public class Pojo_Ride_Request {

    private String ride_id;
    private String rider_id;
    private String datetime;
    private String pickup;
    private String drop;
    private String vehicle_class;
    private String user_loading;
    private String description;
    /**
     * Kept as one string; any list of several images must be encoded by the code that writes it.
     */
    private String images;
    /**
     * The getter returns this same list, not a copy, so adding or removing steps through it
     * changes this request. It is null until setRide_steps is called.
     */
    private ArrayList<Pojo_Ride_Step> ride_steps;

    public String getRide_id() {
        return ride_id;
    }

    public void setRide_id(String ride_id) {
        this.ride_id = ride_id;
    }

    public String getRider_id() {
        return rider_id;
    }

    public void setRider_id(String rider_id) {
        this.rider_id = rider_id;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getDrop() {
        return drop;
    }

    public void setDrop(String drop) {
        this.drop = drop;
    }

    public String getVehicle_class() {
        return vehicle_class;
    }

    public void setVehicle_class(String vehicle_class) {
        this.vehicle_class = vehicle_class;
    }

    public String getUser_loading() {
        return user_loading;
    }

    public void setUser_loading(String user_loading) {
        this.user_loading = user_loading;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public ArrayList<Pojo_Ride_Step> getRide_steps() {
        return ride_steps;
    }

    public void setRide_steps(ArrayList<Pojo_Ride_Step> ride_steps) {
        this.ride_steps = ride_steps;
    }
}
