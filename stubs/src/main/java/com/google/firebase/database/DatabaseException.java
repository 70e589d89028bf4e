// Stand-in for the Firebase Realtime Database client: the error thrown when a value cannot be converted.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
