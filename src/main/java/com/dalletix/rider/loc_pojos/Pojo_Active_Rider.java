/*
 * Holds one device id string, read and written through a plain getter and setter.
 */
package com.dalletix.rider.loc_pojos;

public class Pojo_Active_Rider {

    String current_device_id;

    public String getCurrent_device_id() {
        return current_device_id;
    }

    public void setCurrent_device_id(String current_device_id) {
        this.current_device_id = current_device_id;
    }
}
