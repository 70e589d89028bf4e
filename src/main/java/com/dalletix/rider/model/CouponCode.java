package com.dalletix.rider.model;

/**
 * A promo code record; RideId binds it to a ride.
 */
public class CouponCode {
    public long RideId;
}
