/*
 * Robolectric tests drive the rider app through the Device stub against a stubbed backend. One
 * test opens the invite screen from the drawer, checks the six-digit referral code and the guest
 * and host credit texts, then taps share and checks that a chooser starts whose wrapped share text
 * ends with the code. The other fetches rider 101's invitation code from the backend, signs a new
 * rider up with it, types the SMS verification digits on the keypad, and checks both sides'
 * credits and the payment screen that follows. Each test starts the backend itself, and the @After
 * method stops it.
 */
package com.dalletix.rider.fragment;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferNEarnTest {

    /**
     * Index i holds the id name of the keypad view for digit i, so the character '3' gives '3' -
     * '0' = 3, which picks "txtThree".
     */
    private static final String[] DIGITS = {"txtZero", "txtOne", "txtTwo", "txtThree", "txtFour", "txtFive", "txtSix",
            "txtSeven", "txtEight", "txtNine"};

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        // Runs after each test, whether it passed or failed, so every test's own startBackend call
        // is paired with a stop.
        Backend.stop();
    }

    private String text(String id) {
        // The cast fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) device.find(id)).getText().toString();
    }

    /** Taps a view and waits for the activity it starts, without the device bringing it up. */
    private Intent tapAndCatchStart(String id) throws Exception {
        device.find(id).performClick();
        // Polls up to 100 times, 50 ms apart, which is about five seconds of sleeping. It answers
        // null when no start was recorded, and the caller's assertNotNull then fails.
        for (int i = 0; i < 100; i++) {
            // Runs the tasks queued on the main looper, so a start that the click listener posted
            // gets to run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric's getNextStartedActivity removes the intent it answers from the recorded
            // starts, so each recorded start is returned once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void referScreenShowsTheRidersCodeAndSharesIt() throws Exception {
        Device.startBackend();
        NotificationTest.signIn(device);

        device.run("menu invite");
        // Waits for all three texts together because they can fill in at different moments. The
        // regex accepts exactly six digits and nothing else.
        device.waitUntil(() -> text("TxtReferralId").matches("\\d{6}") && text("TxtGuest").contains("$") && text("TxtHost").contains("$"));
        String code = text("TxtReferralId");
        assertTrue(code.matches("\\d{6}"));
        // Matches the whole text, including the colon and two spaces. The 10.0 and 5.0 are the
        // guest and host credits that the second test finds on the backend.
        assertEquals(":  $ 10.0", text("TxtGuest"));
        assertEquals(":  $ 5.0", text("TxtHost"));

        Intent chooser = tapAndCatchStart("TxtShareToRider");
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT, and its EXTRA_TEXT must end
        // with the code shown on screen.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(code));
    }

    @Test
    public void aRiderSigningUpWithTheCodeGetsTheGuestCredit() throws Exception {
        Device.startBackend();
        // Asks the backend for rider 101's code directly, before the app launches, and reads it
        // from the "result" field.
        String code = new JSONObject(Rider.api("GET", "/api/generateinvitationcode?riderid=101", null)).getString("result");
        device.launch();

        device.run("tap btnSignup");
        device.run("type txtNameLogin Ann Lee");
        device.run("type txtEmailLogin ann@example.com");
        device.run("type txt_Phone_Number 3055550123");
        device.run("type edtReferralCode " + code);
        device.run("tap btnContinueLogin");
        // The typed number 3055550123 receives its SMS at 13055550123, with a leading 1.
        device.waitUntil(() -> !Backend.messagesTo("13055550123").isEmpty());
        List<String> sms = Backend.messagesTo("13055550123");
        // Takes only the last SMS and strips every non-digit, so any other digit in that message
        // would also be tapped.
        for (char digit : sms.get(sms.size() - 1).replaceAll("[^0-9]", "").toCharArray()) {
            device.run("tap " + DIGITS[digit - '0']);
        }
        // Polls the backend until HostCredit is above zero, and only then reads the new rider's
        // record once for the assertions.
        device.waitUntil(() -> new JSONObject(Rider.api("GET", "/api/riderbyemail?email=ann@example.com", null)).getDouble("HostCredit") > 0);

        JSONObject guest = new JSONObject(Rider.api("GET", "/api/riderbyemail?email=ann@example.com", null));
        // The guest's balance holds the 10.0 guest credit, and the record links back to host 101
        // with the 5.0 host credit.
        assertEquals(10.0, guest.getDouble("CurrentBalance"), 0.001);
        assertEquals(code, guest.getString("InvitationCode"));
        assertEquals(101, guest.getLong("HostRiderId"));
        assertEquals(5.0, guest.getDouble("HostCredit"), 0.001);
        // once both updates are in, the new rider is told to give a mean of payment, and lands on the payment screen
        assertNotNull(device.waitFor("User has been registered successful, please inform your mean of payment"));
        device.run("tap OK");
        // Fails with ClassCastException if the current activity is not a FragmentActivity. The
        // check reads whichever fragment sits in the R.id.frame container.
        assertTrue(((android.support.v4.app.FragmentActivity) device.current()).getSupportFragmentManager()
                .findFragmentById(com.dalletix.rider.R.id.frame) instanceof PaymentFragment);
    }
}
