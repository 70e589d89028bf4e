// Stand-in for the Stripe SDK error raised for a card that cannot be tokenized.
package com.stripe.android.exception;

public class CardException extends StripeException {

    public CardException(String message) {
        super(message);
    }
}
