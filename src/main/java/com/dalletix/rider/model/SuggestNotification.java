/*
 * Public string fields for one notification: sender ids and names, dates, subject, body and an
 * administration field.
 */
package com.dalletix.rider.model;

public class SuggestNotification {
    public String DriverRiderId;
    public String Driver;
    public String InitialDate;
    public String RegisteredDate;
    public String Subject;
    public String Notification;
    public String Administration;
}
