package com.dalletix.rider.util;

/**
 * Called when a Firebase read or write has finished.
 */
public interface onFirebaseActionCompletedListener {
    void onFirebaseResult(String response);
}
