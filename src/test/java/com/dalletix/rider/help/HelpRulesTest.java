/*
 * Drives the help-and-rules screen and the ride demo through the stub Device after signing in. The
 * first test checks that the two swipeable pages list the backend's documents, that a row click
 * loads its text into the WebView, and that the demo row opens ShowDemoActivity. The other two
 * open the demo with openDemo and page through it. They check that "Don't show again" plus Close
 * saves StopShowingTutorial and returns to the menu. They also check that with the backend stopped
 * the loader goes away and the demo stays usable.
 */
package com.dalletix.rider.help;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.MenuPageActivity;
import com.dalletix.rider.activity.MenuPageActivityTest;
import com.dalletix.rider.activity.ShowDemoActivity;
import com.dalletix.rider.util.Support;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpRulesTest {

    /**
     * A new Device for each test, since JUnit makes a new instance per test.
     */
    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        // Runs after every test, so a backend started during sign-in does not outlive it; the last
        // test has already stopped it before this runs.
        Backend.stop();
    }

    /**
     * Asks the pager's adapter for the page at the current position to reach that page's fragment;
     * the fragment's view must already exist, or getView() returns null.
     */
    private static ListView list(ViewPager pager) {
        HelpRulesFragmentAdapter adapter = (HelpRulesFragmentAdapter) pager.getAdapter();
        HelpRulesPager page = (HelpRulesPager) adapter.instantiateItem(pager, pager.getCurrentItem());
        return (ListView) page.getView().findViewById(R.id.lstHelp);
    }

    private static String row(ListView list, int position) {
        // String.valueOf gives the item's toString, or "null" for a null item.
        return String.valueOf(list.getAdapter().getItem(position));
    }

    @Test
    public void helpAndRulesPagesSwipeAndShowTheBackendsDocuments() throws Exception {
        MenuPageActivityTest.signIn(device);
        device.run("menu nav_helprules");
        // The help list is filled from the backend after the screen opens, so the test waits for
        // at least one row before reading it.
        device.waitUntil(() -> list((ViewPager) device.find("HelpRulesViewPager")).getCount() > 0);
        // The screen text must hold both tab titles, each followed by a newline.
        assertTrue(device.screen().contains("Help\n") && device.screen().contains("Rules\n"));

        ViewPager pager = (ViewPager) device.find("HelpRulesViewPager");
        ListView help = list(pager);
        assertEquals(3, help.getCount());
        assertEquals("Show Ride Demo", row(help, 0));
        assertEquals("How to book", row(help, 1));
        assertEquals("Payments", row(help, 2));
        // Row 1 is "How to book"; clicking it loads that document into the WebView, which happens
        // later, hence the wait on getLastLoadData.
        shadowOf(help).performItemClick(1);
        // The WebView is looked up through the list's parent, so it must sit in the same page
        // layout as the list.
        WebView web = (WebView) ((android.view.View) help.getParent()).findViewById(R.id.webvHelp);
        device.waitUntil(() -> shadowOf(web).getLastLoadData() != null);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Set the pickup and destination"));

        pager.setCurrentItem(1);
        // The rules page fills its list only after it becomes current, so the count is awaited
        // again.
        device.waitUntil(() -> list(pager).getCount() > 0);
        ListView rules = list(pager);
        assertEquals(1, rules.getCount());
        assertEquals("Rules", row(rules, 0));

        // the demo row of the help page
        pager.setCurrentItem(0);
        // Row 0, "Show Ride Demo", starts ShowDemoActivity instead of loading a document.
        shadowOf(list(pager)).performItemClick(0);
        device.waitUntil(() -> device.current() instanceof ShowDemoActivity);
        assertEquals(ShowDemoActivity.class, device.current().getClass());
    }

    /** Signed in, Help and rules opens the demo; its pager. */
    private ViewPager openDemo() throws Exception {
        MenuPageActivityTest.signIn(device);
        device.run("menu nav_helprules");
        // The demo is opened here by tapping the LinearShowRideDemo view, not through a list row.
        device.run("tap LinearShowRideDemo");
        device.waitUntil(() -> device.current() instanceof ShowDemoActivity);
        assertEquals(ShowDemoActivity.class, device.current().getClass());
        return (ViewPager) device.find("pager");
    }

    @Test
    public void theDemoShowsItsPagesAndCanBeSwitchedOff() throws Exception {
        ViewPager pager = openDemo();
        // The demo has three pages and starts at the first.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        device.run("tap TxtNext");
        // Checked straight after the tap with no wait, so TxtNext moves the pager at once.
        assertEquals(1, pager.getCurrentItem());
        // getChildAt(1) is taken as page 1's view, which relies on the pager's children being in
        // page order.
        TextView text = (TextView) pager.getChildAt(1).findViewById(R.id.txt);
        assertEquals("Choose the vehicle and see the fare", text.getText().toString());

        // "Don't show again" and Close: the rider's record on the server is updated, then the demo closes
        CheckBox dontShow = (CheckBox) pager.getChildAt(1).findViewById(R.id.ChkDontShow);
        dontShow.setChecked(true);
        pager.getChildAt(1).findViewById(R.id.TxtClose).performClick();
        // The menu and the saved "true" are awaited together, so the asserts below do not run
        // before the server update has finished and the preference is written.
        device.waitUntil(() -> device.current() instanceof MenuPageActivity && "true".equals(Support.GetPref(device.current(), "StopShowingTutorial")));
        assertEquals(MenuPageActivity.class, device.current().getClass());
        assertEquals("true", Support.GetPref(device.current(), "StopShowingTutorial"));
        // the map no longer opens the demo
        device.run("menu nav_newmap");
        device.waitFor("btnChooseVehicle");
        device.waitMs(0);
        // Opening the map leaves MenuPageActivity in front, so the demo was not started again.
        assertEquals(MenuPageActivity.class, device.current().getClass());
    }

    @Test
    public void whenTheServerCannotBeReachedDontShowHidesTheLoaderAndTheDemoStaysUsable() throws Exception {
        ViewPager pager = openDemo();

        Backend.stop();                                     // the rider's record can't be fetched: no timeout, a refused connection
        ((CheckBox) pager.getChildAt(0).findViewById(R.id.ChkDontShow)).setChecked(true);
        pager.getChildAt(0).findViewById(R.id.TxtClose).performClick();
        // The loader dialog shown while the rider's record is fetched must be dismissed once the
        // connection is refused.
        device.waitUntil(() -> device.dialog() == null);
        assertNull(device.dialog());
        assertEquals(ShowDemoActivity.class, device.current().getClass());
        // The demo still answers TxtNext after the failed update, moving from page 0 to page 1.
        device.run("tap TxtNext");
        assertEquals(1, pager.getCurrentItem());
    }
}
