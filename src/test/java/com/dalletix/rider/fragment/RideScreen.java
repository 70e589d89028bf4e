package com.dalletix.rider.fragment;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.SetAddressActivityMultiLocation;
import com.dalletix.rider.activity.ShowDemoActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stubs.device.Device;

import static org.robolectric.Shadows.shadowOf;

/** The rider's steps on the map screen, shared by the booking tests (Orlando: no rush-hour price there). */
class RideScreen {

    static final LatLng CHURCH_ST = new LatLng(28.5402, -81.3831);          // 400 W Church St, the GPS fix
    static final LatLng TURNPIKE = new LatLng(28.4830, -81.4510);           // a long press by the turnpike plaza
    static final String INTERNATIONAL_DR = "9800 International Dr";

    final Device device = new Device(System.out);

    View waitFor(String what) {
        View v = device.waitFor(what);
        if (v == null) throw new AssertionError("not shown: " + what + "\n" + device.screen());
        return v;
    }

    /** Waits until the view with that id name shows the text. */
    String waitForText(String what, String text) {
        device.waitUntil(() -> ((TextView) device.find(what)).getText().toString().contains(text));
        return ((TextView) waitFor(what)).getText().toString();
    }

    void tap(String what) throws Exception {
        waitFor(what);
        device.run("tap " + what);
    }

    /** Signs the seed rider in at the GPS fix and lands on the map screen. */
    void signInAtGps() throws Exception {
        Device.startBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        device.gps(CHURCH_ST.latitude, CHURCH_ST.longitude);
        device.launch();
        tap("btnSignin");
        device.run("type txtEmail rider@example.com");
        device.run("type txtPassword Rider123!");
        device.run("tap btnSignin");
        tap("ChkDontShow");
        device.run("tap TxtClose");
        device.waitUntil(() -> !(device.current() instanceof ShowDemoActivity) && map() != null);
    }

    MultiStopMapFragment map() {
        if (!(device.current() instanceof FragmentActivity)) return null;
        for (Fragment f : ((FragmentActivity) device.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MultiStopMapFragment) return (MultiStopMapFragment) f;
        }
        return null;
    }

    /** Vehicle class, pickup at the GPS fix, a stop by long press, the destination by address search. */
    void bookTwoStops() throws Exception {
        tap("btnChooseVehicle");
        tap("Container");                                   // the first class: Pickup Truck, driver helps
        tap("btnPickupAddress");                            // opens the address screen at the GPS address
        waitFor("btnDefineAddress");
        define();
        confirmPin();
        longPress(TURNPIKE);
        tap("txtStop");
        tap("btnDestinyAddress");
        waitFor("txtAddressPickup");
        device.run("type txtAddressPickup " + INTERNATIONAL_DR.substring(0, 8));
        device.run("pick " + INTERNATIONAL_DR);
        define();
        confirmPin();
        device.run("type edt_Delivery_Description Two boxes and a lamp");
        photo();
        driversOnDuty();
    }

    /** A hint covers the map once an address is set: its OK closes it, then Confirm leaves the address where it is. */
    private void confirmPin() throws Exception {
        tap("OK");                                          // the hint over the map closes first
        tap("txtConfirm");
    }

    private void define() throws Exception {
        device.run("tap btnDefineAddress");
        device.waitUntil(() -> !(device.current() instanceof SetAddressActivityMultiLocation));
    }

    /** The rider pans the map to a point and long-presses it. */
    void longPress(LatLng at) throws Exception {
        device.run("map " + at.latitude + " " + at.longitude);
        device.run("hold map");
    }

    /** A picture from the phone's gallery, cropped, on the image screen, handed back to the map. */
    private void photo() throws Exception {
        tap("btn_Add_Images");
        device.run("allow");
        tap("Gallery");
        tap("BtnCrop");
        waitFor("img_Image");
        device.run("back");
    }

    /** The driver apps' rooms: two drivers of the seed on duty near the pickup. */
    void driversOnDuty() {
        for (int d = 1; d <= 2; d++) {
            Map<String, Object> room = new HashMap<>();
            room.put("driver_id", String.valueOf(d));
            room.put("device_id", "driver-device-" + d);
            room.put("driver_name", d == 1 ? "Carlos Mendes" : "Dana Brooks");
            room.put("driver_rating", "4.8");
            room.put("vehicle_class", String.valueOf(d));
            room.put("latitude", String.valueOf(CHURCH_ST.latitude + 0.004 * d));
            room.put("longitude", String.valueOf(CHURCH_ST.longitude));
            room.put("datetime", Support.GetCurrentUTCTimeFormat());
            room.put("status", "true");
            FirebaseDatabase.getInstance().getReference().child(Vars.Firebase_DB + "drivers/" + d).setValue(room);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();     // the map hears of them
    }

    /** Ride now: the estimate dialog. */
    Dialog rideNow() throws Exception {
        device.run("tap btnRide");
        if (!device.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.txt_Minimal_Fare) != null)) {
            throw new AssertionError("no estimate\n" + device.screen());
        }
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static JsonElement get(String path) throws Exception {
        return JsonParser.parseString(Rider.api("GET", path, null));
    }

    /** The value at a Firebase path (under the app's prefix), as the driver app would read it. */
    static Object firebase(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(Vars.Firebase_DB + path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return out[0];
    }

    /** The driver accepts the ride, and the map shows who comes. */
    void accept(long rideId) throws Exception {
        driver(rideId, "10", acceptedBy());
        waitForText("txt_Driver_Name", "Carlos Mendes");
    }

    /** The driver app's move: the backend's status first (as the driver app calls it), then the ride room. */
    void driver(long rideId, String status, Map<String, Object> information) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stubs.backend.Backend.baseUrl() + "/api/ridestatus?id=" + rideId
                + "&status=" + status + "&driverId=1").openConnection();
        c.setRequestMethod("PUT");
        if (c.getResponseCode() != 200) throw new AssertionError("ridestatus " + c.getResponseCode());
        Map<String, Object> update = new HashMap<>(information);
        update.put("status", status);
        FirebaseDatabase.getInstance().getReference().child(Vars.Firebase_DB + "rides/" + rideId + "/information").updateChildren(update);
    }

    static Map<String, Object> acceptedBy() {
        Map<String, Object> d = new HashMap<>();
        d.put("driver_id", "1");
        d.put("driver_name", "Carlos Mendes");
        d.put("driver_device_id", "driver-device-1");
        d.put("driver_email", "driver1@example.com");
        d.put("driver_cellnumber", "4075550101");
        d.put("driver_rating", "4.8");
        d.put("driver_platform", "android");
        d.put("vehicle_name", "Ford F-150");
        d.put("vehicle_make", "Ford");
        d.put("vehicle_number", "FLX-1001");
        d.put("vehicle_photo", "");
        d.put("driver_image", "");
        return d;
    }
}
