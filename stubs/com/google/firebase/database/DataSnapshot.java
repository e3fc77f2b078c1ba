// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of what a location or
// query of the in-process JSON tree held at one moment; see stubs/README.md.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** Private copy of the data: Map of String to node, String, Long, Double, Boolean, or null. */
    private final Object value;
    /** Order of the children when a query chose it; null means key order. */
    private final List<String> order;

    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    Object rawValue() {
        return value;
    }

    /** The last part of the location, or null for the root. */
    public String getKey() {
        return key;
    }

    /** String, Long, Double, Boolean, a Map (in child order) for an object, or null where nothing is stored. */
    public Object getValue() {
        return plain(value, order);
    }

    /**
     * The data as valueType: a class with a no-argument constructor gets its public fields filled
     * from the object's children of the same name (other children ignored), numbers converted to
     * each field's type. null where nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    /** The data at path ("a" or "a/b") below this snapshot; its value is null where nothing is stored. */
    public DataSnapshot child(String path) {
        List<String> segments = DatabaseReference.segments(path);
        if (segments.isEmpty()) {
            return this;
        }
        Object node = value;
        for (String segment : segments) {
            node = node instanceof Map ? FirebaseDatabase.asMap(node).get(segment) : null;
        }
        return new DataSnapshot(segments.get(segments.size() - 1), node, null);
    }

    /** The immediate children, in the query's order (key order when there is none). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<String, Object> map = FirebaseDatabase.asMap(value);
            for (String childKey : childKeys(map, order)) {
                children.add(new DataSnapshot(childKey, map.get(childKey), null));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? FirebaseDatabase.asMap(value).size() : 0;
    }

    // ---- conversions ----

    private static List<String> childKeys(Map<String, Object> map, List<String> order) {
        if (order != null) {
            return order;
        }
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Query.compareKeys(a, b);
            }
        });
        return keys;
    }

    /** A fresh copy the caller may change without touching this snapshot. */
    private static Object plain(Object node, List<String> order) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = FirebaseDatabase.asMap(node);
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String childKey : childKeys(map, order)) {
            copy.put(childKey, plain(map.get(childKey), null));
        }
        return copy;
    }

    private static Object convert(Object node, Class<?> type) {
        if (node == null) {
            return null;
        }
        if (!(node instanceof Map) || type == Object.class) {
            if (node instanceof Number && type != Object.class && type != Number.class) {
                return number((Number) node, type);
            }
            return plain(node, null);
        }
        Map<String, Object> map = FirebaseDatabase.asMap(node);
        Object result;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            result = constructor.newInstance();
            for (Field field : DatabaseReference.publicFields(type)) {
                Object child = map.get(field.getName());
                if (child != null) {
                    field.set(result, convert(child, field.getType()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make a " + type.getName() + " from " + node, e);
        }
        return result;
    }

    /** A stored number as the field's number type. */
    private static Object number(Number number, Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return number.intValue();
        }
        if (type == Long.class || type == long.class) {
            return number.longValue();
        }
        if (type == Float.class || type == float.class) {
            return number.floatValue();
        }
        return number.doubleValue();
    }
}
