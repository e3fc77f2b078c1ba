// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of what a location or
// query of the in-process JSON tree held at one moment; see stubs/README.md.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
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
        if (type == Object.class) {
            return plain(node, null);
        }
        if (type == String.class) {
            return require(node, String.class, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            return require(node, Boolean.class, type);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            Number number = (Number) require(node, Number.class, type);
            if (type == Integer.class || type == int.class) {
                return number.intValue();
            }
            if (type == Long.class || type == long.class) {
                return number.longValue();
            }
            if (type == Double.class || type == double.class) {
                return number.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
            if (type == Short.class || type == short.class) {
                return number.shortValue();
            }
            if (type == Byte.class || type == byte.class) {
                return number.byteValue();
            }
            if (type == Number.class) {
                return number;
            }
            throw cannotConvert(node, type);
        }
        if (type.isEnum()) {
            String name = (String) require(node, String.class, type);
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
            throw cannotConvert(node, type);
        }
        if (type.isAssignableFrom(LinkedHashMap.class)) {
            require(node, Map.class, type);
            return plain(node, null);
        }
        if (type.isAssignableFrom(ArrayList.class)) {
            Map<String, Object> map = FirebaseDatabase.asMap(require(node, Map.class, type));
            List<Object> list = new ArrayList<>();
            for (String childKey : childKeys(map, null)) {
                list.add(plain(map.get(childKey), null));
            }
            return list;
        }
        if (type.isArray() || type.isInterface() || Modifier.isAbstract(type.getModifiers())
                || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
            throw cannotConvert(node, type);
        }
        Map<String, Object> map = FirebaseDatabase.asMap(require(node, Map.class, type));
        Object result;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            result = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + type.getName()
                    + " does not define a no-argument constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create a " + type.getName(), e);
        }
        for (Field field : DatabaseReference.publicFields(type)) {
            Object child = map.get(field.getName());
            if (child == null || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            try {
                field.set(result, convert(child, field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static Object require(Object node, Class<?> stored, Class<?> type) {
        if (!stored.isInstance(node)) {
            throw cannotConvert(node, type);
        }
        return node;
    }

    private static IllegalArgumentException cannotConvert(Object node, Class<?> type) {
        return new IllegalArgumentException("Failed to convert value of type "
                + node.getClass().getName() + " to " + type.getName());
    }
}
