/*
 * Serializable model of one scheduled ride or delivery, holding ids, names, a date-time string, a
 * description, image strings and status fields, all kept as strings. Each field has a plain getter
 * and setter with no checks, so any field may be null until set. ScheduleListAdapter reads the
 * date-time, description and status id to fill one list row. It looks up the status text by
 * matching ScheduleStatusId against ScheduleStatus entries. Every field is a String or an
 * ArrayList of String, so the whole object can go through Java serialization.
 */
package com.dalletix.rider.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ScheduleList implements Serializable {
    /**
     * Compared with String.equals against ScheduleStatus.getScheduleStatusId in the adapter, so
     * only an exact, case-sensitive match picks a status description.
     */
    private String ScheduleStatusId;

    private String DriverCalanderEventId;

    private String RiderCalanderEventId;


    /**
     * The getter returns this same list and the setter stores the caller's list, so changes
     * through either side are seen by the other.
     */
    private ArrayList<String> ScheduleImage;

    /**
     * ScheduleListAdapter parses this with the pattern yyyy-MM-dd'T'HH:mm:ss, so any other shape,
     * or null, fails there and leaves no formatted date on the row.
     */
    private String ScheduleDateTime;

    private String Driver;

    private String VehicleClass;

    private String DeliveryDescription;

    private String Rider;

    private String ScheduleId;

    private String RideId;

    private String RiderId;

    private String RegisteredDate;

    private String ScheduleStatus;

    private String VehicleClassId;

    private String DriverId;

    public String getDriverCalanderEventId() {
        return DriverCalanderEventId;
    }

    public void setDriverCalanderEventId(String DriverCalanderEventId) {
        this.DriverCalanderEventId = DriverCalanderEventId;
    }

    public String getRiderCalanderEventId() {
        return RiderCalanderEventId;
    }

    public void setRiderCalanderEventId(String RiderCalanderEventId) {
        this.RiderCalanderEventId = RiderCalanderEventId;
    }

    public String getScheduleStatusId() {
        return ScheduleStatusId;
    }

    public void setScheduleStatusId(String ScheduleStatusId) {
        this.ScheduleStatusId = ScheduleStatusId;
    }

    public ArrayList<String> getScheduleImage() {
        return ScheduleImage;
    }

    public void setScheduleImage(ArrayList<String> ScheduleImage) {
        this.ScheduleImage = ScheduleImage;
    }

    /**
     * The accessor pair is spelled getSheduleDateTime and setSheduleDateTime while the field is
     * ScheduleDateTime; callers must use these exact names.
     */
    public String getSheduleDateTime() {
        return ScheduleDateTime;
    }

    public void setSheduleDateTime(String SheduleDateTime) {
        this.ScheduleDateTime = SheduleDateTime;
    }

    public String getDriver() {
        return Driver;
    }

    public void setDriver(String Driver) {
        this.Driver = Driver;
    }

    public String getVehicleClass() {
        return VehicleClass;
    }

    public void setVehicleClass(String VehicleClass) {
        this.VehicleClass = VehicleClass;
    }

    public String getDeliveryDescription() {
        return DeliveryDescription;
    }

    public void setDeliveryDescription(String DeliveryDescription) {
        this.DeliveryDescription = DeliveryDescription;
    }

    public String getRider() {
        return Rider;
    }

    public void setRider(String Rider) {
        this.Rider = Rider;
    }

    public String getScheduleId() {
        return ScheduleId;
    }

    public void setScheduleId(String ScheduleId) {
        this.ScheduleId = ScheduleId;
    }

    public String getRideId() {
        return RideId;
    }

    public void setRideId(String RideId) {
        this.RideId = RideId;
    }

    public String getRiderId() {
        return RiderId;
    }

    public void setRiderId(String RiderId) {
        this.RiderId = RiderId;
    }

    public String getRegisteredDate() {
        return RegisteredDate;
    }

    public void setRegisteredDate(String RegisteredDate) {
        this.RegisteredDate = RegisteredDate;
    }

    public String getScheduleStatus() {
        return ScheduleStatus;
    }

    public void setScheduleStatus(String ScheduleStatus) {
        this.ScheduleStatus = ScheduleStatus;
    }

    /**
     * The accessors are spelled getVechicleClassId and setVechicleClassId, though they read and
     * write the VehicleClassId field.
     */
    public String getVechicleClassId() {
        return VehicleClassId;
    }

    public void setVechicleClassId(String VehicleClassId) {
        this.VehicleClassId = VehicleClassId;
    }

    public String getDriverId() {
        return DriverId;
    }

    public void setDriverId(String DriverId) {
        this.DriverId = DriverId;
    }

    @Override
    public String toString() {
        // Builds the text from every field except the two calendar event ids, under the label
        // ClassPojo; the image list prints through ArrayList.toString.
        return "ClassPojo [ScheduleStatusId = " + ScheduleStatusId + ", ScheduleImage = " + ScheduleImage + ", ScheduleDateTime = " + ScheduleDateTime + ", Driver = " + Driver + ", VehicleClass = " + VehicleClass + ", DeliveryDescription = " + DeliveryDescription + ", Rider = " + Rider + ", ScheduleId = " + ScheduleId + ", RideId = " + RideId + ", RiderId = " + RiderId + ", RegisteredDate = " + RegisteredDate + ", ScheduleStatus = " + ScheduleStatus + ", VehicleClassId = " + VehicleClassId + ", DriverId = " + DriverId + "]";
    }
}
