// Stand-in for Firebase Realtime Database's Query: ordering, range and limit over the in-process
// JSON tree of FirebaseDatabase; see stubs/README.md.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    /** Location as key segments; empty for the root. */
    final List<String> path;

    /** Child path to order by, or null to order by key. */
    private final String orderByChild;
    private final String startAt;
    private final String endAt;
    /** 0 for no limit. */
    private final int limit;
    private final boolean limitToLast;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, null, null, null, 0, false);
    }

    private Query(FirebaseDatabase database, List<String> path, String orderByChild,
                  String startAt, String endAt, int limit, boolean limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limit = limit;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, childPath, startAt, endAt, limit, limitToLast);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderByChild, value, endAt, limit, limitToLast);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderByChild, startAt, value, limit, limitToLast);
    }

    public Query limitToFirst(int limit) {
        return limited(limit, false);
    }

    public Query limitToLast(int limit) {
        return limited(limit, true);
    }

    private Query limited(int newLimit, boolean last) {
        return new Query(database, path, orderByChild, startAt, endAt, newLimit, last);
    }

    /** Fires on the main thread with the current data, then after every write that changes what this query sees. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    /** Fires once on the main thread with the current data. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    /** Detaches a listener added here: it hears no later change, nor one already on its way. */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    // ---- what this query sees ----

    private boolean hasParams() {
        return orderByChild != null || startAt != null || endAt != null || limit != 0;
    }

    /** The snapshot this query gives for value, a private copy of the data at its location. */
    DataSnapshot snapshotOf(Object value) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (!hasParams()) {
            return new DataSnapshot(key, value, null);
        }
        if (!(value instanceof Map)) {
            // A leaf has no children to order, filter or count.
            return new DataSnapshot(key, null, null);
        }
        final Map<String, Object> children = FirebaseDatabase.asMap(value);
        List<String> keys = new ArrayList<>(children.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return compareChildren(a, children.get(a), b, children.get(b));
            }
        });
        List<String> inRange = new ArrayList<>();
        for (String childKey : keys) {
            if (startAt != null && compareToBound(childKey, children.get(childKey), startAt) < 0) {
                continue;
            }
            if (endAt != null && compareToBound(childKey, children.get(childKey), endAt) > 0) {
                continue;
            }
            inRange.add(childKey);
        }
        List<String> order = inRange;
        if (limit != 0 && inRange.size() > limit) {
            order = limitToLast
                    ? inRange.subList(inRange.size() - limit, inRange.size())
                    : inRange.subList(0, limit);
        }
        if (order.isEmpty()) {
            return new DataSnapshot(key, null, null);
        }
        Map<String, Object> view = new HashMap<>();
        for (String childKey : order) {
            view.put(childKey, children.get(childKey));
        }
        return new DataSnapshot(key, view, new ArrayList<>(order));
    }

    private Object orderValue(Object child) {
        Object node = child;
        for (String segment : DatabaseReference.segments(orderByChild)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = FirebaseDatabase.asMap(node).get(segment);
        }
        return node;
    }

    private int compareChildren(String keyA, Object a, String keyB, Object b) {
        if (orderByChild != null) {
            int byValue = compareValues(orderValue(a), orderValue(b));
            if (byValue != 0) {
                return byValue;
            }
        }
        return compareKeys(keyA, keyB);
    }

    /** Where a child stands against a startAt/endAt value: by its ordered child value, or its key. */
    private int compareToBound(String key, Object child, String bound) {
        if (orderByChild != null) {
            return compareValues(orderValue(child), bound);
        }
        return compareKeys(key, bound);
    }

    /** Firebase's order of values: missing, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int byType = Integer.compare(typeRank(a), typeRank(b));
        if (byType != 0) {
            return byType;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int typeRank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }

    /** Firebase's key order: keys that are 32-bit integers first, numerically, then other keys as strings. */
    static int compareKeys(String a, String b) {
        Integer intA = intKey(a);
        Integer intB = intKey(b);
        if (intA != null && intB != null) {
            int byNumber = Integer.compare(intA, intB);
            return byNumber != 0 ? byNumber : a.compareTo(b);
        }
        if (intA != null) {
            return -1;
        }
        if (intB != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }
}
