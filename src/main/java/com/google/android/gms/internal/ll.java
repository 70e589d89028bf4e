/*
 * Turns a Firebase AuthCredential into an li by checking its runtime class against five credential
 * types in a fixed order. It casts the argument to the first type that matches, hands it to that
 * type's static zza and returns the result. The argument is passed to zzbo.zzu before any check,
 * and an argument of none of the five types ends in IllegalArgumentException.
 */
package com.google.android.gms.internal;

import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.zzbo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthCredential;
import com.google.firebase.auth.GithubAuthCredential;
import com.google.firebase.auth.GoogleAuthCredential;
import com.google.firebase.auth.TwitterAuthCredential;

public final class ll {
    @NonNull
    public static li zza(@NonNull AuthCredential authCredential) {
        zzbo.zzu(authCredential);
        // isAssignableFrom also matches subclasses, so a subclass of a listed type takes that
        // type's branch; the first matching check wins.
        if (GoogleAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return GoogleAuthCredential.zza((GoogleAuthCredential) authCredential);
        }
        if (FacebookAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return FacebookAuthCredential.zza((FacebookAuthCredential) authCredential);
        }
        if (TwitterAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return TwitterAuthCredential.zza((TwitterAuthCredential) authCredential);
        }
        if (GithubAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
            return GithubAuthCredential.zza((GithubAuthCredential) authCredential);
        }
        if (com.google.firebase.auth.zzb.class.isAssignableFrom(authCredential.getClass())) {
            return com.google.firebase.auth.zzb.zza((com.google.firebase.auth.zzb) authCredential);
        }
        // Reached only when the argument's class is none of the five checked types.
        throw new IllegalArgumentException("Unsupported credential type.");
    }
}
