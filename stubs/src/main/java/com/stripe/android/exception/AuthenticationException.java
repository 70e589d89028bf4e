// Stand-in for the Stripe SDK error raised for an unusable publishable key.
package com.stripe.android.exception;

public class AuthenticationException extends StripeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
