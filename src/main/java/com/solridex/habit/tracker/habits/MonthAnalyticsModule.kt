/*
 * Computes month statistics for a list of habits on a background thread and returns them to
 * JavaScript through a promise. calculateMonthAnalytics drops archived habits and calls
 * getAllDates for each remaining one. getAllDates walks the days from the later of the month start
 * and the habit start through the month end. It calls prepareValue on every scheduled day to file
 * it as completed, failed, skipped or pending today. Both helpers write into two chart maps owned
 * by the caller, so per-date counts add up across all habits before scores and totals go into one
 * result map.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * React Native native module. It keeps no fields, so all state used by a calculation lives in
 * locals created for that call.
 */
class MonthAnalyticsModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds this module under the returned name through NativeModules, so renaming it
     * breaks every JavaScript caller.
     */
    override fun getName(): String {
        return "MonthAnalyticsModule"
    }

    /**
     * Exposed to JavaScript as an async method that returns a Promise. The result holds per-habit
     * entries under list and overall completed, failed, skipped and total counts. It also holds
     * per-date status counts under stackBarData, per-status date counts under lineChartData, and
     * the filtered progress numerator and denominator under filterCompleted and filterTotal.
     * monthStart and monthEnd must be dd/MM/yyyy strings, and today is taken from the device
     * clock.
     */
    @ReactMethod
    fun calculateMonthAnalytics(
        habitList: ReadableArray,
        monthStart: String,
        monthEnd: String,
        currentDate: String,
        month: Int,
        promise: Promise
    ) {
        // Each call starts its own thread, so the day-by-day walk over every habit runs off the
        // bridge thread. The promise is settled from this thread, by resolve on success or by
        // reject from the null check or the catch.
        Thread {
            try {
                // Created per call inside the thread because SimpleDateFormat keeps mutable parse
                // state. The same instance is passed down to getAllDates, so date keys, today's
                // key and habit start dates all share one dd/MM/yyyy pattern in the device time
                // zone.
                val dateFormatter = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                // Parsed dates fall at local midnight, so the later <= tests against monthEnd
                // include the month's last day. A string that cannot be parsed at its start makes
                // parse throw, and the catch below rejects with ERROR.
                val startDate = dateFormatter.parse(monthStart)
                val endDate = dateFormatter.parse(monthEnd)
                // Captured once, so every habit is judged against the same instant. Scheduled days
                // at or before it are counted, and its formatted value is the key treated as
                // today.
                val now = Date()

                if (startDate == null || endDate == null) {
                    promise.reject("INVALID_DATE", "Invalid date format")
                    // return@Thread leaves only the thread's lambda; the promise has already been
                    // rejected, so no result is built.
                    return@Thread
                }

                // One map per kept habit, in input order; archived and out-of-period habits leave
                // no entry.
                val dataList = Arguments.createArray()
                // Shared with getAllDates and prepareValue across all habits. It maps a dd/MM/yyyy
                // key to counts per status code: 0 completed, 1 failed, 2 skipped. A habit visits
                // each date once, so a count is the number of habits with that status on that
                // date.
                val stackBarData = mutableMapOf<String, MutableMap<Int, Int>>()
                // Also shared across habits: each status name maps dates to how many habits had
                // that status then. prepareValue looks up these three exact names, so renaming one
                // here silently stops its counts.
                val lineChartData = mutableMapOf(
                    "completedKeys" to mutableMapOf<String, Int>(),
                    "failedKeys" to mutableMapOf<String, Int>(),
                    "skippedKeys" to mutableMapOf<String, Int>()
                )

                // Summed over kept habits. totalScheduledDays uses each habit's scheduled count
                // minus its pending-today flag, without the cap that frequencyTypes[5] habits get
                // in the progress denominator.
                var totalCompleted = 0
                var totalFailed = 0
                var totalSkipped = 0
                var totalScheduledDays = 0
                // Numerator and denominator of the overall progress, returned as filterCompleted
                // and filterTotal. Unlike the totals, they use the capped values of habits whose
                // dayType is frequencyTypes[5].
                var progressNumerator = 0
                var progressDenominator = 0

                // Habits are processed one after another, and each writes into the shared chart
                // maps before the next starts.
                for (i in 0 until habitList.size()) {
                    // Entries that are not maps are skipped without failing the call.
                    val habit = habitList.getMap(i) ?: continue
                    // A habit without isArchived counts as active.
                    val isArchived = if (habit.hasKey("isArchived")) habit.getBoolean("isArchived") else false
                    if (isArchived) continue

                    var isInPeriod = true
                    // A habit whose dayType equals frequencyTypes[5] takes part only when
                    // repeatPeriod is month or absent. Every other dayType is always in period.
                    if (habit.hasKey("dayType") && habit.getString("dayType") == HabitProgressCalculator.frequencyTypes[5]) {
                        isInPeriod = if (habit.hasKey("repeatPeriod")) {
                            habit.getString("repeatPeriod") == "month"
                        } else true
                    }

                    if (!isInPeriod) continue

                    // Get all dates for this habit
                    val datesResult = getAllDates(
                        habit, startDate, endDate, now, 
                        dateFormatter.format(now), stackBarData, lineChartData, dateFormatter
                    )

                    // Per-habit output: name and id are copied only when present, then score, the
                    // three date lists, count and isCurrent are added.
                    val obj = Arguments.createMap()

                    if (habit.hasKey("name")) {
                        obj.putString("name", habit.getString("name"))
                    }
                    if (habit.hasKey("id")) {
                        obj.putString("id", habit.getString("id"))
                    }

                    // getAllDates always fills these keys, so the casts fall back to empty or zero
                    // only if that contract changes.
                    val completed = datesResult["completed"] as? List<String> ?: emptyList()
                    val failed = datesResult["failed"] as? List<String> ?: emptyList()
                    val skipped = datesResult["skipped"] as? List<String> ?: emptyList()
                    val scheduledCount = datesResult["count"] as? Int ?: 0
                    // Turned into 0 or 1 so it can be subtracted. A pending today leaves the
                    // denominator and does not lower the score before the day is done.
                    val isCurrent = if (datesResult["isCurrent"] == true) 1 else 0

                    var daysOfMonth: Int
                    
                    // Subtract isCurrent
                    if (habit.hasKey("dayType") && habit.getString("dayType") == HabitProgressCalculator.frequencyTypes[5]) {
                        // repeatDays arrives as a string; a missing, null or non-numeric value
                        // becomes 0, which makes both the capped count and the denominator 0 and
                        // the score 0.
                        val repeatDays = (
                            if (habit.hasKey("repeatDays")) habit.getString("repeatDays") ?: "0" else "0"
                        ).toIntOrNull() ?: 0
                        // Completions beyond repeatDays do not raise the numerator, and the
                        // denominator is repeatDays unless fewer days have elapsed. Example:
                        // repeatDays 10, 3 completed, count 6 and isCurrent 1 give denominator
                        // min(10, 5) = 5 and score 60. With 12 completed and count 20 the result
                        // is 10 over 10, score 100.
                        daysOfMonth = minOf(completed.size, repeatDays)
                        val maxDenominator = scheduledCount - isCurrent
                        val denominator = if (repeatDays <= maxDenominator) repeatDays else maxDenominator
                        // The score divides the capped completions by this capped denominator; a
                        // denominator of 0 scores 0.
                        obj.putDouble("score", if (denominator > 0) (daysOfMonth.toDouble() / denominator * 100.0) else 0.0)
                        progressNumerator += daysOfMonth
                        // daysOfMonth is reused here to carry the capped denominator into
                        // progressDenominator below.
                        daysOfMonth = denominator
                    } else {
                        // Every other dayType scores completed days over elapsed scheduled days.
                        // Example: count 10 with today pending gives 9, so 6 completed scores 6 /
                        // 9 * 100, about 66.7. A zero denominator scores 0 instead of dividing by
                        // zero.
                        daysOfMonth = scheduledCount - isCurrent
                        obj.putDouble("score", if (daysOfMonth > 0) (completed.size.toDouble() / daysOfMonth * 100.0) else 0.0)
                        progressNumerator += completed.size
                    }

                    // Each kept habit adds its own denominator: the capped one for
                    // frequencyTypes[5], the elapsed scheduled days otherwise.
                    progressDenominator += daysOfMonth

                    // Add arrays to result
                    val completedArray = Arguments.createArray()
                    // Dates are pushed in walk order, so each list runs in ascending day order.
                    completed.forEach { completedArray.pushString(it) }
                    obj.putArray("completed", completedArray)

                    val failedArray = Arguments.createArray()
                    failed.forEach { failedArray.pushString(it) }
                    obj.putArray("failed", failedArray)

                    val skippedArray = Arguments.createArray()
                    skipped.forEach { skippedArray.pushString(it) }
                    obj.putArray("skipped", skippedArray)

                    // count is reported unadjusted; only the score and the totals subtract the
                    // pending-today day.
                    obj.putInt("count", scheduledCount)
                    obj.putBoolean("isCurrent", isCurrent == 1)

                    dataList.pushMap(obj)

                    // These totals use the raw list sizes, so completions above the
                    // frequencyTypes[5] cap still count here.
                    totalCompleted += completed.size
                    totalFailed += failed.size
                    totalSkipped += skipped.size
                    totalScheduledDays += scheduledCount - isCurrent
                }

                // Convert stackBarData to WritableMap
                val stackBarDataMap = Arguments.createMap()
                // Status codes become the string keys 0, 1 and 2 because WritableMap keys are
                // strings. Dates that were walked but never classified still appear with an empty
                // map.
                stackBarData.forEach { (key, value) ->
                    val dayData = Arguments.createMap()
                    value.forEach { (status, count) ->
                        dayData.putInt(status.toString(), count)
                    }
                    stackBarDataMap.putMap(key, dayData)
                }

                // Convert lineChartData to WritableMap
                val lineChartDataMap = Arguments.createMap()
                // Produces completedKeys, failedKeys and skippedKeys, each mapping dates to
                // counts. A status with no dates still appears as an empty map.
                lineChartData.forEach { (key, value) ->
                    val keyData = Arguments.createMap()
                    value.forEach { (date, count) ->
                        keyData.putInt(date, count)
                    }
                    lineChartDataMap.putMap(key, keyData)
                }

                // Create result map
                val resultMap = Arguments.createMap()
                resultMap.putArray("list", dataList)
                resultMap.putInt("completed", totalCompleted)
                resultMap.putInt("failed", totalFailed)
                resultMap.putInt("skipped", totalSkipped)
                resultMap.putInt("total", totalScheduledDays)
                resultMap.putMap("stackBarData", stackBarDataMap)
                resultMap.putMap("lineChartData", lineChartDataMap)
                resultMap.putInt("filterCompleted", progressNumerator)
                resultMap.putInt("filterTotal", progressDenominator)

                // Resolving only after every habit is processed means JavaScript gets either the
                // full result or a rejection.
                promise.resolve(resultMap)

            } catch (e: Exception) {
                // Any exception thrown while reading habit fields or parsing dates ends the whole
                // calculation with code ERROR, and results built so far are dropped.
                promise.reject("ERROR", e.message, e)
            }
        }.start()
    }

    /**
     * Walks one habit's days and returns four things: its scheduled count, whether today is
     * scheduled but undecided, and the dates filed as completed, failed and skipped. dayType
     * decides which days are scheduled, and each scheduled day goes through prepareValue. Only
     * scheduled days at or before now add to count, so a future scheduled day with recorded
     * activity can be filed without growing the denominator. A missing dayType or start date
     * yields count 0 and empty lists. dayCounts and keyCounts are the caller's shared maps and are
     * changed in place.
     */
    private fun getAllDates(
        habit: ReadableMap,
        monthStart: Date,
        monthEnd: Date,
        now: Date,
        currentDate: String,
        dayCounts: MutableMap<String, MutableMap<Int, Int>>,
        keyCounts: Map<String, MutableMap<String, Int>>,
        format: SimpleDateFormat
    ): Map<String, Any> {
        val completed = mutableListOf<String>()
        val failed = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        // Holds selected weekday names for frequencyTypes[2], or day-of-month numbers as text such
        // as 15 for frequencyTypes[3]. Only one of the two parse blocks can fill it for a given
        // dayType.
        val selectedWeekDays = mutableMapOf<String, Boolean>()
        // Counters shared with prepareValue, which sets isCurrent; count is raised here after each
        // scheduled day at or before now.
        val result = mutableMapOf<String, Any>("count" to 0, "isCurrent" to false)

        // Without dayType no schedule can be chosen, so the habit contributes nothing.
        if (!habit.hasKey("dayType")) {
            return mapOf("count" to 0, "isCurrent" to false, "completed" to completed, "failed" to failed, "skipped" to skipped)
        }

        // A null dayType ends the walk the same way as a missing one.
        val freq = habit.getString("dayType") ?: return mapOf("count" to 0, "isCurrent" to false, "completed" to completed, "failed" to failed, "skipped" to skipped)

        // Parse weekly selected days
        if (freq == HabitProgressCalculator.frequencyTypes[2] && habit.hasKey("selectedWeekDays")) {
            val weekDaysArray = habit.getArray("selectedWeekDays")
            weekDaysArray?.let {
                for (i in 0 until it.size()) {
                    if (it.getType(i) == ReadableType.String) {
                        it.getString(i)?.let { weekDay -> selectedWeekDays[weekDay] = true }
                    }
                }
            }
        }

        // Parse monthly selected days
        if (freq == HabitProgressCalculator.frequencyTypes[3] && habit.hasKey("selectedMonthDays")) {
            val selectedMonthDays = habit.getArray("selectedMonthDays")
            selectedMonthDays?.let {
                for (i in 0 until it.size()) {
                    if (it.getType(i) == ReadableType.Number) {
                        selectedWeekDays[it.getInt(i).toString()] = true
                    }
                }
            }
        }

        // Get start date
        if (!habit.hasKey("startDate")) {
            // Without a start date there is no first day to walk from.
            return mapOf("count" to 0, "isCurrent" to false, "completed" to completed, "failed" to failed, "skipped" to skipped)
        }

        val startDateString = habit.getString("startDate") ?: return mapOf("count" to 0, "isCurrent" to false, "completed" to completed, "failed" to failed, "skipped" to skipped)
        // The start date must use the same dd/MM/yyyy pattern as the shared formatter.
        val startDate = format.parse(startDateString) ?: return mapOf("count" to 0, "isCurrent" to false, "completed" to completed, "failed" to failed, "skipped" to skipped)

        // Create calendar for iteration
        val calendar = Calendar.getInstance()
        // Starts at the later of the month start and the habit start. Example: for a month from
        // 01/03, a habit started 10/03 is walked from 10/03, while one started in February is
        // walked from 01/03. A start after monthEnd means the loop never runs.
        calendar.time = if (monthStart.compareTo(startDate) > 0) monthStart else startDate

        // Iterate through days
        while (calendar.time <= monthEnd) {
            // Keys use the same formatter as currentDate, so plain string equality with it
            // identifies today.
            val dateKey = format.format(calendar.time)
            
            // Initialize dayCounts for this date if not exists
            if (!dayCounts.containsKey(dateKey)) {
                // Every walked date gets an entry, scheduled or not, because prepareValue only
                // increments through dayCounts[key]?.let and would drop counts for a date with no
                // map.
                dayCounts[dateKey] = mutableMapOf()
            }

            val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // Calendar numbers Sunday 1 through Saturday 7. This maps Monday to 0 through Saturday
            // to 5, and Sunday to 6. Example: Wednesday is 4, giving 4 - 2 = 2.
            // HabitProgressCalculator.weekDays is indexed by this Monday-based position.
            val current = if (currentDayOfWeek == Calendar.SUNDAY) 6 else currentDayOfWeek - Calendar.MONDAY
            // Used by the monthly and yearly types; a selected day 31 never matches in a shorter
            // month.
            val currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

            when (freq) {
                // The types at indexes 0, 1 and 5 treat every walked day as scheduled.
                HabitProgressCalculator.frequencyTypes[0] -> {
                    prepareValue(habit, dateKey, completed, failed, skipped, calendar.time, now, currentDate, dayCounts, keyCounts, result)
                    // Today's midnight is at or before now, so today is counted; later days are
                    // passed to prepareValue but not counted.
                    if (calendar.time <= now) {
                        result["count"] = (result["count"] as? Int ?: 0) + 1
                    }
                }
                
                HabitProgressCalculator.frequencyTypes[1] -> {
                    prepareValue(habit, dateKey, completed, failed, skipped, calendar.time, now, currentDate, dayCounts, keyCounts, result)
                    if (calendar.time <= now) {
                        result["count"] = (result["count"] as? Int ?: 0) + 1
                    }
                }
                
                // The bounds check keeps a weekDays list shorter than seven from throwing; a day
                // is scheduled only if its name was selected.
                HabitProgressCalculator.frequencyTypes[2] -> { // weekly
                    if (current >= 0 && current < HabitProgressCalculator.weekDays.size && 
                        selectedWeekDays[HabitProgressCalculator.weekDays[current]] == true) {
                        prepareValue(habit, dateKey, completed, failed, skipped, calendar.time, now, currentDate, dayCounts, keyCounts, result)
                        if (calendar.time <= now) {
                            result["count"] = (result["count"] as? Int ?: 0) + 1
                        }
                    }
                }
                
                HabitProgressCalculator.frequencyTypes[3] -> { // monthly
                    // Matches the day of month against the stored number strings.
                    if (selectedWeekDays[currentDayOfMonth.toString()] == true) {
                        prepareValue(habit, dateKey, completed, failed, skipped, calendar.time, now, currentDate, dayCounts, keyCounts, result)
                        if (calendar.time <= now) {
                            result["count"] = (result["count"] as? Int ?: 0) + 1
                        }
                    }
                }
                
                HabitProgressCalculator.frequencyTypes[4] -> { // repeats every repeatDays days from the start date
                    // Both values are read again on every walked day. A missing start date or a
                    // repeatDays that is not an integer leaves every day unscheduled.
                    // HabitProgressCalculator.isRepeatDay decides membership from the habit start
                    // date, not from the month start.
                    val customStartDate = habit.getString("startDate")
                    val repeatDays = habit.getString("repeatDays")?.let { 
                        it.toIntOrNull()
                    }
                    
                    if (customStartDate != null && repeatDays != null && 
                        HabitProgressCalculator.isRepeatDay(customStartDate, dateKey, repeatDays, format)) {
                        prepareValue(habit, dateKey, completed, failed, skipped, calendar.time, now, currentDate, dayCounts, keyCounts, result)
                        if (calendar.time <= now) {
                            result["count"] = (result["count"] as? Int ?: 0) + 1
                        }
                    }
                }
                
                // Whether such a habit is in period was already decided by the caller from
                // repeatPeriod; here every walked day is scheduled.
                HabitProgressCalculator.frequencyTypes[5] -> {
                    prepareValue(habit, dateKey, completed, failed, skipped, calendar.time, now, currentDate, dayCounts, keyCounts, result)
                    if (calendar.time <= now) {
                        result["count"] = (result["count"] as? Int ?: 0) + 1
                    }
                }
                
                HabitProgressCalculator.frequencyTypes[6] -> { // yearly
                    // Without yearlyDates no day is scheduled.
                    if (habit.hasKey("yearlyDates")) {
                        val yearlyDates = habit.getArray("yearlyDates")
                        yearlyDates?.let {
                            var yearlyMatch = false
                            val currentMonth = calendar.get(Calendar.MONTH) + 1 // Calendar months are 0-based
                            
                            // A day is scheduled when any entry has the same day and 1-based
                            // month; an entry of day 14 and month 2 matches 14/02 in any year.
                            for (i in 0 until it.size()) {
                                val yearlyDate = it.getMap(i)
                                if (yearlyDate != null && 
                                    yearlyDate.getInt("day") == currentDayOfMonth && 
                                    yearlyDate.getInt("month") == currentMonth) {
                                    yearlyMatch = true
                                    break
                                }
                            }
                            
                            if (yearlyMatch) {
                                prepareValue(habit, dateKey, completed, failed, skipped, calendar.time, now, currentDate, dayCounts, keyCounts, result)
                                if (calendar.time <= now) {
                                    result["count"] = (result["count"] as? Int ?: 0) + 1
                                }
                            }
                        }
                    }
                }
            }
            
            // Adding to DAY_OF_MONTH rolls over month and year ends while keeping the time of day.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Rebuilt from the counters in result, falling back to 0 and false.
        return mapOf(
            "count" to (result["count"] as? Int ?: 0),
            "isCurrent" to (result["isCurrent"] as? Boolean ?: false),
            "completed" to completed,
            "failed" to failed,
            "skipped" to skipped
        )
    }

    /**
     * Files one scheduled day according to progressType and records it in the habit's lists and in
     * both shared count maps. Each branch checks in the same order. A decided outcome comes first;
     * otherwise today sets isCurrent and a past day is skipped. A future day without a decided
     * outcome records nothing. An absent or unknown progressType records nothing at all. Each day
     * lands in at most one of completed, failed and skipped.
     */
    private fun prepareValue(
        habit: ReadableMap,
        key: String,
        completed: MutableList<String>,
        failed: MutableList<String>,
        skipped: MutableList<String>,
        day: Date,
        now: Date,
        currentDate: String,
        dayCounts: Map<String, MutableMap<Int, Int>>,
        keyCounts: Map<String, MutableMap<String, Int>>,
        result: MutableMap<String, Any>
    ) {
        // An absent key yields null, which matches no branch below.
        val progressType = if (habit.hasKey("progressType")) habit.getInt("progressType") else null

        when (progressType) {
            0 -> { // Binary progress type
                if (habit.hasKey("userActivity")) {
                    val userActivity = habit.getMap("userActivity")
                    when {
                        userActivity != null && userActivity.hasKey(key) -> {
                            // Only 0 and 1 are decided outcomes; any other stored number is
                            // handled like no activity.
                            val progress = userActivity.getInt(key)
                            when (progress) {
                                0 -> { // Completed
                                    completed.add(key)
                                    keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                    // Status code 0 in dayCounts always moves together with
                                    // completedKeys in keyCounts; every branch keeps this pairing,
                                    // with 1 matching failedKeys and 2 matching skippedKeys.
                                    dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                }
                                1 -> { // Failed
                                    failed.add(key)
                                    keyCounts["failedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                    dayCounts[key]?.let { it[1] = (it[1] ?: 0) + 1 }
                                }
                                else -> {
                                    when {
                                        // Today is tested before the past-day check, so an
                                        // undecided today is never skipped.
                                        key == currentDate -> {
                                            result["isCurrent"] = true
                                        }
                                        // day is at local midnight, so today would pass this test
                                        // too; the check above catches it first.
                                        now.compareTo(day) > 0 -> {
                                            skipped.add(key)
                                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                        }
                        // A date with no entry is handled like an undecided value.
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                } else {
                    // No userActivity field
                    when {
                        // Without a userActivity map, every past scheduled day is skipped.
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                }
            }
            
            1 -> { // Quantitative progress type
                // Without goalCondition or goal, this type records nothing for any day, not even
                // isCurrent.
                if (habit.hasKey("goalCondition")) {
                    val goalCondition = habit.getString("goalCondition")
                    if (goalCondition != null && habit.hasKey("goal")) {
                        // goal may be a number or numeric text; any other type or unparsable text
                        // returns from prepareValue with nothing recorded.
                        val goal = when (habit.getType("goal")) {
                            ReadableType.Number -> habit.getDouble("goal")
                            ReadableType.String -> habit.getString("goal")?.let { it.toDoubleOrNull() } ?: return
                            else -> return
                        }

                        // A goalCondition that matches none of the three listed conditions records
                        // nothing.
                        when (goalCondition) {
                            HabitProgressCalculator.goalConditions[0] -> { // value must reach the goal
                                if (habit.hasKey("userActivity")) {
                                    val userActivity = habit.getMap("userActivity")
                                    if (userActivity != null && userActivity.hasKey(key)) {
                                        // A non-numeric entry becomes null and is then handled
                                        // like a missing entry.
                                        val value = when (userActivity.getType(key)) {
                                            ReadableType.Number -> userActivity.getDouble(key)
                                            ReadableType.String -> userActivity.getString(key)?.let { it.toDoubleOrNull() }
                                            else -> null
                                        }
                                        when {
                                            // Meeting the goal completes the day, even today.
                                            // Example: with goal 8, a value of 8 completes. A
                                            // value of 5 fails on a past day but only marks
                                            // isCurrent today, since the day may still be topped
                                            // up.
                                            value != null && value >= goal -> {
                                                completed.add(key)
                                                keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                            }
                                            // The key != currentDate guard leaves an unmet value
                                            // today open instead of failing it.
                                            value != null && key != currentDate -> {
                                                failed.add(key)
                                                keyCounts["failedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[1] = (it[1] ?: 0) + 1 }
                                            }
                                            key == currentDate -> {
                                                result["isCurrent"] = true
                                            }
                                            now.compareTo(day) > 0 -> {
                                                skipped.add(key)
                                                keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    } else {
                                        when {
                                            key == currentDate -> {
                                                result["isCurrent"] = true
                                            }
                                            now.compareTo(day) > 0 -> {
                                                skipped.add(key)
                                                keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                } else {
                                    when {
                                        key == currentDate -> {
                                            result["isCurrent"] = true
                                        }
                                        now.compareTo(day) > 0 -> {
                                            skipped.add(key)
                                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                            
                            HabitProgressCalculator.goalConditions[1] -> { // value must stay below the goal
                                if (habit.hasKey("userActivity")) {
                                    val userActivity = habit.getMap("userActivity")
                                    if (userActivity != null && userActivity.hasKey(key)) {
                                        val value = when (userActivity.getType(key)) {
                                            ReadableType.Number -> userActivity.getDouble(key)
                                            ReadableType.String -> userActivity.getString(key)?.let { it.toDoubleOrNull() }
                                            else -> null
                                        }
                                        when {
                                            // Strictly below: with goal 3, a value of 2 completes
                                            // and a value of 3 fails on a past day.
                                            value != null && value < goal -> {
                                                completed.add(key)
                                                keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                            }
                                            value != null && key != currentDate -> {
                                                failed.add(key)
                                                keyCounts["failedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[1] = (it[1] ?: 0) + 1 }
                                            }
                                            key == currentDate -> {
                                                result["isCurrent"] = true
                                            }
                                            now.compareTo(day) > 0 -> {
                                                skipped.add(key)
                                                keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    } else {
                                        when {
                                            key == currentDate -> {
                                                result["isCurrent"] = true
                                            }
                                            now.compareTo(day) > 0 -> {
                                                skipped.add(key)
                                                keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                } else {
                                    when {
                                        key == currentDate -> {
                                            result["isCurrent"] = true
                                        }
                                        now.compareTo(day) > 0 -> {
                                            skipped.add(key)
                                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                            
                            HabitProgressCalculator.goalConditions[2] -> { // value must equal the goal
                                if (habit.hasKey("userActivity")) {
                                    val userActivity = habit.getMap("userActivity")
                                    if (userActivity != null && userActivity.hasKey(key)) {
                                        val value = when (userActivity.getType(key)) {
                                            ReadableType.Number -> userActivity.getDouble(key)
                                            ReadableType.String -> userActivity.getString(key)?.let { it.toDoubleOrNull() }
                                            else -> null
                                        }
                                        when {
                                            // Exact Double equality: the text 5.00 parses to 5.0
                                            // and matches goal 5, while 4.99 fails on a past day.
                                            value != null && value == goal -> {
                                                completed.add(key)
                                                keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                            }
                                            value != null && key != currentDate -> {
                                                failed.add(key)
                                                keyCounts["failedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[1] = (it[1] ?: 0) + 1 }
                                            }
                                            key == currentDate -> {
                                                result["isCurrent"] = true
                                            }
                                            now.compareTo(day) > 0 -> {
                                                skipped.add(key)
                                                keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    } else {
                                        when {
                                            key == currentDate -> {
                                                result["isCurrent"] = true
                                            }
                                            now.compareTo(day) > 0 -> {
                                                skipped.add(key)
                                                keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                } else {
                                    when {
                                        key == currentDate -> {
                                            result["isCurrent"] = true
                                        }
                                        now.compareTo(day) > 0 -> {
                                            skipped.add(key)
                                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            2 -> { // Checklist progress type
                // Both userActivity and checkList must be present; otherwise days can only be
                // marked isCurrent or skipped.
                if (habit.hasKey("userActivity") && habit.hasKey("checkList")) {
                    val userActivity = habit.getMap("userActivity")
                    val checkList = habit.getArray("checkList")
                    
                    when {
                        userActivity != null && userActivity.hasKey(key) && checkList != null -> {
                            // The entry for a date is read as an array of checked items.
                            val activityArray = userActivity.getArray(key)
                            when {
                                // Completion compares only the number of checked entries with the
                                // checklist length, not which items they are. Example: with a
                                // 3-item list, 3 entries complete the day and 2 entries fail a
                                // past day or leave today open. With a non-empty list, an empty
                                // array on a past day is skipped.
                                activityArray != null && activityArray.size() == checkList.size() -> {
                                    completed.add(key)
                                    keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                    dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                }
                                // A partly filled, non-empty array fails a past day; today falls
                                // through to the isCurrent branch below.
                                activityArray != null && activityArray.size() > 0 && key != currentDate -> {
                                    failed.add(key)
                                    keyCounts["failedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                    dayCounts[key]?.let { it[1] = (it[1] ?: 0) + 1 }
                                }
                                key == currentDate -> {
                                    result["isCurrent"] = true
                                }
                                now.compareTo(day) > 0 -> {
                                    skipped.add(key)
                                    keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                    dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                }
                            }
                        }
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                } else {
                    when {
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                }
            }
            
            3 -> { // Timer value compared with the target duration
                if (habit.hasKey("userActivity")) {
                    val userActivity = habit.getMap("userActivity")
                    when {
                        userActivity != null && userActivity.hasKey(key) -> {
                            val timerEntry = userActivity.getMap(key)
                            when {
                                // The entry must be a map whose value is a non-null number;
                                // otherwise the day is handled like no activity.
                                timerEntry != null && timerEntry.hasKey("value") && !timerEntry.isNull("value") && 
                                    timerEntry.getType("value") == ReadableType.Number -> {
                                    val value = timerEntry.getInt("value")
                                    // Completion needs the stored value to equal this target
                                    // exactly. Example: a target of 600000 with a stored value of
                                    // 600000 completes, while 599000 fails a past day and leaves
                                    // today open.
                                    val targetMs = HabitProgressCalculator.parseDurationMillis(habit)
                                    when {
                                        targetMs != null && value == targetMs -> {
                                            completed.add(key)
                                            keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                        }
                                        // Any numeric value that does not equal the target fails a
                                        // past day, including when the target cannot be parsed.
                                        key != currentDate -> {
                                            failed.add(key)
                                            keyCounts["failedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[1] = (it[1] ?: 0) + 1 }
                                        }
                                        key == currentDate -> {
                                            result["isCurrent"] = true
                                        }
                                    }
                                }
                                key == currentDate -> {
                                    result["isCurrent"] = true
                                }
                                now.compareTo(day) > 0 -> {
                                    skipped.add(key)
                                    keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                    dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                }
                            }
                        }
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                } else {
                    when {
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                }
            }
            
            4 -> { // Duration-based progress type (sessions)
                if (habit.hasKey("userActivity")) {
                    val userActivity = habit.getMap("userActivity")
                    // A date without a sessions map gives null and is handled below like no
                    // activity.
                    val dayTimestamps = if (userActivity != null && userActivity.hasKey(key)) {
                        userActivity.getMap(key)
                    } else null
                    
                    when {
                        dayTimestamps != null -> {
                            // Summed once, so both branches below judge the same total.
                            val actualMs = HabitProgressCalculator.sumSessionTimestamps(dayTimestamps)
                            val timeDuration = habit.getString("timeDuration")
                            
                            when {
                                // With no usable timeDuration, any positive total completes the
                                // day. A zero total is never failed; it only marks isCurrent today
                                // or is skipped on a past day.
                                timeDuration.isNullOrEmpty() || timeDuration == "null" || timeDuration.length == 0 -> {
                                    when {
                                        actualMs > 0 -> {
                                            completed.add(key)
                                            keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                        }
                                        key == currentDate -> {
                                            result["isCurrent"] = true
                                        }
                                        now.compareTo(day) > 0 -> {
                                            skipped.add(key)
                                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                                else -> {
                                    val targetMs = HabitProgressCalculator.parseDurationMillis(habit)
                                    // Without a parsable target nothing is recorded for the day
                                    if (targetMs != null) {
                                        when {
                                            // Example: with a target of 1800000, sessions summing
                                            // to 1800000 or more complete the day, while 1200000
                                            // fails a past day and leaves today open.
                                            actualMs >= targetMs -> {
                                                completed.add(key)
                                                keyCounts["completedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[0] = (it[0] ?: 0) + 1 }
                                            }
                                            // Some time logged but short of the target fails a
                                            // past day; a zero total falls through to the
                                            // isCurrent or skipped branches.
                                            actualMs > 0 && key != currentDate -> {
                                                failed.add(key)
                                                keyCounts["failedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[1] = (it[1] ?: 0) + 1 }
                                            }
                                            key == currentDate -> {
                                                result["isCurrent"] = true
                                            }
                                            now.compareTo(day) > 0 -> {
                                                skipped.add(key)
                                                keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                                                dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Dates with no sessions map are handled like no activity.
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                } else {
                    when {
                        key == currentDate -> {
                            result["isCurrent"] = true
                        }
                        now.compareTo(day) > 0 -> {
                            skipped.add(key)
                            keyCounts["skippedKeys"]?.let { it[key] = (it[key] ?: 0) + 1 }
                            dayCounts[key]?.let { it[2] = (it[2] ?: 0) + 1 }
                        }
                    }
                }
            }
        }
    }
}
