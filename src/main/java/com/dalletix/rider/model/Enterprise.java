package com.dalletix.rider.model;

/**
 * Enterprise settings sent with the login tables. The boxed fields stay null when the server
 * sends no value; the String fields also take numbers and booleans as text.
 */
public class Enterprise {
    public int AndroidRequestTimeout;
    public int MinimumTimeSetSchedule;
    public int TimeRiderWaitForRequest;

    public Double CancelFee;
    public Double ServiceFee;
    public Long CancelTimeSeconds;
    public Long RideTimeLimit;

    public String AccurancyAndroidInMeters;
    public String MapRequestAmount;
    public String MaximumRideDistanceInMiles;
    public String MaximumRideTimeInMinutes;
    public String MinimumMileInformArrival;
    public String MinimumRideDistanceInMeters;
    public String MinimumRideTimeInMinutes;
    public String SearchDistanceLimit;
    public String UpdateTimeDriverOnMap;
    public String ShowChangeLanguageInAndroid;
    public String ShowTutorialAndroidRider;
    public String TollApiKey;

    public String PaypalIsLive;
    public String PaypalId;
    public String PaypalSecretKey;
    public String PaypalIdSandBox;
    public String PaypalSecretKeySandBox;
    public String PaypalEstimateExtraPercent;

    public String StripeIsLive;
    public String PublishKeyStripe;
    public String SecretKeyStripe;
    public String PublishKeyStripeSandBox;
    public String SecretKeyStripeSandBox;
}
