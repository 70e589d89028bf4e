package com.dalletix.rider.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalletix.rider.AppController;
import com.dalletix.rider.activity.InitActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Watches the rider's active-device room ({FireBaseCurrentActiveRiderRoom}{riderId}, written by
 * WebServices.CreateUpdateActiveRider at login). When another device writes its id there, this
 * device is logged out: the stored credentials and ride state are cleared as the drawer's sign out
 * does, and InitActivity opens with a "warning" extra. The rooms themselves now belong to the
 * other device, so they are left alone. MenuPageActivity stops this service on a normal sign out.
 */
public class LogoutService extends Service {
    DatabaseReference activeRiderRef;
    ValueEventListener activeRiderListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started twice in a row by the login screens; only the first start attaches the listener.
        if (activeRiderListener == null) {
            activeRiderRef = AppController.getFirebaseRef().child(Vars.FireBaseCurrentActiveRiderRoom + Support.GetPref(getApplicationContext(), "Pref_Static_RiderId"));
            activeRiderListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object deviceId = dataSnapshot.child("current_device_id").getValue();
                    // An empty room (cleared by this device's own sign out) is not a takeover.
                    if (deviceId != null && !deviceId.toString().equals(Support.GetDeviceId(getApplicationContext()))) {
                        Logout();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Support.SendErrorLogToServer(getApplicationContext(), "android/rider/LogoutService", databaseError.getMessage(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            };
            activeRiderRef.addValueEventListener(activeRiderListener);
        }
        return START_STICKY;
    }

    private void Logout() {
        Vars.Static_OBJ = (AppController) getApplicationContext();
        Vars.Static_OBJ.setDefinedDestinyAddress(false);
        Vars.Static_OBJ.setDefinedAddress(false);
        Vars.Static_OBJ.setLatitudeRider(0);
        Vars.Static_OBJ.setLongitudeRider(0);
        Vars.Static_OBJ.setLatitudeRider2(0);
        Vars.Static_OBJ.setLongitudeRider2(0);
        Vars.Static_OBJ.setOpenRideId(0);
        Vars.Static_OBJ.setRideId(0);
        Vars.Static_OBJ.setDriverId(0);
        Vars.Static_OBJ.setVehicleId(0);
        Vars.Static_OBJ.setVehicleFare(0);

        Support.SetPref(getApplicationContext(), "Pref_Email_Login", "");
        Support.SetPref(getApplicationContext(), "Current_Email_Login", "");
        Support.SetPref(getApplicationContext(), "Current_Password_Login", "");
        Support.SetPref(getApplicationContext(), "hasRide", "");
        Support.SetPref(getApplicationContext(), "Pref_Password", "");

        String warning = "Your login is stuck in this device or has used in some other device.";
        try {
            DBAdapter db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
            if (!db.GetLabel("login_stuck").isEmpty()) {
                warning = db.GetLabel("login_stuck");
            }
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/LogoutService", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        stopService(new Intent(getApplicationContext(), FirebaseService.class));
        Intent in = new Intent(getApplicationContext(), InitActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        in.putExtra("warning", warning);
        startActivity(in);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (activeRiderRef != null && activeRiderListener != null) {
            activeRiderRef.removeEventListener(activeRiderListener);
        }
        activeRiderListener = null;
        super.onDestroy();
    }
}
