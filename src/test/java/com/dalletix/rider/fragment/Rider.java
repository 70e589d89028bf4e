package com.dalletix.rider.fragment;

import com.dalletix.rider.activity.RatingActivity;

import stubs.device.Device;

/** Test setup for the seed rider (id 101): the backend's API as another client would call it, and the sign-in. */
public final class Rider {

    static final long ID = 101;

    private Rider() {
    }

    /** Calls the backend replacement; answers the body. */
    public static String api(String method, String path, String json) throws Exception {
        return Device.api(method, path, json);
    }

    /** A ride of the seed rider from Brickell to Biscayne Blvd with one stop, driven and finished; answers its id. */
    public static long finishedRide() throws Exception {
        Device.startBackend();
        String ride = api("POST", "/api/ride", "{\"RiderId\":" + ID + ",\"VehicleClassId\":1,\"CityId\":1,"
                + "\"InitialRiderLatitude\":25.7632,\"InitialRiderLongitude\":-80.1918,"
                + "\"FinalRiderLatitude\":25.7752,\"FinalRiderLongitude\":-80.1877,"
                + "\"PickupAddress\":\"1200 Brickell Ave, Miami, FL 33131, USA\","
                + "\"DestinationAddress\":\"100 Biscayne Blvd, Miami, FL 33132, USA\"}");
        long id = new com.google.gson.JsonParser().parse(ride).getAsJsonObject().get("RideId").getAsLong();
        api("POST", "/api/ridestep", "{\"RideId\":" + id + ",\"Latitude\":25.7700,\"Longitude\":-80.1990,\"Address\":\"Stop\"}");
        for (int status : new int[]{10, 4, 7}) {
            api("PUT", "/api/ridestatus?id=" + id + "&status=" + status, null);
        }
        return id;
    }

    /** One field of the backend's answer to GET path. */
    static com.google.gson.JsonElement get(String path, String field) throws Exception {
        return new com.google.gson.JsonParser().parse(api("GET", path, null)).getAsJsonObject().get(field);
    }

    /** The backend's answer to GET path, a list. */
    static com.google.gson.JsonArray array(String path) throws Exception {
        return new com.google.gson.JsonParser().parse(api("GET", path, null)).getAsJsonArray();
    }

    /** Starts the backend and the app, and signs the seed rider in (who has seen the demo already). */
    static void signIn(Device device) throws Exception {
        Device.startBackend();
        api("PUT", "/api/rider?id=" + ID, "{\"StopShowingTutorial\":\"true\"}");
        device.launch();
        device.gps(25.7617, -80.1918);
        device.run("tap btnSignin");
        device.run("type txtEmail rider@example.com");
        device.run("type txtPassword Rider123!");
        device.run("tap btnSignin");
        device.waitUntil(() -> device.find("btnRide") != null || device.current() instanceof RatingActivity);
        if (device.current() instanceof RatingActivity) {
            device.run("tap TxtNo");                        // the rate-the-app prompt after a finished ride
        }
        device.run("allow");                                // the map asks for the location
        knowsWhereTheRiderIs(device);
        closeVehicleChooser(device);
    }

    /** The map sets the pickup where the rider is, and offers the vehicle classes alone. */
    public static void knowsWhereTheRiderIs(Device device) {
        device.waitUntil(() -> device.find("btnChooseVehicle") != null && device.find("btnRide") == null);
    }

    /** Picks a drawer item and waits for its screen (a view of it, by its text or id name). */
    static void open(Device device, String item, String title) throws Exception {
        closeVehicleChooser(device);
        device.run("menu " + item);
        device.waitFor(title);
    }

    /** The map opens the vehicle chooser once it knows where the rider is; the rider closes it. */
    private static void closeVehicleChooser(Device device) throws Exception {
        if (device.find("recycler_VehicleClass") != null) device.run("back");
    }
}
