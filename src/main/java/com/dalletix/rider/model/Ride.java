/*
 * Describes one ride as public fields covering ids, fares, coordinates, payment card data, ratings
 * and charge codes, with no behaviour of its own. Gson annotations pin the JSON keys of the rider
 * coordinates and the initial driver coordinates to the field names.
 */
package com.dalletix.rider.model;

import com.google.gson.annotations.SerializedName;

public class Ride {


    public long RideId;

    public long RiderId;

    public String DriverId;

    public String VehicleClassId;

    public String VehicleId;

    public String RequestedDate;

    public String ApprovedDate;

    public String TransferDate;

    public double VehicleFare;

    public double AssistantHourFare;

    public int AssistantSelected;

    public double DriverServiceFee;

    @SerializedName("InitialRiderLatitude") public double InitialRiderLatitude;

    @SerializedName("InitialRiderLongitude") public double InitialRiderLongitude;

    /**
     * Boxed Double, unlike the initial coordinates, so an absent value stays null rather than 0.0;
     * unboxing it without a null check throws NullPointerException.
     */
    @SerializedName("FinalRiderLatitude") public Double FinalRiderLatitude;

    @SerializedName("FinalRiderLongitude") public Double FinalRiderLongitude;

    public double TollCost;

    public double TipValue;

    public double InitialMiles;

    public double InitialRideFare;

    public double MileFare;

    public double ServiceFee;

    public double FinalMiles;

    public double FinalRideFare;

    public short StatusRideId;

    @SerializedName("InitialDriverLatitude") public double InitialDriverLatitude;

    @SerializedName("InitialDriverLongitude") public double InitialDriverLongitude;

    public double FinalDriverLatitude;

    public double FinalDriverLongitude;

    public double DriverCommissionPercent;

    public String InitialDate;

    public String FinalDate;

    public String AddressReferenceRider;

    public String AddressReferenceRider2;

    public String PickupAddress;

    public String DestinationAddress;

    public int CityId;

    public short CardTypeId;

    public String CardNumber;

    public short ExpirationMonth;

    public int ExpirationYear;

    public String CVV;

    public short Stars;

    public String EvaluationDescription;

    public String InitialChargeCode;

    public String FinalChargeCode;

    public String TipChargeCode;

    /**
     * The field shares its name with its type, so inside this class a bare StatusRide in an
     * expression refers to the field.
     */
    public StatusRide StatusRide;

    public String Observation;

    public String DeliveryDescription;

    public short PaymentOption;

    public String BalanceAmountUsed;

    public String DiscountByPromoCode;

    public double PriceForAdjustment;

    public double PriceAdjusted;

    public String PaypalLogin;


}
