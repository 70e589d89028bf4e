/*
 * Robolectric tests of the menu screen, reached by the signIn helper, which goes from launch
 * through sign-in and the demo screen to MenuPageActivity. The shown helper returns the fragment
 * in the R.id.frame container, and title reads the toolbar title. Expected titles come from the
 * DBAdapter label table rather than literal text. One test walks every drawer item, then returns
 * to the map and signs out. The other checks the unread badge and the bell's route back to the
 * notifications. The backend is stopped after each test, and there is no @Before, so each test
 * must call signIn first.
 */
package com.dalletix.rider.activity;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.fragment.FavoritesFragment;
import com.dalletix.rider.fragment.MultiStopMapFragment;
import com.dalletix.rider.fragment.NotificationFragment;
import com.dalletix.rider.fragment.PaymentFragment;
import com.dalletix.rider.fragment.ReferNEarnFragment;
import com.dalletix.rider.fragment.RidesFragment;
import com.dalletix.rider.fragment.ScheduleListFragment;
import com.dalletix.rider.fragment.SettingsFragment;
import com.dalletix.rider.help.HelpRulesFragment;
import com.dalletix.rider.util.Support;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuPageActivityTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** From the start: sign in as the seed rider; the map opens with the app demo over it, which is closed. */
    public static void signIn(Device device) throws Exception {
        // signIn starts the backend itself, because this class has no @Before that would do it.
        Device.startBackend();
        device.launch();
        device.run("tap btnSignin");
        device.run("type txtEmail rider@example.com");
        device.run("type txtPassword Rider123!");
        device.run("tap btnSignin");
        SignInSteps.signedInOrTold(device);
        // A successful sign-in always lands on the demo screen first, and TxtClose dismisses it.
        assertEquals(ShowDemoActivity.class, device.current().getClass());
        device.run("tap TxtClose");
        device.run("allow");                                // the map asks for the location
        assertEquals(MenuPageActivity.class, device.current().getClass());
    }

    public static Fragment shown(Device device) {
        // The cast assumes the current activity is a FragmentActivity; on any other screen it
        // throws ClassCastException.
        return ((FragmentActivity) device.current()).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private String title() {
        return ((TextView) device.find("txt_Title")).getText().toString();
    }

    @Test
    public void eachDrawerItemOpensItsScreenUnderItsLabel() throws Exception {
        signIn(device);
        assertTrue(shown(device) instanceof MultiStopMapFragment);
        // The DBAdapter is opened on the app's own files directory, so GetLabel returns the labels
        // the app itself shows.
        DBAdapter db = new DBAdapter(device.current(), device.current().getFilesDir().getAbsolutePath());
        NavigationView nav = (NavigationView) device.current().findViewById(R.id.navigation_view);
        assertEquals(db.GetLabel("Help_and_rules"), nav.getMenu().findItem(R.id.nav_helprules).getTitle().toString());
        assertEquals("Rita Rider", ((TextView) nav.getHeaderView(0).findViewById(R.id.userNameLogged)).getText().toString());

        // Each row holds a menu item id, the fragment class it must show, and the label key of its
        // title.
        Object[][] items = {
                {"nav_payment", PaymentFragment.class, "Payment"},
                {"nav_schedule", ScheduleListFragment.class, "Schedule_List"},
                {"nav_favorite", FavoritesFragment.class, "Favorites"},
                {"nav_notification", NotificationFragment.class, "Notification"},
                {"nav_rides", RidesFragment.class, "Rides"},
                {"nav_helprules", HelpRulesFragment.class, "Help_and_rules"},
                {"settings", SettingsFragment.class, "Settings"},
                {"invite", ReferNEarnFragment.class, "Refer_n_earn"}};
        for (Object[] item : items) {
            device.run("menu " + item[0]);
            // Waits until both the fragment and the title have switched. The asserts below then
            // use the item id as their message, so a failure names the item.
            device.waitUntil(() -> item[1] == shown(device).getClass() && db.GetLabel((String) item[2]).equals(title()));
            assertEquals(item[0].toString(), item[1], shown(device).getClass());
            assertEquals(item[0].toString(), db.GetLabel((String) item[2]), title());
        }

        // the map again, and its demo (not yet switched off)
        device.run("menu nav_newmap");
        // Returning to the map shows the demo again, because it has not been switched off yet.
        device.waitUntil(() -> device.current() instanceof ShowDemoActivity);
        assertEquals(ShowDemoActivity.class, device.current().getClass());
        device.run("tap TxtClose");
        assertTrue(shown(device) instanceof MultiStopMapFragment);

        // sign out: back to the start, the session blanked
        device.run("menu nav_exit");
        // Signing out leads to InitActivity, and Current_Email_Login is then checked to be empty.
        device.waitUntil(() -> device.current() instanceof InitActivity);
        assertEquals(InitActivity.class, device.current().getClass());
        assertEquals("", Support.GetPref(device.current(), "Current_Email_Login"));
    }

    @Test
    public void unreadBadgeAndTheLastScreenRedirect() throws Exception {
        signIn(device);
        // the seed rider has one unread notice: the toolbar's badge shows it
        device.run("menu settings");
        // Waits until the badge text reads "1", since the count may arrive after the settings
        // screen opens.
        device.waitUntil(() -> "1".equals(((TextView) device.find("TxtUnReadNotificationCount")).getText().toString()));
        TextView badge = (TextView) device.find("TxtUnReadNotificationCount");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // from another screen the bell goes back through the menu, which opens the last screen named
        device.run("tap BtnChangePassword");
        // BtnChangePassword opens ChangePasswordActivity, a screen outside the menu.
        assertEquals(ChangePasswordActivity.class, device.current().getClass());
        device.run("tap img_Notification");
        device.waitUntil(() -> shown(device) instanceof NotificationFragment);
        assertEquals(MenuPageActivity.class, device.current().getClass());
        // The bell on that screen returns to MenuPageActivity with NotificationFragment in the
        // frame.
        assertTrue(shown(device) instanceof NotificationFragment);
    }
}
