// Stand-in for Firebase Auth: a Facebook sign-in credential (access token).
package com.google.firebase.auth;

import com.google.android.gms.internal.li;

public class FacebookAuthCredential extends AuthCredential {

    private final String accessToken;

    FacebookAuthCredential(String accessToken) {
        this.accessToken = accessToken;
    }

    public static li zza(FacebookAuthCredential credential) {
        return new li("facebook.com", null, credential.accessToken, null);
    }
}
