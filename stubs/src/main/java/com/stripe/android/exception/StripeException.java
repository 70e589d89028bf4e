// Stand-in for the Stripe SDK base error type.
package com.stripe.android.exception;

public abstract class StripeException extends Exception {

    protected StripeException(String message) {
        super(message);
    }
}
