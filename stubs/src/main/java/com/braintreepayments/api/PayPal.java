// Stand-in for Braintree's PayPal flow (no PayPal here): a payment answers cancelled (unpaid), unless a
// test sets approveForTests, which makes it approve the payment with a new nonce.
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import java.util.UUID;

public class PayPal {

    /** The request code PayPal results are reported under. */
    public static final int PAYPAL_REQUEST_CODE = 13591;

    /** Test switch only: true makes a payment approved (a nonce is created) instead of cancelled. */
    public static boolean approveForTests = false;

    public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
        if (approveForTests) {
            fragment.postNonce(new PayPalAccountNonce(UUID.randomUUID().toString()));
        } else {
            fragment.postCancel(PAYPAL_REQUEST_CODE);
        }
    }
}
