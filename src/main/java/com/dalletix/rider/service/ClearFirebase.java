package com.dalletix.rider.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalletix.rider.AppController;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

/**
 * One-shot service started after a login (LoginActivity, next to clearing the local
 * User_Locations table): removes the rider's room {Firebase_DB}riders/{riderId} left over from an
 * earlier session, the same room the drawer's sign out removes. The active-device room that the
 * login has just written is kept. The service stops itself at once.
 */
public class ClearFirebase extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String riderId = Support.GetPref(getApplicationContext(), "Pref_Static_RiderId");
        if (!riderId.isEmpty()) {
            AppController.getFirebaseRef().child(Vars.Firebase_DB + "riders/" + riderId).removeValue();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
