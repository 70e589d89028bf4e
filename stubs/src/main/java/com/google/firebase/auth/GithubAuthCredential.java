// Stand-in for Firebase Auth: a GitHub sign-in credential (access token).
package com.google.firebase.auth;

import com.google.android.gms.internal.li;

public class GithubAuthCredential extends AuthCredential {

    private final String token;

    GithubAuthCredential(String token) {
        this.token = token;
    }

    public static li zza(GithubAuthCredential credential) {
        return new li("github.com", null, credential.token, null);
    }
}
