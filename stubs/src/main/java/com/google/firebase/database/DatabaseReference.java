// Stand-in for the Firebase Realtime Database client: a path in the one in-process JSON tree, with
// the writes the app makes. Every write is applied at once; listeners hear of it on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    /** The last path segment; null for the root. */
    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.length() == 0 ? null : path.substring(slash + 1);
    }

    /** path may hold several '/'-separated segments; empty segments are dropped. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, JsonTree.join(path, pathString));
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    /** POJOs are stored through their getters and public fields; null removes the node. */
    public Task<Void> setValue(Object value) {
        database.tree.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Keys are paths relative to this node; all of them are written together. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(JsonTree.join(path, e.getKey()), e.getValue());
        }
        database.tree.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(id);
    }
}
