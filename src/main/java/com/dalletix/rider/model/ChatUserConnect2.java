package com.dalletix.rider.model;

/**
 * A chat connection entry kept by AppController.
 */
public class ChatUserConnect2 {
}
