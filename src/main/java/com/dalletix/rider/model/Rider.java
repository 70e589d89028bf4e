/*
 * Holds a rider's profile, balance, host credit links and stored card details as public fields
 * with no behaviour; because it is Serializable, an instance can be written out whole by Java
 * serialization.
 */
package com.dalletix.rider.model;

import java.io.Serializable;

public class Rider implements Serializable {

    public long RiderId;

    public int CurrentLanguageId;

    public String CurrentPaymentOption;

    public double CurrentBalance;

    public String FirstName;

    public String LastName;

    public String FullName;

    public int InvitationCode;

    public String RegisteredDate;

    public String CanceledDate;

    public String AppRatingNextShow;

    public String IsAppRated;

    public String StopShowingTutorial;

    public String Title;

    public String Email;

    public String CellPhone;

    public boolean CellPhoneChecked;

    public String ZipCode;

    public String Observation;

    public String CardNumber;

    public short ExpirationMonth;

    public int ExpirationYear;

    public String CVV;

    /**
     * HostCreditApplied, HostCredit and the host ids are primitives, so unset values read as false
     * and 0, not null.
     */
    public boolean HostCreditApplied;

    public double HostCredit;

    public long HostRiderId;

    public long HostDriverId;

    public String UserId;

}
