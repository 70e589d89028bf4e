/*
 * Drives the app through the stub Device and Backend to check push handling, token refresh and
 * time-change broadcasts. Each test starts the stub backend itself, and the @After method stops
 * it. Device.run takes text commands such as "push <json>", "tap <id>" and "back". The tests then
 * check the current activity, texts on screen, the notifications that were posted, or what the
 * backend recorded for the rider's token.
 */
package com.dalletix.rider.fcm_notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.dalletix.rider.activity.AdminPushActivity;
import com.dalletix.rider.activity.InitActivity;
import com.dalletix.rider.activity.ShowAlertActivity;
import com.dalletix.rider.fragment.NotificationTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.google.firebase.iid.FirebaseInstanceId;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * An admin message: a notification block with title and body plus Type "99". The "push "
     * prefix makes Device.run deliver the JSON after it as a push.
     */
    private static final String ADMIN_PUSH = "push {\"notification\":{\"title\":\"Service notice\",\"body\":\"Holiday prices apply today\"},\"Type\":\"99\"}";

    private final Device device = new Device(System.out);
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this after every test, failed ones included, so a backend started by one test is
     * always stopped before the next test starts its own.
     */
    @After
    public void stopBackend() {
        Backend.stop();
    }

    /**
     * Casts the view found under the given id name to TextView and returns its current text.
     */
    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    @Test
    public void adminMessageOpensAdminPushWithItsText() throws Exception {
        Device.startBackend();
        device.launch();
        // Waits until the start screen's sign-in button is shown, so the push arrives while
        // InitActivity is current.
        device.waitFor("btnSignin");

        device.run(ADMIN_PUSH);
        assertEquals(AdminPushActivity.class, device.current().getClass());
        assertEquals("Service notice", text("txtHead"));
        assertEquals("Holiday prices apply today", text("txtMessage"));

        // Dismissing the admin screen returns to InitActivity, the screen that was up before the
        // push.
        device.run("tap btnDismiss");
        assertEquals(InitActivity.class, device.current().getClass());
    }

    @Test
    public void inTheBackgroundAnAdminMessageIsANotificationAndAMessageWithoutPayloadShowsNothing() throws Exception {
        Device.startBackend();
        device.launch();
        device.waitFor("btnSignin");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With an empty running-process list the app does not count as in the foreground, so the
        // pushes below are expected to post a notification instead of opening a screen.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());

        device.run(ADMIN_PUSH);
        // A message with only a Type and no notification block; the count of 1 below shows that it
        // posts nothing.
        device.run("push {\"Type\":\"99\"}");

        assertEquals(InitActivity.class, device.current().getClass());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Holiday prices apply today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aRefreshedTokenReachesTheBackendForTheSignedInRider() throws Exception {
        Device.startBackend();
        // Signs in the seed rider, whose id is 101 in the backend queries below.
        NotificationTest.signIn(device);

        String old = FirebaseInstanceId.getInstance().getToken();
        // Deleting the instance id discards the current token, so the service started next has a
        // new one to send.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);

        // The token is URL-encoded because it goes into a query string.
        String token = URLEncoder.encode(FirebaseInstanceId.getInstance().getToken(), StandardCharsets.UTF_8.name());
        // The upload is asynchronous, so this polls until the backend reports failure 0 for rider
        // 101 with the new token.
        device.waitUntil(() -> new JSONObject(com.dalletix.rider.fragment.Rider.api("GET", "/api/checkfirebasetoken?riderid=101&token=" + token, null)).getInt("failure") == 0);
        JSONObject check = new JSONObject(com.dalletix.rider.fragment.Rider.api("GET", "/api/checkfirebasetoken?riderid=101&token=" + token, null));
        assertEquals(0, check.getInt("failure"));
        assertTrue(!old.equals(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void turningAutomaticTimeOffOpensTheAlertThatBackCannotClose() throws Exception {
        Device.startBackend();
        device.launch();
        device.waitFor("btnSignin");

        // Automatic time is still at its default here, so this broadcast must leave InitActivity
        // on screen.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        device.waitMs(0);                                   // the broadcast is handled; no screen comes up
        assertEquals(InitActivity.class, device.current().getClass());

        // With automatic date and time turned off, the same broadcast is expected to open
        // ShowAlertActivity.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        device.waitUntil(() -> device.current() instanceof ShowAlertActivity);
        assertEquals(ShowAlertActivity.class, device.current().getClass());
        assertTrue(device.screen().contains("automatic date and time"));
        // Pressing back leaves the alert in place.
        device.run("back");
        assertEquals(ShowAlertActivity.class, device.current().getClass());
    }
}
