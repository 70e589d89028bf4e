/*
 * Carries a notification type label plus ride, rider, driver and schedule identifiers; ids that
 * are never set stay 0.
 */
package com.dalletix.rider.model;

public class Pojo_PushNotification {
    public String typeNotify;
    public long rideId;
    public long riderId;
    public long driverId;
    public long scheduleId;


}
