/*
 * Orders streak triples by their day count, longest first; equal counts compare as equal.
 */
package com.solridex.habit.tracker.mood

import java.time.LocalDate

class StreakLengthDescComparator : Comparator<Triple<LocalDate, LocalDate, Int>> {
    override fun compare(o1: Triple<LocalDate, LocalDate, Int>, o2: Triple<LocalDate, LocalDate, Int>): Int =
        compareValues(o2.third, o1.third)
}
