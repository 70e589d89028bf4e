// Stand-in for Firebase Auth: a Twitter sign-in credential (token and secret).
package com.google.firebase.auth;

import com.google.android.gms.internal.li;

public class TwitterAuthCredential extends AuthCredential {

    private final String token;
    private final String secret;

    TwitterAuthCredential(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public static li zza(TwitterAuthCredential credential) {
        return new li("twitter.com", null, credential.token, credential.secret);
    }
}
