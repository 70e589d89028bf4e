// Stand-in for Firebase Auth: the base type of the sign-in credentials that
// com.google.android.gms.internal.ll maps (Firebase Auth sign-in is not used by the app).
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }
}
