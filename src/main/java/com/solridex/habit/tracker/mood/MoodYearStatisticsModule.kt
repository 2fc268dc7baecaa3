/*
 * Computes a year of mood statistics for a React Native screen. The exported method passes the
 * JavaScript arguments to processYearStatistics on a new background thread, then resolves the
 * promise with the result or rejects it with the error. processYearStatistics first builds lookup
 * sets of date strings for the year starting at yearStart and for the year before it, plus twelve
 * month keys. It then makes one pass over the mood entries to fill counters, which are copied into
 * React Native maps and arrays at the end. Scores are read from moodMap by mood name, and
 * REV_MOOD_MASTER_LIST is used only to turn a chosen score back into a name.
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

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.abs

class MoodYearStatisticsModule(reactContext: ReactApplicationContext?) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * Maps a score from 1 to 10 back to its mood name; a score outside these keys finds no name,
     * and trendData then stores an empty string.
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
   * Returns the element of scores nearest to target, or target itself when the list is empty. For
   * example, target 6 with scores [5, 7] ties at distance 1 and yields 7, while target 6 with [2,
   * 8] yields 8.
   */
  private fun getClosestScore(target: Int, scores: List<Int>): Int {
    if (scores.isEmpty()) return target

    // On equal distance the higher score wins
    return scores.reduce { closest, score ->
      val currentDiff = abs(score - target)
      val closestDiff = abs(closest - target)
      when {
        currentDiff < closestDiff -> score
        currentDiff == closestDiff && score > closest -> score
        else -> closest
      }
    }
  }

  /**
   * All three times use the 12-hour US pattern, so only hour, minute and AM/PM are compared; the
   * start is inclusive and the end exclusive. With start 09:00 PM and end 06:00 AM, 11:30 PM and
   * 02:00 AM match but 06:00 AM does not; when start equals end, the wrapping branch accepts every
   * time.
   */
  private fun isWithinRange(time: String, start: String, end: String): Boolean {
    val format = SimpleDateFormat("hh:mm a", Locale.US)
    val currentTime = format.parse(time) ?: return false
    val startTime = format.parse(start) ?: return false
    val endTime = format.parse(end) ?: return false

    // A range whose end is not after its start wraps past midnight
    return if (endTime.after(startTime)) {
      (currentTime.after(startTime) || currentTime == startTime) && currentTime.before(endTime)
    } else {
      (currentTime.after(startTime) || currentTime == startTime) || currentTime.before(endTime)
    }
  }

  @ReactMethod
  fun calculateMoodYearStatistics(
    moodList: ReadableArray,
    moodMap: ReadableMap,
    moodTypes: ReadableArray,
    timeConfig: ReadableArray,
    yearStart: String,
    yearEnd: String,
    promise: Promise
  ) {
    // The work runs on its own thread so the pass over moodList does not block the bridge call;
    // any exception thrown there, including a ParseException from a date string, becomes a
    // rejection with code ERROR.
    val thread = Thread {
      try {
        promise.resolve(processYearStatistics(moodList, moodMap, moodTypes, timeConfig, yearStart, yearEnd))
      } catch (e: Exception) {
        promise.reject("ERROR", "Failed to calculate mood year statistics: ${e.message}", e)
      }
    }
    thread.start()
  }

  /**
   * Name under which JavaScript finds this module in NativeModules.
   */
  override fun getName(): String = "MoodYearStatisticsModule"

  fun processYearStatistics(
    moodList: ReadableArray,
    moodMap: ReadableMap,
    moodTypes: ReadableArray,
    timeConfig: ReadableArray,
    yearStart: String,
    yearEnd: String
  ): WritableMap {
    // Entry dates are matched by string lookup in calendarDates, so they must be formatted exactly
    // like this; 1/3/2024 would not match the generated key 01/03/2024.
    val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    // Keys such as 03 24 identify months in yearMonths, monthMoodCount and trendData.
    val displayFormat = SimpleDateFormat("MM yy", Locale.US)
    val calendar = Calendar.getInstance()

    val yearStartDate = dateFormat.parse(yearStart) ?: return Arguments.createMap().apply {
      putString("error", "Invalid yearStart date")
    }
    calendar.time = yearStartDate

    // Number of days in the current and the last year
    val currentYearDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR)
    // currentYearDays is the length of the calendar year containing yearStart, and lastYearDays is
    // that of the year before; for yearStart 01/01/2024 they are 366 and 365.
    val lastYearCalendar = calendar.clone() as Calendar
    lastYearCalendar.add(Calendar.YEAR, -1)
    val lastYearDays = lastYearCalendar.getActualMaximum(Calendar.DAY_OF_YEAR)

    // Generate calendar dates
    val calendarDates = mutableMapOf<String, Boolean>()
    val lastYearCalendarDates = mutableMapOf<String, Boolean>()
    val yearMonths = mutableMapOf<String, Boolean>()

    // The month loop advances calendar by twelve months, so calendar is set back to yearStart
    // before and after it.
    calendar.time = yearStartDate
    for (i in 0 until 12) {
      yearMonths[displayFormat.format(calendar.time)] = true
      calendar.add(Calendar.MONTH, 1)
    }

    calendar.time = yearStartDate
    lastYearCalendar.time = calendar.time
    lastYearCalendar.add(Calendar.YEAR, -1)

    // 366 iterations cover the longest year, and each calendar stops at its own year length, so a
    // 365-day year yields 365 keys while the other calendar may still advance.
    for (i in 0 until 366) {
      if (i < currentYearDays) {
        calendarDates[dateFormat.format(calendar.time)] = true
        calendar.add(Calendar.DAY_OF_YEAR, 1)
      }
      if (i < lastYearDays) {
        lastYearCalendarDates[dateFormat.format(lastYearCalendar.time)] = true
        lastYearCalendar.add(Calendar.DAY_OF_YEAR, 1)
      }
    }

    // Initialize data structures
    val filteredMoods = mutableMapOf(
      "Awful" to 0, "Sad" to 0, "Tired" to 0, "Stressed" to 0, "Sick" to 0,
      "Neutral" to 0, "Calm" to 0, "Smile" to 0, "Excited" to 0, "Awesome" to 0
    )

    // Both maps go from a weekday or month key to per-mood counts; an inner map is created only
    // when its first entry arrives, so none is empty.
    val weekdayTrackerCount = mutableMapOf<String, MutableMap<String, Int>>()
    val monthMoodCount = mutableMapOf<String, MutableMap<String, Int>>()
    // currentWeek sums the scores of every scored entry in the current-year date set, and lastWeek
    // those in the previous-year set; total divided by count gives the mean.
    val averageTrends = mutableMapOf(
      "currentWeek" to mutableMapOf("total" to 0, "count" to 0),
      "lastWeek" to mutableMapOf("total" to 0, "count" to 0)
    )
    val tags = mutableMapOf<String, Int>()
    // Each slot keeps an entry count, a score sum, and a map used as a set of the distinct scores
    // seen in that slot.
    val timeRange = mutableMapOf(
      "Morning" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>()),
      "Afternoon" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>()),
      "Evening" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>()),
      "Night" to mutableMapOf("count" to 0, "score" to 0, "moods" to mutableMapOf<String, Boolean>())
    )

    var totalCount = 0
    var tagsCount = 0
    val monthData = mutableMapOf<String, MutableList<String>>()

    // Process mood list data
    for (i in 0 until moodList.size()) {
      // An entry that lacks a map, a date string or a moodType string is skipped entirely.
      val entry = moodList.getMap(i) ?: continue
      val date = entry.getString("date") ?: continue
      val moodType = entry.getString("moodType") ?: continue

      // Current year processing
      if (calendarDates[date] == true) {
        // Only dates generated for the current year reach this point; parsing recovers the Date
        // used for the weekday and month keys.
        val entryDate = dateFormat.parse(date) ?: continue
        calendar.time = entryDate

        // Calendar numbers Sunday as 1 through Saturday as 7; this maps Monday to 1 through
        // Saturday to 6, and Sunday to 7.
        val weekday = when (calendar.get(Calendar.DAY_OF_WEEK)) {
          Calendar.SUNDAY -> "7"
          else -> (calendar.get(Calendar.DAY_OF_WEEK) - 1).toString()
        }

        // Weekday tracking
        if (!weekdayTrackerCount.containsKey(weekday)) {
          weekdayTrackerCount[weekday] = mutableMapOf()
        }
        weekdayTrackerCount[weekday]!![moodType] = (weekdayTrackerCount[weekday]!![moodType] ?: 0) + 1

        // Month tracking
        val monthYear = displayFormat.format(entryDate)
        if (!monthMoodCount.containsKey(monthYear)) {
          monthMoodCount[monthYear] = mutableMapOf()
        }
        monthMoodCount[monthYear]!![moodType] = (monthMoodCount[monthYear]!![moodType] ?: 0) + 1

        // Filtered moods
        filteredMoods[moodType] = (filteredMoods[moodType] ?: 0) + 1

        // Score calculation for current week
        if (moodMap.hasKey(moodType)) {
          // A mood without a score in moodMap is still counted above but adds nothing to the
          // average.
          val moodData = moodMap.getMap(moodType)
          if (moodData?.hasKey("score") == true) {
            val score = moodData.getInt("score")
            averageTrends["currentWeek"]!!["total"] = averageTrends["currentWeek"]!!["total"]!! + score
            averageTrends["currentWeek"]!!["count"] = averageTrends["currentWeek"]!!["count"]!! + 1
          }
        }

        // Month data
        if (!monthData.containsKey(date)) {
          // Every mood type for a date is kept in entry order, with repeats when one day has
          // several entries.
          monthData[date] = mutableListOf()
        }
        monthData[date]!!.add(moodType)

        totalCount++

        // Tags processing
        if (entry.hasKey("tags")) {
          // Each non-null tag string counts once, so a tag repeated within one entry counts twice,
          // and tagsCount totals all occurrences.
          val tagList = entry.getArray("tags")
          tagList?.let {
            for (j in 0 until it.size()) {
              val tag = it.getString(j) ?: continue
              tags[tag] = (tags[tag] ?: 0) + 1
              tagsCount++
            }
          }
        }

        // Time range processing
        if (entry.hasKey("time")) {
          // A null time skips the rest of this entry's loop body, including the previous-year
          // check below.
          val entryTime = entry.getString("time") ?: continue
          // Slots are tested in timeConfig order, and the first match among indexes 0 to 3 is
          // used; a match at a later index reaches continue, so the search goes on.
          for (j in 0 until timeConfig.size()) {
            val timeSlot = timeConfig.getMap(j) ?: continue
            val startTime = timeSlot.getString("startTime") ?: continue
            val endTime = timeSlot.getString("endTime") ?: continue

            if (isWithinRange(entryTime, startTime, endTime)) {
              val timeSlotKey = when (j) {
                0 -> "Morning"
                1 -> "Afternoon"
                2 -> "Evening"
                3 -> "Night"
                else -> continue
              }

              if (moodMap.hasKey(moodType)) {
                val moodData = moodMap.getMap(moodType)
                if (moodData?.hasKey("score") == true) {
                  val score = moodData.getInt("score")
                  // The score string is stored as a key, so moods records which scores occurred in
                  // the slot, not how often.
                  timeRange[timeSlotKey]!!["count"] = timeRange[timeSlotKey]!!["count"] as Int + 1
                  (timeRange[timeSlotKey]!!["moods"] as MutableMap<String, Boolean>)[score.toString()] = true
                  timeRange[timeSlotKey]!!["score"] = timeRange[timeSlotKey]!!["score"] as Int + score
                }
              }
              // Stopping at the first matching slot means overlapping ranges never count one entry
              // twice.
              break
            }
          }
        }
      }

      // Last year processing
      if (lastYearCalendarDates[date] == true && moodMap.hasKey(moodType)) {
        // Previous-year entries feed only the lastWeek sums and no other counter.
        val moodData = moodMap.getMap(moodType)
        if (moodData?.hasKey("score") == true) {
          val score = moodData.getInt("score")
          averageTrends["lastWeek"]!!["total"] = averageTrends["lastWeek"]!!["total"]!! + score
          averageTrends["lastWeek"]!!["count"] = averageTrends["lastWeek"]!!["count"]!! + 1
        }
      }
    }

    // Process filtered moods for frontend
    val filteredMoodsArray = Arguments.createArray()
    // Only moods with at least one current-year entry and a score in moodMap are sent; their
    // colour and icon come from moodMap.
    for ((mood, count) in filteredMoods) {
      if (count > 0 && moodMap.hasKey(mood)) {
        val moodData = moodMap.getMap(mood)
        if (moodData?.hasKey("score") == true) {
          val moodObj = Arguments.createMap()
          moodObj.putInt("score", moodData.getInt("score"))
          moodObj.putString("color", moodData.getString("color"))
          moodObj.putInt("count", count)
          moodObj.putString("icon", moodData.getString("icon"))
          filteredMoodsArray.pushMap(moodObj)
        }
      }
    }

    // Process moods array for frontend
    val moodsArray = Arguments.createArray()
    // A mood type is listed when it is marked active or when its icon names a mood with a
    // current-year count; filteredMoods is keyed by mood name, so the count applies only when icon
    // holds that name.
    for (i in 0 until moodTypes.size()) {
      val moodType = moodTypes.getMap(i)
      if (moodType != null) {
        val icon = moodType.getString("icon")
        if (icon != null) {
          val active = moodType.getBoolean("active")
          if (active || (filteredMoods[icon] ?: 0) > 0) {
            moodsArray.pushString(icon)
          }
        }
      }
    }

    // Process trendData
    val trendData = Arguments.createMap()
    // Months are visited in yearMonths insertion order, which is the twelve months from yearStart.
    for (date in yearMonths.keys) {
      if (monthMoodCount.containsKey(date)) {
        val monthItemCount = monthMoodCount[date]!!
        val dateScoresArray = mutableListOf<Int>()
        var totalItems = 0
        var totalScore = 0

        for ((item, count) in monthItemCount) {
          if (moodMap.hasKey(item)) {
            val moodData = moodMap.getMap(item)
            if (moodData?.hasKey("score") == true) {
              val score = moodData.getInt("score")
              dateScoresArray.add(score)
              totalItems += count
              totalScore += score * count
            }
          }
        }

        // The weighted mean is truncated and then snapped to a score seen that month. Sad 2 once
        // and Smile 8 twice give 18 / 3 = 6, and 8 is nearer than 2, so the month is Smile. If no
        // mood that month has a score, 0 / 0 is NaN, toInt gives 0, the empty list returns 0, and
        // the month gets an empty string.
        val average = totalScore.toDouble() / totalItems
        val avgScore = getClosestScore(average.toInt(), dateScoresArray)
        trendData.putString(date, REV_MOOD_MASTER_LIST[avgScore] ?: "")
      } else {
        trendData.putString(date, "")
      }
    }

    // Find max count for weekdayTrackerCount
    var max = 0
    // max is the largest single mood count on any weekday; it is 5 when Mondays hold Calm 5 and
    // Sad 2, and it stays 0 when there are no current-year entries.
    for (weeklyData in weekdayTrackerCount.values) {
      val weeklyMax = weeklyData.values.max()
      if (weeklyMax > max) {
        max = weeklyMax
      }
    }

    // Create result map
    return Arguments.createMap().apply {
      // dates: filteredMoods
      val datesMap = Arguments.createMap()
      // filteredMoods starts with all ten names at zero, so dates always carries those keys plus
      // any other moodType seen.
      for ((mood, count) in filteredMoods) {
        datesMap.putInt(mood, count)
      }
      putMap("dates", datesMap)

      // weekdays: weekdayTrackerCount
      val weekdaysMap = Arguments.createMap()
      for ((weekday, moods) in weekdayTrackerCount) {
        // Inside this loop, the local moodMap shadows the parameter of the same name.
        val moodMap = Arguments.createMap()
        for ((mood, count) in moods) {
          moodMap.putInt(mood, count)
        }
        weekdaysMap.putMap(weekday, moodMap)
      }
      putMap("weekdays", weekdaysMap)

      // trend: monthMoodCount
      val trendMap = Arguments.createMap()
      for ((month, moods) in monthMoodCount) {
        val moodMap = Arguments.createMap()
        for ((mood, count) in moods) {
          moodMap.putInt(mood, count)
        }
        trendMap.putMap(month, moodMap)
      }
      putMap("trend", trendMap)

      // average: averageTrends
      val averageMap = Arguments.createMap()
      // Totals and counts are sent separately, and the caller divides them to get each average.
      for ((period, data) in averageTrends) {
        val periodMap = Arguments.createMap()
        for ((key, value) in data) {
          periodMap.putInt(key, value)
        }
        averageMap.putMap(period, periodMap)
      }
      putMap("average", averageMap)

      // averageMoodMonthData: mood types per date
      val averageMoodMonthDataMap = Arguments.createMap()
      for ((date, month) in monthData) {
        val monthArray = Arguments.createArray()
        for (item in month) {
          monthArray.pushString(item)
        }
        averageMoodMonthDataMap.putArray(date, monthArray)
      }
      putMap("averageMoodMonthData", averageMoodMonthDataMap)

      // filteredMoods
      putArray("filteredMoods", filteredMoodsArray)

      // totalCount
      putInt("totalCount", totalCount)

      // moods: active moods
      putArray("moods", moodsArray)

      // trendData: closest mood per month
      putMap("trendData", trendData)

      // max: max weekdayTrackerCount
      putInt("max", max)

      // tags: tags
      val tagsMap = Arguments.createMap()
      for ((tag, count) in tags) {
        tagsMap.putInt(tag, count)
      }
      putMap("tags", tagsMap)

      // tagsCount
      putInt("tagsCount", tagsCount)

      // timeRange: timeRange
      val timeRangeMap = Arguments.createMap()
      // The set of scores becomes a map from each score string to true.
      for ((timeLabel, slot) in timeRange) {
        val slotMap = Arguments.createMap()
        slotMap.putInt("count", slot["count"] as Int)
        slotMap.putInt("score", slot["score"] as Int)
        val moodsMap = Arguments.createMap()
        for ((score, _) in (slot["moods"] as Map<String, Boolean>)) {
          moodsMap.putBoolean(score, true)
        }
        slotMap.putMap("moods", moodsMap)
        timeRangeMap.putMap(timeLabel, slotMap)
      }
      putMap("timeRange", timeRangeMap)
    }
  }
}
