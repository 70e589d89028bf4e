// Stand-in helper for the Firebase Realtime Database client: the one in-process JSON tree, its
// listeners and the events they get (no server here).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nodes are LinkedHashMap&lt;String,Object&gt; with String, Long, Double or Boolean leaves. Empty maps
 * and nulls are never stored. Paths are "a/b/c" ("" is the root).
 */
final class JsonTree {

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private final Map<String, Object> root = new LinkedHashMap<String, Object>();
    private final List<Registration> registrations = new ArrayList<Registration>();

    static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object last;
        volatile boolean active = true;

        Registration(DatabaseReference ref, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.ref = ref;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    static String join(String path, String more) {
        StringBuilder sb = new StringBuilder();
        for (String part : (path + "/" + more).split("/")) {
            if (part.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    static Object childOf(Object node, String path) {
        if (path.length() == 0) {
            return node;
        }
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.put((String) e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        return node;
    }

    static List<String> sortedKeys(Object node) {
        List<String> keys = new ArrayList<String>();
        if (node instanceof Map) {
            for (Object k : ((Map<?, ?>) node).keySet()) {
                keys.add((String) k);
            }
            keys.sort(KEY_ORDER);
        }
        return keys;
    }

    static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Turns a value the app writes (POJO, Map, List, number...) into tree form; null for nothing. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0E15) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) {
                    // Keys go in through String.valueOf with no check, whereas the client throws
                    // for keys holding '.', '#', '$', '[' or ']' and for maps whose keys are not
                    // strings.
                    out.put(String.valueOf(e.getKey()), child);
                }
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Collection) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            int i = 0;
            for (Object item : (Collection<?>) value) {
                Object child = normalize(item);
                if (child != null) {
                    out.put(String.valueOf(i), child);
                }
                i++;
            }
            return out.isEmpty() ? null : out;
        }
        return normalize(ValueMapper.toMap(value));
    }

    synchronized Object read(String path) {
        return copy(childOf(root, path));
    }

    /** Applies every (absolute path, value) pair, then tells the listeners concerned. */
    void write(Map<String, Object> updates) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (this) {
            // Paths are applied in map order even when one is an ancestor of another, whereas the
            // client's updateChildren throws a DatabaseException for such an update.
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                put(e.getKey(), normalize(e.getValue()));
            }
            for (Registration r : registrations) {
                for (String written : updates.keySet()) {
                    if (related(r.ref.path, written)) {
                        Object now = copy(childOf(root, r.ref.path));
                        diff(r, r.last, now, events);
                        r.last = now;
                        break;
                    }
                }
            }
        }
        post(events);
    }

    private void put(String path, Object value) {
        if (path.length() == 0) {
            root.clear();
            // Any value that is not a map is dropped here, so setting a leaf at the root only
            // empties the tree, whereas the client stores a leaf at the root.
            if (value instanceof Map) {
                root.putAll(castMap(value));
            }
            return;
        }
        String[] parts = path.split("/");
        if (value == null) {
            removeAt(root, parts, 0);
            return;
        }
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = castMap(next);
        }
        node.put(parts[parts.length - 1], value);
    }

    /** Removes parts[i..] below node and drops maps left empty. */
    private static void removeAt(Map<String, Object> node, String[] parts, int i) {
        if (i == parts.length - 1) {
            node.remove(parts[i]);
            return;
        }
        Object next = node.get(parts[i]);
        if (next instanceof Map) {
            Map<String, Object> child = castMap(next);
            removeAt(child, parts, i + 1);
            if (child.isEmpty()) {
                node.remove(parts[i]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static boolean related(String a, String b) {
        return a.length() == 0 || b.length() == 0 || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    void add(Registration r) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (this) {
            r.last = copy(childOf(root, r.ref.path));
            if (r.valueListener != null) {
                events.add(valueEvent(r, r.last));
            } else {
                diff(r, null, r.last, events);
            }
            if (!r.once) {
                registrations.add(r);
            }
        }
        post(events);
    }

    synchronized void remove(String path, Object listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            if (r.ref.path.equals(path) && (r.valueListener == listener || r.childListener == listener)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private void diff(final Registration r, Object before, Object now, List<Runnable> events) {
        if (r.valueListener != null) {
            if (!(before == null ? now == null : before.equals(now))) {
                events.add(valueEvent(r, now));
            }
            return;
        }
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : null;
        Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : null;
        for (String key : sortedKeys(old)) {
            if (cur == null || !cur.containsKey(key)) {
                final DataSnapshot snap = new DataSnapshot(r.ref.child(key), old.get(key));
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) {
                            r.childListener.onChildRemoved(snap);
                        }
                    }
                });
            }
        }
        String prev = null;
        for (String key : sortedKeys(cur)) {
            final DataSnapshot snap = new DataSnapshot(r.ref.child(key), cur.get(key));
            final String prevKey = prev;
            prev = key;
            if (old == null || !old.containsKey(key)) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) {
                            r.childListener.onChildAdded(snap, prevKey);
                        }
                    }
                });
            } else if (!old.get(key).equals(cur.get(key))) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) {
                            r.childListener.onChildChanged(snap, prevKey);
                        }
                    }
                });
            }
        }
    }

    private static Runnable valueEvent(final Registration r, Object now) {
        final DataSnapshot snap = new DataSnapshot(r.ref, now);
        return new Runnable() {
            @Override
            public void run() {
                if (r.active) {
                    r.valueListener.onDataChange(snap);
                }
            }
        };
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable event : events) {
            handler.post(event);
        }
    }
}
