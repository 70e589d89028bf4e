/*
 * Plain holder for three strings, a rider action, a driver action and a chat request, each with a
 * getter and setter.
 */
package com.dalletix.rider.chat_module;

public class Pojo_Typing
{

    private String rider_action;
    private String driver_action;
    /**
     * Unlike the two action fields, this one is package-private, so classes in this package can
     * read it directly.
     */
    String chat_request;

    public String getDriver_action()
    {
        return driver_action;
    }

    public void setDriver_action(String driver_action)
    {
        this.driver_action = driver_action;
    }

    public String getRider_action()
    {
        return rider_action;
    }

    public void setRider_action(String rider_action)
    {
        this.rider_action = rider_action;
    }

    public String getChat_request()
    {
        return chat_request;
    }

    public void setChat_request(String chat_request)
    {
        this.chat_request = chat_request;
    }

}
