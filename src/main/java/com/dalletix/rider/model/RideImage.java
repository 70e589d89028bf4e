/*
 * Links an image URL and its image id to a ride id, all kept as private strings reached only
 * through getters and setters.
 */
package com.dalletix.rider.model;

import java.io.Serializable;

/**
 * Serializable without a declared serialVersionUID, so the JVM computes one from the fields.
 */
public class RideImage implements Serializable {

    private String RideId;

    private String RideImageId;

    private String RideImageUrl;

    public String getRideId() {
        return RideId;
    }

    public void setRideId(String rideId) {
        this.RideId = rideId;
    }

    public String getRideImageId() {
        return RideImageId;
    }

    public void setRideImageId(String rideImageId) {
        this.RideImageId = rideImageId;
    }

    public String getRideImageUrl() {
        return RideImageUrl;
    }

    public void setRideImageUrl(String rideImageUrl) {
        this.RideImageUrl = rideImageUrl;
    }
}
