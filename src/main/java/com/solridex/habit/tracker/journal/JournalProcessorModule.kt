/*
 * Turns an array of journal entries from React Native into one map of statistics: summary counts,
 * streaks, a day-by-day heatmap, monthly and yearly bars, tag frequencies and media counts.
 * processJournals hands the work to a new thread and settles the promise with the built map, or
 * rejects it on any exception. processJournalsInternal first dates each entry with parseEntryDate
 * and drops entries it cannot date. It then fills per-day, per-month and per-year maps in one
 * pass, and builds streaks and output arrays from those maps. A second pass over the same array
 * counts tag occurrences. All state lives in locals of a single call, so calls share nothing.
 */
package com.solridex.habit.tracker.journal

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

class JournalProcessorModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * This string is the key under which the module appears to JavaScript in NativeModules.
     */
    override fun getName(): String = "JournalProcessor"

    @ReactMethod
    fun processJournals(input: ReadableMap, promise: Promise) {
        // Each call starts its own thread, with no pool, so the promise is resolved or rejected
        // from that thread and not from the bridge's calling thread.
        Thread {
            try {
                val result = processJournalsInternal(input)
                promise.resolve(result)
            } catch (e: Exception) {
                // Any Exception ends up here, including the missing-array case below; the message
                // may be null.
                promise.reject("ERROR", e.message, e)
            }
        }.start()
    }

    private fun processJournalsInternal(input: ReadableMap): WritableMap {
        // A null array aborts the whole call through the reject path in processJournals.
        val journals = input.getArray("journals") ?: throw Exception("Missing journals array")

        val locale = Locale.ENGLISH
        // hh is a 12-hour clock and a is the AM/PM marker, so 09:15 PM parses to hour 21. The
        // English locale lets "AM" and "PM" parse whatever the device locale is.
        val inputFmtDateTime = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", locale)
        val inputFmtDate = DateTimeFormatter.ofPattern("dd/MM/yyyy", locale)

        val dayKeyFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", locale)
        val monthKeyFmt = DateTimeFormatter.ofPattern("yyyy-MM", locale)
        val labelMonthFmt = DateTimeFormatter.ofPattern("MMM", locale)
        val yearKeyFmt = DateTimeFormatter.ofPattern("yyyy", locale)

        val allTags = mutableSetOf<String>()
        // daysMap keeps the entries of each day, and its keys are later used both as the
        // written-days set and for streak lookups.
        val daysMap = linkedMapOf<String, MutableList<ReadableMap>>()
        val monthlyMap = linkedMapOf<String, Int>()
        val yearlyMap = linkedMapOf<String, Int>()
        val allDates = mutableListOf<LocalDateTime>()

        var totalEntries = 0
        var totalImages = 0
        var totalFiles = 0

        for (i in 0 until journals.size()) {
            // Null elements are skipped and counted nowhere.
            val item = journals.getMap(i) ?: continue

            // Missing date or time becomes empty, so parseEntryDate can fall through to createdAt.
            val dateStr = item.getString("date") ?: ""
            val timeStr = item.getString("time") ?: ""
            val createdAtStr = item.getString("createdAt")

            val actualDate =
                parseEntryDate(
                    dateStr,
                    timeStr,
                    createdAtStr,
                    inputFmtDateTime,
                    inputFmtDate,
                ) ?: continue

            // Only dated entries reach this point, so undatable entries add nothing to entries,
            // images, files, tags or any bucket.
            allDates.add(actualDate)
            totalEntries += 1

            // Only a present, non-null array counts, and its length is added whatever the elements
            // hold.
            if (item.hasKey("images") && !item.isNull("images")) {
                totalImages += item.getArray("images")?.size() ?: 0
            }
            if (item.hasKey("files") && !item.isNull("files")) {
                totalFiles += item.getArray("files")?.size() ?: 0
            }

            if (item.hasKey("tags") && !item.isNull("tags")) {
                val tagsArr = item.getArray("tags")
                if (tagsArr != null) {
                    for (j in 0 until tagsArr.size()) {
                        // Null tag strings are skipped, and the set removes repeats, so totalTags
                        // counts distinct tags.
                        tagsArr.getString(j)?.let { allTags.add(it) }
                    }
                }
            }

            // yyyy-MM-dd keys sort as strings in calendar order, which the sorts below rely on.
            val dayKey = actualDate.format(dayKeyFmt)
            daysMap.getOrPut(dayKey) { mutableListOf() }.add(item)

            val monthKey = actualDate.format(monthKeyFmt)
            monthlyMap[monthKey] = (monthlyMap[monthKey] ?: 0) + 1

            val yearKey = actualDate.format(yearKeyFmt)
            yearlyMap[yearKey] = (yearlyMap[yearKey] ?: 0) + 1
        }

        val totalTags = allTags.size

        // There is one key per distinct day, so this size is reported as daysWritten.
        val writtenDateStrings = daysMap.keys.toList()

        val writtenDates =
            writtenDateStrings
                .mapNotNull { s ->
                    try {
                        // The keys were made by the same formatter, so they parse back; the result
                        // is sorted ascending.
                        LocalDate.parse(s, dayKeyFmt)
                    } catch (e: Exception) {
                        null
                    }
                }
                .sorted()

        var longestStreak = 0
        var currentStreak = 0
        if (writtenDates.isNotEmpty()) {
            var streak = 1
            longestStreak = 1
            // Consecutive days extend a run and any gap restarts it. For example, days 1,2,3,5,6
            // give a run of 3 that closes at day 5, then a run of 2.
            for (i in 1 until writtenDates.size) {
                if (writtenDates[i] == writtenDates[i - 1].plusDays(1)) {
                    streak += 1
                } else {
                    longestStreak = maxOf(longestStreak, streak)
                    streak = 1
                }
            }
            // The last run is never closed inside the loop, so it is compared here.
            longestStreak = maxOf(longestStreak, streak)

            // Counts back day by day from the latest written date
            var cursor = writtenDates.last()
            currentStreak = 0
            // The count starts at the latest written day and walks backward. It does not compare
            // with the current date, so days 5 and 6 as the last entries give 2 however long ago
            // they were.
            while (daysMap.containsKey(cursor.format(dayKeyFmt))) {
                currentStreak += 1
                cursor = cursor.minusDays(1)
            }
        }

        val heatmapDays = Arguments.createArray()
        if (allDates.isNotEmpty()) {
            // Both are non-null because allDates is non-empty in this branch.
            val start = allDates.minOrNull()!!.toLocalDate()
            val end = allDates.maxOrNull()!!.toLocalDate()

            var cursor = start
            // Emits one element for every calendar day from first to last inclusive, including
            // empty days. A range of days 1–3 with entries only on days 1 and 3 yields three
            // elements, with 0 entries for day 2. imagesCount and tagsCount are written as 0 for
            // every day.
            while (!cursor.isAfter(end)) {
                val key = cursor.format(dayKeyFmt)
                val entriesCount = daysMap[key]?.size ?: 0
                val dayMap = Arguments.createMap()
                dayMap.putString("date", key)
                dayMap.putInt("entries", entriesCount)
                dayMap.putInt("imagesCount", 0)
                dayMap.putInt("tagsCount", 0)
                heatmapDays.pushMap(dayMap)
                cursor = cursor.plusDays(1)
            }
        }

        val monthlyBars = Arguments.createArray()
        // yyyy-MM strings sort chronologically as plain strings.
        val monthKeys = monthlyMap.keys.sorted()

        for (ym in monthKeys) {
            val count = monthlyMap[ym] ?: 0
            val parts = ym.split("-")

            val label =
                if (parts.size == 2) {
                    val yy = parts[0].toIntOrNull()
                    val mm = parts[1].toIntOrNull()
                    if (yy != null && mm != null) {
                        // A key with month 11 gives the label "Nov" followed by the year number.
                        val monthShort = LocalDate.of(yy, mm, 1).format(labelMonthFmt)
                        "$monthShort $yy"
                    } else {
                        // Keys that do not split into two numbers are shown unchanged as their own
                        // label.
                        ym
                    }
                } else {
                    ym
                }

            val m = Arguments.createMap()
            m.putString("yearMonth", ym)
            m.putString("label", label)
            m.putInt("entries", count)
            monthlyBars.pushMap(m)
        }

        val yearlyBars = Arguments.createArray()
        // Four-digit year strings sort in numeric order.
        for (y in yearlyMap.keys.sorted()) {
            val count = yearlyMap[y] ?: 0
            val m = Arguments.createMap()
            m.putString("year", y)
            m.putInt("entries", count)
            yearlyBars.pushMap(m)
        }

        // Each tag string found increments its count, so a tag repeated inside one entry counts
        // once for each time it appears.
        val tagCountMap = mutableMapOf<String, Int>()
        // Entries with no parseable date are skipped here too, as they are from totalEntries,
        // the divisor of percentOfEntries below.
        for (i in 0 until journals.size()) {
            val item = journals.getMap(i) ?: continue
            parseEntryDate(item.getString("date") ?: "", item.getString("time") ?: "", item.getString("createdAt"), inputFmtDateTime, inputFmtDate) ?: continue
            if (item.hasKey("tags") && !item.isNull("tags")) {
                val tagsArr = item.getArray("tags")
                if (tagsArr != null) {
                    for (j in 0 until tagsArr.size()) {
                        tagsArr.getString(j)?.let { tg ->
                            tagCountMap[tg] = (tagCountMap[tg] ?: 0) + 1
                        }
                    }
                }
            }
        }

        val topTags = Arguments.createArray()
        // The sort is stable and mutableMapOf keeps insertion order, so tags with equal counts
        // stay in first-seen order.
        val sorted = tagCountMap.entries.sortedByDescending { it.value }
        for (entry in sorted) {
            val tag = entry.key
            val count = entry.value
            // A tag found in 3 of 12 dated entries gives 3 / 12 × 100 = 25.0.
            val percent = if (totalEntries == 0) 0.0 else count.toDouble() / totalEntries * 100.0
            val tagMap = Arguments.createMap()
            tagMap.putString("tag", tag)
            tagMap.putInt("count", count)
            tagMap.putDouble("percentOfEntries", percent)
            topTags.pushMap(tagMap)
        }

        val years = Arguments.createArray()
        if (allDates.isNotEmpty()) {
            val minYear = allDates.minOrNull()!!.year
            val maxYear = allDates.maxOrNull()!!.year
            // Every year between the earliest and latest entry is listed, including years without
            // entries.
            for (y in minYear..maxYear) {
                years.pushInt(y)
            }
        }

        val summaryMap = Arguments.createMap()
        summaryMap.putInt("totalEntries", totalEntries)
        summaryMap.putInt("currentStreak", currentStreak)
        summaryMap.putInt("longestStreak", longestStreak)
        summaryMap.putInt("daysWritten", writtenDateStrings.size)
        summaryMap.putInt("tagsCount", totalTags)
        summaryMap.putInt("imagesCount", totalImages)
        summaryMap.putInt("filesCount", totalFiles)

        val heatmapMap = Arguments.createMap()
        heatmapMap.putArray("years", years)
        heatmapMap.putArray("days", heatmapDays)

        val barsMap = Arguments.createMap()
        barsMap.putArray("monthly", monthlyBars)
        barsMap.putArray("yearly", yearlyBars)

        val tagsMap = Arguments.createMap()
        tagsMap.putInt("totalUnique", totalTags)
        tagsMap.putArray("topTags", topTags)

        val mediaMap = Arguments.createMap()
        mediaMap.putInt("imagesCount", totalImages)
        mediaMap.putInt("filesCount", totalFiles)

        val results = Arguments.createMap()
        results.putMap("summary", summaryMap)
        results.putMap("heatmap", heatmapMap)
        results.putMap("bars", barsMap)
        results.putMap("tags", tagsMap)
        results.putMap("media", mediaMap)

        return results
    }

    // Tries "date time", then "date" alone, then the ISO createdAt value (with and without fraction)
    private fun parseEntryDate(
        dateStr: String,
        timeStr: String,
        createdAtStr: String?,
        inputFmtDateTime: DateTimeFormatter,
        inputFmtDate: DateTimeFormatter,
    ): LocalDateTime? {
        // With an empty time, the trim leaves the date alone, so this parse fails and the
        // date-only branch handles it. With both fields empty, this step and the next are skipped.
        val dateTimeStr = "$dateStr $timeStr".trim()

        if (dateTimeStr.isNotEmpty()) {
            try {
                return LocalDateTime.parse(dateTimeStr, inputFmtDateTime)
            } catch (e: DateTimeParseException) {
            }
        }

        if (dateStr.isNotEmpty()) {
            try {
                // Date-only entries are placed at midnight.
                return LocalDate.parse(dateStr, inputFmtDate).atStartOfDay()
            } catch (e: DateTimeParseException) {
            }
        }

        if (!createdAtStr.isNullOrEmpty()) {
            return try {
                // An offset or zone in the text is accepted but then dropped. LocalDateTime keeps
                // the written local fields without converting them.
                LocalDateTime.parse(createdAtStr, DateTimeFormatter.ISO_DATE_TIME)
            } catch (e: DateTimeParseException) {
                return try {
                    // Everything from the first dot on is dropped, which removes the fraction and
                    // any suffix after it.
                    val cleaned = createdAtStr.substringBefore(".")
                    LocalDateTime.parse(cleaned, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                } catch (e1: DateTimeParseException) {
                    // A null result makes both passes in processJournalsInternal skip the entry.
                    null
                }
            }
        }

        return null
    }
}
