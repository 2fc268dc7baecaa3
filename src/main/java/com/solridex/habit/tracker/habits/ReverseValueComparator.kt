package com.solridex.habit.tracker.habits

import ng.u_2

/**
 * Comparator for sorting by the held value in descending order
 */
class ReverseValueComparator : Comparator<Any> {
    /**
     * Casts throw ClassCastException for anything that is not a u_2. A null value sorts after
     * every non-null one.
     */
    override fun compare(a: Any, b: Any): Int {
        val tripleA = a as u_2
        val tripleB = b as u_2
        val valueA = tripleA.f() as Int?
        val valueB = tripleB.f() as Int?
        return compareValues(valueB, valueA)
    }
}
