/*
 * Schedules a ride end to end. It first picks a time sooner than the minimum and checks the
 * message, then schedules a weekly ride for tomorrow at 10:30. The schedule is checked in the
 * backend and in the local recurrence table. The test then edits the delivery description from the
 * schedule list, cancels the ride and checks the backend's ride, fare and refund state. The
 * RideScreen helper and its Device drive the one app instance, and the backend is stopped after
 * the test.
 */
package com.dalletix.rider.fragment;

import android.widget.TextView;

import com.dalletix.rider.activity.ScheduleActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScheduleTest {

    private final RideScreen rider = new RideScreen();
    /**
     * Uses the helper's own Device, so helper calls and direct commands act on the same screens.
     */
    private final Device device = rider.device;

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void rideScheduledForTomorrowWeeklyIsListedChangedSavedAndCancelledWithFullRefund() throws Exception {
        rider.signInAtGps();
        rider.bookTwoStops();
        // Opens the app's database from the current activity's files directory, to read its labels
        // and recurrence rows.
        DBAdapter db = new DBAdapter(device.current(), device.current().getFilesDir().getAbsolutePath());

        // sooner than the enterprise's minimum schedule time (8 hours): the app's message
        Calendar soon = Calendar.getInstance();
        // One hour ahead is under the 8-hour minimum. The expected message is built from two
        // stored labels around " 8 ".
        soon.add(Calendar.HOUR_OF_DAY, 1);
        pickDateAndTime(soon);
        assertNotNull(device.waitFor(db.GetLabel("Schedule_Time_must_greater") + " 8 " + db.GetLabel("hours")));
        device.run("tap Ok");

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The day after today at 10:30; if today is the 14th, this picks the 15th at 10:30.
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        pickDateAndTime(tomorrow);
        device.run("tap rbByWeek");
        device.run("tap txtNext");
        // Confirms the fare estimate for the booking.
        rider.tap("btnConfirm");                                  // the estimate; paid with the rider's card
        // Answers Yes to the dialog that follows the estimate, before the schedule screen opens.
        rider.tap("Yes");                                         // no driver near yet: keep the schedule
        rider.waitFor("btn_Save");
        assertEquals(ScheduleActivity.class, device.current().getClass());

        // Takes the first schedule the backend lists for rider 101.
        JsonObject schedule = RideScreen.get("/api/schedulebyrider?id=101").getAsJsonArray().get(0).getAsJsonObject();
        // Only the date part of the pattern is formatted, because the time is quoted text; a date
        // of the 15th gives "...-15T10:30:00".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'10:30:00", Locale.US).format(tomorrow.getTime()),
                schedule.get("ScheduleDateTime").getAsString());
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DATE, 7);
        // The date seven days from today, in dd-MM-yyyy, is where the weekly repeat falls. Its
        // first recurrence row must carry the ride's description.
        ArrayList<ScheduleRecurrence> weekly = db.AccessRecurrenceSchedule(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(week.getTime()));
        assertEquals("Two boxes and a lamp", weekly.get(0).description);

        device.waitUntil(() -> device.dialog() == null);          // the saving dialog goes first
        device.run("back");
        device.run("menu nav_schedule");
        rider.waitFor("ScheduleStatus");
        // The schedule list shows the ride as paid.
        assertEquals("Paid", text("ScheduleStatus"));
        rider.tap("Layout");
        rider.tap("Yes");                                         // still no driver: keep it
        device.run("type txtDescription Two boxes, a lamp and a chair");
        device.run("tap btn_Save");
        // Confirms the save.
        rider.tap("Yes");
        long scheduleId = schedule.get("ScheduleId").getAsLong();
        // The edit reaches the backend asynchronously, so this polls the schedule until the new
        // description is stored.
        device.waitUntil(() -> "Two boxes, a lamp and a chair".equals(
                RideScreen.get("/api/schedule?id=" + scheduleId).getAsJsonObject().get("DeliveryDescription").getAsString()));
        assertEquals("Two boxes, a lamp and a chair",
                RideScreen.get("/api/schedule?id=" + scheduleId).getAsJsonObject().get("DeliveryDescription").getAsString());

        device.run("tap btn_Cancel");
        rider.tap("Yes");                                         // more than 8 hours ahead: full refund
        // Waits for the cancel to set the schedule's status id to "4". The ride must then have
        // status 3 and a final fare of 0.
        device.waitUntil(() -> "4".equals(RideScreen.get("/api/schedule?id=" + scheduleId).getAsJsonObject().get("ScheduleStatusId").getAsString()));
        JsonObject ride = RideScreen.get("/api/ride?id=" + schedule.get("RideId").getAsLong()).getAsJsonObject();
        assertEquals(3, ride.get("StatusRideId").getAsInt());
        assertEquals(0.0, ride.get("FinalRideFare").getAsDouble(), 0.001);
        assertEquals("4", RideScreen.get("/api/schedule?id=" + scheduleId).getAsJsonObject().get("ScheduleStatusId").getAsString());
        // A second refund of the same charge is answered with the "already refunded" message,
        // which shows the cancel already refunded it.
        assertEquals("The charge was already refunded", refundAgain(ride.get("InitialChargeCode").getAsString()));
    }

    /** Ride later: the date dialog, then the time dialog, as the rider sets them. */
    private void pickDateAndTime(Calendar at) throws Exception {
        device.run("tap btnRideLater");
        // Dates and times are formatted with the US locale, as yyyy-MM-dd and HH:mm, for the
        // device's date and time commands.
        device.run("date " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at.getTime()));
        device.run("tap OK");
        device.run("time " + new SimpleDateFormat("HH:mm", Locale.US).format(at.getTime()));
        device.run("tap OK");
    }

    private String text(String idName) {
        return ((TextView) device.find(idName)).getText().toString();
    }

    /** What the backend answers to refunding the charge once more. */
    private static String refundAgain(String chargeId) throws Exception {
        // Posts {"Id": chargeId} as a JSON body straight to the stub backend's refund endpoint and
        // returns the ErrorMessage field of its JSON answer.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.baseUrl() + "/api/striperefund").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The try block closes the request body before the response is read.
        try (OutputStream os = c.getOutputStream()) {
            os.write(("{\"Id\":\"" + chargeId + "\"}").getBytes("UTF-8"));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
            return com.google.gson.JsonParser.parseReader(in).getAsJsonObject().get("ErrorMessage").getAsString();
        }
    }
}
