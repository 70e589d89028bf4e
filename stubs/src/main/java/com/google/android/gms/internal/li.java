// Stand-in for the internal form of a Firebase Auth credential that
// com.google.android.gms.internal.ll (app source) returns: the provider id and its tokens.
package com.google.android.gms.internal;

public final class li {

    final String providerId;
    final String idToken;
    final String accessToken;
    final String secret;

    public li(String providerId, String idToken, String accessToken, String secret) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.secret = secret;
    }
}
