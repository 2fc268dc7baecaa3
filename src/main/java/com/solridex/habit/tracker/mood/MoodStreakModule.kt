/*
 * Computes runs of consecutive calendar days from mood entries passed in from JavaScript.
 * calculateMoodStreaks hands the array to a background thread. There, processMoodStreaks gathers
 * and parses each entry's date, and findDailyStreaks splits the sorted dates into runs. The five
 * longest runs go back through the promise, in a map with the top length and the run list.
 */
package com.solridex.habit.tracker.mood

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class MoodStreakModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "MoodStreakModule"

    @ReactMethod
    fun calculateMoodStreaks(moodList: ReadableArray, promise: Promise) {
        // The work runs on a new thread, so the bridge call returns at once; the promise is
        // resolved or rejected from that thread.
        Thread {
            try {
                promise.resolve(processMoodStreaks(moodList))
            } catch (e: Exception) {
                promise.reject("ERROR", "Failed to calculate mood streaks: ${e.message}", e)
            }
        }.start()
    }

    private fun processMoodStreaks(moodList: ReadableArray): WritableMap {
        // The same pattern parses the input and formats the output dates, so results use the
        // input's date shape.
        val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH)
        val length = moodList.size()

        if (length == 0) {
            return Arguments.createMap().apply {
                putInt("count", 0)
                putArray("list", Arguments.createArray())
            }
        }

        // Collect and deduplicate date strings
        val dateSet = mutableSetOf<String>()
        for (i in 0 until moodList.size()) {
            // Entries without a map or a "date" string are skipped, and the set drops repeated
            // strings.
            moodList.getMap(i)?.getString("date")?.let { dateSet.add(it) }
        }

        // Parse strings to LocalDate and sort them ascending
        val parsedDates = dateSet.mapNotNull { dateStr ->
            try {
                LocalDate.parse(dateStr, dateFormatter) to dateStr
            } catch (e: Exception) {
                null
            }
        }.sortedWith(DateAscComparator())

        val uniqueDates = parsedDates.map { it.second }

        // This is reached when entries exist but none has a parseable date; it gives the same
        // empty result as above.
        if (uniqueDates.isEmpty()) {
            return Arguments.createMap().apply {
                putInt("count", 0)
                putArray("list", Arguments.createArray())
            }
        }

        // Find and rank streaks
        val streaks = findDailyStreaks(uniqueDates, dateFormatter)
        // The sort is stable, so runs of equal length keep ascending date order and the earlier
        // one wins a top-five place.
        val top5 = streaks
            .sortedWith(StreakLengthDescComparator())
            .take(5)

        var max = 0
        val streakList = Arguments.createArray()

        top5.forEach { streak ->
            if (streak.third > max) max = streak.third
            streakList.pushMap(Arguments.createMap().apply {
                putString("startDate", streak.first.format(dateFormatter))
                putString("endDate", streak.second.format(dateFormatter))
                putInt("count", streak.third)
            })
        }

        return Arguments.createMap().apply {
            putInt("count", max)
            putArray("list", streakList)
        }
    }

    /**
     * Example: 01/03, 02/03, 03/03, 05/03, 06/03 and 09/03 of one year yield (01/03, 03/03, 3) and
     * (05/03, 06/03, 2), while the lone 09/03 is no run.
     */
    private fun findDailyStreaks(dateStrings: List<String>, formatter: DateTimeFormatter): List<Triple<LocalDate, LocalDate, Int>> {
        if (dateStrings.isEmpty()) return emptyList()
        val dates = dateStrings.mapNotNull { try { LocalDate.parse(it, formatter) } catch (e: Exception) { null } }
            .sorted()
        if (dates.isEmpty()) return emptyList()

        val streaks = mutableListOf<Triple<LocalDate, LocalDate, Int>>()
        var sDate = dates[0]
        var cDate = dates[0]
        var len = 1

        for (i in 1 until dates.size) {
            val curr = dates[i]
            // A run continues only when the date is exactly one day after the previous one; any
            // gap closes it, and one-day runs are discarded.
            if (curr == cDate.plusDays(1)) {
                len++
            } else {
                if (len >= 2) streaks.add(Triple(sDate, cDate, len))
                sDate = curr
                len = 1
            }
            cDate = curr
        }
        // The last run has no following gap to close it, so it is flushed here.
        if (len >= 2) streaks.add(Triple(sDate, cDate, len))
        return streaks
    }
}
