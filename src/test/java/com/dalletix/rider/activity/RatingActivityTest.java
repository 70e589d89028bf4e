/*
 * Seeds a finished ride before launch, signs rider 101 in, answers No on the rating screen that
 * opens, and checks that the backend keeps IsAppRated as "false" and that closing the demo reaches
 * the menu.
 */
package com.dalletix.rider.activity;

import com.dalletix.rider.fragment.Rider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void afterAFinishedRideTheMenuAsksToRateTheAppAndKeepsTheAnswer() throws Exception {
        // The finished ride is seeded before launch, so the app finds it when the rider signs in.
        Rider.finishedRide();
        device.launch();
        SignInSteps.signIn(device, "rider@example.com", "Rider123!");
        device.waitUntil(() -> device.current() instanceof RatingActivity);
        assertEquals(RatingActivity.class, device.current().getClass());
        device.run("tap TxtNo");
        // Polls the backend because the answer is written after the tap; the same read is asserted
        // just below.
        device.waitUntil(() -> "false".equals(SignInSteps.backend("GET", "/api/rider?id=101", null).get("IsAppRated").getAsString()));
        assertEquals("false", SignInSteps.backend("GET", "/api/rider?id=101", null).get("IsAppRated").getAsString());
        // closeDemo taps Close only if the demo screen opened.
        SignInSteps.closeDemo(device);
        assertEquals(MenuPageActivity.class, device.current().getClass());
    }
}
