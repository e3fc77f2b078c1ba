// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-process JSON tree per process,
// seeded from /database.json on the class path; see stubs/README.md.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    /** The whole tree: a Map of String to node, a leaf (String, Long, Double, Boolean) or null. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime = -1;
    private long pushSequence;

    private FirebaseDatabase() {
        root = loadSeed();
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    // ---- package-private core used by Query, DatabaseReference ----

    /** Stores an already converted tree (see DatabaseReference.toTree) at path and notifies listeners. */
    void write(List<String> path, Object tree) {
        synchronized (lock) {
            if (path.isEmpty()) {
                root = tree;
            } else if (tree == null) {
                remove(path);
            } else {
                if (!(root instanceof Map)) {
                    root = new HashMap<String, Object>();
                }
                Map<String, Object> node = asMap(root);
                for (int i = 0; i < path.size() - 1; i++) {
                    Object next = node.get(path.get(i));
                    if (!(next instanceof Map)) {
                        next = new HashMap<String, Object>();
                        node.put(path.get(i), next);
                    }
                    node = asMap(next);
                }
                node.put(path.get(path.size() - 1), tree);
            }
            for (Registration registration : registrations) {
                if (overlaps(registration.query.path, path)) {
                    DataSnapshot snapshot = registration.query.snapshotOf(read(registration.query.path));
                    if (!Objects.equals(snapshot.rawValue(), registration.lastDelivered)) {
                        registration.lastDelivered = snapshot.rawValue();
                        deliver(registration, snapshot);
                    }
                }
            }
        }
    }

    /** Attaches a listener to query; it hears the current data now and, unless once, every later change. */
    void listen(Query query, ValueEventListener listener, boolean once) {
        synchronized (lock) {
            DataSnapshot snapshot = query.snapshotOf(read(query.path));
            Registration registration = new Registration(query, listener);
            if (!once) {
                registration.lastDelivered = snapshot.rawValue();
                registrations.add(registration);
            }
            deliver(registration, snapshot);
        }
    }

    /** Detaches listener from query's location. */
    void unlisten(Query query, ValueEventListener listener) {
        synchronized (lock) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.listener == listener && registration.query.path.equals(query.path)) {
                    registration.removed = true;
                    it.remove();
                }
            }
        }
    }

    /** A new child key that sorts after every key this process pushed before: 8 chars of time, 11 of sequence. */
    String nextPushId() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                // A random start per millisecond keeps ids from different devices apart; it leaves
                // room to count up within the same millisecond.
                pushSequence = random.nextLong() >>> 8;
            } else {
                pushSequence++;
            }
            return encode(lastPushTime, 8) + encode(pushSequence, 11);
        }
    }

    // ---- helpers ----

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(chars);
    }

    /** Deep copy of the data at path, or null where nothing is stored. Caller holds the lock. */
    private Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = asMap(node).get(segment);
        }
        return deepCopy(node);
    }

    /** Removes the node at a non-empty path and then every parent map left empty. */
    private void remove(List<String> path) {
        List<Map<String, Object>> chain = new ArrayList<>();
        Object node = root;
        for (int i = 0; i < path.size(); i++) {
            if (!(node instanceof Map)) {
                return;
            }
            chain.add(asMap(node));
            node = asMap(node).get(path.get(i));
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            chain.get(i).remove(path.get(i));
            if (!chain.get(i).isEmpty()) {
                return;
            }
        }
        root = null;
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static void deliver(final Registration registration, final DataSnapshot snapshot) {
        // A Handler made now, not cached: the main looper may be a new one (e.g. between tests).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    static Object deepCopy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : asMap(node).entrySet()) {
            copy.put(entry.getKey(), deepCopy(entry.getValue()));
        }
        return copy;
    }

    private static Object loadSeed() {
        InputStream in = FirebaseDatabase.class.getResourceAsStream("/database.json");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return DatabaseReference.toTree(fromJson(new JSONObject(text)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read /database.json", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to do with the stream
            }
        }
    }

    /** org.json values to plain Maps and leaves, which toTree then stores. */
    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        return json;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastDelivered;
        volatile boolean removed;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
