// Stand-in for Firebase Auth: a Google sign-in credential (id token and/or access token).
package com.google.firebase.auth;

import com.google.android.gms.internal.li;

public class GoogleAuthCredential extends AuthCredential {

    private final String idToken;
    private final String accessToken;

    GoogleAuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    public static li zza(GoogleAuthCredential credential) {
        return new li("google.com", credential.idToken, credential.accessToken, null);
    }
}
