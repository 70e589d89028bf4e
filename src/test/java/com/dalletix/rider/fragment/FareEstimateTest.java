/*
 * Books a two-stop ride through the RideScreen helper and opens the fare-estimate dialog. The
 * dialog's minimal fare is compared with a fare computed here from the stub backend's own
 * distance, toll and price answers. Three promo codes are then entered: an unknown one and an
 * expired one leave the amount unchanged, and a valid one takes 10 % off. Finally a lower maximum
 * ride time in the preferences makes the app refuse the route.
 */
package com.dalletix.rider.fragment;

import android.app.Dialog;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Fixes the screen to 360×640 dp at xhdpi for every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FareEstimateTest {

    private final RideScreen rider = new RideScreen();

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void estimateOfTwoStopsEqualsTheBackendFareAndPromoCodesApply() throws Exception {
        rider.signInAtGps();
        rider.bookTwoStops();
        String screen = rider.device.screen();
        // The screen text captured before the waits serves as the failure message. Each address
        // only has to start with the expected street, since the app may append more to it.
        assertTrue(screen, rider.waitForText("txtPickupAddress", "400 W Church St").startsWith("400 W Church St"));
        assertTrue(screen, rider.waitForText("txtDestinyAddress", "9800 International Dr").startsWith("9800 International Dr"));

        Dialog estimate = rider.rideNow();
        // The destination's coordinates come from the app's shared Vars object, so the reference
        // fare uses the same point the app booked.
        double expected = backendFare(Vars.Static_OBJ.getLatitudeRider2(), Vars.Static_OBJ.getLongitudeRider2());
        // The expected text uses the same "$ %.2f" pattern as the check; for example a fare of
        // 23.456 gives "$ 23.46".
        assertEquals(String.format("$ %.2f", expected), RideScreen.text(estimate, R.id.txt_Minimal_Fare));

        // an unknown code and an expired one: the app's messages, no discount
        ((TextView) estimate.findViewById(R.id.EdtPromoCode)).setText("NOSUCHCODE");
        estimate.findViewById(R.id.BtnApplyPromoCode).performClick();
        rider.device.waitUntil(() -> "Invalid code try another".equals(RideScreen.text(estimate, R.id.TxtPromoCode)));
        assertEquals("Invalid code try another", RideScreen.text(estimate, R.id.TxtPromoCode));
        ((TextView) estimate.findViewById(R.id.EdtPromoCode)).setText("SPRING20");
        estimate.findViewById(R.id.BtnApplyPromoCode).performClick();
        rider.device.waitUntil(() -> "Promo code expired".equals(RideScreen.text(estimate, R.id.TxtPromoCode)));
        assertEquals("Promo code expired", RideScreen.text(estimate, R.id.TxtPromoCode));
        // After the two refused codes, the stored payment amount still equals the estimate to
        // within half a cent.
        assertEquals(expected, Vars.Static_OBJ.getPaymentAmount(), 0.005);

        // a valid code: 10 % off the estimate
        ((TextView) estimate.findViewById(R.id.EdtPromoCode)).setText("WELCOME10");
        estimate.findViewById(R.id.BtnApplyPromoCode).performClick();
        // The result is read from the most recent dialog, not from the estimate dialog held above,
        // and the wait polls that latest dialog until the success text appears.
        rider.device.waitUntil(() -> "Promo code applied successfully".equals(RideScreen.text(ShadowDialog.getLatestDialog(), R.id.TxtPromoCode)));
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Promo code applied successfully", RideScreen.text(again, R.id.TxtPromoCode));
        // A 10 % discount; for example an estimate of 20.00 must show "$ 18.00".
        assertEquals(String.format("$ %.2f", expected * 0.9), RideScreen.text(again, R.id.txt_Minimal_Discount_Fare));

        // a route longer than the enterprise's maximum time is refused with the maximum's message
        rider.device.run("back");
        // The preference is stored as the string "5", and the refusal message shows it as "5.0".
        Support.SetPref(rider.device.current(), "MaximumRideTimeInMinutes", "5");
        rider.device.run("tap btnRide");
        rider.device.waitUntil(() -> rider.device.screen().contains("must be"));
        assertTrue(rider.device.screen(), rider.device.screen().contains("Maximum time must be less 5.0 minute"));
    }

    /** The fare from the backend's own answers for the route: legs, city prices, tolls and the service fee. */
    private double backendFare(double destLat, double destLng) throws Exception {
        // Three points make two legs: Church St to the Turnpike, then the Turnpike to the booked
        // destination.
        double[][] points = {{RideScreen.CHURCH_ST.latitude, RideScreen.CHURCH_ST.longitude},
                {RideScreen.TURNPIKE.latitude, RideScreen.TURNPIKE.longitude}, {destLat, destLng}};
        long meters = 0, seconds = 0;
        double tolls = 0;
        // Runs once per consecutive pair, so i takes 0 and 1 for three points. Distance and
        // duration are added up, and so are the tolls of each leg.
        for (int i = 0; i + 1 < points.length; i++) {
            String a = points[i][0] + "," + points[i][1], b = points[i + 1][0] + "," + points[i + 1][1];
            // Reads the single element of the single row in the distance-matrix answer.
            JsonObject leg = RideScreen.get("/maps/api/distancematrix/json?origins=" + a + "&destinations=" + b).getAsJsonObject()
                    .getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
            meters += leg.getAsJsonObject("distance").get("value").getAsLong();
            seconds += leg.getAsJsonObject("duration").get("value").getAsLong();
            for (JsonElement toll : RideScreen.get("/api/tollprice?origin=" + a + "&destination=" + b + "&key=toll-key-rider-app").getAsJsonArray()) {
                tolls += toll.getAsJsonObject().get("cash_value_USA").getAsDouble();
            }
        }
        JsonObject price = null;
        // Keeps the last Orlando entry whose VehicleClassId is 1 and whose UserLoading is false.
        // If no entry matches, price stays null and the fare lines below throw.
        for (JsonElement p : RideScreen.get("/api/loadingvehicleclass?cityname=Orlando").getAsJsonArray()) {
            if (p.getAsJsonObject().get("VehicleClassId").getAsLong() == 1 && !p.getAsJsonObject().get("UserLoading").getAsBoolean()) {
                price = p.getAsJsonObject();
            }
        }
        // Requires a toll on the route, so that adding tolls is part of what the comparison
        // checks.
        assertTrue("the route pays a toll", tolls > 0);
        double miles = Support.convertIntoMile(meters);
        // seconds / 60 is long division and gives whole minutes. Under 31 minutes the time fare is
        // the flat VehicleFare. From 31 minutes on it is VehicleFare / 30 per minute, so
        // VehicleFare 15 at 45 minutes gives 15 / 30 × 45 = 22.5.
        double timeFare = seconds / 60 < 31 ? price.get("VehicleFare").getAsDouble() : price.get("VehicleFare").getAsDouble() / 30.0 * (seconds / 60);
        // Adds a fixed 2.5, the mile price times the miles, the time fare and the tolls. For
        // example MileFare 1.2 over 10 miles, time fare 15 and tolls 2.25 give 31.75.
        return 2.5 + price.get("MileFare").getAsDouble() * miles + timeFare + tolls;
    }
}
