/*
 * Plain data holder with one getter and setter per field and no checks or conversions. Each field
 * starts as null until something sets it. The setters store the value as given, so callers must
 * handle text that is missing or badly formed. Latitude, longitude and rating are kept as text, so
 * a caller must parse them before using them as numbers. MarkerData, for example, needs doubles.
 */
package com.dalletix.rider.loc_pojos;

/**
 * A driver's last known position as kept in the User_Locations table. Every value is text;
 * status is "true" while the driver is online.
 */
public class Pojo_Location_Data {

    private String driver_id;
    private String device_id;
    private String driver_name;
    private String driver_rating;
    private String vehicle_class;
    private String vehicle_class_description;
    /**
     * Stored as text; a value that is null or not a number makes Double.parseDouble fail in the
     * caller.
     */
    private String latitude;
    private String longitude;
    /**
     * Kept as the text received; no format is checked or enforced here.
     */
    private String datetime;
    private String status;
    private String provider;

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getDriver_rating() {
        return driver_rating;
    }

    public void setDriver_rating(String driver_rating) {
        this.driver_rating = driver_rating;
    }

    public String getVehicle_class() {
        return vehicle_class;
    }

    public void setVehicle_class(String vehicle_class) {
        this.vehicle_class = vehicle_class;
    }

    public String getVehicle_class_description() {
        return vehicle_class_description;
    }

    public void setVehicle_class_description(String vehicle_class_description) {
        this.vehicle_class_description = vehicle_class_description;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
