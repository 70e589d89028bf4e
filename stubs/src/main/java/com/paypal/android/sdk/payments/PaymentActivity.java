// Stand-in for the PayPal SDK payment screen: only the result constants the app reads (nothing here
// starts the screen).
package com.paypal.android.sdk.payments;

public final class PaymentActivity {

    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private PaymentActivity() {
    }
}
