/*
 * Sign-up tests where each starts the backend, fills the sign-up form for Ann Lee and waits until
 * the backend has sent an SMS to 13055550123. smsCode reads the PIN from that SMS, and DIGITS
 * turns each digit into the keypad button to tap. With the right PIN the rider is registered,
 * lands on the payment screen and is stored in the backend and in the app's rider id. With a wrong
 * PIN the entry is cleared and no rider exists.
 */
package com.dalletix.rider.activity;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.dalletix.rider.fragment.PaymentFragment;
import com.dalletix.rider.util.Vars;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    /**
     * Indexed by digit value, so '7' - '0' = 7 selects "txtSeven".
     */
    private static final String[] DIGITS = {"txtZero", "txtOne", "txtTwo", "txtThree", "txtFour", "txtFive", "txtSix",
            "txtSeven", "txtEight", "txtNine"};

    private final Device device = new Device(System.out);

    @Before
    public void start() throws Exception {
        Device.startBackend();
        device.launch();
        device.run("tap btnSignup");
        device.run("type txtNameLogin Ann Lee");
        device.run("type txtEmailLogin ann@example.com");
        device.run("type txt_Phone_Number 3055550123");
        device.run("tap btnContinueLogin");
        // The SMS is sent after the Continue tap, so the tests begin only once it has arrived.
        device.waitUntil(() -> !Backend.messagesTo("13055550123").isEmpty());
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** The PIN the backend sent by SMS to the phone (+1 and the number typed). */
    private static String smsCode() {
        List<String> sms = Backend.messagesTo("13055550123");
        // Every non-digit is removed from the latest SMS, e.g. "Your code is 4821" gives "4821".
        return sms.get(sms.size() - 1).replaceAll("[^0-9]", "");
    }

    @Test
    public void newRiderSignsUpWithTheSmsPinAndLandsOnThePaymentScreen() throws Exception {
        // Each PIN digit is tapped on the keypad in order, with no separate submit.
        for (char digit : smsCode().toCharArray()) device.run("tap " + DIGITS[digit - '0']);
        device.waitFor("User has been registered successful, please inform your mean of payment");
        assertTrue(device.screen().contains("User has been registered successful, please inform your mean of payment"));

        device.run("tap OK");
        assertEquals(MenuPageActivity.class, device.current().getClass());
        // The menu's frame holds the payment fragment, the screen the message asks the rider to
        // fill.
        assertTrue(((FragmentActivity) device.current()).getSupportFragmentManager().findFragmentById(
                com.dalletix.rider.R.id.frame) instanceof PaymentFragment);
        JsonObject rider = SignInSteps.backend("GET", "/api/riderbyemail?email=ann@example.com", null);
        assertEquals("Ann Lee", rider.get("FullName").getAsString());
        assertEquals("3055550123", rider.get("CellPhone").getAsString());
        assertTrue(rider.get("CellPhoneChecked").getAsBoolean());
        // The rider id the app keeps in memory equals the id the backend assigned.
        assertEquals(rider.get("RiderId").getAsLong(), Vars.Static_OBJ.getRiderId());
    }

    @Test
    public void wrongPinIsClearedAndTheRiderIsNotRegistered() throws Exception {
        // Picks a code that differs from the real one: "2222" when the real code is "1111",
        // otherwise "1111".
        String wrong = smsCode().equals("1111") ? "2222" : "1111";
        for (char digit : wrong.toCharArray()) device.run("tap " + DIGITS[digit - '0']);

        // The entry is empty again after the wrong PIN.
        assertEquals("", ((TextView) device.find("txt_pin_entry")).getText().toString());
        // Submitting the empty entry asks for the code and keeps the sign-up screen open.
        device.run("tap LinearSubmit");
        assertTrue(device.screen().contains("Please Enter the verification code"));
        assertEquals(SignupActivity.class, device.current().getClass());
        // The backend answers an empty object for the e-mail, so no rider was registered.
        assertEquals(0, SignInSteps.backend("GET", "/api/riderbyemail?email=ann@example.com", null).size());
    }
}
