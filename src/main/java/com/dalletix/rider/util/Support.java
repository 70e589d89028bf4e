package com.dalletix.rider.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.MenuPageActivity;
import com.dalletix.rider.fragment.MultiStopMapFragment;
import com.dalletix.rider.fragment.NotificationFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

/**
 * Helpers shared by every screen: the "EasyRider" preferences, alerts, error texts, distance and
 * date arithmetic, calendar entries, image files and the rider's Firebase status.
 */
public class Support {

    private static final String TAG = "Support";

    /**
     * The "EasyRider" preferences; assigned by GetStaticValues.
     */
    public static SharedPreferences sharedpreferences;

    /**
     * Format of every UTC time stamp the app writes (chat messages, requests, rider status).
     */
    private static final String UTC_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Date texts the app handles: server times, stored times, UTC stamps and the schedule picker.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "dd-MM-yyyy hh:mm a",
            "yyyy-MM-dd"
    };

    /**
     * A driver location older than this is not shown and not asked for a ride.
     */
    private static final long DRIVER_LOCATION_MAX_AGE_MS = 5 * 60 * 1000;

    /**
     * A chat request from the driver older than this does not open the chat.
     */
    private static final long CHAT_REQUEST_MAX_AGE_MS = 60 * 1000;

    /**
     * Seconds between two driver positions compared by getDistance (the map's polyline timer).
     */
    private static final int DRIVER_UPDATE_SECONDS = 10;

    // ------------------------------------------------------------------ preferences

    public static String GetPref(Context context, String key) {
        Object value = AppController.getUserPrefs(context).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The stored value, or defaultValue when the key is unset or empty.
     */
    public static String GetPrefDefault(Context context, String key, String defaultValue) {
        String value = GetPref(context, key);
        return value.isEmpty() ? defaultValue : value;
    }

    public static int GetPrefInt(Context context, String key) {
        return StringToInteger(GetPref(context, key));
    }

    public static boolean GetPrefBoolean(Context context, String key) {
        Object value = AppController.getUserPrefs(context).getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * The last device position stored in "CurrentLatitude"/"CurrentLongitude"; 0,0 when unknown.
     */
    public static LatLng GetPrefLatLong(Context context) {
        return new LatLng(StringToDouble(GetPref(context, "CurrentLatitude")),
                StringToDouble(GetPref(context, "CurrentLongitude")));
    }

    public static void SetPref(Context context, String key, String value) {
        AppController.getUserPrefs(context).edit().putString(key, value).apply();
    }

    public static void SetPref(Context context, String key, boolean value) {
        AppController.getUserPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void ClearPref(Context context, String key) {
        AppController.getUserPrefs(context).edit().remove(key).apply();
    }

    /**
     * Restores the session that LoginActivity saved under the "Pref_Static_*" keys into
     * Vars.Static_OBJ, so screens work after the process was restarted. Keys never saved leave the
     * current values (a user id stays null when nobody has logged in). Also restores the network
     * timeout, the PayPal client id and the Firebase path.
     */
    public static void GetStaticValues(Activity activity) {
        sharedpreferences = AppController.getUserPrefs(activity);
        if (Vars.Static_OBJ == null) {
            Vars.Static_OBJ = (AppController) activity.getApplicationContext();
        }
        AppController app = Vars.Static_OBJ;
        String value;

        if (!(value = GetPref(activity, "Pref_Static_UserId")).isEmpty()) app.setUserId(value);
        if (!(value = GetPref(activity, "Pref_Static_Token")).isEmpty()) app.setToken(value);
        if (!(value = GetPref(activity, "Pref_Static_Email")).isEmpty()) app.setEmail(value);
        if (!(value = GetPref(activity, "Pref_Static_NameLogin")).isEmpty()) app.setNameLogin(value);
        if (!(value = GetPref(activity, "Pref_Static_Provider")).isEmpty()) app.setProvider(value);
        if (!(value = GetPref(activity, "Pref_Static_RiderId")).isEmpty()) app.setRiderId(StringToLong(value));
        if (!(value = GetPref(activity, "Pref_Static_RiderName")).isEmpty()) app.setRiderName(value);
        if (!(value = GetPref(activity, "Pref_Static_CellPhone")).isEmpty()) app.setCellPhone(value);
        if (!(value = GetPref(activity, "Pref_Static_EnterPrice_PublishKeyStripe")).isEmpty()) app.setPublishKeyStripe(value);
        if (!(value = GetPref(activity, "Pref_Static_EnterPrice_CancelFee")).isEmpty()) app.setCancelFee(StringToDouble(value));
        if (!(value = GetPref(activity, "Pref_Static_EnterPrice_CancelTimeSeconds")).isEmpty()) app.setCancelTimeSeconds(StringToLong(value));
        if (!(value = GetPref(activity, "Pref_Static_EnterPrice_ServiceFee")).isEmpty()) app.setServiceFee(StringToDouble(value));
        if (!(value = GetPref(activity, "Pref_Static_EnterPrice_RideTimeLimit")).isEmpty()) app.setRideTimeLimit(StringToLong(value));
        if (!(value = GetPref(activity, "Pref_Static_EnterPrice_MinimumTimeSetSchedule")).isEmpty()) app.setMinimumTimeSetSchedule(StringToInteger(value));
        if (!(value = GetPref(activity, "Pref_Static_EnterPrice_TimeRiderWaitForRequest")).isEmpty()) app.setTimeRiderWaitForRequest(StringToInteger(value));

        if (StringToInteger(GetPref(activity, "NetworkTimeout")) > 0) {
            Vars.NetworkTimeout = StringToInteger(GetPref(activity, "NetworkTimeout"));
        }
        if (GetPrefBoolean(activity, "IsPayPalEnabled")) {
            Vars.PAYPAL_CLIENT_ID = GetPref(activity, "PaypalId");
        }
        UpdateFirebasePath(activity);
    }

    // ------------------------------------------------------------------ Firebase

    /**
     * Sets Vars.Firebase_DB from the "FIREBASE_DB_PATH" preference (the API host name):
     * "api" gives "dalletix/", "apih" Vars.Firebase_Hml and "api2" Vars.Firebase_Live. Any other
     * value keeps the current prefix. The active-rider room prefix follows.
     */
    public static void UpdateFirebasePath(Context context) {
        String host = GetPref(context, "FIREBASE_DB_PATH");
        if (host.equals("api")) {
            Vars.Firebase_DB = "dalletix/";
        } else if (host.equals("apih")) {
            Vars.Firebase_DB = Vars.Firebase_Hml;
        } else if (host.equals("api2")) {
            Vars.Firebase_DB = Vars.Firebase_Live;
        }
        Vars.FireBaseCurrentActiveRiderRoom = Vars.Firebase_DB + "active_riders/";
    }

    /**
     * Marks the logged-in rider online or offline under {Firebase_DB}riders/{riderId}.
     */
    public static void connectFirebase(Context context, boolean isOnline) {
        UpdateFirebasePath(context);
        if (isOnline) {
            UpdateOnlineStatusToFireBase(context);
        } else {
            UpdateOfflineStatusToFireBase(context);
        }
    }

    /**
     * Writes status "online", the last device position and the UTC time into
     * {Firebase_DB}riders/{riderId}. Nothing is written without a logged-in rider.
     */
    public static void UpdateOnlineStatusToFireBase(Context context) {
        DatabaseReference riderRef = RiderReference(context);
        if (riderRef == null) {
            return;
        }
        Map<String, Object> status = new HashMap<>();
        status.put("status", "online");
        status.put("datetime", GetCurrentUTCTimeFormat());
        if (!GetPref(context, "CurrentLatitude").isEmpty() && !GetPref(context, "CurrentLongitude").isEmpty()) {
            status.put("latitude", GetPref(context, "CurrentLatitude"));
            status.put("longitude", GetPref(context, "CurrentLongitude"));
        }
        riderRef.updateChildren(status);
    }

    /**
     * Writes status "offline" and the UTC time into {Firebase_DB}riders/{riderId}.
     */
    public static void UpdateOfflineStatusToFireBase(Context context) {
        DatabaseReference riderRef = RiderReference(context);
        if (riderRef == null) {
            return;
        }
        Map<String, Object> status = new HashMap<>();
        status.put("status", "offline");
        status.put("datetime", GetCurrentUTCTimeFormat());
        riderRef.updateChildren(status);
    }

    private static DatabaseReference RiderReference(Context context) {
        String riderId = GetPref(context, "Pref_Static_RiderId");
        if (riderId.isEmpty() || AppController.getFirebaseRef() == null) {
            return null;
        }
        return AppController.getFirebaseRef().child(Vars.Firebase_DB + "riders/" + riderId);
    }

    // ------------------------------------------------------------------ alerts and screens

    public static void ShowAlert(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Alert")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a message that a push notification left in the preferences. type is
     * "{Type}_{ScheduleId}_{RideId}" of that push.
     */
    public static void AlertNotification(Activity activity, String message, String type) {
        if (activity == null || activity.isFinishing() || message == null || message.isEmpty()) {
            return;
        }
        Log.i(TAG, "AlertNotification " + type);
        new AlertDialog.Builder(activity)
                .setTitle("Notification")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fades the views in one after the other, each rising a little.
     */
    public static void AnimateView(Activity activity, ArrayList<View> views) {
        float rise = 40 * activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view == null) {
                continue;
            }
            view.setAlpha(0f);
            view.setTranslationY(rise);
            view.animate().alpha(1f).translationY(0f).setStartDelay(i * 150L).setDuration(500).start();
        }
    }

    /**
     * Opens the notification list: inside MenuPageActivity directly, from any other screen through
     * MenuPageActivity, which opens the screen named by the last activity ("Notification").
     */
    public static void RedirectIntoNotification(Activity activity) {
        openInMenu(activity, new NotificationFragment());
    }

    /**
     * Opens the booking map: inside MenuPageActivity directly, from any other screen through
     * MenuPageActivity.
     */
    public static void RedirectToMap(Activity activity) {
        openInMenu(activity, new MultiStopMapFragment());
    }

    private static void openInMenu(Activity activity, Fragment fragment) {
        if (activity instanceof MenuPageActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, fragment)
                    .commitAllowingStateLoss();
        } else {
            Intent intent = new Intent(activity, MenuPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void playVibrate(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(300);
        }
    }

    /**
     * Plays the request sound: for "Other" the sound stored in "OtherRequestUri" or the bundled
     * otherrequest sound, for any other type the bundled message alert.
     */
    public static void playNotificationSound(Context context, String type) {
        try {
            Uri sound;
            if (type.equals("Other")) {
                sound = GetPref(context, "OtherRequestUri").isEmpty()
                        ? Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.otherrequest)
                        : Uri.parse(GetPref(context, "OtherRequestUri"));
            } else {
                sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.sms_message_alert_org);
            }
            Ringtone ringtone = RingtoneManager.getRingtone(context, sound);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            SendErrorLogToServer(context, "android/rider/Support/playNotificationSound", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    // ------------------------------------------------------------------ errors and network

    public static void SendErrorLogToServer(Context context, String method, Exception error, int line) {
        Log.e(TAG, method + " (line " + line + "): " + error, error);
    }

    public static void SendErrorLogToServer(Context context, String method, String error, int line) {
        Log.e(TAG, method + " (line " + line + "): " + error);
    }

    /**
     * Records a user action (occurrence type) in the log.
     */
    public static void SendOccurrenceToServer(Activity activity, int occurrenceType, long riderId, String email) {
        Log.i(TAG, "Occurrence " + occurrenceType + " rider " + riderId + " " + email);
    }

    /**
     * A text for the user: timeout, no connection, or the server's own message.
     */
    public static String CatchVolleyError(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "Connection timed out, please try again";
        }
        if (error instanceof NoConnectionError) {
            return "No internet connection";
        }
        String body = ResponseBody(error);
        if (!body.isEmpty()) {
            try {
                JSONObject json = new JSONObject(body);
                String[] keys = {"error_description", "Message", "message", "ExceptionMessage", "error"};
                for (String key : keys) {
                    if (json.has(key) && !json.isNull(key)) {
                        return json.getString(key);
                    }
                }
            } catch (Exception e) {
                // not JSON: the body itself is the message
            }
            return body;
        }
        if (error != null && error.getMessage() != null) {
            return error.getMessage();
        }
        return "Server error";
    }

    /**
     * A text for the log: the HTTP status and body when there is a response, else the error.
     */
    public static String GetError(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            return "status " + error.networkResponse.statusCode + ": " + ResponseBody(error);
        }
        return String.valueOf(error);
    }

    public static boolean IsTimeoutError(VolleyError error) {
        return error instanceof TimeoutError;
    }

    private static String ResponseBody(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return "";
        }
        return new String(error.networkResponse.data, StandardCharsets.UTF_8).trim();
    }

    /**
     * After an SSL failure the next request builds a new request queue ("resetSSL").
     */
    public static void ResetSSLException(Context context, VolleyError error) {
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof SSLException) {
                SetPref(context, "resetSSL", true);
                return;
            }
            cause = cause.getCause();
        }
    }

    /**
     * True, after telling the user, when there is no network connection.
     */
    public static boolean IsNetworkNotConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return false;
        }
        Toast.makeText(context, "Internet is not working", Toast.LENGTH_SHORT).show();
        return true;
    }

    // ------------------------------------------------------------------ device

    public static String GetDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * True when the device takes its time from the network (Settings.Global.AUTO_TIME).
     */
    public static boolean isTimeAutomatic(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * True when the app's process is in the foreground.
     */
    public static boolean IsAppRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ numbers and text

    public static double StringToDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float StringToFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Whole numbers; a decimal text such as "30.0" gives its integer part. 0 when not a number.
     */
    public static int StringToInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return (int) StringToDouble(value);
        }
    }

    public static long StringToLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return (long) StringToDouble(value);
        }
    }

    public static String RemoveLastChar(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return value.substring(0, value.length() - 1);
    }

    public static String convertIntoJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    /**
     * Card number patterns, index for index with Vars.imageArray: Visa, Mastercard, American
     * Express, Discover, Diners Club, JCB, Maestro, UnionPay.
     */
    public static ArrayList<String> listOfPattern() {
        ArrayList<String> patterns = new ArrayList<>();
        patterns.add("^4[0-9]{12}(?:[0-9]{3})?$");
        patterns.add("^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{12}$");
        patterns.add("^3[47][0-9]{13}$");
        patterns.add("^6(?:011|5[0-9]{2})[0-9]{12}$");
        patterns.add("^3(?:0[0-5]|[68][0-9])[0-9]{11}$");
        patterns.add("^(?:2131|1800|35[0-9]{3})[0-9]{11}$");
        patterns.add("^(?:5018|5020|5038|6304|6759|676[1-3])[0-9]{8,15}$");
        patterns.add("^62[0-9]{14,17}$");
        return patterns;
    }

    /**
     * The two-letter code of a US state name; the text itself when it is no state name.
     */
    public static String GetStateAcronym(String stateName) {
        if (stateName == null) {
            return "";
        }
        String[][] states = {
                {"Alabama", "AL"}, {"Alaska", "AK"}, {"Arizona", "AZ"}, {"Arkansas", "AR"},
                {"California", "CA"}, {"Colorado", "CO"}, {"Connecticut", "CT"}, {"Delaware", "DE"},
                {"District of Columbia", "DC"}, {"Florida", "FL"}, {"Georgia", "GA"}, {"Hawaii", "HI"},
                {"Idaho", "ID"}, {"Illinois", "IL"}, {"Indiana", "IN"}, {"Iowa", "IA"},
                {"Kansas", "KS"}, {"Kentucky", "KY"}, {"Louisiana", "LA"}, {"Maine", "ME"},
                {"Maryland", "MD"}, {"Massachusetts", "MA"}, {"Michigan", "MI"}, {"Minnesota", "MN"},
                {"Mississippi", "MS"}, {"Missouri", "MO"}, {"Montana", "MT"}, {"Nebraska", "NE"},
                {"Nevada", "NV"}, {"New Hampshire", "NH"}, {"New Jersey", "NJ"}, {"New Mexico", "NM"},
                {"New York", "NY"}, {"North Carolina", "NC"}, {"North Dakota", "ND"}, {"Ohio", "OH"},
                {"Oklahoma", "OK"}, {"Oregon", "OR"}, {"Pennsylvania", "PA"}, {"Rhode Island", "RI"},
                {"South Carolina", "SC"}, {"South Dakota", "SD"}, {"Tennessee", "TN"}, {"Texas", "TX"},
                {"Utah", "UT"}, {"Vermont", "VT"}, {"Virginia", "VA"}, {"Washington", "WA"},
                {"West Virginia", "WV"}, {"Wisconsin", "WI"}, {"Wyoming", "WY"}
        };
        for (String[] state : states) {
            if (state[0].equalsIgnoreCase(stateName.trim())) {
                return state[1];
            }
        }
        return stateName;
    }

    // ------------------------------------------------------------------ distance and map

    /**
     * Straight-line distance in metres.
     */
    public static float GetDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    /**
     * The distance between two driver positions in metres, or with isSpeed the speed in km/h it
     * gives over the DRIVER_UPDATE_SECONDS between them.
     */
    public static int getDistance(Activity activity, boolean isSpeed, double startLatitude, double startLongitude,
                                  double endLatitude, double endLongitude) {
        float metres = GetDistance(startLatitude, startLongitude, endLatitude, endLongitude);
        if (isSpeed) {
            return Math.round(metres / DRIVER_UPDATE_SECONDS * 3.6f);
        }
        return Math.round(metres);
    }

    /**
     * The map zoom at which metresWide fill the screen width at that latitude; 0 for no distance.
     */
    public static double getZoomForMetersWide(Activity activity, double metresWide, double latitude) {
        if (metresWide <= 0) {
            return 0;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        double widthDp = metrics.widthPixels / metrics.density;
        double equatorLength = 40075004;
        double latitudeAdjustment = Math.cos(Math.PI * latitude / 180.0);
        double zoom = Math.log(equatorLength * widthDp * latitudeAdjustment / (metresWide * 256.0)) / Math.log(2.0);
        return Math.max(0, Math.min(21, Math.floor(zoom)));
    }

    /**
     * Metres in miles, to two decimals.
     */
    public static float convertIntoMile(long metres) {
        return Math.round(metres / 1609.344 * 100) / 100f;
    }

    public static String convertIntoHHMMSS(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * "lat,lng" as a LatLng; null when the text holds no coordinates.
     */
    public static LatLng GetLatLng(String latLng) {
        try {
            String[] parts = latLng.split(",");
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first address line the geocoder gives for the point; "" when none.
     */
    public static String GetAddress(Activity activity, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            SendErrorLogToServer(activity, "android/rider/Support/GetAddress", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        return "";
    }

    // ------------------------------------------------------------------ dates

    private static Date ParseDate(String text, TimeZone zone) {
        if (text == null) {
            return null;
        }
        String value = text.trim().replace("A.M", "AM").replace("P.M", "PM");
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(zone);
                parser.setLenient(false);
                return parser.parse(value);
            } catch (Exception e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Now in UTC as "yyyy-MM-dd HH:mm:ss".
     */
    public static String GetCurrentUTCTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A UTC time stamp shown in local time as "MM-dd-yyyy hh:mm a"; the text itself when it is no
     * date.
     */
    public static String Show_Format_Date_UTC_TO_Local(String utcTime) {
        Date date = ParseDate(utcTime, TimeZone.getTimeZone("UTC"));
        if (date == null) {
            return utcTime;
        }
        return new SimpleDateFormat("MM-dd-yyyy hh:mm a", Locale.US).format(date);
    }

    /**
     * Minutes from start to end (local times).
     */
    public static long GetMinsDiff(String start, String end) {
        Date startDate = ParseDate(start, TimeZone.getDefault());
        Date endDate = ParseDate(end, TimeZone.getDefault());
        if (startDate == null || endDate == null) {
            return 0;
        }
        return (endDate.getTime() - startDate.getTime()) / (60 * 1000);
    }

    private static int MinimumScheduleHours() {
        AppController app = Vars.Static_OBJ != null ? Vars.Static_OBJ : AppController.getInstance();
        return app == null ? 0 : app.getMinimumTimeSetSchedule();
    }

    /**
     * True when the schedule time (local) lies at least the enterprise's minimum schedule time
     * (hours) ahead.
     */
    public static boolean IsMinimumTimeForSchedule(String scheduleTime) {
        Date date = ParseDate(scheduleTime, TimeZone.getDefault());
        if (date == null) {
            return false;
        }
        return date.getTime() - System.currentTimeMillis() >= MinimumScheduleHours() * 3600L * 1000L;
    }

    /**
     * True when the schedule time (local) has passed.
     */
    public static boolean IsTimeCrossed(String scheduleTime) {
        Date date = ParseDate(scheduleTime, TimeZone.getDefault());
        return date != null && date.getTime() < System.currentTimeMillis();
    }

    /**
     * True when the schedule time (local) is less than the minimum schedule time (hours) ahead.
     */
    public static boolean IsTimeDiffMinimumTimeSetSchedule(String scheduleTime) {
        Date date = ParseDate(scheduleTime, TimeZone.getDefault());
        return date != null && date.getTime() - System.currentTimeMillis() < MinimumScheduleHours() * 3600L * 1000L;
    }

    /**
     * True once the stored next-show date (set seven days ahead by "later") has come.
     */
    public static boolean ISDiffSevenDays(String nextShow) {
        Date date = ParseDate(nextShow, TimeZone.getDefault());
        return date != null && System.currentTimeMillis() >= date.getTime();
    }

    private static boolean IsRecentUTCTime(String utcTime, long maxAgeMs) {
        Date date = ParseDate(utcTime, TimeZone.getTimeZone("UTC"));
        return date != null && System.currentTimeMillis() - date.getTime() <= maxAgeMs;
    }

    /**
     * True when a driver's location time (UTC) is recent enough to offer the driver a ride.
     */
    public static boolean IsDriverAccessDiff(Context context, String utcTime) {
        return IsRecentUTCTime(utcTime, DRIVER_LOCATION_MAX_AGE_MS);
    }

    /**
     * True when a driver's location time (UTC) is recent enough to show the driver on the map.
     */
    public static boolean IsDriverLocationDiff(Context context, String utcTime) {
        return IsRecentUTCTime(utcTime, DRIVER_LOCATION_MAX_AGE_MS);
    }

    /**
     * True when the driver's chat request time (UTC) is recent.
     */
    public static boolean Check_Current_Typing_Status(String utcTime) {
        return IsRecentUTCTime(utcTime, CHAT_REQUEST_MAX_AGE_MS);
    }

    // ------------------------------------------------------------------ calendar

    /**
     * Adds a one-hour event at the schedule time ("yyyy-MM-dd HH:mm:ss", local) to the device
     * calendar and returns its id; null when the calendar refuses it.
     */
    public static String AddScheduleToCalender(Activity activity, String description, String address, String scheduleTime) {
        try {
            Date start = ParseDate(scheduleTime, TimeZone.getDefault());
            if (start == null) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.TITLE, description);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, address);
            values.put(CalendarContract.Events.DTSTART, start.getTime());
            values.put(CalendarContract.Events.DTEND, start.getTime() + 3600L * 1000L);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri uri = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            return uri == null ? null : uri.getLastPathSegment();
        } catch (Exception e) {
            SendErrorLogToServer(activity, "android/rider/Support/AddScheduleToCalender", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            return null;
        }
    }

    public static void DeleteCalendarEntry(Activity activity, String eventId) {
        try {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId));
            activity.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            SendErrorLogToServer(activity, "android/rider/Support/DeleteCalendarEntry", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    // ------------------------------------------------------------------ files

    /**
     * Creates the app folder (Vars.Storage_Directory) on the external storage.
     */
    public static void CreateStorageDir() {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + Vars.Storage_Directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The folder for ride images, created when missing.
     */
    public static String GetImageDir() {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + Vars.Storage_Directory
                + File.separator + "Images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Deletes the ride images kept on the device.
     */
    public static void RemoveImageFolders(Activity activity) {
        File[] files = new File(GetImageDir()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Writes the bitmap as a JPEG into the image folder and returns the file's path.
     */
    public static String SaveImage(Bitmap bitmap) {
        File file = new File(GetImageDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            SendErrorLogToServer(null, "android/rider/Support/SaveImage", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        return file.getAbsolutePath();
    }

    /**
     * Scales the image at filePath down to at most 1280 pixels on its longer side and writes it as
     * a JPEG into the image folder; returns the new file's path, or null when the image cannot be read.
     */
    public static String compressImage(Context context, String filePath) {
        final int maxSide = 1280;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSide) {
            float scale = (float) maxSide / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        File file = new File(GetImageDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        } catch (Exception e) {
            SendErrorLogToServer(context, "android/rider/Support/compressImage", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        return file.getAbsolutePath();
    }
}
