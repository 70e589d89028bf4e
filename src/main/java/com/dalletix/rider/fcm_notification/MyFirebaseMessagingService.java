/*
 * Handles every incoming push message. It first asks the server for the unread-notification count
 * to update the launcher badge, then checks whether the message carries a notification payload.
 * With a payload, the "Type" data field picks a case: types 7, 8, 9, 11 and 12 store the message
 * in shared preferences when the app is running, or post a tappable notification that reopens
 * InitActivity with the message's ids when it is not. Types 19 and 99 show plain notifications,
 * and 99 opens AdminPushActivity while the app runs. A message without a payload is treated as a
 * test, and any exception is logged and reported to the server.
 */
package com.dalletix.rider.fcm_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.AdminPushActivity;
import com.dalletix.rider.activity.InitActivity;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private NotificationUtils notificationUtils;

    NotificationManager mNotificationManager;


    @Override
    public void onMessageReceived(RemoteMessage message) {

        this.handleDataMessage(message);
    }



    private void handleDataMessage(RemoteMessage message) {
        // The try covers the whole dispatch, so a missing key or a failing helper ends the current
        // case early but never escapes the service.
        try {
            // Runs first for every message, test ones included; the request is asynchronous, so
            // the dispatch below neither waits for the badge refresh nor depends on it.
            getNotificaitonCount();
            if (message.getNotification() != null) {
                ////////////////////////////////////////////////////////////////////
                //////////message with a notification payload, dispatched by Type///
                ////////////////////////////////////////////////////////////////////
                String messageBody = message.getNotification().getBody();


                Map<String, String> msgData = message.getData();
                // Type comes from the data map, not from the notification part. If the key is
                // absent, Type is null and the switch below throws NullPointerException, which the
                // outer catch logs and reports.
                String Type = msgData.get("Type");

                // Strings are matched exactly, and there is no default, so an unmatched Type such
                // as "10" does nothing beyond the badge request already sent.
                switch (Type) {


                    // Types 7 and 9 share one body: set hasRide, stamp the schedule status, then
                    // either store the message for the running app or post a notification, and
                    // play the sound in both cases.
                    case "7":
                    case "9":
                        // Stored as the string "true"; types 11 and 12 leave this preference as it
                        // is.
                        Support.SetPref(getApplicationContext(), "hasRide", "true");
                        String ScheduleId = msgData.get("ScheduleId");
                        String RiderId = msgData.get("RiderId");
                        String RideId = msgData.get("RideId");
                        String DriverId = msgData.get("DriverId");

                        // The status is written whether or not the app is running, for example
                        // ScheduleId 42 with Type 9 becomes timestamp_42_9.
                        UpdateScheduleStatus(ScheduleId + "_" + Type);

                        if (Support.IsAppRunning(MyFirebaseMessagingService.this)) {
                            // The key puts Type first, so Type 7, ScheduleId 42 and RideId 15 give
                            // 7_42_15; a missing id is joined as the text null, as in 7_42_null.
                            UpdateMessagePref(Type + "_" + ScheduleId + "_" + RideId, messageBody);
                        } else {

                            // All four ids and the Type go as string extras so InitActivity can
                            // act on the tap; missing keys are put as null extras.
                            Intent intent = new Intent(this, InitActivity.class);
                            intent.putExtra("ScheduleId", ScheduleId);
                            intent.putExtra("RiderId", RiderId);
                            intent.putExtra("RideId", RideId);
                            intent.putExtra("DriverId", DriverId);
                            intent.putExtra("Type", Type);

                            // If InitActivity is already in the task, the activities above it are
                            // cleared instead of a new copy being stacked on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification
                            // rewrites the extras of the same pending intent to InitActivity, and
                            // FLAG_ONE_SHOT lets that intent fire only once.
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                    .setContentTitle("Rent Truck Easy Rider")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentText(messageBody)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);


                             Notification notification = notificationBuilder.build();
                             NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                             // Every notification in this class uses id 0, so each one replaces
                             // the previous notification instead of adding another.
                             notificationManager.notify(0, notification);
                        }
                        // Played in both branches, so a running app also hears the sound for types
                        // 7 and 9.
                        Support.playNotificationSound(getApplicationContext(),"Schedule Request");



                        break;
                    // Type 11 repeats the 7 and 9 flow except that it does not set hasRide.
                    case "11":

                        String ScheduleId2 = msgData.get("ScheduleId");
                        String RiderId2 = msgData.get("RiderId");
                        String RideId2 = msgData.get("RideId");
                        String DriverId2 = msgData.get("DriverId");

                        UpdateScheduleStatus(ScheduleId2 + "_" + Type);

                        if (Support.IsAppRunning(MyFirebaseMessagingService.this)) {

                            UpdateMessagePref(Type + "_" + ScheduleId2 + "_" + RideId2, messageBody);

                        } else {
                            Intent intent = new Intent(this, InitActivity.class);
                            intent.putExtra("ScheduleId", ScheduleId2);
                            intent.putExtra("RiderId", RiderId2);
                            intent.putExtra("RideId", RideId2);
                            intent.putExtra("DriverId", DriverId2);
                            intent.putExtra("Type", Type);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                    .setContentTitle("Rent Truck Easy Rider")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentText(messageBody)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);


                            Notification notification = notificationBuilder.build();
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            notificationManager.notify(0, notification);
                        }
                        Support.playNotificationSound(getApplicationContext(),"Schedule Request");
                        break;


                    // Type 12 also skips the schedule-status write, so Pref_ScheduleStatus keeps
                    // whatever an earlier message stored.
                    case "12":

                        String ScheduleId3 = msgData.get("ScheduleId");
                        String RiderId3 = msgData.get("RiderId");
                        String RideId3 = msgData.get("RideId");
                        String DriverId3 = msgData.get("DriverId");


                        if (Support.IsAppRunning(MyFirebaseMessagingService.this)) {

                            UpdateMessagePref(Type + "_" + ScheduleId3 + "_" + RideId3, messageBody);

                        } else {
                            Intent intent = new Intent(this, InitActivity.class);
                            intent.putExtra("ScheduleId", ScheduleId3);
                            intent.putExtra("RiderId", RiderId3);
                            intent.putExtra("RideId", RideId3);
                            intent.putExtra("DriverId", DriverId3);
                            intent.putExtra("Type", Type);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                    .setContentTitle("Rent Truck Easy Rider")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentText(messageBody)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);


                            Notification notification = notificationBuilder.build();
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            notificationManager.notify(0, notification);
                        }
                        Support.playNotificationSound(getApplicationContext(),"Schedule Request");
                        break;
                    // Type 8 sets hasRide and builds the intent before the running check, but
                    // writes no schedule status.
                    case "8":

                        Support.SetPref(getApplicationContext(), "hasRide", "true");
                        String ScheduleId4 = msgData.get("ScheduleId");
                        String RiderId4 = msgData.get("RiderId");
                        String RideId4 = msgData.get("RideId");
                        String DriverId4 = msgData.get("DriverId");

                        Intent intent = new Intent(this, InitActivity.class);
                        intent.putExtra("ScheduleId", ScheduleId4);
                        intent.putExtra("RiderId", RiderId4);
                        intent.putExtra("RideId", RideId4);
                        intent.putExtra("DriverId", DriverId4);
                        intent.putExtra("Type", Type);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        if (Support.IsAppRunning(MyFirebaseMessagingService.this)) {

                            UpdateMessagePref(Type + "_" + ScheduleId4 + "_" + RideId4, messageBody);

                        } else {

                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                    .setContentTitle("Rent Truck Easy Rider")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentText(messageBody)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);


                            Notification notification = notificationBuilder.build();
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            notificationManager.notify(0, notification);

                            // Unlike types 7, 9, 11 and 12, the sound plays only with the
                            // notification, so a running app hears nothing for type 8.
                            Support.playNotificationSound(getApplicationContext(),"Schedule Request");
                        }

                        break;

                    // Type 19 does nothing while the app runs; otherwise it posts a notification
                    // with no content intent, so tapping it opens nothing.
                    case "19":

                       if (Support.IsAppRunning(MyFirebaseMessagingService.this)) {

                        } else {

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                    .setContentTitle("Rent Truck Easy Rider")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentText(messageBody)
                                    .setAutoCancel(true);

                            Notification notification = notificationBuilder.build();
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            notificationManager.notify(0, notification);


                        }
                        break;

                    case "99":  // others
                        // in the foreground the message is shown in AdminPushActivity

                        if (Support.IsAppRunning(MyFirebaseMessagingService.this)) {
                            // The foreground path plays the sound itself, because no system
                            // notification is posted to carry one.
                            Support.playNotificationSound(this,"Other");
                            Intent mIntent = new Intent(getApplicationContext(), AdminPushActivity.class);
                            // The subject is the notification payload's title, and the message is
                            // its body.
                            mIntent.putExtra("subject",message.getNotification().getTitle());
                            mIntent.putExtra("message",messageBody);
                            // Starting an activity from a service context needs
                            // FLAG_ACTIVITY_NEW_TASK; setFlags also replaces any other flags on
                            // the intent.
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntent);

                        } else {

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                    .setContentTitle("Rent Truck Easy Rider")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentText(messageBody)
                                    .setAutoCancel(true);

                            // An empty OtherRequestUri preference selects the bundled otherrequest
                            // sound, built as an android.resource URI from the package name and
                            // resource id; otherwise the stored string is parsed as the sound URI.
                            if(Support.GetPref(getApplicationContext(),"OtherRequestUri").equals("")) {
                                Uri soundUri =
                                        Uri.parse(
                                                ContentResolver.SCHEME_ANDROID_RESOURCE +
                                                        "://" + getApplicationContext().getPackageName() +
                                                        "/" + R.raw.otherrequest
                                        );
                                notificationBuilder.setSound(soundUri);
                            }else {
                                Uri soundUri = Uri.parse(Support.GetPref(getApplicationContext(),"OtherRequestUri"));
                                notificationBuilder.setSound(soundUri);
                            }

                            Notification notification = notificationBuilder.build();
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            notificationManager.notify(0, notification);


                        }


                        break;

                }
            } else {
                ////////////////////////////////////////////////////////////////////
                //////////receive test message/////////////////////////////////////
                ////////////////////////////////////////////////////////////////////

                if(!Support.GetPref(getApplicationContext(),"Testing").isEmpty()){
                    // onMessageReceived runs off the main thread, so the toast is posted to the
                    // main looper, where a Toast can be shown.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),"test push notification received!",Toast.LENGTH_SHORT).show();
                        }
                    });
                }


                // Logged at error level on every test message, whether or not the Testing
                // preference is set.
                Log.e("Push notification", " test notification received");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            // Reported under a tag that differs from the badge-count errors, so the two failure
            // sources can be told apart on the server.
            Support.SendErrorLogToServer(getApplicationContext(),"android/rider/FirebaseMsgService 2",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    public void UpdateScheduleStatus(String status_notification) {
        // save the status triggered by push notification
        Calendar calendar = new GregorianCalendar();
        // Locale.US keeps the digits ASCII on any device locale; the time uses the default zone
        // and the string carries no offset.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String time = formatter.format(calendar.getTime());

        String val = time + "_" + status_notification;
        // One preference holds only the latest status, so each call overwrites the previous one.
        Support.SetPref(getApplicationContext(), "Pref_ScheduleStatus", val);
    }

    public void UpdateMessagePref(String pref_type, String message) {
        // save the message triggered by push notification
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String time = formatter.format(calendar.getTime());

        // All three Pref_Trigger_Schedule values are overwritten on each call, so only the most
        // recent message, its Type_ScheduleId_RideId key and its time are kept.
        Support.SetPref(getApplicationContext(), "Pref_Trigger_Schedule_Message", message);
        Support.SetPref(getApplicationContext(), "Pref_Trigger_Schedule_Type", pref_type);
        Support.SetPref(getApplicationContext(), "Pref_Trigger_Schedule_Time", time);


    }

    public void getNotificaitonCount() {
        // Returns at once; the count arrives later in a callback and updates both the static
        // Vars.NotificationUnreadCount and the launcher badge.
        WebServices.NoReadNotificationCount(getApplicationContext(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A response without count leaves both the stored count and the badge
                    // unchanged; the text is converted through Support.StringToInteger before use.
                    if (response.has("count")) {
                        Vars.NotificationUnreadCount = Support.StringToInteger(response.getString("count"));
                        // ShortcutBadger writes the number onto the launcher icon.
                        ShortcutBadger.applyCount(getApplicationContext(), Vars.NotificationUnreadCount);
                    }
                } catch (JSONException e) {
                    Log.e("errorFetchRider", e.toString());
                    // A malformed count value ends up here and is reported, while the badge keeps
                    // its old number.
                    Support.SendErrorLogToServer(getApplicationContext(),"android/rider/FirebaseMsgService 1",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {

                Log.e("errorSendRequest", error.toString());
                // Request failures are only logged and reported; the badge is not reset.
                Support.SendErrorLogToServer(getApplicationContext(),"android/rider/FirebaseMsgService",error,Thread.currentThread().getStackTrace()[2].getLineNumber());
            }


        });
    }
}
