package com.dalletix.rider.chat_module;

/**
 * One chat message of a ride room in Firebase. Every value is text: type "1" is a text
 * message and "2" an audio message whose file is at link; read is "0" or "1"; send_on is
 * the UTC time from Support.GetCurrentUTCTimeFormat().
 */
public class ChatMessage {

    private String id;
    private String sender;
    private String sender_name;
    private String message;
    private String send_on;
    private String read;
    private String type;
    private String link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSend_on() {
        return send_on;
    }

    public void setSend_on(String send_on) {
        this.send_on = send_on;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
