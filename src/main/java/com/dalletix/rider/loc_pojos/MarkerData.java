package com.dalletix.rider.loc_pojos;

/**
 * A driver marker for the map: position, title "name_id" (also the marker tag) and the
 * vehicle class as snippet.
 */
public class MarkerData {

    private double latitude;
    private double longitude;
    private String title;
    private String snippet;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
