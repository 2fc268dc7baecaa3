/*
 * Decides whether a date falls on a habit's schedule and classifies one day of a habit, read from
 * a React Native ReadableMap, as completed, failed, skipped or current. matchesDayType answers the
 * schedule question. classifyProgress sends the day to a private classifier chosen by
 * progressType. The caller owns the three lists and the result map and can pass the same ones for
 * many days. Each classifier adds the date key to at most one list or sets the current flag. It
 * also adds to running totals under whatever key names the caller supplies.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object HabitProgressCalculator {

    // Constants
    val goalConditions = listOf("at_least", "less_than", "exactly")
    /**
     * matchesDayType selects rules by index into this list, so reordering or inserting entries
     * changes which rule each dayType string gets.
     */
    val frequencyTypes = listOf(
        "hourly", "every_day", "some_days_of_the_week",
        "specific_days_of_the_month", "repeat", "some_days_per_period", "specific_days_of_the_year"
    )
    /**
     * The Monday-first order matches the index matchesDayType derives from Calendar.DAY_OF_WEEK,
     * where Sunday maps to 6.
     */
    val weekDays = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
    val periodUnits = listOf("week", "month", "year")

    // Helper function for date calculations
    fun getStartOfWeek(date: Date, weekStart: Int): Date {
        // Steps back to the latest day whose DAY_OF_WEEK equals weekStart + 1, so weekStart counts
        // from 0 for Sunday, and the time of day is kept. For weekStart 1 and a Wednesday
        // (DAY_OF_WEEK 4) the diff is 2, landing on Monday. For a Sunday (1) the raw difference is
        // -1, which wraps to 6.
        val cal = Calendar.getInstance().apply { time = date }
        val day = cal.get(Calendar.DAY_OF_WEEK)
        val adjustedDay = day - (weekStart + 1) // Adjust based on week start preference
        val diff = if (adjustedDay < 0) adjustedDay + 7 else adjustedDay
        cal.add(Calendar.DAY_OF_YEAR, -diff)
        return cal.time
    }

    // Progress type helper for different tracking strategies
    fun classifyProgress(
        detail: ReadableMap,
        dateKey: String,
        completed: MutableList<String>,
        failed: MutableList<String>,
        skipped: MutableList<String>,
        date: Date,
        currentDate: Date,
        currentDateStr: String,
        result: MutableMap<String, Any>,
        checklistMap: MutableMap<String, Int>,
        completedKey: String,
        unitKey: String,
        sessionsKey: String,
        isCurrentKey: String,
        dateFormatter: SimpleDateFormat
    ) {
        // A detail without progressType, or with a value outside 0..4, leaves every list and the
        // result untouched. dateKey is compared with currentDateStr as plain strings, so both must
        // use the same date format.
        if (!detail.hasKey("progressType")) return
        when (detail.getInt("progressType")) {
            0 -> classifyCountProgress(detail, dateKey, completed, failed, skipped, date, currentDate, currentDateStr, result, completedKey, unitKey, isCurrentKey)
            1 -> classifyNumericProgress(detail, dateKey, completed, failed, skipped, date, currentDate, currentDateStr, result, completedKey, unitKey, isCurrentKey)
            2 -> classifyChecklistProgress(detail, dateKey, completed, failed, skipped, date, currentDate, currentDateStr, result, checklistMap, completedKey, unitKey, isCurrentKey)
            3 -> classifyExactValueProgress(detail, dateKey, completed, failed, skipped, date, currentDate, currentDateStr, result, completedKey, unitKey, isCurrentKey)
            4 -> classifyDurationProgress(detail, dateKey, completed, failed, skipped, date, currentDate, currentDateStr, result, completedKey, unitKey, sessionsKey, isCurrentKey)
        }
    }

    // Parse duration in milliseconds
    fun parseDurationMillis(detail: ReadableMap): Int? {
        // Returns milliseconds only when both keys exist, timeDuration parses as a whole number
        // and the unit is hours, minutes or seconds in any case; otherwise it returns null. For
        // example, "90" with "Minutes" gives 90 * 60,000 = 5,400,000.
        return if (detail.hasKey("timeDurationType") && detail.hasKey("timeDuration")) {
            val type = detail.getString("timeDurationType") ?: return null
            val value = (detail.getString("timeDuration") ?: return null).toIntOrNull() ?: return null
            when (type.lowercase()) {
                "hours" -> value * 3_600_000
                "minutes" -> value * 60_000
                "seconds" -> value * 1_000
                else -> null
            }
        } else null
    }

    // Progress type implementations
    private fun classifyCountProgress(
        habit: ReadableMap,
        dateKey: String,
        completed: MutableList<String>,
        failed: MutableList<String>,
        skipped: MutableList<String>,
        date: Date,
        currentDate: Date,
        now: String,
        result: MutableMap<String, Any>,
        completedKey: String,
        unitKey: String,
        currentKey: String
    ) {
        // userActivity[dateKey] is a status code. 0 completes the day and adds one to both the
        // completed and unit totals, 1 fails it, and any other number leaves the day unclassified.
        // With no entry, today is flagged current, a past date is skipped and a later date is left
        // alone.
        val activity = if (habit.hasKey("userActivity")) habit.getMap("userActivity") else null
        if (activity?.hasKey(dateKey) == true) {
            val state = activity.getInt(dateKey)
            if (state == 0) {
                completed.add(dateKey)
                result[completedKey] = (result[completedKey] as? Int ?: 0) + 1
                result[unitKey] = (result[unitKey] as? Int ?: 0) + 1
            } else {
                if (state == 1) {
                    failed.add(dateKey)
                }
            }
        } else {
            if (dateKey == now) {
                result[currentKey] = true
            } else if (currentDate > date) {
                skipped.add(dateKey)
            }
        }
    }

    /**
     * Works in two independent passes. A logged value is always added to the unit total, stored
     * here as a Double and read back through Number. Then the goal check classifies the day.
     * Without both goalCondition and goal, or with a non-numeric goal, the day is counted but
     * never classified.
     */
    private fun classifyNumericProgress(
        habit: ReadableMap,
        dateKey: String,
        completed: MutableList<String>,
        failed: MutableList<String>,
        skipped: MutableList<String>,
        date: Date,
        currentDate: Date,
        now: String,
        result: MutableMap<String, Any>,
        completedKey: String,
        unitKey: String,
        currentKey: String
    ) {
        // First, handle daily partial progress accumulation
        if (habit.hasKey("userActivity")) {
            val userActivityMap = habit.getMap("userActivity")
            if (userActivityMap?.hasKey(dateKey) == true) {
                // A numeric string such as "2.5" adds 2.5, while any other string or type adds 0.
                val dailyValue = when (userActivityMap.getType(dateKey)) {
                    ReadableType.Number -> userActivityMap.getDouble(dateKey)
                    ReadableType.String -> {
                        val stringValue = userActivityMap.getString(dateKey)
                        stringValue?.toDoubleOrNull() ?: 0.0
                    }
                    else -> 0.0
                }
                // Add the daily value to the unit total
                result[unitKey] = ((result[unitKey] as? Number)?.toDouble() ?: 0.0) + dailyValue
            }
        }

        // Then, handle goal-based completion logic
        if (habit.hasKey("goalCondition") && habit.hasKey("goal")) {
            val condition = habit.getString("goalCondition") ?: return
            val goal = when (habit.getType("goal")) {
                ReadableType.Number -> habit.getDouble("goal")
                ReadableType.String -> (habit.getString("goal") ?: return).toDoubleOrNull() ?: return
                else -> return
            }
            if (habit.hasKey("userActivity")) {
                val map = habit.getMap("userActivity")
                if (map?.hasKey(dateKey) == true) {
                    val v = when (map.getType(dateKey)) {
                        ReadableType.Number -> map.getDouble(dateKey)
                        ReadableType.String -> map.getString(dateKey)?.toDoubleOrNull()
                        else -> null
                    }

                    if (v != null) {
                        // The raw doubles are compared, so "exactly" needs a precise match: 2.5
                        // against a goal of 2.5 completes, but 2.4999 does not. An unrecognized
                        // condition counts as not met.
                        val ok = when (condition) {
                            goalConditions[0] -> v >= goal
                            goalConditions[1] -> v < goal
                            goalConditions[2] -> v == goal
                            else -> false
                        }
                        if (ok) {
                            completed.add(dateKey)
                            result[completedKey] = (result[completedKey] as? Int ?: 0) + 1
                        } else if (dateKey != now) {
                            failed.add(dateKey)
                        } else {
                            result[currentKey] = true
                        }
                    } else if (dateKey == now) {
                        // An entry that is neither a number nor a numeric string is handled like a
                        // missing entry.
                        result[currentKey] = true
                    } else if (currentDate > date) {
                        skipped.add(dateKey)
                    }
                } else {
                    if (dateKey == now) {
                        result[currentKey] = true
                    } else if (currentDate > date) {
                        skipped.add(dateKey)
                    }
                }
            } else {
                if (dateKey == now) {
                    result[currentKey] = true
                } else if (currentDate > date) {
                    skipped.add(dateKey)
                }
            }
        }
    }

    /**
     * Each day's entry is an array of checked item names. The unit total grows by the number
     * checked, and checklistMap counts how often each name was checked across every day passed in.
     */
    private fun classifyChecklistProgress(habit: ReadableMap, dateKey: String, completed: MutableList<String>, failed: MutableList<String>, skipped: MutableList<String>, date: Date, currentDate: Date, now: String, result: MutableMap<String, Any>, checklistMap: MutableMap<String, Int>, completedKey: String, unitKey: String, currentKey: String) {
        if (habit.hasKey("userActivity") && habit.hasKey("checkList")) {
            val map = habit.getMap("userActivity")
            val list = habit.getArray("checkList")
            if (map?.hasKey(dateKey) == true && list != null) {
                val checked = map.getArray(dateKey)
                if (checked != null) {
                    // Add the checked items to the unit total
                    result[unitKey] = (result[unitKey] as? Int ?: 0) + checked.size()
                    // Count individual checklist items
                    for (i in 0 until checked.size()) {
                        val item = checked.getString(i)
                        item?.let {
                            checklistMap[it] = (checklistMap[it] ?: 0) + 1
                        }
                    }
                    // Only counts are compared, not names. With a three-item checkList, three
                    // checked names complete the day, and two fail any date but today. An empty
                    // array on a past day is skipped, while an empty checkList with an empty array
                    // completes.
                    if (checked.size() == list.size()) {
                        completed.add(dateKey)
                        result[completedKey] = (result[completedKey] as? Int ?: 0) + 1
                    } else if (checked.size() > 0 && dateKey != now) {
                        failed.add(dateKey)
                    } else if (dateKey == now) {
                        result[currentKey] = true
                    } else if (currentDate > date) {
                        skipped.add(dateKey)
                    }
                } else {
                    if (dateKey == now) {
                        result[currentKey] = true
                    } else if (currentDate > date) {
                        skipped.add(dateKey)
                    }
                }
            } else {
                if (dateKey == now) {
                    result[currentKey] = true
                } else if (currentDate > date) {
                    skipped.add(dateKey)
                }
            }
        } else {
            if (dateKey == now) {
                result[currentKey] = true
            } else if (currentDate > date) {
                skipped.add(dateKey)
            }
        }
    }

    /**
     * Each day's entry is a map of sessions. Their numeric timestamp fields are summed into the
     * unit total, and the entry count goes to the sessions total before any classification.
     */
    private fun classifyDurationProgress(habit: ReadableMap, dateKey: String, completed: MutableList<String>, failed: MutableList<String>, skipped: MutableList<String>, date: Date, currentDate: Date, now: String, result: MutableMap<String, Any>, completedKey: String, unitKey: String, sessionsKey: String, currentKey: String) {
        // A target counts as set only when timeDuration is a non-empty string other than the
        // literal "null".
        val hasDuration = habit.getString("timeDuration")?.let { it.isNotEmpty() && it != "null" } ?: false
        if (habit.hasKey("userActivity")) {
            val map = habit.getMap("userActivity")
            if (map?.hasKey(dateKey) == true) {
                val sessions = map.getMap(dateKey)
                if (sessions != null) {
                    val total = sumSessionTimestamps(sessions)
                    result[unitKey] = (result[unitKey] as? Int ?: 0) + total
                    result[sessionsKey] = (result[sessionsKey] as? Int ?: 0) + sessions.toHashMap().size
                    // If a target is set but the unit is unrecognized, parseDurationMillis returns
                    // null and the day is counted but left unclassified.
                    if (hasDuration) {
                        val target = parseDurationMillis(habit)
                        if (target != null) {
                            // Against a 30-minute target (1,800,000), sessions of 1,200,000 +
                            // 900,000 = 2,100,000 complete the day. A positive sum below the
                            // target fails any date but today, and a zero sum is treated like no
                            // activity.
                            if (total >= target) {
                                completed.add(dateKey)
                                result[completedKey] = (result[completedKey] as? Int ?: 0) + 1
                            } else if (total > 0 && dateKey != now) {
                                failed.add(dateKey)
                            } else if (dateKey == now) {
                                result[currentKey] = true
                            } else if (currentDate > date) {
                                skipped.add(dateKey)
                            }
                        }
                    } else {
                        // Without a target, any positive total completes the day.
                        if (total > 0) {
                            completed.add(dateKey)
                            result[completedKey] = (result[completedKey] as? Int ?: 0) + 1
                        } else if (dateKey == now) {
                            result[currentKey] = true
                        } else if (currentDate > date) {
                            skipped.add(dateKey)
                        }
                    }
                } else {
                    if (dateKey == now) {
                        result[currentKey] = true
                    } else if (currentDate > date) {
                        skipped.add(dateKey)
                    }
                }
            } else {
                if (dateKey == now) {
                    result[currentKey] = true
                } else if (currentDate > date) {
                    skipped.add(dateKey)
                }
            }
        } else {
            if (dateKey == now) {
                result[currentKey] = true
            } else if (currentDate > date) {
                skipped.add(dateKey)
            }
        }
    }

    /**
     * Each day's entry is a map whose numeric "value" is read as an Int, added to the unit total
     * and compared for equality with the parseDurationMillis target, which is in milliseconds.
     * With timeDuration "2" in minutes, only 120,000 completes.
     */
    private fun classifyExactValueProgress(habit: ReadableMap, dateKey: String, completed: MutableList<String>, failed: MutableList<String>, skipped: MutableList<String>, date: Date, currentDate: Date, now: String, result: MutableMap<String, Any>, completedKey: String, unitKey: String, currentKey: String) {
        if (habit.hasKey("userActivity")) {
            val map = habit.getMap("userActivity")
            if (map?.hasKey(dateKey) == true) {
                val v = map.getMap(dateKey)
                // A missing, null or non-numeric value is handled like a missing entry, so it
                // never fails the day.
                if (v != null && v.hasKey("value") && !v.isNull("value") && v.getType("value") == ReadableType.Number) {
                    val actual = v.getInt("value")
                    // Add the recorded value to the unit total
                    result[unitKey] = (result[unitKey] as? Int ?: 0) + actual

                    val target = parseDurationMillis(habit)
                    // When no target can be parsed, every logged value fails a date other than
                    // today and only flags today as current.
                    if (target != null && actual == target) {
                        completed.add(dateKey)
                        result[completedKey] = (result[completedKey] as? Int ?: 0) + 1
                    } else if (dateKey != now) {
                        failed.add(dateKey)
                    } else {
                        result[currentKey] = true
                    }
                } else {
                    if (dateKey == now) {
                        result[currentKey] = true
                    } else if (currentDate > date) {
                        skipped.add(dateKey)
                    }
                }
            } else {
                if (dateKey == now) {
                    result[currentKey] = true
                } else if (currentDate > date) {
                    skipped.add(dateKey)
                }
            }
        } else {
            if (dateKey == now) {
                result[currentKey] = true
            } else if (currentDate > date) {
                skipped.add(dateKey)
            }
        }
    }

    // Frequency checking
    @Throws(ParseException::class)
    fun matchesDayType(detail: ReadableMap, date: Date, startDate: String?, dateFormatter: SimpleDateFormat): Boolean {
        // A missing or null dayType, an unknown type, or a missing selection list gives false.
        if (!detail.hasKey("dayType")) return false
        val type = detail.getString("dayType") ?: return false
        val cal = Calendar.getInstance().apply { time = date }
        val day = cal.get(Calendar.DAY_OF_WEEK)
        val month = cal.get(Calendar.MONTH) + 1

        when (type) {
            // hourly, every_day and some_days_per_period accept every date.
            frequencyTypes[0], frequencyTypes[1], frequencyTypes[5] -> return true
            frequencyTypes[2] -> {
                if (detail.hasKey("selectedWeekDays")) {
                    val arr = detail.getArray("selectedWeekDays") ?: return false
                    // Maps DAY_OF_WEEK (Sunday 1 to Saturday 7) onto the Monday-first weekDays
                    // list: Wednesday (4) becomes index 2, "wednesday", and Sunday becomes 6.
                    val idx = if (day == Calendar.SUNDAY) 6 else day - Calendar.MONDAY
                    if (idx in weekDays.indices) for (i in 0 until arr.size()) if (arr.getString(i) == weekDays[idx]) return true
                }
            }
            frequencyTypes[3] -> {
                if (detail.hasKey("selectedMonthDays")) {
                    val arr = detail.getArray("selectedMonthDays") ?: return false
                    // selectedMonthDays holds plain day numbers, so 31 matches only in months that
                    // have a 31st.
                    val dom = cal.get(Calendar.DAY_OF_MONTH)
                    for (i in 0 until arr.size()) if (arr.getInt(i) == dom) return true
                }
            }
            frequencyTypes[4] -> {
                // repeatDays is read from a numeric string. An unparsable value or a missing
                // startDate means no match. The date is reformatted so that isRepeatDay parses
                // both sides with the same formatter.
                val repeatDays = detail.getString("repeatDays")?.toIntOrNull() ?: return false
                if (startDate == null) return false
                val today = dateFormatter.format(date)
                return isRepeatDay(startDate, today, repeatDays, dateFormatter)
            }
            frequencyTypes[6] -> {
                if (detail.hasKey("yearlyDates")) {
                    val arr = detail.getArray("yearlyDates") ?: return false
                    val dom = cal.get(Calendar.DAY_OF_MONTH)
                    // Each entry needs both day and month, with month 1-based to match the +1
                    // above, so 29 February matches only in leap years.
                    for (i in 0 until arr.size()) arr.getMap(i)?.let { if (it.getInt("day") == dom && it.getInt("month") == month) return true }
                }
            }
        }
        return false
    }

    // Utility functions
    fun sumSessionTimestamps(sessions: ReadableMap): Int {
        // Adds the numeric timestamp of every session map. Entries that are not maps, lack the
        // field or throw while being read are skipped, and an empty map gives 0.
        var sum = 0
        val it = sessions.keySetIterator()
        while (it.hasNextKey()) {
            val k = it.nextKey()
            if (sessions.hasKey(k)) try {
                val s = sessions.getMap(k)
                if (s?.hasKey("timestamp") == true && s.getType("timestamp") == ReadableType.Number) sum += s.getInt("timestamp")
            } catch (e: Exception) {}
        }
        return sum
    }

    @Throws(ParseException::class)
    fun isRepeatDay(startDateStr: String, compareDate: String, repeatDays: Int, dateFormatter: SimpleDateFormat): Boolean {
        // A string the formatter cannot parse throws ParseException instead of returning false.
        val start = dateFormatter.parse(startDateStr) ?: return false
        val current = dateFormatter.parse(compareDate) ?: return false
        // Rounds the millisecond gap to whole days, so a 23- or 25-hour gap across a
        // daylight-saving change still counts as one day.
        val daysBetween = Math.round((current.time - start.time) / (1000.0 * 60 * 60 * 24)).toInt()
        // With repeatDays 3 from the 1st, the 7th matches because 6 % 3 == 0. Kotlin % keeps the
        // sign, so earlier dates can match too (-3 % 3 == 0), and repeatDays 0 throws
        // ArithmeticException.
        return daysBetween % repeatDays == 0
    }
}
