/*
 * Holds a ride's scheduled details with nearly every value, including fares, coordinates, dates
 * and card fields, stored as a String, so callers must parse numbers themselves. Private fields
 * are reached through getters and setters that store and return references unchanged, and
 * VehicleId and paymentoption are public as well. Dispute and ChatLog hold string arrays that are
 * shared by reference with whoever passes them in. toString builds a bracketed name-value summary
 * of most of the fields.
 */
package com.dalletix.rider.model;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID; the JVM derives one from the field list, so
 * changing the fields changes it.
 */
public class ScheduleDetail implements Serializable {

    private String RideId;

    private String RiderId;

    private String DriverId;

    /**
     * VehicleId is public, unlike its neighbours, so it can be written directly or through
     * setVehicleId; both touch the same field.
     */
    public String VehicleId;

    private String RequestedDate;

    private String ApprovedDate;

    private String TransferDate;

    /**
     * Fares and fees are strings; Double.parseDouble throws NullPointerException on a null one and
     * NumberFormatException on non-numeric text.
     */
    private String VehicleFare;

    private String AssistantHourFare;

    private String AssistantSelected;

    private String DriverServiceFee;

    /**
     * Coordinates are strings too, so a missing point is null rather than 0.0.
     */
    private String InitialRiderLatitude;

    private String InitialRiderLongitude;

    private String FinalRiderLatitude;

    private String FinalRiderLongitude;

    private String TipValue;

    private String InitialMiles;

    private String InitialRideFare;

    private String MileFare;

    private String ServiceFee;

    private String FinalMiles;

    private String FinalRideFare;

    private String InitialDriverLatitude;

    private String InitialDriverLongitude;

    private String InitialDate;

    private String FinalDate;

    private String AddressReferenceRider;

    private String AddressReferenceRider2;

    private String CityId;

    /**
     * The card fields, including expiration month and year, are strings, so leading zeros or
     * padding stay exactly as they were stored.
     */
    private String CardTypeId;

    private String CardNumber;

    private String ExpirationMonth;

    private String ExpirationYear;

    private String CVV;

    private String Stars;

    private String EvaluationDescription;

    private String InitialChargeCode;

    private String FinalChargeCode;

    private String TipChargeCode;

    /**
     * StatusRide, City, Driver and Rider are single strings here, not nested objects.
     */
    private String StatusRide;

    private String Observation;

    private String StatusRideId;

    private String City;

    private String Driver;

    private String Rider;

    /**
     * Dispute and ChatLog are string arrays; each stays null until setDispute or setChatLog is
     * called.
     */
    private String[] Dispute;

    private String[] ChatLog;

    /**
     * paymentoption is public and lower-case, unlike the other fields; toString omits it, as it
     * also omits VehicleId, CardNumber, ExpirationMonth, ExpirationYear and CVV.
     */
    public String paymentoption;

    /**
     * Returns the public paymentoption field, so a direct write to that field is seen here too.
     */
    public String getPaymentoption(){
        return paymentoption;
    }

    public void setPaymentoption(String paymentoption){
        this.paymentoption=paymentoption;
    }

    /**
     * Each getter below returns the stored value as is, null included; none parses or trims it.
     */
    public String getInitialChargeCode ()
    {
        return InitialChargeCode;
    }

    /**
     * These setters use the field name as the parameter name, so "this." is needed to reach the
     * field; without it the parameter would be assigned to itself.
     */
    public void setInitialChargeCode (String InitialChargeCode)
    {
        this.InitialChargeCode = InitialChargeCode;
    }

    public String getAssistantSelected ()
    {
        return AssistantSelected;
    }

    public void setAssistantSelected (String AssistantSelected)
    {
        this.AssistantSelected = AssistantSelected;
    }

    public String getCityId ()
    {
        return CityId;
    }

    public void setCityId (String CityId)
    {
        this.CityId = CityId;
    }

    public String getInitialRiderLongitude ()
    {
        return InitialRiderLongitude;
    }

    public void setInitialRiderLongitude (String InitialRiderLongitude)
    {
        this.InitialRiderLongitude = InitialRiderLongitude;
    }

    public String getInitialDriverLongitude ()
    {
        return InitialDriverLongitude;
    }

    public void setInitialDriverLongitude (String InitialDriverLongitude)
    {
        this.InitialDriverLongitude = InitialDriverLongitude;
    }

    /**
     * The month stays a string, so comparing two expiry months with equals treats "3" and "03" as
     * different.
     */
    public String getExpirationMonth ()
    {
        return ExpirationMonth;
    }

    public void setExpirationMonth (String ExpirationMonth)
    {
        this.ExpirationMonth = ExpirationMonth;
    }

    /**
     * Stars is text, so a rating must be parsed: Integer.parseInt(getStars()) returns 4 for "4"
     * and throws on null.
     */
    public String getStars ()
    {
        return Stars;
    }

    public void setStars (String Stars)
    {
        this.Stars = Stars;
    }

    /**
     * StatusRideId and StatusRide are independent strings; setting one does not update the other.
     */
    public String getStatusRideId ()
    {
        return StatusRideId;
    }

    public void setStatusRideId (String StatusRideId)
    {
        this.StatusRideId = StatusRideId;
    }

    public String getEvaluationDescription ()
    {
        return EvaluationDescription;
    }

    public void setEvaluationDescription (String EvaluationDescription)
    {
        this.EvaluationDescription = EvaluationDescription;
    }

    public String getTransferDate ()
    {
        return TransferDate;
    }

    public void setTransferDate (String TransferDate)
    {
        this.TransferDate = TransferDate;
    }

    public String getFinalRiderLatitude ()
    {
        return FinalRiderLatitude;
    }

    public void setFinalRiderLatitude (String FinalRiderLatitude)
    {
        this.FinalRiderLatitude = FinalRiderLatitude;
    }

    /**
     * InitialRideFare and FinalRideFare are stored separately, and nothing here computes one from
     * the other or from MileFare.
     */
    public String getInitialRideFare ()
    {
        return InitialRideFare;
    }

    public void setInitialRideFare (String InitialRideFare)
    {
        this.InitialRideFare = InitialRideFare;
    }

    /**
     * Driver and Rider hold plain strings, so no driver or rider object is built from them here.
     */
    public String getDriver ()
    {
        return Driver;
    }

    public void setDriver (String Driver)
    {
        this.Driver = Driver;
    }

    public String getRider ()
    {
        return Rider;
    }

    public void setRider (String Rider)
    {
        this.Rider = Rider;
    }

    public String getCardTypeId ()
    {
        return CardTypeId;
    }

    public void setCardTypeId (String CardTypeId)
    {
        this.CardTypeId = CardTypeId;
    }

    public String getInitialDate ()
    {
        return InitialDate;
    }

    public void setInitialDate (String InitialDate)
    {
        this.InitialDate = InitialDate;
    }

    /**
     * RideId and RiderId are strings here, unlike the long ids in Ride2, so a numeric comparison
     * needs Long.parseLong first.
     */
    public String getRideId ()
    {
        return RideId;
    }

    public void setRideId (String RideId)
    {
        this.RideId = RideId;
    }

    public String getRiderId ()
    {
        return RiderId;
    }

    public void setRiderId (String RiderId)
    {
        this.RiderId = RiderId;
    }

    public String getExpirationYear ()
    {
        return ExpirationYear;
    }

    public void setExpirationYear (String ExpirationYear)
    {
        this.ExpirationYear = ExpirationYear;
    }

    public String getDriverServiceFee ()
    {
        return DriverServiceFee;
    }

    public void setDriverServiceFee (String DriverServiceFee)
    {
        this.DriverServiceFee = DriverServiceFee;
    }

    public String getStatusRide ()
    {
        return StatusRide;
    }

    public void setStatusRide (String StatusRide)
    {
        this.StatusRide = StatusRide;
    }

    public String getFinalDate ()
    {
        return FinalDate;
    }

    public void setFinalDate (String FinalDate)
    {
        this.FinalDate = FinalDate;
    }

    public String getAddressReferenceRider ()
    {
        return AddressReferenceRider;
    }

    public void setAddressReferenceRider (String AddressReferenceRider)
    {
        this.AddressReferenceRider = AddressReferenceRider;
    }

    public String getDriverId ()
    {
        return DriverId;
    }

    public void setDriverId (String DriverId)
    {
        this.DriverId = DriverId;
    }

    /**
     * The card number, expiry and CVV can be read and written here, but toString leaves them out.
     */
    public String getCardNumber ()
    {
        return CardNumber;
    }

    public void setCardNumber (String CardNumber)
    {
        this.CardNumber = CardNumber;
    }

    public String getMileFare ()
    {
        return MileFare;
    }

    public void setMileFare (String MileFare)
    {
        this.MileFare = MileFare;
    }

    /**
     * Returns the array itself, so a caller that changes an element also changes this object's
     * chat log.
     */
    public String[] getChatLog ()
    {
        return ChatLog;
    }

    /**
     * Stores the caller's array reference without copying it, so later edits the caller makes to
     * that array show up here.
     */
    public void setChatLog (String[] ChatLog)
    {
        this.ChatLog = ChatLog;
    }

    public String getFinalRideFare ()
    {
        return FinalRideFare;
    }

    public void setFinalRideFare (String FinalRideFare)
    {
        this.FinalRideFare = FinalRideFare;
    }

    public String getFinalRiderLongitude ()
    {
        return FinalRiderLongitude;
    }

    public void setFinalRiderLongitude (String FinalRiderLongitude)
    {
        this.FinalRiderLongitude = FinalRiderLongitude;
    }

    public String getTipValue ()
    {
        return TipValue;
    }

    public void setTipValue (String TipValue)
    {
        this.TipValue = TipValue;
    }

    public String getObservation ()
    {
        return Observation;
    }

    public void setObservation (String Observation)
    {
        this.Observation = Observation;
    }

    public String getInitialRiderLatitude ()
    {
        return InitialRiderLatitude;
    }

    public void setInitialRiderLatitude (String InitialRiderLatitude)
    {
        this.InitialRiderLatitude = InitialRiderLatitude;
    }

    public String getCity ()
    {
        return City;
    }

    public void setCity (String City)
    {
        this.City = City;
    }

    /**
     * Shares its array the same way ChatLog does: the stored array is returned as is.
     */
    public String[] getDispute ()
    {
        return Dispute;
    }

    /**
     * Keeps the passed array reference; passing null clears the dispute list.
     */
    public void setDispute (String[] Dispute)
    {
        this.Dispute = Dispute;
    }



    public String getFinalChargeCode ()
    {
        return FinalChargeCode;
    }

    public void setFinalChargeCode (String FinalChargeCode)
    {
        this.FinalChargeCode = FinalChargeCode;
    }

    public String getAssistantHourFare ()
    {
        return AssistantHourFare;
    }

    public void setAssistantHourFare (String AssistantHourFare)
    {
        this.AssistantHourFare = AssistantHourFare;
    }

    public String getServiceFee ()
    {
        return ServiceFee;
    }

    public void setServiceFee (String ServiceFee)
    {
        this.ServiceFee = ServiceFee;
    }

    /**
     * FinalMiles and InitialMiles are separate strings; no distance difference is worked out here.
     */
    public String getFinalMiles ()
    {
        return FinalMiles;
    }

    public void setFinalMiles (String FinalMiles)
    {
        this.FinalMiles = FinalMiles;
    }

    public String getInitialMiles ()
    {
        return InitialMiles;
    }

    public void setInitialMiles (String InitialMiles)
    {
        this.InitialMiles = InitialMiles;
    }

    public String getTipChargeCode ()
    {
        return TipChargeCode;
    }

    public void setTipChargeCode (String TipChargeCode)
    {
        this.TipChargeCode = TipChargeCode;
    }

    public String getApprovedDate ()
    {
        return ApprovedDate;
    }

    public void setApprovedDate (String ApprovedDate)
    {
        this.ApprovedDate = ApprovedDate;
    }

    public String getRequestedDate ()
    {
        return RequestedDate;
    }

    public void setRequestedDate (String RequestedDate)
    {
        this.RequestedDate = RequestedDate;
    }

    public String getInitialDriverLatitude ()
    {
        return InitialDriverLatitude;
    }

    public void setInitialDriverLatitude (String InitialDriverLatitude)
    {
        this.InitialDriverLatitude = InitialDriverLatitude;
    }

    /**
     * Returns the CVV string unchanged; it is one of the fields toString does not print.
     */
    public String getCVV ()
    {
        return CVV;
    }

    public void setCVV (String CVV)
    {
        this.CVV = CVV;
    }

    public String getAddressReferenceRider2 ()
    {
        return AddressReferenceRider2;
    }

    public void setAddressReferenceRider2 (String AddressReferenceRider2)
    {
        this.AddressReferenceRider2 = AddressReferenceRider2;
    }


    /**
     * VehicleFare is the last field toString prints before the closing bracket.
     */
    public String getVehicleFare ()
    {
        return VehicleFare;
    }

    public void setVehicleFare (String VehicleFare)
    {
        this.VehicleFare = VehicleFare;
    }

    /**
     * Getter for the public VehicleId field; a read through it and direct field access return the
     * same value.
     */
    public String getVehicleId()
    {
        return VehicleId;
    }

    public void setVehicleId (String VehicleId)
    {
        this.VehicleId = VehicleId;
    }





    /**
     * Concatenates field names and values inside "ClassPojo [ ... ]". Null fields print as null,
     * and the Dispute and ChatLog arrays print as their type and hash code rather than their
     * contents, because arrays do not override toString. For example, if only RideId is set to
     * "7", the output contains "RideId = 7" and every other listed field prints null.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [InitialChargeCode = "+InitialChargeCode+", AssistantSelected = "+AssistantSelected+", CityId = "+CityId+", InitialRiderLongitude = "+InitialRiderLongitude+", InitialDriverLongitude = "+InitialDriverLongitude+", Stars = "+Stars+", StatusRideId = "+StatusRideId+", EvaluationDescription = "+EvaluationDescription+", TransferDate = "+TransferDate+", FinalRiderLatitude = "+FinalRiderLatitude+", InitialRideFare = "+InitialRideFare+", Driver = "+Driver+", Rider = "+Rider+", CardTypeId = "+CardTypeId+", InitialDate = "+InitialDate+", RideId = "+RideId+", RiderId = "+RiderId+", DriverServiceFee = "+DriverServiceFee+", StatusRide = "+StatusRide+", FinalDate = "+FinalDate+", AddressReferenceRider = "+AddressReferenceRider+", DriverId = "+DriverId+", MileFare = "+MileFare+", ChatLog = "+ChatLog+", FinalRideFare = "+FinalRideFare+", FinalRiderLongitude = "+FinalRiderLongitude+", TipValue = "+TipValue+", Observation = "+Observation+", InitialRiderLatitude = "+InitialRiderLatitude+", City = "+City+", Dispute = "+Dispute+", FinalChargeCode = "+FinalChargeCode+", AssistantHourFare = "+AssistantHourFare+", ServiceFee = "+ServiceFee+", FinalMiles = "+FinalMiles+", InitialMiles = "+InitialMiles+", TipChargeCode = "+TipChargeCode+", ApprovedDate = "+ApprovedDate+", RequestedDate = "+RequestedDate+", InitialDriverLatitude = "+InitialDriverLatitude+", AddressReferenceRider2 = "+AddressReferenceRider2+", VehicleFare = "+VehicleFare+"]";
    }
}
