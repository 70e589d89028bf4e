/*
 * Checks rider notices and suggestions against the stub backend. signIn is shared with other tests
 * and logs in the seed rider. The first test posts a notice before signing in and checks the
 * unread badge drop from 2 to 1 after a tap. It also checks that the backend marks only that
 * notice as read, then sends a suggestion. The second test shows the suggestion form's field
 * errors, one at a time, and that nothing is sent.
 */
package com.dalletix.rider.fragment;

import android.widget.TextView;

import com.dalletix.rider.activity.MenuPageActivity;
import com.dalletix.rider.activity.NotificationReportActivity;
import com.dalletix.rider.activity.ShowDemoActivity;
import com.dalletix.rider.database.DBAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** With the backend started: signs the seed rider in and closes the demo that the map opens. */
    public static void signIn(Device device) throws Exception {
        device.launch();
        device.run("tap btnSignin");
        device.run("type txtEmail rider@example.com");
        device.run("type txtPassword Rider123!");
        device.run("tap btnSignin");
        // After sign-in, either the menu screen or a demo screen comes up first; only the demo
        // needs closing.
        device.waitUntil(() -> device.current() instanceof MenuPageActivity || device.current() instanceof ShowDemoActivity);
        if (device.current() instanceof ShowDemoActivity) {
            device.run("tap TxtClose");
        }
    }

    /**
     * Returns an empty string while the badge view is not on screen, so the waits can poll it
     * before it exists.
     */
    private String badge() {
        TextView badge = (TextView) device.find("TxtUnReadNotificationCount");
        return badge == null ? "" : badge.getText().toString();
    }

    @Test
    public void backendNoticeShowsUnreadThenTurnsReadAndASuggestionIsSent() throws Exception {
        Device.startBackend();
        // The notice is posted before sign-in so that it is already there on the first load, and
        // its id is kept for the read check.
        long id = new JSONObject(Rider.api("POST", "/api/notice",
                "{\"RiderId\":101,\"Subject\":\"Road works\",\"Notification\":\"Main St is closed on Sunday\"}")).getLong("NoticeId");
        signIn(device);

        device.run("menu nav_notification");
        assertEquals(MenuPageActivity.class, device.current().getClass());
        assertNotNull(device.waitFor("Main St is closed on Sunday"));
        device.waitUntil(() -> "2".equals(badge()));
        assertEquals("2", badge());   // the welcome notice and the new one

        device.run("tap Road works");
        device.waitUntil(() -> "1".equals(badge()));
        assertEquals("1", badge());
        JSONArray notices = new JSONArray(Rider.api("GET", "/api/noticebyrider?riderid=101", null));
        // For each notice, ReadDate is set exactly when it is the tapped one, so the welcome
        // notice must still be unread.
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            assertEquals(n.getLong("NoticeId") == id, !n.isNull("ReadDate"));
        }

        device.run("tap ReportNotice");
        assertEquals(NotificationReportActivity.class, device.current().getClass());
        device.run("type EdtSubject Lost item");
        device.run("type EdtNotification I left a bag in the truck");
        device.run("tap TxtSubmit");
        device.waitUntil(() -> device.current() instanceof MenuPageActivity);
        assertEquals(MenuPageActivity.class, device.current().getClass());
        assertEquals("Suggestion Sent Successfully", ShadowToast.getTextOfLatestToast());
        // The first stored suggestion must carry the typed subject, with the rider's id 101 as a
        // string in DriverRiderId.
        JSONObject sent = new JSONArray(Rider.api("GET", "/api/suggestnotification", null)).getJSONObject(0);
        assertEquals("Lost item", sent.getString("Subject"));
        assertEquals("101", sent.getString("DriverRiderId"));
    }

    @Test
    public void aSuggestionNeedsSubjectAndMessage() throws Exception {
        Device.startBackend();
        signIn(device);
        device.run("menu nav_notification");
        device.run("tap ReportNotice");

        // Expected error texts come from the app's own label table, so they match whatever
        // translation is stored.
        DBAdapter db = new DBAdapter(device.current(), device.current().getFilesDir().getAbsolutePath());
        // With both fields empty, only the subject shows an error; the message field gets its
        // error only once a subject is typed.
        device.run("tap TxtSubmit");
        assertEquals(db.GetLabel("Enter_Subject"), String.valueOf(((TextView) device.find("EdtSubject")).getError()));
        assertNull(((TextView) device.find("EdtNotification")).getError());
        device.run("type EdtSubject Lost item");
        device.run("tap TxtSubmit");
        assertEquals(db.GetLabel("Enter_Notification"), String.valueOf(((TextView) device.find("EdtNotification")).getError()));

        assertEquals(NotificationReportActivity.class, device.current().getClass());
        // Neither attempt reached the backend, so its suggestion list is still empty.
        assertEquals("[]", Rider.api("GET", "/api/suggestnotification", null));
    }
}
