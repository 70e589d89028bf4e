// Stand-in for Google Play services' internal precondition helper: zzu is a null check.
package com.google.android.gms.common.internal;

public final class zzbo {
    private zzbo() {
    }

    public static <T> T zzu(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
