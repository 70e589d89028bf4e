package com.dalletix.rider.util;

import com.dalletix.rider.AppController;
import com.dalletix.rider.R;

/**
 * Process-wide values shared by the screens. Everything here lives only as long as the process;
 * what must survive a restart is kept in the "EasyRider" preferences and read back by
 * Support.GetStaticValues.
 */
public class Vars {

    /**
     * The application object, assigned by each screen in onCreate.
     */
    public static AppController Static_OBJ;

    /**
     * Base URL that replaces "https://" + MainUrl + ".service.example" when not null.
     */
    public static String ServerUrl;
    public static String GoogleApiUrl = "https://maps.googleapis.com";

    /**
     * Firebase prefixes of the environments. Every prefix ends with "/", so both
     * Firebase_DB + "rides/" and Firebase_DB + "/rides/" name the same node.
     */
    public static String Firebase_Live = "dalletix_live/";
    public static String Firebase_Hml = "dalletix_hml/";
    public static String Firebase_DB = Firebase_Live;
    /**
     * Prefix of the active-rider rooms; the rider id is appended. Support.UpdateFirebasePath
     * rebuilds it whenever Firebase_DB changes.
     */
    public static String FireBaseCurrentActiveRiderRoom = Firebase_DB + "active_riders/";

    /**
     * Volley timeout in milliseconds; replaced by the enterprise value after login.
     */
    public static int NetworkTimeout = 30000;

    public static int NotificationUnreadCount = 0;

    /**
     * Preference key of the country code.
     */
    public static String CountryCode = "CountryCode";

    /**
     * Folder under the external storage directory for chat audio and ride images.
     */
    public static String Storage_Directory = "DalleTixRider";

    public static String PAYPAL_CLIENT_ID = "";
    public static String BraintreeNonce = "";

    /**
     * Device id found in the rider's active room at login; "" when none.
     */
    public static String ExistRiderDevice = "";

    public static String CurrentActivity = "";
    public static String ChatRoomName = "";
    public static String ChatTypeName = "";
    public static boolean IsFirstMessage = true;

    public static String Current_Ride_Status = "";
    public static String Current_Ride_Driver_Device = "";
    public static int RepeatRequest = 0;
    public static int StepCount = 0;

    /**
     * Card brand icons, index for index with Support.listOfPattern().
     */
    public static int[] imageArray = {
            R.drawable.bt_ic_visa,
            R.drawable.bt_ic_mastercard,
            R.drawable.bt_ic_amex,
            R.drawable.bt_ic_discover,
            R.drawable.bt_ic_diners_club,
            R.drawable.bt_ic_jcb,
            R.drawable.bt_ic_maestro,
            R.drawable.bt_ic_unionpay
    };
}
