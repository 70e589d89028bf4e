/*
 * Signs rider 101 in, checks the rider's active room in the Firebase replacement, then signs out
 * from the drawer. It checks that the app returns to the start screen, that the room and the
 * rider's profile node are empty and that the stored password is cleared, and finally that the
 * same rider can sign in again.
 */
package com.dalletix.rider.activity;

import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void signOutFromTheDrawerReturnsToTheStartAndTheRiderSignsInAgain() throws Exception {
        Device.startBackend();
        device.launch();
        SignInSteps.signIn(device, "rider@example.com", "Rider123!");
        // The room exists after sign-in, so the null read after sign-out shows a change rather
        // than a room that was never written.
        assertNotNull(SignInSteps.firebase(Vars.FireBaseCurrentActiveRiderRoom + "101"));

        device.run("menu nav_exit");
        // Sign-out ends on the start screen after the tap, so the test waits for it.
        device.waitUntil(() -> device.current() instanceof InitActivity);
        assertEquals(InitActivity.class, device.current().getClass());
        // the rider's rooms are cleared and the stored credentials forgotten
        assertNull(SignInSteps.firebase(Vars.FireBaseCurrentActiveRiderRoom + "101"));
        // the rider's profile stays cleared: with the rider id forgotten, the menu's end writes no offline status into it
        assertNull(SignInSteps.firebase(Vars.Firebase_DB + "riders/101"));
        // The stored password is read back as an empty string once the rider signs out.
        assertEquals("", Support.GetPref(RuntimeEnvironment.getApplication(), "Pref_Password"));

        // Signing in again works from the start screen the sign-out left.
        SignInSteps.signIn(device, "rider@example.com", "Rider123!");
        assertEquals(MenuPageActivity.class, device.current().getClass());
    }
}
