/*
 * Acts as the app's Application object and a process-wide store. onCreate publishes the singleton
 * that getInstance returns and builds the Firebase database and storage references. Other code
 * then reads and writes user, address, ride, location and fare fields through plain getters and
 * setters. Network calls go through addToRequestQueue, which tags each request and hands it to one
 * static Volley queue. getRequestQueue builds that queue lazily and rebuilds it when the
 * "resetSSL" preference is true, clearing the image loader so getImageLoader binds a new one to
 * the new queue. getSocketFactory separately installs process-wide HTTPS defaults from a bundled
 * keystore.
 */
package com.dalletix.rider;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dalletix.rider.activity.InitActivity;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Step;
import com.dalletix.rider.model.ChatUserConnect2;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.util.LruBitmapCache;
import com.dalletix.rider.util.Support;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppController extends Application {

    /**
     * Tag put on a request when no usable tag is passed; it is the class's simple name,
     * "AppController".
     */
    private static final String TAG = AppController.class.getSimpleName();
    /**
     * Name of the private SharedPreferences file that getUserPrefs opens; every caller of
     * getUserPrefs shares this one file.
     */
    private static final String PREFS_LOCATION = "EasyRider";
    /**
     * Set in onCreate, so getInstance returns null before the application is created; the queue
     * helpers below pass it as their Context and so need onCreate to have run.
     */
    private static AppController mInstance;
    /**
     * One queue shared by the whole process; null until the first getRequestQueue call, and
     * replaced, not reused, each time the "resetSSL" preference is found true.
     */
    public static RequestQueue mRequestQueue;
    /**
     * Bound to whichever queue existed when it was built; getRequestQueue nulls it when it
     * replaces the queue, so getImageLoader then builds a fresh one.
     */
    private ImageLoader mImageLoader;
    /**
     * Starts as true until setUserLoading changes it.
     */
    boolean IsUserLoading = true;

    /**
     * Both references are static and null until onCreate builds them from the two URL constants
     * below.
     */
    private static DatabaseReference firebaseRef;
    private static StorageReference firebaseStorageRef;
    private static final String firebaseURL = "https://sample-project.firebaseio.example/";
    private static final String firebaseStorageURL = "gs://sample-project.appspot.example";

    private String Token;
    private String UserId;
    private String Email;
    private String EmailLogin;
    private String NameLogin;
    private String PictureLogin;
    private String Provider;

    private String City;
    private String ZipCode;
    private String District;
    /**
     * Address and the other fields given "" start empty rather than null, so their getters can be
     * read before any setter without a null check; City, ZipCode and District have no initial
     * value and start null.
     */
    private String Address = "";
    private String AddressReference = "";

    /**
     * Fields ending in 2 mirror the rider fields above for the destination, the group whose
     * getters are marked "Destiny Values".
     */
    private String City2;
    private String ZipCode2;
    private String District2;
    private String Address2 = "";
    private String AddressReference2 = "";
    private String RideImages = "";

    private String LastActivity;
    private long VehicleId;
    private long DriverId;
    private String DeliveryDescription = "";
    private String CellPhone = "";
    private String vehicleClassName;


    private long RideId;
    private long OpenRideId;
    private long RiderId;
    private long SelectedRideId;
    /**
     * Stored as a raw long; this class applies no unit or range check to it.
     */
    private long RideTimeLimit;
    private long RideStatus;
    private String RiderName;

    /**
     * Coordinates default to 0.0 until set, so a stored 0.0 cannot be told apart from one never
     * set; the 2 suffix again marks the destination.
     */
    private double LatitudeRider;
    private double LongitudeRider;
    private double LatitudeRider2;
    private double LongitudeRider2;

    private double LatitudeDriver;
    private double LongitudeDriver;

    private int CityId;
    private double PaymentAmount;
    /**
     * Public as well as exposed through getters and setters, so other code may write them
     * directly.
     */
    public int MinimumTimeSetSchedule;
    public int TimeRiderWaitForRequest;

    private boolean Checkout;
    private double CancelFee;
    private long CancelTimeSeconds;

    private double VehicleFare;
    private double AssistantHourFare;
    /**
     * Read and written through getServiceFee and setServiceFee.
     */
    private double SeviceFee;
    private int AssistantHourFareSelected;

    /**
     * These pricing values are stored independently; nothing in this class combines them, so any
     * total or discounted price is worked out by the code that sets and reads them.
     */
    private double OriginalAmount;
    private double PriceAdjustment;
    private double Discount;
    private double CreditAmount;
    private double CreditCurrentBalance;
    private String PromoCode;
    private boolean IsPromoCodeApplied;
    private double DiscountAmount;
    private double PaypalEstimateExtraPercent;
    private int Assistants;
    boolean DefinedVehicle;
    boolean DefinedDestinyAddress;
    boolean DefinedAddress;
    private String PublishKeyStripe;

    /**
     * Static and public, null until setPojo_ride_steps stores a list; the setter keeps the
     * caller's list itself, so later changes to that list show through the getter.
     */
    public static ArrayList<Pojo_Ride_Step> pojo_ride_steps;

    /**
     * Created in the constructor; setChatUserConnect2 appends to this list, duplicates included,
     * and getChatUserConnect2 returns the live list itself, so changes made through it affect
     * every reader.
     */
    private ArrayList<ChatUserConnect2> chatUserConnect2List;
    private ArrayList<LocationPojo> locationPojos;


    /**
     * Read once, when the class loads.
     */
    private static final int buildSDK = android.os.Build.VERSION.SDK_INT;



    public ArrayList<LocationPojo> getLocationPojos() {
        return locationPojos;
    }

    public void setLocationPojos(ArrayList<LocationPojo> locationPojos) {
        this.locationPojos = locationPojos;
    }

    /**
     * Android creates the Application before onCreate; building both lists here means their
     * getters return an empty list, not null, from the start.
     */
    public AppController(){
        chatUserConnect2List = new ArrayList<>();
        locationPojos = new ArrayList<>();
    }

    public static DatabaseReference getFirebaseRef() {
        return firebaseRef;
    }

    public static StorageReference getFirebaseStorageRef() {
        return firebaseStorageRef;
    }

    /**
     * Opens the app's private preferences file; being static synchronized, it shares the class
     * lock with getInstance.
     */
    public static synchronized SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
    }

    /**
     * Returns the object stored by onCreate, or null if called before it.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Get Service Fee Extra Percent for Paypal
     *
     * @return PayPal Service Fee Extra Percent
     */
    public double getPaypalEstimateExtraPercent() {
        return PaypalEstimateExtraPercent;
    }

    /**
     * Set Service Fee Extra Percent for Paypal
     *
     * @return void
     */
    public void setPaypalEstimateExtraPercent(double paypalEstimateExtraPercent) {
        PaypalEstimateExtraPercent = paypalEstimateExtraPercent;
    }

    /**
     * Get Price Adjustment
     *
     * @return Price Adjustment
     */
    public double getPriceAdjustment() {
        return PriceAdjustment;
    }

    /**
     * Set Price Adjustment
     *
     * @return void
     */

    public void setPriceAdjustment(double priceAdjustment) {
        PriceAdjustment = priceAdjustment;
    }

    /**
     * Get Discount
     *
     * @return Discount
     */
    public double getDiscount() {
        return Discount;
    }

    /**
     * Set Discount
     *
     * @return void
     */
    public void setDiscount(double discount) {
        Discount = discount;
    }

    /**
     * Get Credit Current Balance
     *
     * @return Credit current Balance
     */
    public double getCreditCurrentBalance() {
        return CreditCurrentBalance;
    }

    /**
     * Set Credit Current Balance
     *
     * @return void
     */
    public void setCreditCurrentBalance(double creditCurrentBalance) {
        CreditCurrentBalance = creditCurrentBalance;
    }

    /**
     * Get Original Amount
     *
     * @return Original Amount
     */

    public double getOriginalAmount() {
        return OriginalAmount;
    }

    /**
     * Set Original Amount
     *
     * @return void
     */

    public void setOriginalAmount(double originalAmount) {
        OriginalAmount = originalAmount;
    }

    /**
     * Get Amount credit Applied
     *
     * @return Amount credit Applied
     */
    public double getCreditAmount() {
        return CreditAmount;
    }

    /**
     * Set Amount credit Applied
     *
     * @return void
     */
    public void setCreditAmount(double creditAmount) {
        CreditAmount = creditAmount;
    }

    /**
     * Get if Promo Code  is Applied
     *
     * @return if Promo Code is Applied
     */
    public boolean isPromoCodeApplied() {
        return IsPromoCodeApplied;
    }

    /**
     * Set if Promo Code is applied
     *
     * @return void
     */
    public void setPromoCodeApplied(boolean promoCodeApplied) {
        IsPromoCodeApplied = promoCodeApplied;
    }

    /**
     * Get Discount Amount
     *
     * @return Discount Amount
     */
    public double getDiscountAmount() {
        return DiscountAmount;
    }

    /**
     * Set Discount Amount
     *
     * @return void
     */

    public void setDiscountAmount(double discountAmount) {
        DiscountAmount = discountAmount;
    }

    /**
     * Get Promo Code
     *
     * @return Promo Code
     */
    public String getPromoCode() {
        return PromoCode;
    }

    /**
     * Set Promo Code
     *
     * @return void
     */
    public void setPromoCode(String promoCode) {
        PromoCode = promoCode;
    }

    /**
     * Get minimum time setting schedule
     * @return minimum time setting schedule
     */
    public int getMinimumTimeSetSchedule() {
        return MinimumTimeSetSchedule;
    }

    /**
     * Set minimum time setting schedule
     * @return void
     */
    public void setMinimumTimeSetSchedule(int minimumTimeSetSchedule) {
        MinimumTimeSetSchedule = minimumTimeSetSchedule;
    }

    public String getRideImages() {
        return RideImages;
    }

    public void setRideImages(String rideImages) {
        RideImages = rideImages;
    }

    public int getTimeRiderWaitForRequest() {
        return TimeRiderWaitForRequest;
    }

    public void setTimeRiderWaitForRequest(int timeRiderWaitForRequest) {
        TimeRiderWaitForRequest = timeRiderWaitForRequest;
    }

    public long getRideStatus() {
        return RideStatus;
    }

    public void setRideStatus(long rideStatus) {
        RideStatus = rideStatus;
    }


    /**
     * Return if the vehicle was defined
     * @return if the vehicle was defined
     */
    public boolean getDefinedVehicle() {
        return DefinedVehicle;
    }

    /**
     * set if the vehicle was defined
     * @return void
     */
    public void setDefinedVehicle(boolean definedVehicle) {
        this.DefinedVehicle = definedVehicle;
    }

    /**
     * get chatuserConnect2 list
     * @return chatuserConnect2 list
     */
    public  ArrayList<ChatUserConnect2> getChatUserConnect2() {return chatUserConnect2List;}

    /**
     * add a chatuserConnect2 to the list
     * @return void
     */
    public void setChatUserConnect2(ChatUserConnect2 chatUserConnect2 ) { chatUserConnect2List.add(chatUserConnect2);}


    public String getDeliveryDescription() {
        return DeliveryDescription;
    }


    /**
     * Set delivery description
     * @return void
     */
    public void setDeliveryDescription(String deliveryDescription) {
        this.DeliveryDescription = deliveryDescription;
    }

    public String getVehicleClassName() {
        return vehicleClassName;
    }

    public void setVehicleClassName(String vehicleClassName) {
        this.vehicleClassName = vehicleClassName;
    }


    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        this.Token = token;
    }


    /**
     * Get Login User id
     */
    public String getUserId_2() {
        return UserId;
    }

    public void setUserId(String userId) {
        this.UserId = userId;
    }

    /**
     * Get Email
     */
    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    /**
     * Get Login Provider
     */
    public String getProvider() {
        return Provider;
    }

    public void setProvider(String provider) {
        this.Provider = provider;
    }

    /**
     * Get Login Email
     */
    public String getEmailLogin() {
        return EmailLogin;
    }

    public void setEmailLogin(String emailLogin) {
        this.EmailLogin = emailLogin;
    }

    /**
     * Get Login Name
     */
    public String getNameLogin() {
        return NameLogin;
    }

    public void setNameLogin(String nameLogin) {
        this.NameLogin = nameLogin;
    }


    /**
     * Get Login Picture
     */
    public String getPictureLogin() {
        return PictureLogin;
    }

    public void setPictureLogin(String pictureLogin) {
        this.PictureLogin = pictureLogin;
    }


    //************** Rider Values
    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public void setZipCode(String zipCode) {
        ZipCode = zipCode;
    }

    public String getDistrict() {
        return District;
    }

    public void setDistrict(String district) {
        this.District = district;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        this.Address = address;
    }

    public String getAddressReference() {
        return AddressReference;
    }

    public void setAddressReference(String addressReference) {
        this.AddressReference = addressReference;
    }

    //************** Destiny Values
    public String getCity2() {
        return City2;
    }

    public void setCity2(String city2) {
        City2 = city2;
    }

    public String getZipCode2() {
        return ZipCode2;
    }

    public void setZipCode2(String zipCode2) {
        ZipCode2 = zipCode2;
    }

    public String getDistrict2() {
        return District2;
    }

    public void setDistrict2(String district2) {
        this.District2 = district2;
    }

    public String getAddress2() {
        return Address2;
    }

    public void setAddress2(String address2) {
        this.Address2 = address2;
    }

    public String getAddressReference2() {
        return AddressReference2;
    }

    public void setAddressReference2(String addressReference2) {
        this.AddressReference2 = addressReference2;
    }

    public String getLastActivity() {
        return LastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.LastActivity = lastActivity;
    }


    public long getDriverId() {
        return DriverId;
    }

    public void setDriverId(long driverId) {
        this.DriverId = driverId;
    }


    public long getVehicleId() {
        return VehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.VehicleId = vehicleId;
    }


    public int getCityId() {
        return CityId;
    }

    public void setCityId(int cityId) {
        this.CityId = cityId;
    }

    public boolean getDefinedDestinyAddress() {
        return DefinedDestinyAddress;
    }

    public void setDefinedDestinyAddress(boolean definedDestinyAddress) {
        this.DefinedDestinyAddress = definedDestinyAddress;
    }

    public boolean getDefinedAddress() {
        return DefinedAddress;
    }

    public void setDefinedAddress(boolean definedAddress) {
        this.DefinedAddress = definedAddress;
    }

    public long getRideId() {
        return RideId;
    }

    public void setRideId(long rideId) {
        this.RideId = rideId;
    }

    public long getOpenRideId() {
        return OpenRideId;
    }

    public void setOpenRideId(long openRideId) {
        this.OpenRideId = openRideId;
    }

    public long getRiderId() {
        return RiderId;
    }

    public void setRiderId(long riderId) {
        this.RiderId = riderId;
    }

    public String getRiderName() {
        return RiderName;
    }

    public void setRiderName(String riderName) {
        this.RiderName = riderName;
    }

    public double getLatitudeRider() {
        return LatitudeRider;
    }

    public void setLatitudeRider(double latitudeRider) {
        this.LatitudeRider = latitudeRider;
    }

    public double getLongitudeRider() {
        return LongitudeRider;
    }

    public void setLongitudeRider(double longitudeRider) {
        this.LongitudeRider = longitudeRider;
    }

    public double getLatitudeRider2() {
        return LatitudeRider2;
    }

    public void setLatitudeRider2(double latitudeRider2) {
        this.LatitudeRider2 = latitudeRider2;
    }

    public double getLongitudeRider2() {
        return LongitudeRider2;
    }

    public void setLongitudeRider2(double longitudeRider2) {
        this.LongitudeRider2 = longitudeRider2;
    }

    public double getLatitudeDriver() {
        return LatitudeDriver;
    }

    public void setLatitudeDriver(double latitudeDriver) {
        this.LatitudeDriver = latitudeDriver;
    }

    public double getLongitudeDriver() {
        return LongitudeDriver;
    }

    public void setLongitudeDriver(double longitudeDriver) {
        this.LongitudeDriver = longitudeDriver;
    }

    public double getPaymentAmount() {
        return PaymentAmount;
    }

    public void setPaymentAmount(double paymentAmount) {
        this.PaymentAmount = paymentAmount;
    }

    public boolean getCheckout() {
        return Checkout;
    }

    public void setCheckout(boolean checkout) {
        this.Checkout = checkout;
    }

    public double getCancelFee() {
        return CancelFee;
    }

    public void setCancelFee(double cancelFee) {
        this.CancelFee = cancelFee;
    }

    public long getCancelTimeSeconds() {
        return CancelTimeSeconds;
    }

    public void setCancelTimeSeconds(long cancelTimeSeconds) {
        this.CancelTimeSeconds = cancelTimeSeconds;
    }


    /**
     * Get the vehicle fare
     *
     * @return the vehicle fare
     */
    public double getVehicleFare() {
        return VehicleFare;
    }

    /**
     * Set the vehicle fare
     *
     * @return void
     */
    public void setVehicleFare(double vehicleFare) {
        this.VehicleFare = vehicleFare;
    }

    /**
     * Get Additional Load Assistant Cost per hr
     * @return Additional Load Assistant Cost per hr
     */
    public double getAssistantHourFare() {
        return AssistantHourFare;
    }

    /**
     * Set Additional Load Assistant Cost per hr
     * @return void
     */
    public void setAssistantHourFare(double assistantHourFare) {
        AssistantHourFare = assistantHourFare;
    }

    /**
     * Get the Service Fee applied to the request
     * @return the Service Fee applied to the request
     */
    public double getServiceFee() {
        return SeviceFee;
    }

    /**
     *  Set the Service Fee applied to the request
     * @return void
     */
    public void setServiceFee(double serviceFee) {
        this.SeviceFee = serviceFee;
    }

    /**
     * Get selected Assistant Hours
     * @return selected Assistant Hours
     */
    public int getAssistantHourFareSelected() {
        return AssistantHourFareSelected;
    }

    /**
     * Set selected Assistant Hours
     * @return void
     */
    public void setAssistantHourFareSelected(int assistantHourFareSelected) {
        AssistantHourFareSelected = assistantHourFareSelected;
    }

    /**
     * Get The Selected Ride Id
     * @return The Selected Ride Id
     */
    public long getSelectedRideId() {
        return SelectedRideId;
    }

    /**
     * Set Selected Ride Id
     * @return void
     */
    public void setSelectedRideId(long selectedRideId) {
        this.SelectedRideId = selectedRideId;
    }


    /**
     * Get Limit Date time to Initiate a Request
     *
     * @return Limit date Time
     */
    public long getRideTimeLimit() {
        return RideTimeLimit;
    }

    /**
     * Set Limit Date time to Initiate a Request
     *
     * @return void
     */
    public void setRideTimeLimit(long rideTimeLimit) {
        RideTimeLimit = rideTimeLimit;
    }

    public String getCellPhone() {return CellPhone;}

    public void setCellPhone(String cellPhone) { this.CellPhone = cellPhone; }

    /**
     * Get Stripe Publishable Key
     *
     * @return Stripe Publishable Key
     */
    public String getPublishKeyStripe() {
        return PublishKeyStripe;
    }

    /**
     * Set Stripe Publishable Key
     *
     * @return void
     */
    public void setPublishKeyStripe(String publishKeyStripe) {
        PublishKeyStripe = publishKeyStripe;
    }

    @Override
    public void onCreate() {
        // MultiDex is already installed in attachBaseContext; this repeats the install before
        // super.onCreate().
        MultiDex.install(this);
        super.onCreate();
        // Runs before mInstance is set; printHashKey reads only this object's own package
        // information, not getInstance.
        printHashKey();

        // From here on getInstance returns this object; addToRequestQueue and getImageLoader pass
        // it to getRequestQueue as the Context.
        mInstance = this;

        // Built from the constant URLs; afterwards the static getters return these shared
        // references.
        firebaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(firebaseURL);
        firebaseStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(firebaseStorageURL);

        // Called last, after both references exist.
        Support.connectFirebase(getApplicationContext(),false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installs MultiDex right after the base context is attached, before onCreate or any other
        // application code runs, so classes in secondary dex files can be loaded from then on.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * Builds the shared queue on first use or when the "resetSSL" preference is true, and
     * otherwise returns the existing one. Trace: on the first call the queue is null, so a new
     * queue is made and "resetSSL" is stored false; later calls return that same queue; after some
     * code stores "resetSSL" true, the next call stops the old queue, drops the image loader,
     * builds a new queue and stores the flag false again.
     */
    public static RequestQueue getRequestQueue(final Context context, boolean isSSLEnabled) {
        if (mRequestQueue == null || Support.GetPrefBoolean(context, "resetSSL") == true) {
            if (mRequestQueue != null) {
                // Stopping ends the old queue's dispatchers; requests still waiting in it are not
                // carried over to the new queue.
                mRequestQueue.stop();
                if (mInstance != null) {
                    // Dropping the loader makes getImageLoader build a new one on the new queue
                    // instead of keeping one tied to the stopped queue.
                    mInstance.mImageLoader = null;
                }
            }
            // Volley.newRequestQueue also starts the queue, so requests added afterwards are
            // dispatched at once.
            mRequestQueue = Volley.newRequestQueue(context);
            // Clearing the flag makes each true setting of "resetSSL" cause exactly one rebuild.
            Support.SetPref(context, "resetSSL", false);
        }
        return mRequestQueue;
    }

    /**
     * Loads the BKS keystore bundled as a raw resource and trusts only certificates from it. It
     * then installs a hostname check and the resulting socket factory as process-wide defaults for
     * HttpsURLConnection before returning the factory. Any exception is printed and null is
     * returned, so callers must handle null.
     */
    public static SSLSocketFactory getSocketFactory(final Context context){

        try {


            InputStream keystore = context.getResources().openRawResource(R.raw.keystore);
            String pass = "KEYSTORE_PASSWORD";
            // BKS is the Bouncy Castle keystore format, which Android can load.
            KeyStore ks = KeyStore.getInstance("BKS");
            ks.load(keystore,pass.toCharArray());
            keystore.close();

            // create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Initialising the factory with this keystore means certificate chains are checked
            // against its entries instead of the system trust store.
            tmf.init(ks);

            // Accept only the configured access host
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    // Logs the negotiated cipher suite at error level on every verification.
                    Log.e("CipherUsed",session.getCipherSuite());

                    String accessURL = Support.GetPref(context,"AccessURL");

                    if( accessURL.isEmpty() ) {
                        accessURL = InitActivity.MainUrl + ".movingapp.example";
                    } else {
                        accessURL = accessURL.replace("https://", "");
                    }
                    String DEFAULT_HOST_URL = accessURL;

                    // compareTo returns 0 only for identical strings, so the match is exact and
                    // case-sensitive.
                    boolean c = DEFAULT_HOST_URL.compareTo(hostname) == 0;

                    return c;
                }
            };
            // Sets the default for every HttpsURLConnection created later in the process, not only
            // for requests that use the returned factory.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            SSLContext context1  = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random source
            // makes the platform default be used.
            context1 .init(null,tmf.getTrustManagers(), null);

            // Installed as the default before being returned, so the default changes even if the
            // caller ignores the result.
            HttpsURLConnection.setDefaultSSLSocketFactory(context1 .getSocketFactory());
            return context1 .getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, and defaults may already be partly changed: if
        // SSLContext setup fails, the hostname verifier is installed but the default socket
        // factory is left as it was.
        return null;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {

        // TextUtils.isEmpty treats null and "" alike, so both fall back to TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        boolean isSSLEnabled = Support.GetPrefBoolean(AppController.getInstance(),"isSSLEnabled");

        // Uses the application instance as the Context, so this requires onCreate to have run; the
        // request goes to the shared queue, which may be rebuilt first if "resetSSL" is set.
        getRequestQueue(AppController.getInstance(), isSSLEnabled).add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {

        // Same path as the tagged overload, but always uses the default TAG.
        req.setTag(TAG);

        boolean isSSLEnabled = Support.GetPrefBoolean(AppController.getInstance(),"isSSLEnabled");

        getRequestQueue(AppController.getInstance(), isSSLEnabled).add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, boolean isSSLEnabled) {

        req.setTag(TAG);
    }

    public <T> void addToRequestQueueHigh(Request<T> req) {

        req.setTag(TAG);

        Request.Priority priority = req.getPriority();

        priority = Request.Priority.HIGH;

        boolean isSSLEnabled = Support.GetPrefBoolean(AppController.getInstance(),"isSSLEnabled");


        // Enqueued through the same shared queue as the other overloads.
        getRequestQueue(AppController.getInstance(), isSSLEnabled).add(req);
    }

    public ImageLoader getImageLoader() {

        boolean isSSLEnabled = Support.GetPrefBoolean(AppController.getInstance(),"isSSLEnabled");
        // Called first for its side effect: if a "resetSSL" rebuild happens here, mImageLoader is
        // nulled before the check below, so the new loader binds to the new queue.
        getRequestQueue(AppController.getInstance(), isSSLEnabled);
        if (mImageLoader == null) {
            // Built on the first call, and again after a rebuild through "resetSSL", tied to the
            // queue current at that moment.
            mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    /**
     * Computes a SHA (SHA-1) digest of each signature the package is signed with, Base64-encodes
     * it and logs it under "KeyHash:". A missing package or digest algorithm is ignored, and
     * nothing is logged.
     */
    public void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT appends a line break to the encoded text.
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    public boolean isUserLoading() {
        return IsUserLoading;
    }

    public void setUserLoading(boolean userLoading) {
        IsUserLoading = userLoading;
    }

    public static ArrayList<Pojo_Ride_Step> getPojo_ride_steps() {
        return pojo_ride_steps;
    }

    public static void setPojo_ride_steps(ArrayList<Pojo_Ride_Step> pojo_ride_steps) {
        AppController.pojo_ride_steps = pojo_ride_steps;
    }

    /**
     * Callers implement one of these three interfaces to receive either the parsed response
     * (array, object or string) or the Volley error.
     */
    public interface JSONArrayCallback {
        void onSuccess(JSONArray data);

        void onError(VolleyError error);
    }

    public interface JSONObjectCallback {
        void onSuccess(JSONObject data);

        void onError(VolleyError error);
    }

    public interface StringRequestCallback {
        void onSuccess(String data);

        void onError(VolleyError error);
    }

}
