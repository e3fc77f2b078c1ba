// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-process JSON
// tree of FirebaseDatabase; writes convert app objects by their public fields. See stubs/README.md.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The location at pathString ("a" or "a/b/c") below this one. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(segments(pathString));
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /** A new child whose key sorts after every key pushed before. */
    public DatabaseReference push() {
        return child(database.nextPushId());
    }

    /** The last part of this location, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the data here. null (or an empty map or object) removes it. The task succeeds once
     * the write is in the tree; its listeners and the value events run on the main thread.
     */
    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        database.write(path, toTree(value));
        source.setResult(null);
        return source.getTask();
    }

    // ---- shared helpers ----

    /** Splits "a/b/c" into its keys, skipping empty parts. */
    static List<String> segments(String pathString) {
        List<String> result = new ArrayList<>();
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    /**
     * Converts a value handed to setValue into the stored form: String, Boolean, Long (any integer
     * type), Double (float, double), Map of String to node, or null for nothing. Maps convert
     * entry by entry, other objects by their public non-static fields.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(map, (String) entry.getKey(), entry.getValue());
            }
        } else {
            for (Field field : publicFields(value.getClass())) {
                try {
                    putChild(map, field.getName(), field.get(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            map.put(key, child);
        }
    }

    /** Public, non-static, non-transient fields, as both reading and writing objects use them. */
    static List<Field> publicFields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                // The field is public, but its class may not be (e.g. a private nested class).
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }
}
