/*
 * Computes all-time mood statistics for a React Native caller: each mood entry is tallied by mood
 * type, weekday, year, tag and configured time-of-day range, and the tallies are packed into one
 * WritableMap. calculateMoodAllTimeStatistics is the bridge entry point; it runs
 * processAllTimeStatistics on a fresh thread and settles the promise with its map or an error.
 * processAllTimeStatistics makes one pass over the entries and calls isWithinRange to place each
 * timed entry in a range. It then derives a trend mood for each year through getClosestScore and
 * REV_MOOD_MASTER_LIST. Scores come from the caller's moodMap, keyed by mood type name, and no
 * state is kept between calls.
 */
package com.solridex.habit.tracker.mood

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class MoodAllTimeStatisticsModule(reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Supplies the name the JavaScript side uses to look this module up.
     */
    override fun getName(): String {
        return "MoodAllTimeStatisticsModule"
    }

    companion object {
        /**
         * Maps a numeric score from 1 to 10 back to a mood name; it turns a year's snapped average
         * score into a trend mood, so a score outside 1..10 yields no name.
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
         * Inverse of REV_MOOD_MASTER_LIST: the same ten names keyed to the same numbers.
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
     * Returns the entry of scores nearest to total, or total itself when scores is empty. For
     * total 5 and scores [4, 6] both differ by 1, so the tie rule picks 6; for total 3 and [2, 7]
     * the result is 2.
     */
    private fun getClosestScore(total: Int, scores: List<Int>): Int {
        if(scores.isEmpty()) {
            return total
        }

        // Find closest value in scores array to total; ties go to the larger score
        return scores.reduce { acc, curr ->
            val accDiff = kotlin.math.abs(acc - total)
            val currDiff = kotlin.math.abs(curr - total)
            when {
                accDiff == currDiff -> if (curr <= acc) acc else curr
                accDiff < currDiff -> acc
                else -> curr
            }
        }
    }

    /**
     * Entry point from JavaScript. The work runs on a new thread for each call so the bridge call
     * returns at once, and the promise is settled from that thread.
     */
    @ReactMethod
    fun calculateMoodAllTimeStatistics(
        moodList: ReadableArray,
        moodMap: ReadableMap,
        moodTypes: ReadableArray,
        timeConfig: ReadableArray,
        promise: Promise
    ) {
        Thread {
            try {
                val result = processAllTimeStatistics(moodList, moodMap, moodTypes, timeConfig)
                promise.resolve(result)
            } catch (e: Exception) {
                // Any exception from processing, including a date or time string that fails to
                // parse, rejects the promise with code ERROR instead of escaping the thread.
                promise.reject("ERROR", "Failed to calculate mood all-time statistics: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Compares clock times only, written like 07:30 PM and parsed in the US locale; start is
     * inclusive and end exclusive. An unparseable string makes SimpleDateFormat.parse throw
     * ParseException rather than return false.
     */
    private fun isWithinRange(time: String, startTime: String, endTime: String): Boolean {
        val format = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.US)
        val timeDate = format.parse(time) ?: return false
        val startDate = format.parse(startTime) ?: return false
        val endDate = format.parse(endTime) ?: return false

        // When end is not after start, including equal times, the range is read as wrapping past
        // midnight: 10:00 PM to 06:00 AM accepts 11:30 PM and 05:00 AM but not 07:00 AM, and equal
        // start and end accept every time.
        return if (endDate.after(startDate)) {
            // Normal range case (e.g., 7:00 PM to 11:59 PM)
            (timeDate.after(startDate) || timeDate == startDate) && timeDate.before(endDate)
        } else {
            // Range crossing midnight
            timeDate.after(startDate) || timeDate == startDate || timeDate.before(endDate)
        }
    }

    /**
     * Makes a single pass over moodList that builds every tally, then converts the Kotlin maps
     * into React Native maps and arrays under the keys dates, weekdays, trend, average,
     * filteredMoods, totalCount, moods, trendData, max, tags, tagsCount and timeRange. Each entry
     * needs a date in dd/MM/yyyy form and a moodType, and an entry missing either is skipped
     * entirely.
     */
    fun processAllTimeStatistics(
        moodList: ReadableArray,
        moodMap: ReadableMap,
        moodTypes: ReadableArray,
        timeConfig: ReadableArray
    ): WritableMap {
        // Initialize counters
        val dateFormat = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
        // The formatter and calendar are created per call, so concurrent calls on separate threads
        // never share a SimpleDateFormat or Calendar instance.
        val calendar = java.util.Calendar.getInstance()
        // Seeded with the ten known names so dates always reports them, zero or not; a moodType
        // outside this set gets its own key when first seen.
        val relevantDates = mutableMapOf<String, Int>(
            "Awful" to 0,
            "Sad" to 0,
            "Tired" to 0,
            "Stressed" to 0,
            "Sick" to 0,
            "Neutral" to 0,
            "Calm" to 0,
            "Smile" to 0,
            "Excited" to 0,
            "Awesome" to 0
        )
        // Weekday key 1..7 mapped to per-mood-type counts; a key appears only for days that have
        // entries.
        val weekdays = mutableMapOf<String, MutableMap<String, Int>>()
        // Year string mapped to per-mood-type counts; it feeds both the trend output and
        // trendData.
        val trend = mutableMapOf<String, MutableMap<String, Int>>()
        // Only currentWeek is added to in the loop, and it sums every scored entry regardless of
        // date; lastWeek is returned with its initial zeros.
        val average = mutableMapOf<String, MutableMap<String, Int>>(
            "currentWeek" to mutableMapOf("total" to 0, "count" to 0),
            "lastWeek" to mutableMapOf("total" to 0, "count" to 0)
        )
        var totalCount = 0
        // Tag name mapped to occurrence count; tagsCount is the sum over all tags, so a tag
        // repeated on one entry counts twice.
        val allTags = mutableMapOf<String, Int>()
        var tagsCount = 0
        // Define time range keys
        val timeRangeKeys = listOf("Morning", "Afternoon", "Evening", "Night")
        // Each range keeps an entry count, a score sum and the set of distinct scores seen, stored
        // as string keys mapped to true.
        val timeRangeData = mutableMapOf<String, MutableMap<String, Any>>()
        
        timeRangeKeys.forEachIndexed { index, key ->
            timeRangeData[key] = mutableMapOf(
                "count" to 0,
                "score" to 0,
                "moods" to mutableMapOf<String, Boolean>()
            )
        }

        // Process all moods from main array
        for (moodIndex in 0 until moodList.size()) {
            val mood = moodList.getMap(moodIndex) ?: continue
            val date = mood.getString("date") ?: continue
            val moodType = mood.getString("moodType") ?: continue

            relevantDates[moodType] = (relevantDates[moodType] ?: 0) + 1

            // Parse date using dateFormat
            val parsedDate = dateFormat.parse(date) ?: continue
            // The parse above throws ParseException on an unreadable date rather than returning
            // null, so one bad date rejects the whole call.
            calendar.time = parsedDate
            
            // Weekday logic (1 = Monday, 7 = Sunday)
            val dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK)
            // Calendar numbers Sunday 1 through Saturday 7; this shifts to Monday 1 through Sunday
            // 7, so Monday's 2 becomes 1 and Sunday's 1 becomes 7.
            val weekdayKey = (if (dayOfWeek == java.util.Calendar.SUNDAY) 7 else dayOfWeek - 1).toString()

            if (!weekdays.containsKey(weekdayKey)) {
                weekdays[weekdayKey] = mutableMapOf()
            }
            weekdays[weekdayKey]!![moodType] = (weekdays[weekdayKey]!![moodType] ?: 0) + 1

            // Get year from parsed date
            val year = calendar.get(java.util.Calendar.YEAR).toString()
            if (!trend.containsKey(year)) {
                trend[year] = mutableMapOf()
            }
            trend[year]!![moodType] = (trend[year]!![moodType] ?: 0) + 1

            // Accumulate the average score
            if (moodMap.hasKey(moodType)) {
                // The score comes from moodMap, not from MOOD_SCORES; a type with no score entry
                // still counts in totalCount but adds nothing to the average.
                val moodData = moodMap.getMap(moodType)
                if (moodData?.hasKey("score") == true) {
                    val score = moodData.getInt("score")
                    average["currentWeek"]!!["total"] = average["currentWeek"]!!["total"]!! + score
                    average["currentWeek"]!!["count"] = average["currentWeek"]!!["count"]!! + 1
                }
            }
            // Counts every entry that got past date parsing, scored or not.
            totalCount++

            // Collect tags and increment count
            if (mood.hasKey("tags")) {
                val tagsArray = mood.getArray("tags")
                if (tagsArray != null) {
                    val tagsLength = tagsArray.size()

                    for (i in 0 until tagsLength) {
                        // Null tag elements are skipped and not counted.
                        val tag = tagsArray.getString(i) ?: continue
                        allTags[tag] = (allTags[tag] ?: 0) + 1
                        tagsCount++
                    }
                }
            }
            
            // Process time range data if time exists
            if (mood.hasKey("time")) {
                val time = mood.getString("time")
                if (time != null) {
                    // Ranges are tried in order and the first match wins through the break below;
                    // position, not content, decides the label, so index 0 is always Morning.
                    for (index in 0 until timeConfig.size()) {
                        val timeRangeItem = timeConfig.getMap(index) ?: continue
                        val startTime = timeRangeItem.getString("startTime") ?: continue
                        val endTime = timeRangeItem.getString("endTime") ?: continue

                        if (isWithinRange(time, startTime, endTime)) {
                            // A match at index 4 or later continues the loop to the remaining
                            // ranges instead of being labelled.
                            val timeRangeKey = when (index) {
                                0 -> "Morning"
                                1 -> "Afternoon"
                                2 -> "Evening"
                                3 -> "Night"
                                else -> continue
                            }

                            // The break runs even when the type has no score, so such an entry is
                            // claimed by the first matching range but adds nothing to it.
                            if (moodMap.hasKey(moodType)) {
                                val moodData = moodMap.getMap(moodType)
                                if (moodData?.hasKey("score") == true) {
                                    val score = moodData.getInt("score")
                                    val trItem = timeRangeData[timeRangeKey]!!
                                    
                                    // count and score move together, so score divided by count
                                    // gives the range's average; the moods map records each
                                    // distinct score once.
                                    trItem["count"] = (trItem["count"] as Int) + 1
                                    (trItem["moods"] as MutableMap<String, Boolean>)[score.toString()] = true
                                    trItem["score"] = (trItem["score"] as Int) + score
                                }
                            }

                            break
                        }
                    }
                }
            }
            
        }

        // Create filtered moods array
        val filteredArray = Arguments.createArray()
        // Walks relevantDates in insertion order, the ten seeded names first, and emits one object
        // per type that was seen and has a score in moodMap.
        relevantDates.forEach { (type, count) ->
            if (count > 0 && moodMap.hasKey(type) && moodMap.getMap(type)?.hasKey("score") == true) {
                val moodType = moodMap.getMap(type) ?: return@forEach
                val obj = Arguments.createMap().apply {
                    putInt("score", moodType.getInt("score"))
                    putString("color", moodType.getString("color"))
                    putInt("count", count)
                    putString("icon", moodType.getString("icon"))
                }
                filteredArray.pushMap(obj)
            }
        }
        
        // Create moods array
        val moodsArray = Arguments.createArray()
        // The icon field of each moodTypes entry is used as the mood type name; a type is listed
        // if it is marked active or occurs at least once.
        for (i in 0 until moodTypes.size()) {
            val moodItem = moodTypes.getMap(i)
            val key = moodItem?.getString("icon")?:continue
            val active = moodItem.getBoolean("active")
            
            if (active || (relevantDates[key] ?: 0) > 0) {
                moodsArray.pushString(key)
            }
        }
        
        // Calculate final trend data
        val trendDataObj = Arguments.createMap()
        // For each year, weights each type's score by its count, truncates the mean to an integer
        // and snaps it to the nearest score that occurred that year. Sad with score 2 three times
        // and Calm with score 7 once give 13 / 4 = 3.25, truncated to 3; the nearest of [2, 7] is
        // 2, so the year maps to Sad.
        trend.forEach { (key, moodCounts) ->
            var totalAverage = 0
            // Local to this year, separate from the outer totalCount reported in the result.
            var totalCount = 0
            val moodArray = java.util.ArrayList<Int>()

            moodCounts.forEach { (type, count) ->
                if (moodMap.hasKey(type)) {
                    val moodType = moodMap.getMap(type) ?: return@forEach

                    if (moodType.hasKey("score")) {
                        val score = moodType.getInt("score")
                        totalCount += count
                        totalAverage += score * count
                        moodArray.add(score)
                    }
                }

            }
            // If no type in the year has a score, 0.0 / 0.0 is NaN, which toInt turns into 0;
            // getClosestScore then returns 0, which has no name, so the year maps to an empty
            // string.
            val t = (totalAverage.toDouble() / totalCount.toDouble()).toInt()
            val closest = getClosestScore(t, moodArray)
            val trendMood = REV_MOOD_MASTER_LIST[closest] ?: ""
            trendDataObj.putString(key, trendMood)
        }

        // Calculate max count from weekdays
        var max = 0
        // max is the largest total entry count on any single weekday across all mood types, and
        // stays 0 when there are no entries.
        weekdays.values.forEach { day ->
            val dayTotal = day.values.sum()
            if (dayTotal > max) {
                max = dayTotal
            }
        }

        // Create final WritableMap
        val resultMap = Arguments.createMap()
        
        // Add dates map
        val datesMap = Arguments.createMap().apply {
            relevantDates.forEach { (key, value) ->
                putInt(key, value)
            }
        }
        resultMap.putMap("dates", datesMap)
        
        // Add weekdays map
        val weekdaysMap = Arguments.createMap().apply {
            weekdays.forEach { (dayKey, moodCounts) ->
                val dayMap = Arguments.createMap()
                moodCounts.forEach { (moodKey, count) ->
                    dayMap.putInt(moodKey, count)
                }
                putMap(dayKey, dayMap)
            }
        }
        resultMap.putMap("weekdays", weekdaysMap)
        
        // Add trend map
        val trendMap = Arguments.createMap().apply {
            // The same per-year counts used for trendData, exposed raw.
            trend.forEach { (yearKey, moodCounts) ->
                val yearMap = Arguments.createMap()
                moodCounts.forEach { (moodKey, count) ->
                    yearMap.putInt(moodKey, count)
                }
                putMap(yearKey, yearMap)
            }
        }
        resultMap.putMap("trend", trendMap)
        
        // Add average map
        val averageMap = Arguments.createMap().apply {
            average.forEach { (weekKey, values) ->
                val weekMap = Arguments.createMap()
                values.forEach { (key, value) ->
                    weekMap.putInt(key, value)
                }
                putMap(weekKey, weekMap)
            }
        }
        resultMap.putMap("average", averageMap)
        
        // Add filtered array and total count
        resultMap.putArray("filteredMoods", filteredArray)
        // This is the outer totalCount, not the per-year one from the trend loop.
        resultMap.putInt("totalCount", totalCount)
        resultMap.putArray("moods", moodsArray)
        resultMap.putMap("trendData", trendDataObj)
        resultMap.putInt("max", max)
        
        // Add all tags map
        val allTagsMap = Arguments.createMap().apply {
            allTags.forEach { (key, value) ->
                putInt(key, value)
            }
        }
        resultMap.putMap("tags", allTagsMap)
        resultMap.putInt("tagsCount", tagsCount)
        
        // Add time range data
        val timeRangeMap = Arguments.createMap().apply {
            // All four ranges are emitted even when empty, with count and score 0 and an empty
            // moods map.
            timeRangeData.forEach { (key, data) ->
                val trMap = Arguments.createMap()
                trMap.putInt("count", data["count"] as Int)
                trMap.putInt("score", data["score"] as Int)
                val moodsMap = Arguments.createMap()
                (data["moods"] as Map<String, Boolean>).forEach { (moodKey, _) ->
                    moodsMap.putBoolean(moodKey, true)
                }
                trMap.putMap("moods", moodsMap)
                putMap(key, trMap)
            }
        }
        resultMap.putMap("timeRange", timeRangeMap)

        return resultMap
    }
}
