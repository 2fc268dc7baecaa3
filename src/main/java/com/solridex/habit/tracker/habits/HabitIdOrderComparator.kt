package com.solridex.habit.tracker.habits

import com.facebook.react.bridge.ReadableMap

/**
 * Comparator for sorting habits by the position of their id in the given order;
 * unknown ids go last
 */
class HabitIdOrderComparator(private val order: Map<String, Int>) : Comparator<Any> {
    /**
     * A null id, or one absent from order, gets Int.MAX_VALUE. Such habits compare equal to each
     * other.
     */
    override fun compare(a: Any, b: Any): Int {
        val aId = (a as ReadableMap).getString("id")
        val indexA = order[aId] ?: Int.MAX_VALUE
        val bId = (b as ReadableMap).getString("id")
        val indexB = order[bId] ?: Int.MAX_VALUE
        // compareTo is used rather than subtraction, which would overflow when one index is
        // Int.MAX_VALUE.
        return indexA.compareTo(indexB)
    }
}
