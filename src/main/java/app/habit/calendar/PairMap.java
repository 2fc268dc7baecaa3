/*
 * Builds a two-entry map from two key-value pairs by passing them as simple entries to
 * EntryMap.ofEntries.
 */
package app.habit.calendar;

import java.util.AbstractMap;
import java.util.Map;

public abstract class PairMap {
    public static Map of(Object k1, Object v1, Object k2, Object v2) {
        return EntryMap.ofEntries(new Map.Entry[]{
            new AbstractMap.SimpleEntry<>(k1, v1),
            new AbstractMap.SimpleEntry<>(k2, v2)
        });
    }
}
