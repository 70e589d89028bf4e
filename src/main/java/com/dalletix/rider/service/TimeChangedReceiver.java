package com.dalletix.rider.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.ShowAlertActivity;
import com.dalletix.rider.util.Support;

/**
 * Reacts to a change of the device's time settings. When the time is no longer set
 * automatically, ShowAlertActivity opens with the device-time message, as MenuPageActivity and
 * InitActivity do at start; ShowAlertActivity closes itself once automatic time is back on.
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Support.isTimeAutomatic(context.getApplicationContext())) {
            Intent in = new Intent(context, ShowAlertActivity.class);
            in.putExtra("message", context.getResources().getString(R.string.device_time));
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        }
    }
}
