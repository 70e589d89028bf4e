package com.dalletix.rider.model;

/**
 * A notification row. The dates stay as the server's text; ReadDate and CancelationDate are null
 * while unset. IsSelected only marks the row in the list screen.
 */
public class Notice {
    public long NoticeId;
    public String Subject;
    public String Notification;
    public String RegisteredDate;
    public String ReadDate;
    public String CancelationDate;
    public boolean IsSelected;
}
