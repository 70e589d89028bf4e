/*
 * Robolectric tests of a ride request on a fixed 360x640 dp xhdpi screen, built on RideScreen.
 * requestRide signs in, books two stops and confirms the estimate. sent then waits until the app's
 * shared Vars.Static_OBJ holds the new ride id, the request is in driver 1's Firebase room, and
 * the backend status is 9. The tests play the driver through RideScreen.driver and accept, each of
 * which sets the backend status and then the ride's Firebase information. They check the rider's
 * screens and the backend record for a finished and rated ride, for a relaunch while a ride is
 * accepted, for a driver cancel and retry, for a late rider cancel with a fee, for no driver
 * answering, and for a cancel before acceptance.
 */
package com.dalletix.rider.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.util.Vars;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RideRequestTest {

    /**
     * JUnit builds a new test-class instance for each test method, so each test gets its own
     * RideScreen and Device.
     */
    private final RideScreen rider = new RideScreen();

    @After
    public void stopBackend() {
        // Runs after each test, pass or fail, pairing with the startBackend call inside
        // signInAtGps.
        Backend.stop();
    }

    /** Books two stops, pays, and returns the ride id once the request is out to the drivers. */
    private long requestRide() throws Exception {
        rider.signInAtGps();
        rider.bookTwoStops();
        Dialog estimate = rider.rideNow();
        estimate.findViewById(R.id.btnConfirm).performClick();
        // Passing 0 as the previous id makes any nonzero ride id count as the new request.
        return sent(0);
    }

    /** Waits until a ride other than the one given is out to the driver of its class; answers its id. */
    private long sent(long previous) throws Exception {
        // Waits for the pre-acceptance cancel button first, then for the three conditions below.
        rider.waitFor("btn_Before_Cancel");
        // The conditions are checked in order: a ride id that differs from the previous one, the
        // request under drivers/1/requests, and backend status 9. Only when all three hold does
        // the wait end.
        rider.device.waitUntil(() -> Vars.Static_OBJ.getRideId() != previous
                && RideScreen.firebase("drivers/1/requests/" + Vars.Static_OBJ.getRideId()) != null
                && ride(Vars.Static_OBJ.getRideId()).get("StatusRideId").getAsInt() == 9);
        return Vars.Static_OBJ.getRideId();
    }

    private static JsonObject ride(long id) throws Exception {
        // Fails with IllegalStateException if the backend's body is not a JSON object.
        return RideScreen.get("/api/ride?id=" + id).getAsJsonObject();
    }

    @Test
    public void driverAcceptsStartsMovesToTheSecondStopFinishesAndTheRiderRates() throws Exception {
        long id = requestRide();
        // the request sits in the room of the driver of the chosen class only
        assertNotNull(RideScreen.firebase("drivers/1/requests/" + id));
        // Driver 2 serves vehicle class 2, while bookTwoStops picks the first class, so only
        // driver 1 gets the request.
        assertEquals(null, RideScreen.firebase("drivers/2/requests/" + id));
        // Firebase holds the status as the string "9", while the backend holds it as the integer
        // 9.
        assertEquals("9", RideScreen.firebase("rides/" + id + "/information/status"));
        assertEquals(9, ride(id).get("StatusRideId").getAsInt());
        // Kept so the final fare can be compared with the estimate to within half a cent.
        double estimate = ride(id).get("InitialRideFare").getAsDouble();

        // accept sends status 10 with driver 1's details and waits until the driver's name is
        // shown.
        rider.accept(id);
        assertEquals("Carlos Mendes", ((TextView) rider.waitFor("txt_Driver_Name")).getText().toString());
        rider.device.run("tap relative_Driver_Info");
        // The latest dialog is the one opened by tapping the driver info.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Ford F-150", RideScreen.text(info, R.id.txt_Vehicle_Name));
        assertEquals("FLX-1001", RideScreen.text(info, R.id.txt_Vehicle_Number));
        info.dismiss();

        // The id of the ride's first stored step, which the driver reports as its current step.
        String firstStop = RideScreen.get("/api/ridestep?rideid=" + id).getAsJsonArray().get(0).getAsJsonObject().get("RideStepId").getAsString();
        Map<String, Object> step = new HashMap<>();
        step.put("current_step", firstStop);
        rider.driver(id, "4", step);
        // The assertion message is the screen dump, so a failure shows what was visible.
        assertTrue(rider.device.screen(), rider.waitForText("txt_Driver_Distance", "Reach Step 1").contains("Reach Step 1"));
        step.put("current_step", "-2");
        // The same status 4 with current_step "-2" moves the text to the destination.
        rider.driver(id, "4", step);
        assertTrue(rider.device.screen(), rider.waitForText("txt_Driver_Distance", "Reach destination").contains("Reach destination"));

        // Status 7 with no further information finishes the ride, and the rating bar appears.
        rider.driver(id, "7", new HashMap<String, Object>());
        rider.waitFor("rbarEvaluation");                        // the finished ride is rated
        JsonObject finished = ride(id);
        assertEquals(7, finished.get("StatusRideId").getAsInt());
        assertEquals(estimate, finished.get("FinalRideFare").getAsDouble(), 0.005);

        rider.device.run("rate rbarEvaluation 4");
        rider.device.run("tap txt_5_Doller");
        rider.device.run("tap btn_Submit");
        // Waits for both the stars and the tip to reach the backend before asserting either one.
        rider.device.waitUntil(() -> ride(id).get("Stars").getAsInt() == 4 && ride(id).get("TipValue").getAsDouble() > 0);
        assertEquals(4, ride(id).get("Stars").getAsInt());
        // the tip is charged to the rider's card apart from the fare
        assertEquals(5.0, ride(id).get("TipValue").getAsDouble(), 0.001);
    }

    @Test
    public void anAcceptedRideIsBackOnTheMapOnTheNextStartAndCountsTheDriversMessages() throws Exception {
        long id = requestRide();
        rider.accept(id);
        // Keeps the old fragment so the wait can tell the relaunched map apart from it.
        MultiStopMapFragment before = rider.map();
        rider.device.launch();
        rider.device.waitUntil(() -> rider.map() != null && rider.map() != before
                && rider.map().getView().findViewById(R.id.relative_Accepted).getVisibility() == View.VISIBLE);
        View accepted = rider.map().getView().findViewById(R.id.relative_Accepted);
        assertEquals(rider.device.screen(), View.VISIBLE, accepted.getVisibility());
        assertEquals("Carlos Mendes", ((TextView) accepted.findViewById(R.id.txt_Driver_Name)).getText().toString());

        Map<String, Object> message = new HashMap<>();
        message.put("sender", "D1");
        message.put("read", "0");
        message.put("message", "I am outside");
        // A message from "D1" marked with read "0" is written into the ride's Firebase messages,
        // and the map's unread badge should then show 1.
        FirebaseDatabase.getInstance().getReference().child(Vars.Firebase_DB + "rides/" + id + "/messages/m1").setValue(message);
        rider.device.waitUntil(() -> rider.map().getView().findViewById(R.id.txt_Unread_Count).getVisibility() == View.VISIBLE);
        TextView unread = (TextView) rider.map().getView().findViewById(R.id.txt_Unread_Count);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1", unread.getText().toString());
    }

    @Test
    public void theDriverCancelsAndTheRiderRequestsTheSameRideAgain() throws Exception {
        long id = requestRide();
        rider.accept(id);
        // Status 8 from the driver, after acceptance, leads to the retry offer.
        rider.driver(id, "8", new HashMap<String, Object>());
        rider.tap("txt_Retry_Request");
        // the same booking for confirmation, then out to the drivers as a new request
        assertEquals("9800 International Dr, Orlando, FL, USA", rider.waitForText("txt_Destination", "9800 International Dr"));
        rider.device.run("tap btnConfirm");
        // Passing the cancelled id makes the wait accept only a different ride.
        long again = sent(id);
        assertTrue(again != id);
        assertEquals(9, ride(again).get("StatusRideId").getAsInt());
        // The retried ride carries the booking's single intermediate stop as its one ride step.
        assertEquals(1, RideScreen.get("/api/ridestep?rideid=" + again).getAsJsonArray().size());
    }

    @Test
    public void theRiderCancelsAfterTheFreeMinutesAndPaysTheFee() throws Exception {
        long id = requestRide();
        rider.accept(id);
        // the request went out three minutes ago
        JsonObject late = ride(id);
        // InitialDate is parsed as a LocalDateTime with no zone and moved back three minutes, so
        // 10:05:00 becomes 10:02:00. The whole object is then PUT back.
        late.addProperty("InitialDate", java.time.LocalDateTime.parse(late.get("InitialDate").getAsString()).minusMinutes(3).toString());
        Rider.api("PUT", "/api/ride?id=" + id, late.toString());
        rider.device.run("tap btn_Cancel");
        rider.tap("Yes");
        // Waits until the backend has both the cancel status 3 and a fare above zero.
        rider.device.waitUntil(() -> ride(id).get("StatusRideId").getAsInt() == 3 && ride(id).get("FinalRideFare").getAsDouble() > 0);
        JsonObject cancelled = ride(id);
        assertEquals(3, cancelled.get("StatusRideId").getAsInt());
        assertEquals(5.0, cancelled.get("FinalRideFare").getAsDouble(), 0.001);   // the enterprise's cancel fee
    }

    @Test
    public void aRequestNoDriverAnswersEndsInTheNoDriverMessageAndIsCancelled() throws Exception {
        long id = requestRide();
        // Up to 40 rounds, each advancing the main looper's clock by 5 s, gives at most 200 s of
        // app time, with a 300 ms real pause between rounds. The loop stops early once the message
        // shows.
        for (int i = 0; i < 40 && !rider.device.screen().contains("No driver available"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            rider.device.waitMs(300);
        }
        assertTrue(rider.device.screen(), rider.device.screen().contains("No driver available"));
        // The message shows before the backend is updated, so the test waits again for status 3.
        rider.device.waitUntil(() -> ride(id).get("StatusRideId").getAsInt() == 3);
        assertEquals(3, ride(id).get("StatusRideId").getAsInt());
    }

    @Test
    public void theRiderCancelsBeforeADriverAccepts() throws Exception {
        long id = requestRide();
        rider.device.run("tap btn_Before_Cancel");
        rider.tap("Yes");
        rider.device.waitUntil(() -> ride(id).get("StatusRideId").getAsInt() == 3);
        assertEquals(3, ride(id).get("StatusRideId").getAsInt());
        // the map is back to a new booking
        assertNotNull(rider.waitFor("btnChooseVehicle"));
        // The app's shared state no longer holds an open ride.
        assertEquals(0, Vars.Static_OBJ.getOpenRideId());
    }
}
