/*
 * Holds one notification's header, description and timestamps as plain strings, with public fields
 * and matching getters and setters that read and write the same storage, so both access paths stay
 * in sync.
 */
package com.dalletix.rider.model;

public class Pojo_Notification {

    public String Notification_Id;
    public String Header;
    /**
     * Date and ReadDate are raw strings; no format is checked, and a null value is stored and
     * returned unchanged.
     */
    public String Date;
    public String ReadDate;
    public String Description;


    public String getNotification_Id() {
        return Notification_Id;
    }
    public void setNotification_Id(String notification_Id) {
        this.Notification_Id = notification_Id;
    }

    public String getHeader() {
        return Header;
    }
    public void setHeader(String header) {
        this.Header = header;
    }

    public String getDate() {
        return Date;
    }
    public void setDate(String date) {
        this.Date = date;
    }

    public String getReadDate() {
        return ReadDate;
    }
    public void setReadDate(String readDate) {
        this.ReadDate = readDate;
    }

    public String getDescription() {
        return Description;
    }
    public void setDescription(String description) {
        this.Description = description;
    }
}
