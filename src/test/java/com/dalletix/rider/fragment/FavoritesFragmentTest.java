package com.dalletix.rider.fragment;

import com.dalletix.rider.activity.NewFavouriteActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    private void submit(String name, String pickup, String destination) throws Exception {
        device.run("tap btn_Add_Fav");
        assertEquals(NewFavouriteActivity.class, device.current().getClass());
        device.run("type EdtFavouriteRideName " + name);
        device.run("type EdtPickupAddress " + pickup);
        device.run("type EdtDestinationAddress " + destination);
        device.run("tap btn_Submit");
    }

    private void add(String name, String pickup, String destination) throws Exception {
        submit(name, pickup, destination);
        device.waitUntil(() -> device.screen().contains("txt_Header: " + name));
    }

    @Test
    public void twoFavouritesAreAddedOneRemovedAndTheOtherUsedForARide() throws Exception {
        Rider.signIn(device);
        Rider.open(device, "nav_favorite", "Favorites");

        add("Office", "1200 Brickell Ave", "100 Biscayne Blvd");
        add("Stadium", "1200 Brickell Ave", "3401 NW 18th Ave");
        String list = device.screen();
        assertTrue(list, list.contains("txt_Header: Office") && list.contains("txt_Header: Stadium"));
        assertEquals(2, Rider.array("/api/favoritedestinybyrider?id=" + Rider.ID).size());

        // a tap takes the favourite's places to the map as pickup and destination
        device.run("tap Stadium");
        device.waitUntil(() -> Vars.Static_OBJ.getAddress2().contains("3401 NW 18th Ave"));
        assertTrue(Vars.Static_OBJ.getAddress2(), Vars.Static_OBJ.getAddress2().contains("3401 NW 18th Ave"));
        device.run("tap Container");                       // the class chooser opens: the first class
        assertTrue(device.screen(), device.waitFor("btnRide") != null);

        // a long press selects a row; Delete removes it here and on the server
        Rider.open(device, "nav_favorite", "Favorites");
        device.run("hold Office");
        device.run("tap TxtDelete");
        device.waitUntil(() -> !device.screen().contains("Office"));
        list = device.screen();
        assertTrue(list, !list.contains("Office") && list.contains("txt_Header: Stadium"));
        assertEquals(1, Rider.array("/api/favoritedestinybyrider?id=" + Rider.ID).size());
        // selection ended with the delete: a tap on the row left takes it to the map again
        device.run("tap Stadium");
        device.run("tap Container");
        assertTrue(device.screen(), device.waitFor("btnRide") != null);

        // a ride longer than the enterprise's maximum time is refused with the maximum's message
        Rider.open(device, "nav_favorite", "Favorites");
        Support.SetPref(device.current(), "MaximumRideTimeInMinutes", "5");
        submit("Far", "1200 Brickell Ave", "3401 NW 18th Ave");
        device.waitUntil(() -> device.screen().contains("must be"));
        assertTrue(device.screen(), device.screen().contains("Maximum time must be less 5.0 minute"));
    }
}
