// Stand-in for the Firebase Realtime Database client: one in-process JSON tree (no server here).
// The app, the tests and the device all read and write it through the same references.
package com.google.firebase.database;

import java.net.URI;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final JsonTree tree = new JsonTree();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The URL names the database root; a path after the host is a child of it. */
    public DatabaseReference getReferenceFromUrl(String url) {
        String path = URI.create(url).getPath();
        return getReference().child(path == null ? "" : path);
    }
}
