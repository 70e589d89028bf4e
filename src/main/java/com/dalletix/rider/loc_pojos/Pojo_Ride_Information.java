/*
 * Bundles the data of one ride as plain fields: the two parties' ids, names, contacts, device ids
 * and platforms, the vehicle details, pickup and destination coordinates, status, scheduling and
 * step progress. Every field except the step list is a String, including coordinates, ratings and
 * timestamps, so any numeric use needs parsing by the caller. Each field has a getter and setter
 * that store or return the value unchanged, with no validation and no defaults beyond null.
 */
package com.dalletix.rider.loc_pojos;

import java.util.ArrayList;

public class Pojo_Ride_Information {

    private String driver_id;
    private String driver_name;
    private String driver_image;
    private String rider_id;
    private String rider_name;
    private String rider_device_id;
    /**
     * Status is free text; this class checks no set of allowed values.
     */
    private String status;
    private String ride_id;
    /**
     * Coordinates are kept as text; nothing here checks that they parse as numbers or lie in
     * range.
     */
    private String pickup_latitude;
    private String pickup_longitude;
    private String destination_latitude;
    private String destination_longitude;
    private String vehicle_number;
    private String vehicle_class_id;
    private String rider_email;
    private String driver_email;
    private String rider_cellnumber;
    private String driver_cellnumber;
    private String driver_device_id;
    private String vehicle_name;
    private String vehicle_make;
    private String vehicle_photo;
    /**
     * Rating is text here, unlike the numeric distance used elsewhere for sorting.
     */
    private String driver_rating;
    /**
     * A single string field; this class does not split or parse it.
     */
    private String ride_images;
    private String user_loading;

    /**
     * Platform fields are free text with no enforced values.
     */
    private String rider_platform;
    private String driver_platform;
    private String schedule_id;
    private String pickup_cityname;
    private String pickup_statename;

    /**
     * Null until setRide_steps is called; there is no default empty list.
     */
    private ArrayList<Pojo_Ride_Step> ride_steps;
    /**
     * Kept as a string apart from ride_steps; nothing here ties it to a position in that list.
     */
    private String current_step;
    private String current_step_last_updated;

    public String getDriver_email() {
        return driver_email;
    }

    public void setDriver_email(String driver_email) {
        this.driver_email = driver_email;
    }

    public String getDriver_platform() {
        return driver_platform;
    }

    public void setDriver_platform(String driver_platform) {
        this.driver_platform = driver_platform;
    }

    public String getRider_platform() {
        return rider_platform;
    }

    public void setRider_platform(String rider_platform) {
        this.rider_platform = rider_platform;
    }

    public String getPickup_cityname() {
        return pickup_cityname;
    }

    public void setPickup_cityname(String pickup_cityname) {
        this.pickup_cityname = pickup_cityname;
    }

    public String getPickup_statename() {
        return pickup_statename;
    }

    public void setPickup_statename(String pickup_statename) {
        this.pickup_statename = pickup_statename;
    }

    public String getSchedule_id() {
        return schedule_id;
    }

    public void setSchedule_id(String schedule_id) {
        this.schedule_id = schedule_id;
    }

    public String getVehicle_name() {
        return vehicle_name;
    }

    public void setVehicle_name(String vehicle_name) {
        this.vehicle_name = vehicle_name;
    }

    public String getVehicle_make() {
        return vehicle_make;
    }

    public void setVehicle_make(String vehicle_make) {
        this.vehicle_make = vehicle_make;
    }

    public String getVehicle_photo() {
        return vehicle_photo;
    }

    public void setVehicle_photo(String vehicle_photo) {
        this.vehicle_photo = vehicle_photo;
    }

    public String getDriver_rating() {
        return driver_rating;
    }

    public void setDriver_rating(String driver_rating) {
        this.driver_rating = driver_rating;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getDriver_image() {
        return driver_image;
    }

    public void setDriver_image(String driver_image) {
        this.driver_image = driver_image;
    }

    public String getVehicle_number() {
        return vehicle_number;
    }

    public void setVehicle_number(String vehicle_number) {
        this.vehicle_number = vehicle_number;
    }

    public String getRider_name() {
        return rider_name;
    }

    public void setRider_name(String rider_name) {
        this.rider_name = rider_name;
    }

    public String getRider_email() {
        return rider_email;
    }

    public void setRider_email(String rider_email) {
        this.rider_email = rider_email;
    }

    public String getDriver_device_id() {
        return driver_device_id;
    }

    public void setDriver_device_id(String driver_device_id) {
        this.driver_device_id = driver_device_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getRider_id() {
        return rider_id;
    }

    public void setRider_id(String rider_id) {
        this.rider_id = rider_id;
    }

    public String getRider_device_id() {
        return rider_device_id;
    }

    public void setRider_device_id(String rider_device_id) {
        this.rider_device_id = rider_device_id;
    }

    public String getRide_id() {
        return ride_id;
    }

    public void setRide_id(String ride_id) {
        this.ride_id = ride_id;
    }

    public String getPickup_latitude() {
        return pickup_latitude;
    }

    public void setPickup_latitude(String pickup_latitude) {
        this.pickup_latitude = pickup_latitude;
    }

    public String getPickup_longitude() {
        return pickup_longitude;
    }

    public void setPickup_longitude(String pickup_longitude) {
        this.pickup_longitude = pickup_longitude;
    }

    public String getDestination_latitude() {
        return destination_latitude;
    }

    public void setDestination_latitude(String destination_latitude) {
        this.destination_latitude = destination_latitude;
    }

    public String getDestination_longitude() {
        return destination_longitude;
    }

    public void setDestination_longitude(String destination_longitude) {
        this.destination_longitude = destination_longitude;
    }

    public String getVehicle_class_id() {
        return vehicle_class_id;
    }

    public void setVehicle_class_id(String vehicle_class_id) {
        this.vehicle_class_id = vehicle_class_id;
    }

    public String getRider_cellnumber() {
        return rider_cellnumber;
    }

    public void setRider_cellnumber(String rider_cellnumber) {
        this.rider_cellnumber = rider_cellnumber;
    }

    public String getDriver_cellnumber() {
        return driver_cellnumber;
    }

    public void setDriver_cellnumber(String driver_cellnumber) {
        this.driver_cellnumber = driver_cellnumber;
    }

    public String getRide_images() {
        return ride_images;
    }

    public void setRide_images(String ride_images) {
        this.ride_images = ride_images;
    }

    public String getUser_loading() {
        return user_loading;
    }

    public void setUser_loading(String user_loading) {
        this.user_loading = user_loading;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by this object.
     */
    public ArrayList<Pojo_Ride_Step> getRide_steps() {
        return ride_steps;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public void setRide_steps(ArrayList<Pojo_Ride_Step> ride_steps) {
        this.ride_steps = ride_steps;
    }

    public String getCurrent_step() {
        return current_step;
    }

    public void setCurrent_step(String current_step) {
        this.current_step = current_step;
    }

    public String getCurrent_step_last_updated() {
        return current_step_last_updated;
    }

    /**
     * The timestamp is stored as given; no format is enforced.
     */
    public void setCurrent_step_last_updated(String current_step_last_updated) {
        this.current_step_last_updated = current_step_last_updated;
    }
}
