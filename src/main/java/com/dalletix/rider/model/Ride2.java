/*
 * Stores a ride summary as public fields paired with getters and setters that read and write those
 * same fields. Unlike the Ride model, the driver id is a long, while the coordinates and the
 * status id are strings, so callers must parse them before any arithmetic. It implements
 * Serializable, so whole instances can go through Java serialization.
 */
package com.dalletix.rider.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding, removing
 * or retyping a field changes it, and previously serialized copies then fail to read back.
 */
public class Ride2 implements Serializable {

    public long RideId;

    public long RiderId;

    public long DriverId;

    public String RequestedDate;

    public String ApprovedDate;

    public String TransferDate;

    public double RideFare;

    public double DriverServiceFee;

    /**
     * Coordinates are strings here; Double.parseDouble throws on a null or non-numeric value, so
     * callers must check before converting.
     */
    public String InitialRiderLatitude;

    public String InitialRiderLongitude;

    public String FinalRiderLatitude;

    public String FinalRiderLongitude;

    public double TipValue;

    public double DriverCommissionPercent;

    public String AddressReferenceRider;

    public String AddressReferenceRider2;

    public String PickupAddress;

    public String DestinationAddress;

    /**
     * The status id and its description are separate strings, and nothing here keeps them
     * consistent with each other.
     */
    public String StatusRideId;

    public String StatusRideDescription;

    /**
     * A primitive long, so an unset DisputeId reads as 0 rather than null.
     */
    public long DisputeId;

    public String getAddressReferenceRider() {
        return AddressReferenceRider;
    }

    public void setAddressReferenceRider(String addressReferenceRider) {
        this.AddressReferenceRider = addressReferenceRider;
    }

    public String getAddressReferenceRider2() {
        return AddressReferenceRider2;
    }

    public void setAddressReferenceRider2(String addressReferenceRider2) {
        this.AddressReferenceRider2 = addressReferenceRider2;
    }

    public String getPickupAddress() {
        return PickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.PickupAddress = pickupAddress;
    }

    public String getDestinationAddress() {
        return DestinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.DestinationAddress = destinationAddress;
    }

    /**
     * The id accessors work on primitive longs; on an untouched instance they return 0.
     */
    public long getRideId() {
        return RideId;
    }

    public void setRideId(long rideId) {
        this.RideId = rideId;
    }

    public long getRiderId() {
        return RiderId;
    }

    public void setRiderId(long riderId) {
        this.RiderId = riderId;
    }

    public long getDriverId() {
        return DriverId;
    }

    public void setDriverId(long driverId) {
        this.DriverId = driverId;
    }

    public String getRequestedDate() {
        return RequestedDate;
    }

    public void setRequestedDate(String requestedDate) {
        this.RequestedDate = requestedDate;
    }

    public String getApprovedDate() {
        return ApprovedDate;
    }

    public void setApprovedDate(String approvedDate) {
        this.ApprovedDate = approvedDate;
    }

    public String getTransferDate() {
        return TransferDate;
    }

    public void setTransferDate(String transferDate) {
        this.TransferDate = transferDate;
    }

    /**
     * RideFare is a double, so sums of fares can carry binary rounding error; any rounding to
     * cents has to happen in the caller.
     */
    public double getRideFare() {
        return RideFare;
    }

    public void setRideFare(double rideFare) {
        this.RideFare = rideFare;
    }

    public double getDriverServiceFee() {
        return DriverServiceFee;
    }

    public void setDriverServiceFee(double driverServiceFee) {
        this.DriverServiceFee = driverServiceFee;
    }

    public String getStatusRideDescription() {
        return StatusRideDescription;
    }

    public void setStatusRideDescription(String statusRideDescription) {
        this.StatusRideDescription = statusRideDescription;
    }

    public String getStatusRideId() {
        return StatusRideId;
    }

    public void setStatusRideId(String statusRideId) {
        this.StatusRideId = statusRideId;
    }

    public long getDisputeId() {
        return DisputeId;
    }

    public void setDisputeId(long disputeId) {
        this.DisputeId = disputeId;
    }

    /**
     * These coordinate setters assign without "this." because the parameter names differ in case
     * from the fields.
     */
    public String getInitialRiderLatitude() {
        return InitialRiderLatitude;
    }

    public void setInitialRiderLatitude(String initialRiderLatitude) {
        InitialRiderLatitude = initialRiderLatitude;
    }

    public String getInitialRiderLongitude() {
        return InitialRiderLongitude;
    }

    public void setInitialRiderLongitude(String initialRiderLongitude) {
        InitialRiderLongitude = initialRiderLongitude;
    }

    public String getFinalRiderLatitude() {
        return FinalRiderLatitude;
    }

    public void setFinalRiderLatitude(String finalRiderLatitude) {
        FinalRiderLatitude = finalRiderLatitude;
    }

    public String getFinalRiderLongitude() {
        return FinalRiderLongitude;
    }

    public void setFinalRiderLongitude(String finalRiderLongitude) {
        FinalRiderLongitude = finalRiderLongitude;
    }

    /**
     * TipValue and DriverCommissionPercent are plain doubles with no range check or rounding, so a
     * percent is stored exactly as the caller passes it.
     */
    public double getTipValue() {
        return TipValue;
    }

    public void setTipValue(double tipValue) {
        TipValue = tipValue;
    }

    public double getDriverCommissionPercent() {
        return DriverCommissionPercent;
    }

    public void setDriverCommissionPercent(double driverCommissionPercent) {
        DriverCommissionPercent = driverCommissionPercent;
    }
}
