package com.dalletix.rider.service;

/**
 * Reports the server's answer to an upload.
 */
public interface ResponseListener {
    void onServerResponse(String response);
}
