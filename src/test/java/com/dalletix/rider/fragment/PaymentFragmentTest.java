/*
 * Replaces the rider's card through the payment screen and through the card screen that booking
 * opens. fill puts a number, expiry, CVV and postal code into the CardForm, and card() reads the
 * rider's stored card number from the backend. Each step checks the screen and then the backend,
 * so a refused card must leave the stored number as it was. Choosing PayPal without confirming
 * must leave CurrentPaymentOption unchanged.
 */
package com.dalletix.rider.fragment;

import android.content.Intent;

import com.braintreepayments.cardform.view.CardForm;
import com.dalletix.rider.activity.UpdateCardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    private void fill(String number, int month, int year) {
        CardForm form = (CardForm) device.waitFor("cardForm");
        form.getCardEditText().setText(number);
        // The expiry is MMYY; month 1 of 2027 gives "0127".
        form.getExpirationDateEditText().setText(String.format("%02d%02d", month, year % 100));
        form.getCvvEditText().setText("123");
        form.getPostalCodeEditText().setText("33131");
    }

    private String card() throws Exception {
        return Rider.get("/api/rider?id=" + Rider.ID, "CardNumber").getAsString();
    }

    @Test
    public void cardIsReplacedTwiceAndBadCardsOrPayPalCancelChangeNothing() throws Exception {
        Rider.signIn(device);
        Rider.open(device, "nav_payment", "Payment");
        device.waitUntil(() -> device.screen().contains("txtLastCard: Current Card #: 4242"));
        assertTrue(device.screen(), device.screen().contains("txtLastCard: Current Card #: 4242"));

        // an expired card is refused by the form
        device.run("tap btnChangeCard");
        // nextYear - 2 is last year, so an expiry in January of last year is already past.
        int nextYear = LocalDate.now().getYear() + 1;
        fill("5555555555554444", 1, nextYear - 2);
        device.run("tap btnConfirmPayment");
        assertTrue(device.screen(), device.screen().contains("Card number invalid"));
        device.run("tap Ok");
        // The refused card left the backend's number unchanged.
        assertEquals("4242424242424242", card());

        // a valid card replaces it, and the screen shows its last four digits
        fill("5555555555554444", 12, nextYear);
        device.run("tap btnConfirmPayment");
        device.waitUntil(() -> "5555555555554444".equals(card()));
        assertEquals("5555555555554444", card());
        device.waitFor("recycler_VehicleClass");                 // back on the map, which opens the vehicle chooser
        Rider.open(device, "nav_payment", "Payment");
        device.waitUntil(() -> device.screen().contains("txtLastCard: Current Card #: 4444"));
        assertTrue(device.screen(), device.screen().contains("txtLastCard: Current Card #: 4444"));

        // choosing PayPal and leaving without confirming keeps the card as the payment method
        device.run("tap BtnPayPal");
        Rider.open(device, "nav_newmap", "btnChooseVehicle");
        // Leaving after choosing PayPal must keep the backend's payment option at "0".
        assertEquals("0", Rider.get("/api/rider?id=" + Rider.ID, "CurrentPaymentOption").getAsString());

        // the card screen that booking opens: an empty number is refused, then another card is saved
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateCardActivity.class).putExtra("IsRefresh", true);
        device.current().startActivityForResult(intent, 1);
        device.waitUntil(() -> device.current() instanceof UpdateCardActivity);
        assertEquals(UpdateCardActivity.class, device.current().getClass());
        // A blank number with a valid expiry must still be refused.
        fill("", 12, nextYear);
        device.run("tap btnUpdadeRider");
        assertTrue(device.screen(), device.screen().contains("Card number invalid"));
        device.run("tap Ok");
        fill("4012888888881881", 11, nextYear);
        device.run("tap btnUpdadeRider");
        // The save is asynchronous, so this polls the backend until the new number is stored.
        device.waitUntil(() -> "4012888888881881".equals(card()));
        assertEquals("4012888888881881", card());
    }
}
