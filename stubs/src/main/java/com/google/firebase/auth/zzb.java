// Stand-in for Firebase Auth: the credential of any other identity provider (provider id plus tokens).
package com.google.firebase.auth;

import com.google.android.gms.internal.li;

public class zzb extends AuthCredential {

    private final String providerId;
    private final String idToken;
    private final String accessToken;

    zzb(String providerId, String idToken, String accessToken) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    public static li zza(zzb credential) {
        return new li(credential.providerId, credential.idToken, credential.accessToken, null);
    }
}
