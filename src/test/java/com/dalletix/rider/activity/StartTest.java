/*
 * Two start-screen tests. The first waits until the sign-up button shows the label from the app's
 * database, then checks that the backend URL was stored as AccessURL, that the language table is
 * filled and that both buttons show their labels. The second turns off automatic time after launch
 * and checks that the alert screen opens and mentions automatic date and time.
 */
package com.dalletix.rider.activity;

import android.provider.Settings;
import android.widget.TextView;

import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.util.Support;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void initLoadsConfigurationAndLabelsThenOffersSignInAndSignUp() {
        // startBackend returns the URL the app is expected to store as AccessURL.
        String url = Device.startBackend();
        device.launch();
        DBAdapter db = new DBAdapter(device.current(), device.current().getFilesDir().getAbsolutePath());
        // Labels load after launch, so the test waits until the button text equals the stored
        // Signup label.
        device.waitUntil(() -> db.GetLabel("Signup").equals(((TextView) device.find("btnSignup")).getText().toString()));

        assertEquals(InitActivity.class, device.current().getClass());
        assertEquals(url, Support.GetPref(RuntimeEnvironment.getApplication(), "AccessURL"));
        // the labels that the backend served are in the database, and the buttons show them
        assertFalse(db.IsLanguageTableEmpty());
        assertEquals(db.GetLabel("Signin"), ((TextView) device.find("btnSignin")).getText().toString());
        assertEquals(db.GetLabel("Signup"), ((TextView) device.find("btnSignup")).getText().toString());
    }

    @Test
    public void manualDeviceTimeOpensTheAlert() {
        Device.startBackend();
        device.launch();
        // AUTO_TIME 0 means manual time; it is set after launch, so the already running app must
        // notice the change.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        device.waitUntil(() -> device.current() instanceof ShowAlertActivity);

        assertEquals(ShowAlertActivity.class, device.current().getClass());
        assertTrue(device.screen().contains("automatic date and time"));
    }
}
