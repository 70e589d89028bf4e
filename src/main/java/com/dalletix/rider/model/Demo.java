package com.dalletix.rider.model;

/**
 * One page of the app tutorial, shown in Sequence order.
 */
public class Demo {
    public Integer Sequence;
    public String Image;
    public String Information;
}
