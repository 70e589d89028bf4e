package com.dalletix.rider.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalletix.rider.AppController;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.loc_pojos.Pojo_Location_Data;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/**
 * Background link to Firebase while the rider is logged in. It listens to the drivers' rooms
 * ({Firebase_DB}/drivers/{driverId}) and copies each driver's position into the DBAdapter table
 * User_Locations, which the map reads every few seconds (Access_Location) and the ride request
 * reads for the nearest drivers (Access_Nearest). A removed driver room is kept as an offline row.
 */
public class FirebaseService extends Service {
    DBAdapter db;
    DatabaseReference driversRef;
    ChildEventListener driversListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started again from several screens; only the first start attaches the listener.
        if (driversListener == null) {
            try {
                db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
                db.prepareDatabase();
            } catch (Exception ex) {
                Support.SendErrorLogToServer(getApplicationContext(), "android/rider/FirebaseService", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            driversRef = AppController.getFirebaseRef().child(Vars.Firebase_DB + "/drivers");
            driversListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    SaveDriverLocation(dataSnapshot, null);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    SaveDriverLocation(dataSnapshot, null);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    SaveDriverLocation(dataSnapshot, "false");
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Support.SendErrorLogToServer(getApplicationContext(), "android/rider/FirebaseService/drivers", databaseError.getMessage(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            };
            driversRef.addChildEventListener(driversListener);
        }
        return START_STICKY;
    }

    /**
     * One driver room gives one User_Locations row (Insert_Location replaces the driver's last
     * row). Rooms without a position, such as a room holding only a ride request, are skipped.
     * A status passed in overrides the room's own status.
     */
    private void SaveDriverLocation(DataSnapshot driver, String status) {
        if (db == null || !driver.hasChild("latitude")) return;
        try {
            Pojo_Location_Data location = new Pojo_Location_Data();
            location.setDriver_id(driver.hasChild("driver_id") ? GetText(driver, "driver_id") : driver.getKey());
            location.setDevice_id(GetText(driver, "device_id"));
            location.setDriver_name(GetText(driver, "driver_name"));
            location.setDriver_rating(GetText(driver, "driver_rating"));
            location.setVehicle_class(GetText(driver, "vehicle_class"));
            location.setVehicle_class_description(GetText(driver, "vehicle_class_description"));
            location.setLatitude(GetText(driver, "latitude"));
            location.setLongitude(GetText(driver, "longitude"));
            location.setDatetime(GetText(driver, "datetime"));
            location.setStatus(status != null ? status : GetText(driver, "status"));
            location.setProvider(GetText(driver, "provider"));
            db.Insert_Location(location);
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/FirebaseService/SaveDriverLocation", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    // Values may be stored as text, numbers or booleans; the table keeps them all as text.
    private String GetText(DataSnapshot driver, String key) {
        Object value = driver.child(key).getValue();
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    public void onDestroy() {
        if (driversRef != null && driversListener != null) {
            driversRef.removeEventListener(driversListener);
        }
        driversListener = null;
        super.onDestroy();
    }
}
