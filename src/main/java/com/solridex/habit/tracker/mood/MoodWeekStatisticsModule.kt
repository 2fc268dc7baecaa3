/*
 * Computes a week of mood statistics for the React Native side: it takes mood log entries, a
 * per-mood settings map (score, color, icon), a list of mood types, up to four time-of-day ranges
 * and a week start date. It returns one map of counts, averages, tags and time-of-day figures.
 * processWeekStatistics does all the work in one pass over the entries and then converts its
 * Kotlin maps into bridge maps and arrays. calculateMoodWeekStatistics runs it on a new thread and
 * settles the promise. Two private helpers support it: one picks the recorded score nearest a
 * daily average, and one tests whether a clock time falls inside a range.
 */
package com.solridex.habit.tracker.mood

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

class MoodWeekStatisticsModule(context: ReactApplicationContext?) :
        ReactContextBaseJavaModule(context) {
    companion object {
        /**
         * Turns a score from 1 to 10 back into a mood name, so a day's nearest score can be
         * reported as a mood in trendData.
         */
        private val REV_MOOD_MASTER_LIST: Map<Int, String> = mapOf(
            1 to "Awful", 2 to "Sad", 3 to "Tired",
            4 to "Stressed", 5 to "Sick", 6 to "Neutral",
            7 to "Calm", 8 to "Smile", 9 to "Excited",
            10 to "Awesome"
        )

        private val MOOD_SCORES: Map<String, Int> = mapOf(
            "Awful" to 1, "Sad" to 2, "Tired" to 3,
            "Stressed" to 4, "Sick" to 5, "Neutral" to 6,
            "Calm" to 7, "Smile" to 8, "Excited" to 9,
            "Awesome" to 10
        )
    }

    /**
     * React Native exposes the module to JavaScript under this name.
     */
    override fun getName(): String {
        return "MoodWeekStatisticsModule"
    }

    fun processWeekStatistics(
        moodList: ReadableArray,
        moodMap: ReadableMap,
        moodTypes: ReadableArray,
        timeConfig: ReadableArray,
        weekStart: String,
        weekEnd: String
    ): WritableMap {
        // SimpleDateFormat.parse throws ParseException on text it cannot read, so a bad weekStart
        // or entry date ends the call, and the caller's catch turns that into a promise rejection.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val calendar = Calendar.getInstance()

        // Parse weekStart
        val weekStartDate = dateFormat.parse(weekStart)
        if (weekStartDate == null) {
            val errorResponse: WritableMap = Arguments.createMap()
            errorResponse.putString("error", "Invalid weekStart date")
            return errorResponse
        }

        // Calculate previous week start date (one week back)
        val completeWeekDates: MutableMap<String, Boolean> = LinkedHashMap()
        val lastWeekDates: MutableMap<String, Boolean> = LinkedHashMap()

        calendar.time = weekStartDate
        val previousWeekStart = calendar.clone() as Calendar
        // Stepping back one WEEK_OF_YEAR moves the copy back seven days, so the two loops below
        // build two disjoint sets of seven consecutive days.
        previousWeekStart.add(Calendar.WEEK_OF_YEAR, -1)

        // Each pass formats both cursors and moves both one day ahead. An entry date only matches
        // if it is formatted the same way, so an unpadded day or month matches neither week.
        for (i in 0..6) {
            val dateStr = dateFormat.format(calendar.time)
            val previousWeekDateStr = dateFormat.format(previousWeekStart.time)

            completeWeekDates[dateStr] = true
            lastWeekDates[previousWeekDateStr] = true

            calendar.add(Calendar.DAY_OF_MONTH, 1)
            previousWeekStart.add(Calendar.DAY_OF_MONTH, 1)
        }

        // mutableMapOf keeps insertion order, so the mood totals and the filteredMoods array come
        // out ordered from Awful to Awesome, and all ten moods are reported even when their count
        // is zero.
        val moodFreq: MutableMap<String, Int> = mutableMapOf(
            "Awful" to 0, "Sad" to 0,
            "Tired" to 0, "Stressed" to 0,
            "Sick" to 0, "Neutral" to 0,
            "Calm" to 0, "Smile" to 0,
            "Excited" to 0, "Awesome" to 0
        )

        // Initialize data structures
        val weekdays: MutableMap<String, MutableMap<String, Int>> = LinkedHashMap()
        val dates: MutableMap<String, MutableMap<String, Int>> = LinkedHashMap()
        // Running score total and number of scored entries for each week. The caller gets both
        // sums rather than a quotient.
        val average = mutableMapOf(
            "currentWeek" to mutableMapOf("total" to 0, "count" to 0),
            "lastWeek" to mutableMapOf("total" to 0, "count" to 0)
        )
        val tags: MutableMap<String, Int> = LinkedHashMap()

        // Initial timeRange mapping
        val timeRangeMap: MutableMap<String?, MutableMap<String?, Any?>?> = mutableMapOf(
            "Morning" to mutableMapOf("count" to 0, "score" to 0, "moods" to LinkedHashMap<String?, Boolean?>()),
            "Afternoon" to mutableMapOf("count" to 0, "score" to 0, "moods" to LinkedHashMap<String?, Boolean?>()),
            "Evening" to mutableMapOf("count" to 0, "score" to 0, "moods" to LinkedHashMap<String?, Boolean?>()),
            "Night" to mutableMapOf("count" to 0, "score" to 0, "moods" to LinkedHashMap<String?, Boolean?>())
        )

        var totalOverallMoodCount = 0
        var totalOverallTagCount = 0

        for (i in 0 until moodList.size()) {
            val map = moodList.getMap(i) ?: continue
            val date = map.getString("date") ?: continue
            val moodType = map.getString("moodType") ?: continue

            // Only entries from the current week feed the weekday, date, frequency, tag, total and
            // time-range figures. Entries from the previous week only add to average.lastWeek
            // below.
            if (completeWeekDates[date] == true) {
                val parsedDate = dateFormat.parse(date) ?: continue
                calendar.time = parsedDate
                // Calendar numbers Sunday as 1 and Monday as 2. After the shift, Monday is 1 and
                // Sunday is 7, so Sunday (1) becomes 7 and Monday (2) becomes 1.
                var dayKey = calendar.get(Calendar.DAY_OF_WEEK)

                // Changing the dayKey to be compatible with Iso
                if (dayKey == Calendar.SUNDAY) dayKey = 7
                else dayKey -= 1
                
                if (!weekdays.containsKey(dayKey.toString())) {
                    weekdays[dayKey.toString()] = mutableMapOf()
                }
                val moodsForDay = weekdays[dayKey.toString()]!!
                moodsForDay[moodType] = (moodsForDay[moodType] ?: 0) + 1

                // Update dates count
                if (!dates.containsKey(date)) {
                    dates[date] = mutableMapOf()
                }
                val countsForDate = dates[date]!!
                countsForDate[moodType] = (countsForDate[moodType] ?: 0) + 1

                // Update moodFreq
                moodFreq[moodType] = (moodFreq[moodType] ?: 0) + 1

                // Update scoreCurrWeek
                if(moodMap.hasKey(moodType)){
                    moodMap.getMap(moodType)?.let { moodItem ->
                        if (moodItem.hasKey("score")) {
                            val score = moodItem.getInt("score")
                            val currentWeek = average["currentWeek"]!!
                            currentWeek["total"] = (currentWeek["total"] ?: 0) + score
                            currentWeek["count"] = (currentWeek["count"] ?: 0) + 1
                        }
                    }
                }

                totalOverallMoodCount++
                // Logic for tags.

                if (map.hasKey("tags")) {
                    map.getArray("tags")?.let { tagArray ->
                        for (j in 0 until tagArray.size()) {
                            tagArray.getString(j)?.let { tag ->
                                tags[tag] = (tags[tag] ?: 0) + 1
                                totalOverallTagCount++
                            }
                        }
                    }
                }

                // Process timeRange data
                if (map.hasKey("time")) {
                    // This continue skips only the rest of this entry. Its date is in the current
                    // week, so the last-week check below could not match anyway.
                    val timeString = map.getString("time") ?: continue
                    // The first range that matches wins because of the break below. The break
                    // fires even when the mood has no score, so a later overlapping range is never
                    // tried.
                    for (j in 0 until timeConfig.size()) {
                        val range = timeConfig.getMap(j)
                        val startTime = range?.getString("startTime") ?: continue
                        val endTime = range.getString("endTime") ?: continue

                        if (isWithinRange(timeString, startTime, endTime)) {
                            val key = when (j) {
                                0 -> "Morning"
                                1 -> "Afternoon"
                                2 -> "Evening"
                                3 -> "Night"
                                else -> continue
                            }

                            if(moodMap.hasKey(moodType)){
                                moodMap.getMap(moodType)?.let { moodItem ->
                                    if (moodItem.hasKey("score")) {
                                        val score = moodItem.getInt("score")
                                        // The time-range count rises only for scored moods, so the
                                        // counts here can sum to less than totalCount.
                                        timeRangeMap[key]!!["count"] = timeRangeMap[key]!!["count"]!! as Int + 1
                                        (timeRangeMap[key]!!["moods"] as MutableMap<String, Boolean>)[score.toString()] = true
                                        timeRangeMap[key]!!["score"] = timeRangeMap[key]!!["score"]!! as Int + score
                                    }
                                }
                            }
                            break
                        }
                    }
                }
            }

            // Check and update last week's scores.
            if (lastWeekDates[date] == true) {
                if(moodMap.hasKey(moodType)){
                    moodMap.getMap(moodType)?.let { moodItem ->
                        if (moodItem.hasKey("score")) {
                            val score = moodItem.getInt("score")
                            val lastWeek = average["lastWeek"]!!
                            lastWeek["total"] = (lastWeek["total"] ?: 0) + score
                            lastWeek["count"] = (lastWeek["count"] ?: 0) + 1
                        }
                    }
                }
            }
        }

        // processing the moodFreq for calculation of the overall freq of the moods. [total, moodTypeFrequency]
        val convertedFreq: WritableArray = Arguments.createArray()
        // Lists only moods recorded this week whose settings carry a score, each with its color,
        // icon and count.
        for ((moodType, frequency) in moodFreq) {
            if (frequency > 0 && moodMap.hasKey(moodType) && moodMap.getMap(moodType)?.hasKey("score") == true) {
                moodMap.getMap(moodType)?.let { moodItem ->
                    val newEntry: WritableMap = Arguments.createMap()
                    newEntry.putInt("score", moodItem.getInt("score"))
                    newEntry.putString("color", moodItem.getString("color"))
                    newEntry.putInt("count", frequency)
                    newEntry.putString("icon", moodItem.getString("icon"))
                    convertedFreq.pushMap(newEntry)
                }
            }
        }

        // collecting the moods that are active or were recorded this week.
        val moodsMapping: WritableArray = Arguments.createArray()
        for (i in 0 until moodTypes.size()) {
            val moodObj = moodTypes.getMap(i)
            val moodIcon = moodObj?.getString("icon") ?: continue

            // The icon string is looked up in moodFreq as a mood name. A type is listed when it is
            // flagged active or when that name was recorded this week.
            if (moodObj.getBoolean("active") || (moodFreq[moodIcon] ?: 0) > 0) {
                moodsMapping.pushString(moodIcon)
            }
        }

        val wmDates: WritableMap = Arguments.createMap()
        // Walks all seven days in order, so trendData always has seven keys, with an empty string
        // for a day that has no entries.
        for (date in completeWeekDates.keys) {
            if (dates.containsKey(date)) {
                val data = dates[date]!!
                // Holds one score per distinct mood type of the day, not one per entry. The counts
                // only weight the average.
                val scores: MutableList<Int> = mutableListOf()
                var total = 0
                var totalCount = 0

                for ((mood, count) in data) {
                    if (moodMap.hasKey(mood)) {
                        moodMap.getMap(mood)?.let { moodItem ->
                            if (moodItem.hasKey("score")) {
                                val score = moodItem.getInt("score")
                                scores.add(score)
                                total += score * count
                                totalCount += count
                            }
                        }
                    }
                }

                // Example: moods with score 2 logged twice and score 9 once give 13 / 3 = 4.33,
                // truncated to 4. Between scores 2 and 9, the nearest is 2, so the day shows
                // "Sad". If none of the day's moods has a score, 0 / 0.0 is NaN, toInt gives 0,
                // the empty score list returns 0, and the lookup falls back to an empty string.
                val avgScore = (total.toDouble() / totalCount).toInt()
                val closestScore = getClosestScore(avgScore, scores)
                val maxMoodType = REV_MOOD_MASTER_LIST[closestScore] ?: ""
                wmDates.putString(date, maxMoodType)
            } else {
                wmDates.putString(date, "")
            }
        }

        // calculating the highest mood count of a single weekday.
        var maxWeekdayCount = 0
        for (dayData in weekdays.values) {
            val total = dayData.values.sum()
            maxWeekdayCount = if (total > maxWeekdayCount) total else maxWeekdayCount
        }

        // Return result
        val result = Arguments.createMap()

        // Overall mood counts for the week
        val combinedMap = Arguments.createMap()
        for ((key, value) in moodFreq) {
            combinedMap.putInt(key, value)
        }
        // Under the key "dates", this map carries the per-mood totals for the whole week, not
        // per-date data.
        result.putMap("dates", combinedMap)

        // Frequency per weekday
        val frequencyMap = Arguments.createMap()
        for ((day, counts) in weekdays) {
            val countsMap = Arguments.createMap()
            for ((word, count) in counts) {
                countsMap.putInt(word, count)
            }
            frequencyMap.putMap(day, countsMap)
        }
        result.putMap("weekdays", frequencyMap)

        val datesMap = Arguments.createMap()
        for ((date, counts) in dates) {
            val countsMap = Arguments.createMap()
            for ((word, count) in counts) {
                countsMap.putInt(word, count)
            }
            datesMap.putMap(date, countsMap)
        }
        // Per-date mood counts, limited to the dates that have entries. The full seven-day view is
        // in trendData.
        result.putMap("trend", datesMap)

        val averageMap = Arguments.createMap()
        for ((key, maps) in average) {
            val progressMap = Arguments.createMap()
            for ((progressKey, progressValue) in maps) {
                progressMap.putInt(progressKey, progressValue)
            }
            averageMap.putMap(key, progressMap)
        }
        result.putMap("average", averageMap)
        result.putArray("filteredMoods", convertedFreq)
        result.putInt("totalCount", totalOverallMoodCount)
        result.putArray("moods", moodsMapping)
        result.putMap("trendData", wmDates)
        result.putInt("max", maxWeekdayCount)

        val tagsMap = Arguments.createMap()
        for ((tag, count) in tags) {
            tagsMap.putInt(tag, count)
        }
        result.putMap("tags", tagsMap)
        result.putInt("tagsCount", totalOverallTagCount)

        // Convert timeRangeMap to WritableMap
        val timeRangeResult = Arguments.createMap()
        for ((key, value) in timeRangeMap) {
            val wmTimeRange = Arguments.createMap()
            // The non-null assertion holds because all four labels and their keys are created at
            // the start and are never removed.
            wmTimeRange.putInt("count", value!!["count"] as Int)
            wmTimeRange.putInt("score", value["score"] as Int)

            val wmMoods = Arguments.createMap()
            for (score in (value["moods"] as Map<String, Boolean>).keys) {
                wmMoods.putBoolean(score, true)
            }
            wmTimeRange.putMap("moods", wmMoods)
            timeRangeResult.putMap(key, wmTimeRange)
        }
        result.putMap("timeRange", timeRangeResult)

        return result
    }

    @ReactMethod
    fun calculateMoodWeekStatistics(
        moodList: ReadableArray,
        moodMap: ReadableMap,
        moodTypes: ReadableArray,
        timeConfig: ReadableArray,
        weekStart: String,
        weekEnd: String,
        promise: Promise
    ) {
        // The work runs on its own thread, so each call starts a new thread. Any exception,
        // including a date or time parse failure or a failed cast, rejects the promise with code
        // "ERROR".
        Thread {
            try {
                val result = processWeekStatistics(
                    moodList, moodMap, moodTypes, timeConfig, weekStart, weekEnd
                )
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("ERROR", "Failed to calculate mood week statistics: " + e.message, e)
            }
        }.start()
    }

    /**
     * Reduces the list to the element nearest the value. Example: value 5 with scores [3, 7, 6]
     * gives 3, then 7 (a tie at distance 2, and the higher score wins), then 6 (distance 1). An
     * empty list returns the value itself.
     */
    private fun getClosestScore(value: Int, scores: List<Int>): Int {
        if (scores.isEmpty()) return value // Return the value itself if the list is empty

        // On equal distance the higher score wins
        return scores.reduce { closest, current ->
            if (abs(value - current) < abs(value - closest) ||
                (abs(value - current) == abs(value - closest) && current > closest)) {
                current
            } else {
                closest
            }
        }
    }

    /**
     * Parses times as 12-hour text with an AM/PM marker. The start is inclusive and the end is
     * exclusive. Example: for the range 09:00 PM to 05:00 AM, the end is not after the start, so
     * the midnight-crossing branch applies. Then 11:30 PM and 03:00 AM match, while 12:00 PM does
     * not. When start equals end, the crossing branch accepts every time. A string that cannot be
     * parsed throws rather than returning false.
     */
    private fun isWithinRange(timeString: String, startTime: String, endTime: String): Boolean {
        val format = SimpleDateFormat("hh:mm a", Locale.US)

        // Parse time strings
        val timeStampDate = format.parse(timeString) ?: return false
        val startTimeStampDate = format.parse(startTime) ?: return false
        val endTimeStampDate = format.parse(endTime) ?: return false

        return if (endTimeStampDate.after(startTimeStampDate)) {
            // Standard case (no midnight crossover)
            (timeStampDate.after(startTimeStampDate) || timeStampDate == startTimeStampDate) &&
                    timeStampDate.before(endTimeStampDate)
        } else {
            // Crossover midnight
            (timeStampDate.after(startTimeStampDate) || timeStampDate == startTimeStampDate) ||
                    timeStampDate.before(endTimeStampDate)
        }
    }
}
