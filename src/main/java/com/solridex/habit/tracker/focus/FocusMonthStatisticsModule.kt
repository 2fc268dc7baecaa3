/*
 * Computes a month of focus-timer statistics from a list of session maps and returns them to React
 * Native as one nested bridge map. calculateMonthStatistics moves the work to a background thread.
 * There, processMonthStatistics makes one pass over the sessions. It filters them by selected
 * session type and tag, then buckets durations by local day, weekday, week start and tag, for both
 * the requested month and the month-long span before it. After the loop it derives totals, rates
 * and a trend direction, and calculateStreakData adds workday goal counts taken from an unfiltered
 * per-day focus total.
 */
package com.solridex.habit.tracker.focus

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Keeps no state between calls: each call builds its own formatters, Calendar instances and maps,
 * so calls running on separate threads share only the read-only type table.
 */
class FocusMonthStatisticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

	/**
	 * JavaScript finds the module under this name, so changing it breaks the lookup on the JS
	 * side.
	 */
	override fun getName(): String = "FocusMonthStatisticsModule"

	/**
	 * monthStart and monthEnd must be yyyy-MM-dd strings, and firstDayOfWeek and restDays use 0
	 * for Sunday through 6 for Saturday. tagId may be null, "all", "uncategorized" or a tag id.
	 * The method returns at once and the promise settles later.
	 */
	@ReactMethod
	fun calculateMonthStatistics(
		sessions: ReadableArray,
		selectedSessionTypes: ReadableArray,
		tagId: String?,
		monthStart: String,
		monthEnd: String,
		firstDayOfWeek: Int,
		totalDays: Int,
		restDays: ReadableArray,
		promise: Promise
	) {
		// A fresh thread keeps the calling bridge thread free while the sessions are scanned; the
		// promise is settled from this thread.
		Thread {
			try {
				val result = processMonthStatistics(
					sessions,
					selectedSessionTypes,
					tagId,
					monthStart,
					monthEnd,
					firstDayOfWeek,
					totalDays,
					restDays
				)
				promise.resolve(result)
			} catch (e: Exception) {
				// Any exception during processing rejects with code ERROR and the exception's
				// message appended, including the ParseException thrown for an unreadable
				// monthStart or monthEnd.
				promise.reject("ERROR", "Failed to calculate focus month statistics: ${e.message}", e)
			}
		}.start()
	}

	/**
	 * Each session goes through these steps in order. It is added to the streak totals if it is a
	 * completed focus session. It is dropped unless its type and tag pass the filters. It is then
	 * added to the current-month buckets, the previous-window buckets, or neither, depending on
	 * where its start time falls.
	 */
	private fun processMonthStatistics(
		sessions: ReadableArray,
		selectedSessionTypes: ReadableArray,
		tagId: String?,
		monthStart: String,
		monthEnd: String,
		firstDayOfWeek: Int,
		totalDays: Int,
		restDays: ReadableArray
	): WritableMap {
		// This formatter uses the default time zone, so every dateKey names a local calendar day
		// even though start times are parsed as UTC instants.
		val datePattern = "yyyy-MM-dd"
		val dateFormat = SimpleDateFormat(datePattern, Locale.getDefault())
		val calendar = Calendar.getInstance()

		// Dual date format parsers for flexible timestamp parsing
		val timestampFormatWithMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
			// The trailing Z is matched only as a literal character, so the zone must be forced to
			// UTC here; otherwise the time would be read as device-local.
			timeZone = TimeZone.getTimeZone("UTC")
		}
		val timestampFormatWithoutMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
			timeZone = TimeZone.getTimeZone("UTC")
		}

		// Parse dates
		val startDate = dateFormat.parse(monthStart) ?: return Arguments.createMap().apply {
			// DateFormat.parse throws on text it cannot read, so this error map is returned only
			// when parse yields null.
			putString("error", "Invalid date format")
		}
		val endDate = dateFormat.parse(monthEnd) ?: return Arguments.createMap().apply {
			putString("error", "Invalid date format")
		}

		// Get actual end of month (including full last day)
		calendar.time = endDate
		// endDate parses to local midnight; moving it to 23:59:59.999 makes the inclusive upper
		// bound cover every session that starts on the last day.
		calendar.set(Calendar.HOUR_OF_DAY, 23)
		calendar.set(Calendar.MINUTE, 59)
		calendar.set(Calendar.SECOND, 59)
		calendar.set(Calendar.MILLISECOND, 999)
		val endOfMonth = calendar.time

		// Get current month's actual days (for calculations)
		calendar.time = endDate
		// Day of month of monthEnd, e.g. 30 when monthEnd is the last day of a 30-day month; it is
		// used only as the divisor for activeDaysRate.
		val currentMonthActualDays = calendar.get(Calendar.DAY_OF_MONTH)

		// Calculate previous month date range
		calendar.time = startDate
		// The previous window starts one calendar month before monthStart, so a monthStart on the
		// 1st gives the 1st of the prior month.
		calendar.add(Calendar.MONTH, -1)
		val prevMonthStart = calendar.time

		calendar.time = startDate
		// The previous window ends at 23:59:59.999 on the day before monthStart, so it never
		// overlaps the current window and no session is counted in both.
		calendar.add(Calendar.DAY_OF_YEAR, -1)
		calendar.set(Calendar.HOUR_OF_DAY, 23)
		calendar.set(Calendar.MINUTE, 59)
		calendar.set(Calendar.SECOND, 59)
		calendar.set(Calendar.MILLISECOND, 999)
		val prevMonthEnd = calendar.time

		// Convert session types to set for faster lookup
		val selectedTypes = buildSet {
			for (i in 0 until selectedSessionTypes.size()) {
				val typeStr = selectedSessionTypes.getString(i)
				// Names missing from FOCUS_SESSION_TYPE are dropped silently, so an empty or
				// unknown selection leaves the set empty and every session is skipped after the
				// streak step.
				FOCUS_SESSION_TYPE[typeStr]?.let { add(it) }
			}
		}

		// Initialize data structures
		val categoryData = mutableMapOf<String, Int>()
		// Keyed by local yyyy-MM-dd within the current month. An entry is created when the first
		// session that passes the filters lands on that day, and it holds per-type time plus a
		// session count.
		val dailyData = mutableMapOf<String, MutableMap<String, Int>>()
		// Holds focus time only, keyed by the date of the week's first day from getFirstDayOfWeek;
		// a key can fall in the previous month.
		val weeklyData = mutableMapOf<String, Int>()
		// Per day: all sessions, the completed ones, and the perfect ones, which are completed and
		// not interrupted.
		val qualityData = mutableMapOf<String, MutableMap<String, Int>>()
		// Indexed 0 = Sunday to 6 = Saturday to match DAY_OF_WEEK - 1 below; filled in advance so
		// all seven keys appear in the output even with zero time.
		val weekdayData = mutableMapOf<Int, Int>().apply {
			for (i in 0..6) {
				put(i, 0)
			}
		}
		// Per-day time buckets for the previous window; unlike dailyData, there is no session
		// count.
		val prevDailyData = mutableMapOf<String, MutableMap<String, Int>>()

		val weekdayBreakdownData = mutableMapOf<Int, MutableMap<String, Int>>().apply {
			for (i in 0..6) {
				put(i, mutableMapOf("focus" to 0, "shortBreak" to 0, "longBreak" to 0))
			}
		}
		// Filled only from previous-window sessions with the same weekday indexing, so it lines up
		// key for key with weekdayBreakdownData.
		val prevWeekdayBreakdownData = mutableMapOf<Int, MutableMap<String, Int>>().apply {
			for (i in 0..6) {
				put(i, mutableMapOf("focus" to 0, "shortBreak" to 0, "longBreak" to 0))
			}
		}

		// For streak calculation: track daily total time regardless of filters
		val streakDailyData = mutableMapOf<String, Int>()

		// Summary statistics
		var totalFocusTime = 0
		// The prev totals feed only the trend comparison and are not returned on their own.
		var prevFocusTime = 0
		var totalShortBreakTime = 0
		var prevShortBreakTime = 0
		var totalLongBreakTime = 0
		var prevLongBreakTime = 0
		// Counts every current-month session that passes the filters, completed or not; the three
		// counters below split the same sessions by type.
		var totalSessions = 0
		var completedSessions = 0
		var totalFocusSessions = 0
		var totalShortBreaks = 0
		var totalLongBreaks = 0
		var perfectSessions = 0

		// Get session type IDs for switch case
		val focusType = FOCUS_SESSION_TYPE["focus"]
		val shortBreakType = FOCUS_SESSION_TYPE["shortBreak"]
		val longBreakType = FOCUS_SESSION_TYPE["longBreak"]

		// Process sessions
		for (i in 0 until sessions.size()) {
			// Null entries in the array are skipped.
			val session = sessions.getMap(i) ?: continue

			// Sessions with a missing or null startTime are skipped entirely, even for the streak
			// totals.
			val startTime = if (session.hasKey("startTime") && !session.isNull("startTime")) {
				session.getString("startTime")
			} else {
				null
			} ?: continue

			val type = session.getInt("type")
			// Tries the millisecond form first, e.g. ...T10:15:30.250Z, then the form without
			// milliseconds; if both throw, the session is dropped.
			val timestamp = try {
				timestampFormatWithMillis.parse(startTime)
			} catch (e: Exception) {
				try {
					timestampFormatWithoutMillis.parse(startTime)
				} catch (e2: Exception) {
					null
				}
			} ?: continue
			// Local day of the start time, so a session near midnight UTC can land on a different
			// local day than its UTC date.
			val dateKey = dateFormat.format(timestamp)

			// For streak calculation: track all focus sessions regardless of filters
			if (type == focusType && session.hasKey("completed") && session.getBoolean("completed")) {
				// actualDuration wins when it is present and non-null, then the planned duration,
				// else 0; both window branches below repeat this rule.
				val duration = when {
					session.hasKey("actualDuration") && !session.isNull("actualDuration") -> {
						session.getInt("actualDuration")
					}
					session.hasKey("duration") -> {
						session.getInt("duration")
					}
					else -> 0
				}
				streakDailyData[dateKey] = (streakDailyData[dateKey] ?: 0) + duration
			}

			// Skip if session type is not selected
			if (type !in selectedTypes) continue

			// Filter by tag ID (if a specific tag is selected)
			if (tagId != null && tagId != "all") {
				// With a tag filter, only focus sessions are included
				if (type != focusType) continue
				// Only focus sessions get this far. "uncategorized" keeps sessions whose tagId is
				// missing, null or empty; any other value needs an exact match.
				val sessionTagId = if (session.hasKey("tagId") && !session.isNull("tagId")) {
					session.getString("tagId")
				} else {
					null
				}
				// If filtering by "uncategorized", only include sessions without a tag
				if (tagId == "uncategorized") {
					if (!sessionTagId.isNullOrEmpty()) continue
				}
				// If filtering by specific tag, only include sessions with that tag
				else if (sessionTagId != tagId) {
					continue
				}
			}

			// Extract date for weekday calculation
			calendar.time = timestamp
			// DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday, so subtracting 1 gives the 0 to 6
			// index of the weekday maps, computed in local time like dateKey.
			val weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1

			// Current month session
			if (timestamp >= startDate && timestamp <= endOfMonth) {
				// Both bounds are inclusive, so a session starting exactly at local midnight on
				// monthStart belongs to this month.
				if (!dailyData.containsKey(dateKey)) {
					dailyData[dateKey] = mutableMapOf(
						"focus" to 0,
						"shortBreak" to 0,
						"longBreak" to 0,
						"sessions" to 0
					)
				}
				if (!qualityData.containsKey(dateKey)) {
					qualityData[dateKey] = mutableMapOf("total" to 0, "completed" to 0, "perfect" to 0)
				}

				totalSessions++
				dailyData[dateKey]!!["sessions"] = (dailyData[dateKey]!!["sessions"] ?: 0) + 1
				qualityData[dateKey]!!["total"] = (qualityData[dateKey]!!["total"] ?: 0) + 1

				// Missing flags count as false.
				val completed = session.hasKey("completed") && session.getBoolean("completed")
				val interrupted = session.hasKey("interrupted") && session.getBoolean("interrupted")
				val duration = when {
					session.hasKey("actualDuration") && !session.isNull("actualDuration") -> {
						session.getInt("actualDuration")
					}
					session.hasKey("duration") -> {
						session.getInt("duration")
					}
					else -> 0
				}

				// Only focus time feeds weekdayData, categoryData and weeklyData; break time goes
				// to its own totals, the day bucket and the weekday breakdown.
				when (type) {
					focusType -> {
						totalFocusTime += duration
						dailyData[dateKey]!!["focus"] = (dailyData[dateKey]!!["focus"] ?: 0) + duration
						totalFocusSessions++
						weekdayData[weekday] = (weekdayData[weekday] ?: 0) + duration
						weekdayBreakdownData[weekday]!!["focus"] = (weekdayBreakdownData[weekday]!!["focus"] ?: 0) + duration

						// A missing or null tag falls back to "uncategorized", so this bucket
						// matches the filter value of the same name.
						val finalTagId = if (session.hasKey("tagId") && !session.isNull("tagId")) {
							session.getString("tagId") ?: "uncategorized"
						} else {
							"uncategorized"
						}
						categoryData[finalTagId] = (categoryData[finalTagId] ?: 0) + duration

						val weekKey = getFirstDayOfWeek(timestamp, firstDayOfWeek, dateFormat)
						weeklyData[weekKey] = (weeklyData[weekKey] ?: 0) + duration
					}
					shortBreakType -> {
						totalShortBreakTime += duration
						totalShortBreaks++
						dailyData[dateKey]!!["shortBreak"] = (dailyData[dateKey]!!["shortBreak"] ?: 0) + duration
						weekdayBreakdownData[weekday]!!["shortBreak"] =
							(weekdayBreakdownData[weekday]!!["shortBreak"] ?: 0) + duration
					}
					longBreakType -> {
						totalLongBreakTime += duration
						totalLongBreaks++
						dailyData[dateKey]!!["longBreak"] = (dailyData[dateKey]!!["longBreak"] ?: 0) + duration
						weekdayBreakdownData[weekday]!!["longBreak"] =
							(weekdayBreakdownData[weekday]!!["longBreak"] ?: 0) + duration
					}
				}

				// Perfect sessions are a subset of completed ones: a session that is completed but
				// interrupted raises only completedSessions.
				if (completed) {
					completedSessions++
					qualityData[dateKey]!!["completed"] = (qualityData[dateKey]!!["completed"] ?: 0) + 1
					if (!interrupted) {
						perfectSessions++
						qualityData[dateKey]!!["perfect"] = (qualityData[dateKey]!!["perfect"] ?: 0) + 1
					}
				}
			}

			// Previous month session (for trend data)
			if (timestamp >= prevMonthStart && timestamp <= prevMonthEnd) {
				// Same key form as dateKey; these days all lie before monthStart.
				val prevDateKey = dateFormat.format(timestamp)

				if (!prevDailyData.containsKey(prevDateKey)) {
					prevDailyData[prevDateKey] = mutableMapOf(
						"focus" to 0,
						"shortBreak" to 0,
						"longBreak" to 0
					)
				}

				val duration = when {
					session.hasKey("actualDuration") && !session.isNull("actualDuration") -> {
						session.getInt("actualDuration")
					}
					session.hasKey("duration") -> {
						session.getInt("duration")
					}
					else -> 0
				}

				// Previous-window sessions affect only time totals and breakdowns, never session
				// counts, quality or category data.
				when (type) {
					focusType -> {
						prevFocusTime += duration
						prevDailyData[prevDateKey]!!["focus"] = (prevDailyData[prevDateKey]!!["focus"] ?: 0) + duration
						prevWeekdayBreakdownData[weekday]!!["focus"] =
							(prevWeekdayBreakdownData[weekday]!!["focus"] ?: 0) + duration
					}

					shortBreakType -> {
						prevShortBreakTime += duration
						prevDailyData[prevDateKey]!!["shortBreak"] = (prevDailyData[prevDateKey]!!["shortBreak"] ?: 0) + duration
						prevWeekdayBreakdownData[weekday]!!["shortBreak"] =
							(prevWeekdayBreakdownData[weekday]!!["shortBreak"] ?: 0) + duration
					}

					longBreakType -> {
						prevLongBreakTime += duration
						prevDailyData[prevDateKey]!!["longBreak"] = (prevDailyData[prevDateKey]!!["longBreak"] ?: 0) + duration
						prevWeekdayBreakdownData[weekday]!!["longBreak"] = (prevWeekdayBreakdownData[weekday]!!["longBreak"] ?: 0) + duration
					}
				}
			}
		}

		// Calculate total focus time based on selected session types
		var calculatedFocusTime = 0
		var calculatedPrevFocusTime = 0

		// The headline time adds up only the selected types, e.g. focus 1500 plus short breaks 300
		// gives 1800. totalFocusTime in the summary stays focus-only.
		if (selectedTypes.contains(focusType)) {
			calculatedFocusTime += totalFocusTime
			calculatedPrevFocusTime += prevFocusTime
		}

		if (selectedTypes.contains(shortBreakType)) {
			calculatedFocusTime += totalShortBreakTime
			calculatedPrevFocusTime += prevShortBreakTime
		}

		if (selectedTypes.contains(longBreakType)) {
			calculatedFocusTime += totalLongBreakTime
			calculatedPrevFocusTime += prevLongBreakTime
		}

		// Calculate trends
		val timeChange = if (calculatedPrevFocusTime > 0) {
			((calculatedFocusTime - calculatedPrevFocusTime) * 100) / calculatedPrevFocusTime
		} else if (calculatedFocusTime > 0) {
			// An empty previous period with current activity is reported as a 100 percent rise
			// instead of dividing by zero; 0 is used when both are empty.
			100
		} else {
			0
		}

		// timeChange is an integer percentage, e.g. previous 200 and current 250 give (50 * 100) /
		// 200 = 25, which is "up". Values from -5 through 5 count as stable.
		val trendDirection = when {
			timeChange > 5 -> "up"
			timeChange < -5 -> "down"
			else -> "stable"
		}

		// Calculate completion rate
		val completionRate = if (totalSessions > 0) {
			(completedSessions * 100) / totalSessions
		} else {
			// With no sessions the rate is 0; otherwise integer division truncates, e.g. 7
			// completed of 9 gives 700 / 9 = 77.
			0
		}

		val activeDays = mutableSetOf<String>()
		var bestDayTime = 0

		// A day is active when any selected type has positive time that day; the best day is the
		// largest sum of selected-type time over days in dailyData.
		dailyData.forEach { (dateKey, dayData) ->
			var dayTotal = 0
			var isActive = false

			if (selectedTypes.contains(focusType)) {
				val focusTime = dayData["focus"] ?: 0
				if (focusTime > 0) isActive = true
				dayTotal += focusTime
			}

			if (selectedTypes.contains(shortBreakType)) {
				val shortBreakTime = dayData["shortBreak"] ?: 0
				if (shortBreakTime > 0) isActive = true
				dayTotal += shortBreakTime
			}

			if (selectedTypes.contains(longBreakType)) {
				val longBreakTime = dayData["longBreak"] ?: 0
				if (longBreakTime > 0) isActive = true
				dayTotal += longBreakTime
			}

			if (isActive) {
				activeDays.add(dateKey)
			}

			if (dayTotal > bestDayTime) {
				bestDayTime = dayTotal
			}
		}

		// e.g. 12 active days with monthEnd on the 30th gives 1200 / 30 = 40.
		val activeDaysRate = if (currentMonthActualDays > 0) {
			(activeDays.size * 100) / currentMonthActualDays
		} else 0

		// Find best week time
		val bestWeekTime = weeklyData.values.maxOrNull() ?: 0

		// Calculate average
		val averagePerActiveDay = if (activeDays.isNotEmpty()) {
			// Divides the selected-type total, breaks included, by active days only, e.g. 3000
			// over 12 active days gives 250; it is written under the key averagePerDay.
			calculatedFocusTime / activeDays.size
		} else {
			0
		}

		// Average length of each break kind, truncated, and 0 when there were none of that kind.
		val avgShortBreak = if (totalShortBreaks > 0) totalShortBreakTime / totalShortBreaks else 0
		val avgLongBreak = if (totalLongBreaks > 0) totalLongBreakTime / totalLongBreaks else 0

		// Build result map
		val summaryMap = Arguments.createMap().apply {
			// calculatedFocusTime, the selected-type sum, appears only through the trend and
			// averagePerDay; the summary's totals stay per type.
			putInt("totalFocusTime", totalFocusTime)
			putInt("totalShortBreakTime", totalShortBreakTime)
			putInt("totalLongBreakTime", totalLongBreakTime)
			putInt("totalSessions", totalSessions)
			putInt("completedSessions", completedSessions)
			putInt("perfectSessions", perfectSessions)
			putInt("completionRate", completionRate)
			putInt("activeDays", activeDays.size)
			putInt("activeDaysRate", activeDaysRate)
			putInt("bestDayTime", bestDayTime)
			putInt("bestWeekTime", bestWeekTime)
			putInt("averagePerDay", averagePerActiveDay)
			putInt("avgShortBreak", avgShortBreak)
			putInt("avgLongBreak", avgLongBreak)
			putInt("focusCount", totalFocusSessions)
			putInt("shortBreakCount", totalShortBreaks)
			putInt("longBreakCount", totalLongBreaks)
		}

		val trendsMap = Arguments.createMap().apply {
			putInt("timeChange", timeChange)
			putString("direction", trendDirection)
		}

		// Each Kotlin map is copied into a fresh bridge map before it can be returned, and integer
		// weekday keys become the strings "0" to "6".
		return Arguments.createMap().apply {
			putMap("summary", summaryMap)
			putMap("trends", trendsMap)
			putMap("dailyData", Arguments.createMap().apply {
				dailyData.forEach { (key, value) ->
					putMap(key, Arguments.createMap().apply {
						value.forEach { (k, v) -> putInt(k, v) }
					})
				}
			})

			putMap("prevDailyData", Arguments.createMap().apply {
				prevDailyData.forEach { (key, value) ->
					putMap(key, Arguments.createMap().apply {
						value.forEach { (k, v) -> putInt(k, v) }
					})
				}
			})

			putMap("weeklyData", Arguments.createMap().apply {
				weeklyData.forEach { (key, value) -> putInt(key, value) }
			})
			putMap("categoryData", Arguments.createMap().apply {
				categoryData.forEach { (key, value) -> putInt(key, value) }
			})
			putMap("qualityData", Arguments.createMap().apply {
				qualityData.forEach { (key, value) ->
					putMap(key, Arguments.createMap().apply {
						value.forEach { (k, v) -> putInt(k, v) }
					})
				}
			})
			putMap("weekdayData", Arguments.createMap().apply {
				weekdayData.forEach { (key, value) ->
					putInt(key.toString(), value)
				}
			})
			putMap("weekdayBreakdownData", Arguments.createMap().apply {
				weekdayBreakdownData.forEach { (key, value) ->
					putMap(key.toString(), Arguments.createMap().apply {
						value.forEach { (k, v) -> putInt(k, v) }
					})
				}
			})
			putMap("prevWeekdayBreakdownData", Arguments.createMap().apply {
				prevWeekdayBreakdownData.forEach { (key, value) ->
					putMap(key.toString(), Arguments.createMap().apply {
						value.forEach { (k, v) -> putInt(k, v) }
					})
				}
			})
			// Built from streakDailyData, so it ignores the type and tag filters that shape
			// everything above.
			putMap("streakData", calculateStreakData(
				streakDailyData,
				totalDays,
				restDays,
				monthStart,
				monthEnd,
				dateFormat,
				calendar
			))
		}
	}

	/**
	 * Steps back 0 to 6 days to the latest day whose 0-based index equals firstDayOfWeek. For a
	 * Wednesday (DAY_OF_WEEK 4) with firstDayOfWeek 1, it subtracts 4 - 2 = 2 days and reaches
	 * Monday. With firstDayOfWeek 4 the difference is -1, which wraps to 6 and reaches the
	 * previous Thursday.
	 */
	private fun getFirstDayOfWeek(date: Date, firstDayOfWeek: Int, dateFormat: SimpleDateFormat): String {
		val calendar = Calendar.getInstance().apply {
			time = date
			// firstDayOfWeek is 0-based from Sunday, Calendar.DAY_OF_WEEK is 1-based
			var daysToSubtract = get(Calendar.DAY_OF_WEEK) - (firstDayOfWeek + 1)
			if (daysToSubtract < 0) daysToSubtract += 7

			// Move to start of week
			add(Calendar.DAY_OF_MONTH, -daysToSubtract)
		}
		return dateFormat.format(calendar.time)
	}

	// Maps 0-based weekday indices (0 = Sunday) to Calendar.DAY_OF_WEEK values
	private fun getRestDaysSet(restDays: ReadableArray): Set<Int> {
		return buildSet {
			for (i in 0 until restDays.size()) {
				val day = restDays.getInt(i)
				// e.g. restDays [0, 6] becomes {1, 7}, Calendar.SUNDAY and Calendar.SATURDAY;
				// repeated days collapse in the set.
				add(if (day == 0) Calendar.SUNDAY else day + 1)
			}
		}
	}

	/**
	 * A workday is any day whose weekday is not in restDays. For the requested range and for the
	 * month-long range before it, this counts the workdays and how many of them have positive
	 * completed focus time, e.g. a seven-day span with restDays [0, 6] has 5 workdays.
	 */
	private fun calculateStreakData(
		streakDailyData: Map<String, Int>,
		totalDays: Int,
		restDays: ReadableArray,
		fromDate: String,
		toDate: String,
		dateFormat: SimpleDateFormat,
		calendar: Calendar
	): WritableMap {
		val restDaysSet = getRestDaysSet(restDays)

		// Set to today at 00:00:00
		val today = Calendar.getInstance().apply {
			set(Calendar.HOUR_OF_DAY, 0)
			set(Calendar.MINUTE, 0)
			set(Calendar.SECOND, 0)
			set(Calendar.MILLISECOND, 0)
		}.time

		// Set date range to current month
		val startDate = dateFormat.parse(fromDate) ?: today
		// today serves only when parse yields null; unreadable text throws and rejects the promise
		// through the caller.
		val endDate = dateFormat.parse(toDate) ?: today

		// Set end to 23:59:59 for complete day coverage
		val endOfDay = Calendar.getInstance().apply {
			time = endDate
			set(Calendar.HOUR_OF_DAY, 23)
			set(Calendar.MINUTE, 59)
			set(Calendar.SECOND, 59)
		}.time

		// Calculate current month metrics

		// Calculate totalWorkdaysInPeriod
		var currentWorkdaysInPeriod = 0
		// Steps one day at a time from startDate at local midnight until the step passes endOfDay,
		// so both end days are counted.
		val currentDay = Calendar.getInstance().apply {
			time = startDate
		}
		while (currentDay.time <= endOfDay) {
			if (!restDaysSet.contains(currentDay.get(Calendar.DAY_OF_WEEK))) {
				currentWorkdaysInPeriod++
			}
			currentDay.add(Calendar.DAY_OF_YEAR, 1)
		}

		// Calculate daysGoalMetInPeriod
		val daysGoalMetInPeriod = streakDailyData.count { (dateKey, focusTime) ->
			val date = dateFormat.parse(dateKey)
			// Dates outside the window are ignored; a counted day must be a workday with positive
			// focus time, and any amount is enough.
			if (date == null || date < startDate || date > endOfDay) return@count false

			val dayOfWeek = Calendar.getInstance().apply {
				time = date
			}.get(Calendar.DAY_OF_WEEK)

			!restDaysSet.contains(dayOfWeek) && focusTime > 0
		}

		// Calculate previous month metrics
		val prevStartDate = Calendar.getInstance().apply {
			time = startDate
			// Same previous window as in processMonthStatistics: one month before startDate
			// through the end of the day before it.
			add(Calendar.MONTH, -1)
		}.time

		val prevEndDate = Calendar.getInstance().apply {
			time = startDate
			add(Calendar.DAY_OF_YEAR, -1)
			set(Calendar.HOUR_OF_DAY, 23)
			set(Calendar.MINUTE, 59)
			set(Calendar.SECOND, 59)
		}.time

		// Calculate previous totalWorkdaysInPeriod
		var prevWorkdaysInPeriod = 0
		val prevDay = Calendar.getInstance().apply {
			time = prevStartDate
		}
		// Same day-by-day walk as the current window, so the two workday totals are comparable.
		while (prevDay.time <= prevEndDate) {
			if (!restDaysSet.contains(prevDay.get(Calendar.DAY_OF_WEEK))) {
				prevWorkdaysInPeriod++
			}
			prevDay.add(Calendar.DAY_OF_YEAR, 1)
		}

		// Calculate previous daysGoalMetInPeriod
		val prevDaysGoalMetInPeriod = streakDailyData.count { (dateKey, focusTime) ->
			val date = dateFormat.parse(dateKey)
			if (date == null || date < prevStartDate || date > prevEndDate) return@count false

			val dayOfWeek = Calendar.getInstance().apply {
				time = date
			}.get(Calendar.DAY_OF_WEEK)

			!restDaysSet.contains(dayOfWeek) && focusTime > 0
		}

		// Returns goal-met days and workdays for the current and previous windows as separate
		// counts; no ratio is computed here.
		return Arguments.createMap().apply {
			putInt("daysGoalMetInPeriod", daysGoalMetInPeriod)
			putInt("totalWorkdaysInPeriod", currentWorkdaysInPeriod)
			putInt("prevDaysGoalMetInPeriod", prevDaysGoalMetInPeriod)
			putInt("prevTotalWorkdaysInPeriod", prevWorkdaysInPeriod)
		}
	}

	/**
	 * Integer codes found in each session's type field, keyed by the names JavaScript passes in
	 * selectedSessionTypes.
	 */
	companion object {
		// Session type mapping
		private val FOCUS_SESSION_TYPE = mapOf(
			"focus" to 1,
			"shortBreak" to 2,
			"longBreak" to 3
		)
	}
}
