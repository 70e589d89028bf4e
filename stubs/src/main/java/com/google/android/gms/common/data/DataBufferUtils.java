// Stand-in for Google Play services' DataBufferUtils: copies a buffer's items into a list and releases it.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
    private DataBufferUtils() {
    }

    public static <T> ArrayList<T> freezeAndClose(AbstractDataBuffer<T> buffer) {
        ArrayList<T> list = new ArrayList<>();
        for (T item : buffer) {
            list.add(item);
        }
        buffer.release();
        return list;
    }
}
