/*
 * Serializable record of one recurrence of a schedule, with date, vehicle class, description and
 * pickup and drop locations and notes as public strings.
 */
package com.dalletix.rider.model;

import java.io.Serializable;

public class ScheduleRecurrence implements Serializable {
    public String id;
    public String recurrence_date;
    public String vehicle_class_id;
    public String vehicle_class_name;
    public String description;
    public String pickup_location;
    public String drop_location;
    public String pickup_notes;
    public String drop_notes;
}
