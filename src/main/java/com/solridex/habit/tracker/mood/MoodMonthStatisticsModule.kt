/*
 * Computes a month of mood statistics for a React Native caller from a list of mood entries, a
 * per-mood info map holding score, color and icon, a mood-type list and up to four time-of-day
 * slots. calculateMoodMonthStatistics hands the work to processMonthStatistics on a new thread and
 * settles the promise with the result or the exception. processMonthStatistics first builds
 * date-string sets for the month starting at monthStart and for the month before it. It then makes
 * one pass over the entries to fill counters by mood, weekday, date, tag and time slot, and
 * finally turns them into nested React maps and arrays. getClosestScore and isWithinRange are
 * stateless helpers for the per-date trend and the slot matching.
 */
package com.solridex.habit.tracker.mood

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Keeps no state between calls; every accumulator lives inside processMonthStatistics, so separate
 * calls cannot affect each other.
 */
class MoodMonthStatisticsModule(reactContext: ReactApplicationContext?) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Turns a mood score of 1–10 back into a mood name for trendData; any other score finds no
         * name and produces an empty string there.
         */
        private val REV_MOOD_MASTER_LIST = mapOf(
            1 to "Awful",
            2 to "Sad",
            3 to "Tired",
            4 to "Stressed",
            5 to "Sick",
            6 to "Neutral",
            7 to "Calm",
            8 to "Smile",
            9 to "Excited",
            10 to "Awesome"
        )

        /**
         * Holds the same ten pairs as REV_MOOD_MASTER_LIST with key and value swapped.
         */
        private val MOOD_SCORES = mapOf(
            "Awful" to 1,
            "Sad" to 2,
            "Tired" to 3,
            "Stressed" to 4,
            "Sick" to 5,
            "Neutral" to 6,
            "Calm" to 7,
            "Smile" to 8,
            "Excited" to 9,
            "Awesome" to 10
        )
    }

    /**
     * JavaScript reaches the module through this name.
     */
    override fun getName(): String = "MoodMonthStatisticsModule"

    @ReactMethod
    fun calculateMoodMonthStatistics(
        moodList: ReadableArray,
        moodMap: ReadableMap,
        moodTypes: ReadableArray,
        timeConfig: ReadableArray,
        monthStart: String,
        monthEnd: String,
        promise: Promise
    ) {
        // Each call starts its own thread, so the bridge thread is not held during the pass over
        // the entries.
        Thread {
            try {
                val monthlyAnalysis = processMonthStatistics(
                    moodList, moodMap, moodTypes, timeConfig,
                    monthStart, monthEnd
                )
                promise.resolve(monthlyAnalysis)
            } catch (e: Exception) {
                // Any exception in the computation, including a malformed date or time string,
                // becomes a rejection with code "ERROR" and the exception message.
                promise.reject("ERROR", "Failed to calculate mood month statistics: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Entry dates must match the "dd/MM/yyyy" strings exactly, zero-padded, or they are ignored.
     * For example, "05/03/2024" matches but "5/3/2024" does not.
     */
    fun processMonthStatistics(
        moodList: ReadableArray,
        moodMap: ReadableMap,
        moodTypes: ReadableArray,
        timeConfig: ReadableArray,
        monthStart: String,
        monthEnd: String
    ): WritableMap {
        // Each call builds its own formatter, so calls running on separate threads never share
        // one.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val calendar = Calendar.getInstance()
        
        // Initialize dates for current and previous month
        val monthStartDate = dateFormat.parse(monthStart) ?: return Arguments.createMap().apply {
            // This map is returned as a normal result, so the caller resolves the promise with it
            // instead of rejecting.
            putString("error", "Invalid monthStart date")
        }
        
        calendar.time = monthStartDate
        // Counts the days in monthStart's calendar month. If monthStart is not the first of the
        // month, the generated range still runs that many days from monthStart, into the next
        // month.
        val currentMonthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        
        val previousMonthCalendar = calendar.clone() as Calendar
        previousMonthCalendar.add(Calendar.MONTH, -1)
        // The previous month's length is taken separately because it can differ from the current
        // month's, for example 31 days before a 30-day month.
        val previousMonthDays = previousMonthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        // Pre-generate date strings for current and previous months
        val currentMonthDates = mutableMapOf<String, Boolean>()
        val previousMonthDates = mutableMapOf<String, Boolean>()
        
        // Resets the calendar to monthStart before date generation, since the loop below advances
        // it.
        calendar.time = monthStartDate
        val previousMonthFormatCalendar = calendar.clone() as Calendar
        previousMonthFormatCalendar.add(Calendar.MONTH, -1)

        // Walks both months in step for at most 31 iterations. Each month stops adding keys once
        // its own day count is reached, so a 30-day month after a 31-day month gets 30 and 31
        // keys.
        for (i in 0 until 31) {
            if (i < currentMonthDays) {
                currentMonthDates[dateFormat.format(calendar.time)] = true
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            if (i < previousMonthDays) {
                previousMonthDates[dateFormat.format(previousMonthFormatCalendar.time)] = true
                previousMonthFormatCalendar.add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        // Initialize data structures
        val moodCounts = mutableMapOf(
            "Awful" to 0, "Sad" to 0, "Tired" to 0, "Stressed" to 0,
            "Sick" to 0, "Neutral" to 0, "Calm" to 0, "Smile" to 0,
            "Excited" to 0, "Awesome" to 0
        )

        val dayWiseMoodCounts = mutableMapOf<String, MutableMap<String, Int>>()
        val dateWiseMoodCounts = mutableMapOf<String, MutableMap<String, Int>>()
        val stats = mutableMapOf(
            "currentWeek" to mutableMapOf("total" to 0, "count" to 0),
            "lastWeek" to mutableMapOf("total" to 0, "count" to 0)
        )
        val tags = mutableMapOf<String, Int>()
        val timeRange = mutableMapOf<String, MutableMap<String, Any>>(
            "Morning" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>()),
            "Afternoon" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>()),
            "Evening" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>()),
            "Night" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>())
        )
        val groupByDate = mutableMapOf<String, MutableList<ReadableMap>>()
        var totalCount = 0
        var tagCount = 0

        // Single pass through moodList for all statistics
        for (i in 0 until moodList.size()) {
            // Entries without a map, a date or a moodType are skipped for both months.
            val entry = moodList.getMap(i) ?: continue
            val date = entry.getString("date") ?: continue
            val moodType = entry.getString("moodType") ?: continue

            // Process current month data
            if (currentMonthDates[date] == true) {
                val parsedDate = dateFormat.parse(date) ?: continue
                // The calendar was left past the month's end by the generation loop, so it is set
                // to the entry's date before reading the weekday.
                calendar.time = parsedDate // Reset calendar to the entry date
                var dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) // 1-7 (Sunday-Saturday)
                // Remaps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7. For example,
                // Sunday (1) becomes 7 and Monday (2) becomes 1.
                dayOfWeek = if (dayOfWeek == Calendar.SUNDAY) 7 else dayOfWeek - 1 // Adjust to 1-7 (Monday-Sunday)

                // Day wise mood counts
                val dayKey = dayOfWeek.toString()
                if (!dayWiseMoodCounts.containsKey(dayKey)) {
                    dayWiseMoodCounts[dayKey] = mutableMapOf()
                }
                dayWiseMoodCounts[dayKey]?.let { counts ->
                    counts[moodType] = (counts[moodType] ?: 0) + 1
                }

                // Date wise mood counts
                if (!dateWiseMoodCounts.containsKey(date)) {
                    dateWiseMoodCounts[date] = mutableMapOf()
                }
                dateWiseMoodCounts[date]?.let { counts ->
                    counts[moodType] = (counts[moodType] ?: 0) + 1
                }

                // Update mood counts
                moodCounts[moodType] = (moodCounts[moodType] ?: 0) + 1

                // Calculate stats
                if (moodMap.hasKey(moodType)) {
                    moodMap.getMap(moodType)?.let { moodInfo ->
                        if (moodInfo.hasKey("score")) {
                            val score = moodInfo.getInt("score")
                            // Despite the key name, this bucket sums the scores of every entry
                            // dated in the current month range that has a scored moodMap entry.
                            stats["currentWeek"]?.let { current ->
                                current["total"] = (current["total"] as Int) + score
                                current["count"] = (current["count"] as Int) + 1
                            }
                        }
                    }
                }

                // Group by date
                if (!groupByDate.containsKey(date)) {
                    groupByDate[date] = mutableListOf()
                }
                // Keeps the original entry objects so they can be copied field by field into
                // averageMoodMonthData.
                groupByDate[date]?.add(entry)

                totalCount++

                // Process tags
                if (entry.hasKey("tags")) {
                    entry.getArray("tags")?.let { tagsArray ->
                        for (j in 0 until tagsArray.size()) {
                            tagsArray.getString(j)?.let { tag ->
                                tags[tag] = (tags[tag] ?: 0) + 1
                                // tagCount counts every tag occurrence, including repeats, so it
                                // equals the sum of the per-tag counts.
                                tagCount++
                            }
                        }
                    }
                }

                // Process time range
                if (entry.hasKey("time")) {
                    // This continue skips the rest of the outer loop for this entry, including the
                    // previous-month block below.
                    val time = entry.getString("time") ?: continue
                    // Slots are matched in timeConfig order, and the first slot containing the
                    // time wins because of the break below.
                    for (j in 0 until timeConfig.size()) {
                        val slot = timeConfig.getMap(j) ?: continue
                        val startTime = slot.getString("startTime") ?: continue
                        val endTime = slot.getString("endTime") ?: continue

                        if (isWithinRange(time, startTime, endTime)) {
                            // Slot position, not slot content, decides the label. Slots past the
                            // fourth are skipped by the inner continue.
                            val timeOfDay = when (j) {
                                0 -> "Morning"
                                1 -> "Afternoon"
                                2 -> "Evening"
                                3 -> "Night"
                                else -> continue
                            }

                            if (moodMap.hasKey(moodType)) {
                                moodMap.getMap(moodType)?.let { moodInfo ->
                                    if (moodInfo.hasKey("score")) {
                                        val score = moodInfo.getInt("score")
                                        timeRange[timeOfDay]?.let { range ->
                                            range["count"] = (range["count"] as Int) + 1
                                            @Suppress("UNCHECKED_CAST")
                                            (range["moods"] as MutableMap<String, Boolean>)[score.toString()] = true
                                            range["score"] = (range["score"] as Int) + score
                                        }
                                    }
                                }
                            }
                            // Stops at the first matching slot even when the mood has no score, so
                            // an entry is counted in at most one slot.
                            break
                        }
                    }
                }
            }

            // Process previous month data
            if (previousMonthDates[date] == true && moodMap.hasKey(moodType)) {
                // The lastWeek bucket collects scores from the previous month's date range only.
                // Entries there feed no other statistic.
                moodMap.getMap(moodType)?.let { moodInfo ->
                    if (moodInfo.hasKey("score")) {
                        val score = moodInfo.getInt("score")
                        stats["lastWeek"]?.let { last ->
                            last["total"] = (last["total"] as Int) + score
                            last["count"] = (last["count"] as Int) + 1
                        }
                    }
                }
            }
        }

        // Prepare filteredMoods
        val filteredMoods = Arguments.createArray()
        // Iterates the ten preset names first, in their declared order, followed by any extra mood
        // names found during the pass.
        moodCounts.forEach { (moodName, count) ->
            // A mood whose moodMap entry lacks "score" is left out, as in the score statistics.
            if (count > 0 && moodMap.hasKey(moodName) && moodMap.getMap(moodName)?.hasKey("score") == true) {
                moodMap.getMap(moodName)?.let { moodInfo ->
                    filteredMoods.pushMap(Arguments.createMap().apply {
                        putInt("score", moodInfo.getInt("score"))
                        putString("color", moodInfo.getString("color"))
                        putInt("count", count)
                        putString("icon", moodInfo.getString("icon"))
                    })
                }
            }
        }
        
        // Prepare moods (simple array)
        val moods = Arguments.createArray()
        for (i in 0 until moodTypes.size()) {
            moodTypes.getMap(i)?.let { moodType ->
                moodType.getString("icon")?.let { icon ->
                    if (moodType.getBoolean("active") || (moodCounts[icon] ?: 0) > 0) {
                        // A mood type is listed if it is marked active or if some current-month
                        // entry used its icon string as the moodType.
                        moods.pushString(icon)
                    }
                }
            }
        }

        // Calculate trendData
        val trendData = Arguments.createMap()
        // Emits one key per date of the current range, in generated order. Dates with no entries
        // get an empty string.
        currentMonthDates.forEach { (date, _) ->
            if (dateWiseMoodCounts.containsKey(date)) {
                val moodCounts = dateWiseMoodCounts[date]!!
                var totalScore = 0
                var totalCount = 0
                val scores = mutableListOf<Int>()

                moodCounts.forEach { (moodType, count) ->
                    if (moodMap.hasKey(moodType)) {
                        moodMap.getMap(moodType)?.let { moodInfo ->
                            if (moodInfo.hasKey("score")) {
                                val score = moodInfo.getInt("score")
                                scores.add(score)
                                totalCount += count
                                // Each mood's score is weighted by how many times it occurred that
                                // date. The scores list holds one value per mood present, not per
                                // entry.
                                totalScore += score * count
                            }
                        }
                    }
                }

                // If no mood on this date has a score, totalCount is 0 and this gives NaN. toInt
                // then yields 0, getClosestScore returns 0 for an empty list, and the date maps to
                // an empty string.
                val averageScore = totalScore.toDouble() / totalCount
                val averageScoreTruncated = averageScore.toInt()
                // Snaps the truncated average to a score that actually occurred that day. For
                // example, with Sad scored 2 once and Calm scored 7 twice, the average is 16/3 =
                // 5.33, which truncates to 5. Score 7 is nearer than 2, so the date becomes
                // "Calm".
                val closestScore = getClosestScore(averageScoreTruncated, scores)
                val moodName = REV_MOOD_MASTER_LIST[closestScore] ?: ""
                trendData.putString(date, moodName)
            } else {
                trendData.putString(date, "")
            }
        }

        // Calculate maxCount
        val maxCount = dayWiseMoodCounts.values.maxOfOrNull { dayCounts ->
            dayCounts.values.sum()
        } ?: 0

        // Prepare result
        return Arguments.createMap().apply {
            putMap("dates", Arguments.createMap().apply {
                // Despite the key name, "dates" holds per-mood totals for the current range.
                moodCounts.forEach { (mood, count) ->
                    putInt(mood, count)
                }
            })

            putMap("weekdays", Arguments.createMap().apply {
                dayWiseMoodCounts.forEach { (day, counts) ->
                    putMap(day, Arguments.createMap().apply {
                        counts.forEach { (mood, count) ->
                            putInt(mood, count)
                        }
                    })
                }
            })

            putMap("trend", Arguments.createMap().apply {
                dateWiseMoodCounts.forEach { (date, counts) ->
                    putMap(date, Arguments.createMap().apply {
                        counts.forEach { (mood, count) ->
                            putInt(mood, count)
                        }
                    })
                }
            })

            putMap("average", Arguments.createMap().apply {
                stats.forEach { (week, data) ->
                    putMap(week, Arguments.createMap().apply {
                        // Outputs raw total and count per bucket; dividing them into an average is
                        // left to the receiver.
                        data.forEach { (key, value) -> putInt(key, value) }
                    })
                }
            })

            putMap("averageMoodMonthData", Arguments.createMap().apply {
                groupByDate.forEach { (date, entries) ->
                    putArray(date, Arguments.createArray().apply {
                        entries.forEach { entry ->
                            pushMap(Arguments.createMap().apply {
                                // Copy every field of the entry with its own type
                                val iterator = entry.keySetIterator()
                                while (iterator.hasNextKey()) {
                                    val key = iterator.nextKey()
                                    val dynamic = entry.getDynamic(key)
                                    when (dynamic.type) {
                                        ReadableType.String -> putString(key, dynamic.asString())
                                        // Whole-valued numbers are written back as ints and others
                                        // as doubles. For example, 3.0 becomes 3 and 2.5 stays
                                        // 2.5.
                                        ReadableType.Number -> if (dynamic.asDouble() == dynamic.asDouble().toInt().toDouble()) {
                                            putInt(key, dynamic.asInt())
                                        } else {
                                            putDouble(key, dynamic.asDouble())
                                        }
                                        ReadableType.Boolean -> putBoolean(key, dynamic.asBoolean())
                                        ReadableType.Array -> putArray(key, dynamic.asArray())
                                        ReadableType.Map -> putMap(key, dynamic.asMap())
                                        ReadableType.Null -> putNull(key)
                                    }
                                }
                            })
                        }
                    })
                }
            })

            putArray("filteredMoods", filteredMoods)
            putInt("totalCount", totalCount)
            putArray("moods", moods)
            putMap("trendData", trendData)
            putInt("max", maxCount)
            
            putMap("tags", Arguments.createMap().apply {
                tags.forEach { (tag, count) ->
                    putInt(tag, count)
                }
            })
            putInt("tagsCount", tagCount)

            putMap("timeRange", Arguments.createMap().apply {
                timeRange.forEach { (period, data) ->
                    putMap(period, Arguments.createMap().apply {
                        // The casts hold because each slot map was created with Int counters and
                        // only Int values are added to them.
                        putInt("count", data["count"] as Int)
                        putInt("score", data["score"] as Int)
                        putMap("moods", Arguments.createMap().apply {
                            @Suppress("UNCHECKED_CAST")
                            (data["moods"] as Map<String, Boolean>).forEach { (score, _) ->
                                putBoolean(score, true)
                            }
                        })
                    })
                }
            })
        }
    }

    /**
     * Returns num unchanged for an empty list. Otherwise it keeps the value with the smallest
     * distance to num. For example, with num 5 and scores [4, 6], the tie goes to 6.
     */
    private fun getClosestScore(num: Int, arr: List<Int>): Int {
        if (arr.isEmpty()) return num
        // On equal distance the higher score wins
        return arr.reduce { closest, score ->
            val distance = kotlin.math.abs(score - num)
            val closestDistance = kotlin.math.abs(closest - num)
            if (distance < closestDistance || (distance == closestDistance && score > closest)) score else closest
        }
    }
    
    private fun isWithinRange(time: String, startTime: String, endTime: String): Boolean {
        // Times must look like "08:30 PM"; text that does not parse throws, and that ends the
        // whole calculation in a rejection.
        val format = SimpleDateFormat("hh:mm a", Locale.US)
        val currentTime = format.parse(time) ?: return false
        val startTimeParsed = format.parse(startTime) ?: return false
        val endTimeParsed = format.parse(endTime) ?: return false

        // The start is inclusive and the end exclusive. When the end is not after the start, the
        // slot wraps past midnight. For example, 09:00 PM–05:00 AM matches both 11:00 PM and 03:00
        // AM, and equal start and end times match every time.
        return if (endTimeParsed.after(startTimeParsed)) {
            (currentTime.after(startTimeParsed) || currentTime == startTimeParsed) &&
                currentTime.before(endTimeParsed)
        } else {
            currentTime.after(startTimeParsed) || currentTime == startTimeParsed ||
                currentTime.before(endTimeParsed)
        }
    }
}
