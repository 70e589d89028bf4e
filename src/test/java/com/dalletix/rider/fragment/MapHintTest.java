/*
 * Checks the two hints the map shows when the rider sets the pickup location. After signing in at
 * the GPS position, choosing a vehicle class and opening the pickup address, tapping
 * btnDefineAddress shows the first hint. The second hint then replaces it without any tap, and its
 * OK button closes it.
 */
package com.dalletix.rider.fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapHintTest {

    private final RideScreen screen = new RideScreen();

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void settingThePickupShowsTwoHintsInTurn() throws Exception {
        screen.signInAtGps();
        screen.tap("btnChooseVehicle");
        // In the class chooser, the Container row picks a vehicle class, which is needed before
        // the pickup address button can be used.
        screen.tap("Container");
        screen.tap("btnPickupAddress");
        screen.waitFor("btnDefineAddress");
        screen.device.run("tap btnDefineAddress");
        screen.device.waitUntil(() -> screen.device.screen().contains("If you need a different pickup location:"));
        String first = screen.device.screen();
        assertTrue(first, first.contains("If you need a different pickup location:"));
        assertTrue(first.contains("1.You can drag map to adjust pickup location"));

        // Nothing is tapped between the hints; the second one is awaited, and the first must be
        // gone once it shows.
        screen.device.waitUntil(() -> screen.device.screen().contains("2.Tap on the pickup location label on the map"));
        String second = screen.device.screen();
        assertFalse(second.contains("1.You can drag map"));
        assertTrue(second.contains("2.Tap on the pickup location label on the map"));
        // the second hint has an OK button that closes it
        screen.device.run("tap OK");
        screen.device.waitUntil(() -> !screen.device.screen().contains("2.Tap on the pickup location label"));
        assertFalse(screen.device.screen().contains("2.Tap on the pickup location label"));
    }
}
