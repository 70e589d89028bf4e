// Stand-in for the Braintree fragment (no Braintree or PayPal server here): it holds the activity and
// the client token, and reports payment results to the listeners the activity implements, on the main
// looper.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class BraintreeFragment {

    private final Activity activity;
    private final String authorization;

    private BraintreeFragment(Activity activity, String authorization) {
        this.activity = activity;
        this.authorization = authorization;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) {
        return new BraintreeFragment(activity, authorization);
    }

    void postCancel(final int requestCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof BraintreeCancelListener) {
                    ((BraintreeCancelListener) activity).onCancel(requestCode);
                }
            }
        });
    }

    void postNonce(final PaymentMethodNonce nonce) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof PaymentMethodNonceCreatedListener) {
                    ((PaymentMethodNonceCreatedListener) activity).onPaymentMethodNonceCreated(nonce);
                }
            }
        });
    }
}
