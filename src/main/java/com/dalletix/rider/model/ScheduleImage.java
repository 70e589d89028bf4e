/*
 * Ties a schedule image id and URL to a schedule, keeping each value as a private string behind a
 * getter and setter, and prints all four values in toString.
 */
package com.dalletix.rider.model;

import java.io.Serializable;

public class ScheduleImage implements Serializable {

    /**
     * Schedule holds a plain string, not a schedule object, and is kept alongside the separate
     * ScheduleId.
     */
    private String Schedule;

    private String ScheduleId;

    private String ScheduleImageId;

    private String ScheduleImageUrl;

    public String getSchedule ()
    {
        return Schedule;
    }

    public void setSchedule (String schedule)
    {
        this.Schedule = schedule;
    }

    public String getScheduleId ()
    {
        return ScheduleId;
    }

    public void setScheduleId (String scheduleId)
    {
        this.ScheduleId = scheduleId;
    }

    public String getScheduleImageId ()
    {
        return ScheduleImageId;
    }

    public void setScheduleImageId (String scheduleImageId)
    {
        this.ScheduleImageId = scheduleImageId;
    }

    public String getScheduleImageUrl ()
    {
        return ScheduleImageUrl;
    }

    public void setScheduleImageUrl (String scheduleImageUrl)
    {
        this.ScheduleImageUrl = scheduleImageUrl;
    }

    /**
     * Prints all four fields in "ClassPojo [ ... ]" form and shows null for unset ones, for
     * example "ScheduleId = null".
     */
    @Override
    public String toString()
    {
        return "ClassPojo [Schedule = "+Schedule+", ScheduleId = "+ScheduleId+", ScheduleImageId = "+ScheduleImageId+", ScheduleImageUrl = "+ScheduleImageUrl+"]";
    }
}
