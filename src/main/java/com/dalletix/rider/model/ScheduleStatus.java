/*
 * Pairs a schedule status id with its description, plus a string array; ScheduleListAdapter
 * matches the id against ScheduleList.getScheduleStatusId to show the description.
 */
package com.dalletix.rider.model;

public class ScheduleStatus {
    private String[] Schedule;

    private String ScheduleStatusDescription;

    private String ScheduleStatusId;

    public String[] getSchedule ()
    {
        return Schedule;
    }

    public void setSchedule (String[] Schedule)
    {
        this.Schedule = Schedule;
    }

    public String getScheduleStatusDescription ()
    {
        return ScheduleStatusDescription;
    }

    public void setScheduleStatusDescription (String ScheduleStatusDescription)
    {
        this.ScheduleStatusDescription = ScheduleStatusDescription;
    }

    public String getScheduleStatusId ()
    {
        return ScheduleStatusId;
    }

    public void setScheduleStatusId (String ScheduleStatusId)
    {
        this.ScheduleStatusId = ScheduleStatusId;
    }

    @Override
    public String toString()
    {
        // Concatenating the Schedule array prints the array's type-and-hash form, not its
        // elements.
        return "ClassPojo [Schedule = "+Schedule+", ScheduleStatusDescription = "+ScheduleStatusDescription+", ScheduleStatusId = "+ScheduleStatusId+"]";
    }
}
