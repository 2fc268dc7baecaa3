package com.solridex.habit.tracker.habits

/**
 * Comparator for sorting by the held value in descending order
 */
class ReverseCountComparator : Comparator<Any> {
    /**
     * Casts throw ClassCastException for anything that is not a Triple. A null value sorts after
     * every non-null one.
     */
    override fun compare(a: Any, b: Any): Int {
        val tripleA = a as Triple<*, *, *>
        val tripleB = b as Triple<*, *, *>
        val countA = tripleA.third as Int?
        val countB = tripleB.third as Int?
        return compareValues(countB, countA)
    }
}
