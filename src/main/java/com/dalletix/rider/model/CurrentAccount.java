package com.dalletix.rider.model;

/**
 * A movement on the rider's credit balance.
 */
public class CurrentAccount {
    public long RiderId;
    public int PositionTypeId;
    public double Amount;
    public int PastBalance;
    public String DateTime;
}
