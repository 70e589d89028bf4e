/*
 * Three schedule tests, each starting its own backend, which @After stops. The first seeds a paid
 * schedule only three hours ahead through the REST helpers, checks that saving an edit is refused
 * with the minimum-time message, and that cancelling charges a 5.0 fee and refunds the first
 * charge. The second stores a recurrence due today in the phone's database and checks that the map
 * offers it and fills a new schedule from it. The third builds a schedule on the schedule screen
 * and checks its distance and fare. get, post and http all go through Rider.api and parse the
 * reply as a JSON object.
 */
package com.dalletix.rider.activity;

import android.Manifest;
import android.widget.TextView;

import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.fragment.Rider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void scheduleSoonerThanTheMinimumTimeIsNotSavedAndCancelsWithTheServiceCharge() throws Exception {
        Device.startBackend();
        // Three hours ahead is below the eight-hour minimum in the message checked below, so the
        // later save must be refused.
        JsonObject schedule = seedSchedule(LocalDateTime.now().plusHours(3));
        signIn(30.2747, -97.7404);
        device.run("menu nav_schedule");
        openFirstScheduleAndKeepIt();

        device.run("type txtDescription Two boxes and a lamp");
        device.run("tap btn_Save");
        // Labels come from the app's own database under its files directory, so the expected
        // message is built from the same labels the app shows.
        DBAdapter db = new DBAdapter(device.current(), device.current().getFilesDir().getAbsolutePath());
        // The message is the two labels joined around " 8 ".
        assertNotNull(device.waitFor(db.GetLabel("Schedule_Time_must_greater") + " 8 " + db.GetLabel("hours")));
        // The backend still holds the seeded "Two boxes", not the typed text, so the refused save
        // wrote nothing.
        assertEquals("Two boxes", get("/api/schedule?id=" + id(schedule, "ScheduleId")).get("DeliveryDescription").getAsString());
        device.run("tap Ok");

        device.run("tap btn_Cancel");
        assertNotNull(device.waitFor("Cancel ride with service payment"));
        device.run("tap Yes");
        // the schedule is marked cancelled last, once the fee is charged and the ride closed
        device.waitUntil(() -> "4".equals(get("/api/schedule?id=" + id(schedule, "ScheduleId")).get("ScheduleStatusId").getAsString()));

        JsonObject ride = get("/api/ride?id=" + id(schedule, "RideId"));
        // The ride's status and final fare as the cancel leaves them; the final fare is the 5.0
        // service fee, not the 60.5 first charged.
        assertEquals(3, ride.get("StatusRideId").getAsInt());
        assertEquals(5.0, ride.get("FinalRideFare").getAsDouble(), 0.001);
        // the fee is a new card charge; the initial charge is refunded in full
        assertNotEquals(ride.get("InitialChargeCode").getAsString(), ride.get("FinalChargeCode").getAsString());
        // Refunding the first charge again gets "already refunded", which shows the cancel
        // refunded it.
        JsonObject again = post("/api/striperefund", "{\"Id\":\"" + ride.get("InitialChargeCode").getAsString() + "\"}");
        assertEquals("The charge was already refunded", again.get("ErrorMessage").getAsString());
    }

    @Test
    public void recurrenceDueTodayIsOfferedOnTheMapAndOpensAPrefilledSchedule() throws Exception {
        Device.startBackend();
        // Location permission and GPS are set before the launch, so the map has a position from
        // the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device.gps(30.2747, -97.7404);
        device.launch();
        // what the map screen stores after a schedule with a recurrence (MultiStopMapFragment.SendImages)
        DBAdapter db = new DBAdapter(device.current(), device.current().getFilesDir().getAbsolutePath());
        // Today's date in the dd-MM-yyyy form the recurrence is stored under, which makes the
        // recurrence due on this run.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        // The JSON fields are what the recurrence and schedule screens are checked for below.
        db.InsertRecurrenceSchedule(today, "{\"pickup_location\":\"1100 Congress Ave\",\"pickup_notes\":\"Gate 2\","
                + "\"drop_location\":\"3600 Presidential Blvd\",\"drop_notes\":\"\",\"description\":\"Weekly boxes\","
                + "\"vehicle_class_id\":\"1\",\"vehicle_class_name\":\"Pickup Truck\"}");
        signInFromInit();
        closeDemo();
        // the map, opened again from the drawer once the phone knows where it is, checks the recurrences of today
        Rider.knowsWhereTheRiderIs(device);
        device.run("menu nav_newmap");
        device.waitUntil(() -> device.current() instanceof RecurrenceScheduleActivity);

        assertEquals(RecurrenceScheduleActivity.class, device.current().getClass());
        assertEquals("1100 Congress Ave", text("txtPickup"));
        device.run("tap txtCreate");
        // The schedule screen fills its fields after it opens, so the test waits for the
        // description before asserting.
        device.waitUntil(() -> "Weekly boxes".equals(text("txtDescription")));
        assertEquals(ScheduleActivity.class, device.current().getClass());
        assertEquals("1100 Congress Ave", text("autocomplete_places"));
        assertEquals("3600 Presidential Blvd", text("autocomplete_places2"));
        assertEquals("Weekly boxes", text("txtDescription"));
    }

    @Test
    public void aScheduleMadeOnTheScheduleScreenIsOneScheduleAtTheChosenLoadingsFare() throws Exception {
        Device.startBackend();
        signIn(28.5402, -81.3831);
        // Answers the permission prompt that the app raises here.
        device.run("allow");
        device.run("menu nav_schedule");
        device.run("tap btn_Add_Schedule");
        // A partial address is typed and the full suggestion picked from the list.
        device.run("type autocomplete_places 400 W Ch");
        device.run("pick 400 W Church St");
        device.run("type autocomplete_places2 9800 Int");
        device.run("pick 9800 International Dr");
        // the distance shown keeps the part of a kilometre
        JsonObject leg = get("/maps/api/distancematrix/json?origins=28.5402,-81.3831&destinations=28.4275,-81.4686")
                .getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
        // Waits for the label to end in " mi", since the distance is fetched after both places are
        // picked.
        device.waitUntil(() -> text("lblMileDistance").endsWith(" mi"));
        // Metres from the distance service over 1609.344 give miles, e.g. 20000 m gives 12.43,
        // which must match the label within 0.01.
        assertEquals(leg.getAsJsonObject("distance").get("value").getAsLong() / 1609.344,
                Double.parseDouble(text("lblMileDistance").replace(" mi", "")), 0.01);
        device.run("tap txtDate");
        // Two days ahead in ISO form, well past the eight-hour minimum.
        device.run("date " + LocalDateTime.now().plusDays(2).format(DateTimeFormatter.ISO_LOCAL_DATE));
        device.run("tap OK");
        device.run("time 10:30");
        device.run("tap OK");
        device.run("tap edtVehicleClass");
        device.run("tap Container");                       // Pickup Truck, the driver helps to load
        device.run("type txtDescription Two boxes and a lamp");
        device.run("tap txt_Add_Image");                   // a picture of the things, from the phone's gallery
        device.run("allow");
        device.run("tap Gallery");
        device.run("tap BtnCrop");
        device.run("tap btn_Create_Schedule");
        device.run("tap btnConfirm");
        device.run("tap Yes");                             // no driver near yet: keep the schedule
        // Waits until the backend lists a schedule for rider 101 and the progress dialog is gone,
        // so the saving has finished.
        device.waitUntil(() -> JsonParser.parseString(Rider.api("GET", "/api/schedulebyrider?id=101", null)).getAsJsonArray().size() > 0
                && !(device.dialog() instanceof android.app.ProgressDialog));

        com.google.gson.JsonArray schedules = JsonParser.parseString(Rider.api("GET", "/api/schedulebyrider?id=101", null)).getAsJsonArray();
        // Exactly one schedule is created for the rider.
        assertEquals(1, schedules.size());
        // the half-hour fare of the class where the driver helps, not of the one where the rider loads
        assertEquals(22.5, get("/api/ride?id=" + id(schedules.get(0).getAsJsonObject(), "RideId")).get("VehicleFare").getAsDouble(), 0.001);
    }

    /** The row opens the detail; with no driver near, the app asks to keep the schedule: yes. */
    private void openFirstScheduleAndKeepIt() throws Exception {
        device.run("tap Layout");
        device.run("tap Yes");
    }

    /** A paid schedule in Austin (no drivers there) as the map screen leaves it when no driver is found. */
    private JsonObject seedSchedule(LocalDateTime when) throws Exception {
        // The backend's date form, e.g. 2030-01-05 14:00:00.
        String at = when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The charge comes first because its ChargeId becomes the ride's InitialChargeCode, which
        // the cancel test later refunds.
        JsonObject charge = post("/api/stripecharge", "{\"Token\":\"tok_seed\",\"Amount\":60.5,\"CardHolderName\":\"Rita Rider\"}");
        // The ride carries the pickup, drop-off and card that the app's cancel uses; its RideId
        // links the image and the schedule.
        JsonObject ride = post("/api/ride", "{\"RiderId\":101,\"StatusRideId\":6,\"VehicleClassId\":\"1\",\"PaymentOption\":0,"
                + "\"InitialChargeCode\":\"" + charge.get("ChargeId").getAsString() + "\",\"InitialRideFare\":60.5,"
                + "\"InitialRiderLatitude\":30.2747,\"InitialRiderLongitude\":-97.7404,\"FinalRiderLatitude\":30.2022,\"FinalRiderLongitude\":-97.6664,"
                + "\"PickupAddress\":\"1100 Congress Ave\",\"DestinationAddress\":\"3600 Presidential Blvd\",\"DeliveryDescription\":\"Two boxes\","
                + "\"CardNumber\":\"4242424242424242\",\"ExpirationMonth\":12,\"ExpirationYear\":2030,\"CVV\":\"123\"}");
        post("/api/rideimage", "{\"RideId\":" + ride.get("RideId").getAsLong() + ",\"ImageURL\":\"/images/box.png\"}");
        // ScheduleId "0" asks for a new schedule; the reply holds the ScheduleId and RideId the
        // first test reads.
        return post("/api/schedule", "{\"ScheduleId\":\"0\",\"RideId\":" + ride.get("RideId").getAsLong() + ",\"RiderId\":101,"
                + "\"VehicleClassId\":1,\"DeliveryDescription\":\"Two boxes\",\"ScheduleDateTime\":\"" + at + "\",\"ScheduleStatusId\":\"7\"}");
    }

    private void signIn(double latitude, double longitude) throws Exception {
        // The GPS position is set before the launch, so the app starts with it.
        device.gps(latitude, longitude);
        device.launch();
        signInFromInit();
        closeDemo();
    }

    private void closeDemo() throws Exception {
        // Ticks "don't show" and closes the demo while it is shown; the bound of three stops the
        // loop if the demo keeps reopening.
        for (int i = 0; i < 3 && device.current() instanceof ShowDemoActivity; i++) {
            device.run("tap ChkDontShow");
            device.run("tap TxtClose");
        }
    }

    /**
     * The same taps as SignInSteps.signIn, without its closeDemo, since this class closes the demo
     * with its own loop.
     */
    private void signInFromInit() throws Exception {
        device.run("tap btnSignin");
        device.run("type txtEmail rider@example.com");
        device.run("type txtPassword Rider123!");
        device.run("tap btnSignin");
        SignInSteps.signedInOrTold(device);
    }

    private String text(String idName) {
        // Throws ClassCastException if the found view is not a TextView.
        return ((TextView) device.find(idName)).getText().toString();
    }

    private static long id(JsonObject o, String key) {
        // The value must be present and numeric; a missing key makes get return null and this
        // throws.
        return o.get(key).getAsLong();
    }

    private JsonObject get(String path) throws Exception {
        return http("GET", path, null);
    }

    private JsonObject post(String path, String body) throws Exception {
        return http("POST", path, body);
    }

    private JsonObject http(String method, String path, String body) throws Exception {
        // Gson's getAsJsonObject throws IllegalStateException if the reply is not a JSON object,
        // such as an array.
        return JsonParser.parseString(Rider.api(method, path, body)).getAsJsonObject();
    }
}
