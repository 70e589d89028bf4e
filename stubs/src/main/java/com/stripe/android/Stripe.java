// Stand-in for the Stripe client (no Stripe server here): it makes a token from the card it is given
// when the card is valid, and reports a card error otherwise. Callbacks run on the main looper.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.security.SecureRandom;

public class Stripe {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public Stripe(Context context, String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new AuthenticationException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!card.validateNumber()) {
                    callback.onError(new CardException("Your card number is incorrect."));
                } else if (!card.validateExpiryDate()) {
                    callback.onError(new CardException("Your card's expiration date is invalid."));
                } else if (!card.validateCard()) {
                    callback.onError(new CardException("Your card's security code is invalid."));
                } else {
                    // Unlike the Stripe SDK, which sends the card to Stripe's servers and returns
                    // the token they issue, this stub makes the token locally, "tok_" followed by
                    // 24 random letters and digits, with no network call.
                    callback.onSuccess(new Token(newTokenId()));
                }
            }
        });
    }

    private static String newTokenId() {
        StringBuilder id = new StringBuilder("tok_");
        for (int i = 0; i < 24; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }
}
