/*
 * Robolectric tests of sign-in that drive the app through a Device running text commands such as
 * "tap" and "type" on the current screen. Each test then checks which activity is current, what
 * text is on screen, and the values left in Vars, preferences and Firebase. The backend is started
 * and the app launched before every test, and the backend is stopped after it. SignInSteps
 * performs the sign-in and reads Firebase or sends backend requests for the tests.
 */
package com.dalletix.rider.activity;

import android.widget.EditText;

import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Device device = new Device(System.out);

    @Before
    public void start() {
        // The backend is started ahead of launch, so it is already running when the app's first
        // screen comes up.
        Device.startBackend();
        device.launch();
    }

    @After
    public void stopBackend() {
        // JUnit runs @After even when a test fails, so the backend is stopped after every test,
        // passed or not.
        Backend.stop();
    }

    @Test
    public void riderSignsInWithEmailAndPasswordAndLandsInTheMenu() throws Exception {
        SignInSteps.signIn(device, "rider@example.com", "Rider123!");

        assertEquals(MenuPageActivity.class, device.current().getClass());
        // 101 is the same rider id that the Firebase checks append to
        // FireBaseCurrentActiveRiderRoom.
        assertEquals(101, Vars.Static_OBJ.getRiderId());
        assertEquals("Rita Rider", Support.GetPref(RuntimeEnvironment.getApplication(), "Pref_Static_RiderName"));
        // the device check wrote this phone into the rider's active room
        Map<?, ?> room = (Map<?, ?>) SignInSteps.firebase(Vars.FireBaseCurrentActiveRiderRoom + "101");
        // The room node reads back as a map of its children; its current_device_id must equal this
        // phone's id as reported by Support.GetDeviceId.
        assertEquals(Support.GetDeviceId(device.current()), room.get("current_device_id"));
    }

    @Test
    public void wrongPasswordAndEmptyEmailShowTheAppsMessages() throws Exception {
        SignInSteps.signIn(device, "rider@example.com", "Wrong123!");
        assertEquals(LoginActivity.class, device.current().getClass());
        // A wrong password keeps the rider on LoginActivity and shows the error dialog; "tap OK"
        // below dismisses it before the second attempt.
        assertTrue(device.screen().contains("The email or password is incorrect"));

        device.run("tap OK");
        // "type" with no text leaves the e-mail field empty, so the check sets an error on
        // txtEmail and the screen does not move on.
        device.run("type txtEmail");
        device.run("type txtPassword Rider123!");
        device.run("tap btnSignin");
        assertEquals("Please Enter Email", String.valueOf(((EditText) device.find("txtEmail")).getError()));
        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void signInOnASecondPhoneAsksBeforeTakingTheLoginOver() throws Exception {
        // FireBaseCurrentActiveRiderRoom ends with "/", so this writes the device child of rider
        // 101's room. Another id is stored there before sign-in, so the device check finds a
        // different phone and asks first.
        FirebaseDatabase.getInstance().getReference().child(Vars.FireBaseCurrentActiveRiderRoom + "101/current_device_id")
                .setValue("other-phone");
        SignInSteps.signIn(device, "rider@example.com", "Rider123!");
        assertEquals(LoginActivity.class, device.current().getClass());
        assertTrue(device.screen().contains("Login stuck"));

        // Answering Yes lets this phone take the login over, and the room's device id is then
        // expected to be this phone's.
        device.run("tap Yes");
        SignInSteps.signedInOrTold(device);
        SignInSteps.closeDemo(device);
        assertEquals(MenuPageActivity.class, device.current().getClass());
        assertEquals(Support.GetDeviceId(device.current()),
                ((Map<?, ?>) SignInSteps.firebase(Vars.FireBaseCurrentActiveRiderRoom + "101")).get("current_device_id"));
    }

    @Test
    public void googleAccountOfTheSocialRiderSignsIn() throws Exception {
        // a rider who signed up with Google: the app keeps e-mail + "Cdi01" as the password of social accounts
        SignInSteps.backend("POST", "/api/account/register", "{\"Email\":\"gina@example.com\",\"Password\":\"gina@example.comCdi01\","
                + "\"ConfirmPassword\":\"gina@example.comCdi01\",\"UserName\":\"gina@example.com\",\"Provider\":\"Google\"}");
        SignInSteps.backend("POST", "/api/rider", "{\"Email\":\"gina@example.com\",\"FullName\":\"Gina Green\",\"CellPhone\":\"3055550111\"}");
        // The e-mail matches the rider created just above, so the Google sign-in that follows
        // finds that rider.
        stubs.device.Accounts.name("gina@example.com", "Gina Green");

        device.run("tap btnSignin");
        device.run("tap btnGoogle");
        SignInSteps.signedInOrTold(device);
        SignInSteps.closeDemo(device);

        assertEquals(MenuPageActivity.class, device.current().getClass());
        assertEquals("Gina Green", Vars.Static_OBJ.getRiderName());
        // Social sign-ins are recorded as "social" under the LOGIN_TYPE preference.
        assertEquals("social", Support.GetPref(RuntimeEnvironment.getApplication(), "LOGIN_TYPE"));
    }

    @Test
    public void facebookAccountWithoutARiderIsTurnedAway() throws Exception {
        // No rider was created for this e-mail, so the Facebook sign-in has no account to match.
        stubs.device.Accounts.name("nobody@example.com", "No Body");
        device.run("tap btnSignin");
        device.run("tap btnFacebook");
        SignInSteps.signedInOrTold(device);

        assertEquals(LoginActivity.class, device.current().getClass());
        // The screen text is passed as the failure message, so a failed check shows what was
        // displayed instead.
        assertTrue(device.screen(), device.screen().contains("Email does not exist"));
    }
}
