package ru.prileria.rateme.util;

import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Live database listeners that belong to one screen or one build of a list, so they can be
 * removed together when their views go away.
 */
public class Listeners {

    private final Map<ValueEventListener, Query> attached = new HashMap<>();

    public void listen(Query query, ValueEventListener listener) {
        attached.put(listener, query);
        query.addValueEventListener(listener);
    }

    public void removeAll() {
        for (Map.Entry<ValueEventListener, Query> entry : attached.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        attached.clear();
    }
}
