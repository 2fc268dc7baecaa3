package app.habit.calendar;

import java.util.Map;

/**
 * Builds an unmodifiable map from its entries, in the form PairMap calls.
 */
public abstract class EntryMap {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map ofEntries(Map.Entry[] entries) {
        return Map.ofEntries(entries);
    }
}
