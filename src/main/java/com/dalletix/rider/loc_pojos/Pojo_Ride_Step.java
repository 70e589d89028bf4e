/*
 * Plain data bean for one ride stop, with seven private text fields that start out null and are
 * reached only through their getters and setters. There is no explicit constructor, so the
 * implicit no-argument one lets a bean mapper create it, and a mapper that derives property names
 * from get and set methods sees snake_case names such as address_notes.
 */
package com.dalletix.rider.loc_pojos;

/**
 * One stop of a ride as written to Firebase; every value, coordinates included, is text.
 */
public class Pojo_Ride_Step {

    private String latitude;
    private String longitude;
    private String address;
    /**
     * Notes, contact details and instructions are free text; nothing here checks their content or
     * length.
     */
    private String address_notes;
    private String contact_name;
    private String contact_phone;
    private String instructions;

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress_notes() {
        return address_notes;
    }

    public void setAddress_notes(String address_notes) {
        this.address_notes = address_notes;
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public void setContact_phone(String contact_phone) {
        this.contact_phone = contact_phone;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }
}
