/*
 * Bundles schedule data in public fields; ScheduleId and DriverId are strings, while the ride and
 * rider ids are longs that default to 0.
 */
package com.dalletix.rider.model;

public class SaveSchedule {

    public String ScheduleId;

    public long RideId;

    public long RiderId;

    public String DriverId;

    public String DriverCalanderEventId;

    public String RiderCalanderEventId;

    public int VehicleClassId;

    public String DeliveryDescription;

    public String ScheduleDateTime;

    public String ScheduleStatusId;

    public String RegisteredDate;

}
