// Stand-in for the Firebase Realtime Database client: listening at one path of the in-process
// JSON tree. Listeners are called on the main looper, once at once and after every change.
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    /** "a/b/c" without leading or trailing '/'; "" is the root. */
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.tree.add(new JsonTree.Registration(getRef(), listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.tree.add(new JsonTree.Registration(getRef(), listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.tree.add(new JsonTree.Registration(getRef(), null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.tree.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.tree.remove(path, listener);
    }
}
