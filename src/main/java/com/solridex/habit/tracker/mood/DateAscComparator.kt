/*
 * Orders date-label pairs by their date alone, earliest first, ignoring the label.
 */
package com.solridex.habit.tracker.mood

import java.time.LocalDate

class DateAscComparator : Comparator<Pair<LocalDate, String>> {
    override fun compare(o1: Pair<LocalDate, String>, o2: Pair<LocalDate, String>): Int =
        compareValues(o1.first, o2.first)
}
