/*
 * Plays the device's default notification sound through a stored Context; any failure while
 * looking up or playing the ringtone is printed and reported to the server instead of thrown.
 */
package com.dalletix.rider.fcm_notification;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dalletix.rider.util.Support;

public class NotificationUtils {


    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    // Playing notification sound
    public void playNotificationSound() {
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, alarmSound);
            // If getRingtone returns null, this call throws NullPointerException, which the catch
            // below handles.
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(mContext,"android/rider/Notification",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }
}
