/*
 * Persists the state of one focus-timer session for the JavaScript side of a React Native app, and
 * turns an expired session into a completion record. The state lives in one SharedPreferences file
 * in two forms. Flat keys hold the start in milliseconds, the duration, the pause fields, the tag
 * and the note, and getTimerState reads them. Two JSON strings, the active session and the pending
 * completion, hold their times in seconds. saveTimerState writes both forms; the pause, resume,
 * metadata and duration updaters patch the flat keys first and then rewrite whichever JSON strings
 * already exist. getPendingCompletion moves an expired active session into the pending completion,
 * and clearPendingCompletion or clearTimerState remove it again.
 */
package com.solridex.habit.tracker.focus

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

import org.json.JSONObject

/**
 * Native Module for Focus Timer on Android
 *
 * Uses SharedPreferences to store timer state with "group.habit.tracker" key.
 */
class FocusTimerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Opened once per module instance in private mode, and every method reads and writes through
     * this one handle. Edits use apply(), which updates the in-memory values at once, so a
     * getString that follows an edit already sees it.
     */
    private val sharedPreferences: SharedPreferences =
        reactContext.getSharedPreferences(
            "group.habit.tracker",
            Context.MODE_PRIVATE
        )

    override fun getName(): String {
        // The JavaScript side looks this module up by this name, and every Log call here also uses
        // it as the tag.
        return MODULE_NAME
    }

    /**
     * Save timer state to SharedPreferences
     *
     * @param startTime Unix timestamp in seconds
     * @param duration Total duration in seconds
     * @param sessionType Session type
     * @param tagId Optional tag ID
     * @param note Optional session note
     * @param promise Promise to resolve/reject
     */
    @ReactMethod
    fun saveTimerState(
        startTime: Double,
        duration: Int,
        sessionType: Int,
        tagId: String?,
        note: String?,
        promise: Promise
    ) {
        // Writes the flat keys and the active-session JSON in two separate edits, then resolves
        // true; any exception before that is logged and becomes a rejection with code "ERROR". The
        // pending-completion string is not touched by this call, so a completion from an earlier
        // session stays in place.
        try {

            // Convert to milliseconds for Android
            val startTimeMs = (startTime * 1000).toLong()
            // The end time is stored only in the JSON. For a startTime of 1000.5 s and a duration
            // of 1500, startTimeMs is 1000500 and endTimeMs is 2500500, which is stored below as
            // endTime 2500.5.
            val endTimeMs = startTimeMs + (duration * 1000)

            sharedPreferences.edit().apply {
                // Save timer parameters
                putLong(KEY_START_TIME, startTimeMs)
                // If the stored start or duration is zero, getTimerState treats the timer as
                // absent and resolves null.
                putInt(KEY_DURATION, duration)
                // A new session always starts running, even if the previous one was left paused.
                putBoolean(KEY_IS_PAUSED, false)
                putInt(KEY_SESSION_TYPE, sessionType)

                // Save optional parameters; a missing one clears the previous session's value
                if (tagId != null) putString(KEY_TAG_ID, tagId) else remove(KEY_TAG_ID)
                if (note != null) putString(KEY_NOTE, note) else remove(KEY_NOTE)

                // Clear pause-related fields
                remove(KEY_ELAPSED_AT_PAUSE)
                // The pause and resume wall-clock timestamps are not removed here; of the methods
                // shown, only clearTimerState removes them.
                remove(KEY_PAUSED_TIME)

                apply()
            }

            // Also save as JSON object
            val sessionJson = """
                {
                    "startTime": $startTime,
                    "duration": $duration,
                    "sessionType": $sessionType,
                    "tagId": ${if (tagId != null) JSONObject.quote(tagId) else "null"},
                    "note": ${if (note != null) JSONObject.quote(note) else "null"},
                    "endTime": ${endTimeMs / 1000.0}
                }
            """.trimIndent()

            // The JSON keeps startTime exactly as passed, in seconds, and JSONObject.quote escapes
            // the tag and note so that quotes or backslashes in them still yield valid JSON; a
            // null becomes a JSON null. This string is applied in its own edit after the flat
            // keys.
            sharedPreferences.edit().apply {
                putString(KEY_ACTIVE_SESSION, sessionJson)
                apply()
            }

            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "\u274c Error saving timer state: ${e.message}")
            promise.reject("ERROR", "Failed to save timer state", e)
        }
    }

    /**
     * Get current timer state from SharedPreferences
     *
     * @param promise Promise to resolve with timer state or null
     */
    @ReactMethod
    fun getTimerState(promise: Promise) {
        // Reads only the flat keys, never the JSON strings. Resolves a map with startTime
        // converted back to seconds, or null when no session is stored.
        try {
            val startTime = sharedPreferences.getLong(KEY_START_TIME, 0)
            val duration = sharedPreferences.getInt(KEY_DURATION, 0)

            // Both defaults are 0, so a missing key and a stored zero are treated alike; after
            // clearTimerState this branch resolves null.
            if (startTime == 0L || duration == 0) {
                promise.resolve(null)
                return
            }

            val isPaused = sharedPreferences.getBoolean(KEY_IS_PAUSED, false)
            // Missing fields fall back to defaults: session type 1, not paused, zero elapsed and
            // an empty pausedTime string, so the map always carries these keys.
            val sessionType = sharedPreferences.getInt(KEY_SESSION_TYPE, 1)
            val elapsedAtPause = sharedPreferences.getInt(KEY_ELAPSED_AT_PAUSE, 0)
            val pausedTime = sharedPreferences.getString(KEY_PAUSED_TIME, "")

            val tagId = sharedPreferences.getString(KEY_TAG_ID, null)
            val note = sharedPreferences.getString(KEY_NOTE, null)

            // Convert startTime from milliseconds back to seconds
            val startTimeSeconds = startTime / 1000.0

            // An absent tag or note is left out of the map rather than sent as null, so the
            // JavaScript side sees the field as undefined.
            val resultMap = Arguments.createMap().apply {
                putDouble("startTime", startTimeSeconds)
                putInt("duration", duration)
                putBoolean("isPaused", isPaused)
                putInt("sessionType", sessionType)
                putInt("elapsedAtPause", elapsedAtPause)
                putString("pausedTime", pausedTime)
                if (tagId != null) putString("tagId", tagId)
                if (note != null) putString("note", note)
            }

            promise.resolve(resultMap)
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "\u274c Error reading timer state: ${e.message}")
            promise.reject("ERROR", "Failed to get timer state", e)
        }
    }

    /**
     * Clear timer state
     *
     * @param promise Promise to resolve/reject
     */
    @ReactMethod
    fun clearTimerState(promise: Promise) {
        // Removes every key listed in the companion object, including both JSON strings, in one
        // edit; afterwards getTimerState and getPendingCompletion both resolve null.
        try {
            sharedPreferences.edit().apply {
                remove(KEY_START_TIME)
                remove(KEY_DURATION)
                remove(KEY_IS_PAUSED)
                remove(KEY_ELAPSED_AT_PAUSE)
                remove(KEY_PAUSED_TIME)
                remove(KEY_PAUSE_TIME)
                remove(KEY_RESUME_TIME)
                remove(KEY_SESSION_TYPE)
                remove(KEY_TAG_ID)
                remove(KEY_NOTE)
                remove(KEY_ACTIVE_SESSION)
                remove(KEY_PENDING_COMPLETION)
                apply()
            }

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to clear timer state", e)
        }
    }

    /**
     * Update pause state when timer is paused
     *
     * @param elapsedAtPause Seconds elapsed before pause
     * @param pausedTime Formatted paused time string (MM:SS)
     * @param promise Promise to resolve/reject
     */
    @ReactMethod
    fun updatePauseState(
        elapsedAtPause: Int,
        pausedTime: String,
        promise: Promise
    ) {
        // Marks the timer paused and stores the elapsed seconds and display string that the caller
        // computed, plus the current wall-clock time in milliseconds. The JSON strings keep their
        // old endTime, but getPendingCompletion checks isPaused first, so a session whose endTime
        // passes during the pause is not promoted to a completion.
        try {
            val pauseTime = System.currentTimeMillis()
            sharedPreferences.edit().apply {
                putBoolean(KEY_IS_PAUSED, true)
                putInt(KEY_ELAPSED_AT_PAUSE, elapsedAtPause)
                putString(KEY_PAUSED_TIME, pausedTime)
                putLong(KEY_PAUSE_TIME, pauseTime)
                apply()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to update pause state", e)
        }
    }

    /**
     * Update resume state when timer is resumed
     * Adjusts startTime to compensate for elapsed time during pause
     *
     * @param startTime Adjusted start time in seconds
     * @param promise Promise to resolve/reject
     */
    @ReactMethod
    fun updateResumeState(
        startTime: Double,
        promise: Promise
    ) {
        // The caller supplies a start time already shifted forward by the pause length, and the
        // end time is rebuilt from it and the stored duration. For example, startTime 1300 s with
        // duration 1500 gives endTimeMs 2800000 and endTime 2800.0 in the JSON.
        try {
            val startTimeMs = (startTime * 1000).toLong()
            val resumeTime = System.currentTimeMillis()
            // With no stored duration this reads 0, so the end time equals the start time.
            val duration = sharedPreferences.getInt(KEY_DURATION, 0)
            val endTimeMs = startTimeMs + (duration * 1000L)

            sharedPreferences.edit().apply {
                // Update startTime and mark as running
                putLong(KEY_START_TIME, startTimeMs)
                putBoolean(KEY_IS_PAUSED, false)
                putLong(KEY_RESUME_TIME, resumeTime)
                // Clear pause-related fields
                remove(KEY_ELAPSED_AT_PAUSE)
                remove(KEY_PAUSED_TIME)
                apply()
            }

            // Update activeTimerSession JSON with endTime
            val activeSessionJsonStr = sharedPreferences.getString(KEY_ACTIVE_SESSION, null)
            // The flat keys are already applied before these JSON patches run. A parse failure in
            // either string is only logged, and the promise still resolves true.
            if (activeSessionJsonStr != null) {
                try {
                    val activeSessionJson = JSONObject(activeSessionJsonStr)
                    activeSessionJson.put("startTime", startTime)
                    activeSessionJson.put("endTime", (endTimeMs / 1000.0))
                    sharedPreferences.edit().apply {
                        putString(KEY_ACTIVE_SESSION, activeSessionJson.toString())
                        apply()
                    }
                } catch (e: Exception) {
                    Log.e(MODULE_NAME, "Failed to update activeSession: ${e.message}")
                }
            }

            // Update pendingCompletion if exists
            val pendingCompletionJsonStr = sharedPreferences.getString(KEY_PENDING_COMPLETION, null)
            // A pending completion, if present, receives the same startTime and endTime, so both
            // JSON strings agree with the flat start time.
            if (pendingCompletionJsonStr != null) {
                try {
                    val pendingCompletionJson = JSONObject(pendingCompletionJsonStr)
                    pendingCompletionJson.put("startTime", startTime)
                    pendingCompletionJson.put("endTime", (endTimeMs / 1000.0))
                    sharedPreferences.edit().apply {
                        putString(KEY_PENDING_COMPLETION, pendingCompletionJson.toString())
                        apply()
                    }
                } catch (e: Exception) {
                    Log.e(MODULE_NAME, "Failed to update pendingCompletion: ${e.message}")
                }
            }

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to update resume state", e)
        }
    }

    /**
     * Update session metadata (tag and note)
     *
     * @param tagId Session tag ID
     * @param note Session note
     * @param promise Promise to resolve/reject
     */
    @ReactMethod
    fun updateSessionMetadata(
        tagId: String?,
        note: String?,
        promise: Promise
    ) {
        // A null tag or note removes the flat key but writes an explicit JSON null into the stored
        // strings, so the key stays present there with a null value. Each string is patched only
        // if it already exists.
        try {
            sharedPreferences.edit().apply {
                if (tagId != null) putString(KEY_TAG_ID, tagId) else remove(KEY_TAG_ID)
                if (note != null) putString(KEY_NOTE, note) else remove(KEY_NOTE)
                apply()
            }

            // Update activeTimerSession JSON object
            val activeSessionJsonStr = sharedPreferences.getString(KEY_ACTIVE_SESSION, null)
            if (activeSessionJsonStr != null) {
                try {
                    val activeSessionJson = JSONObject(activeSessionJsonStr)

                    // Update tagId and note in the JSON object
                    if (tagId != null) {
                        activeSessionJson.put("tagId", tagId)
                    } else {
                        activeSessionJson.put("tagId", JSONObject.NULL)
                    }

                    if (note != null) {
                        activeSessionJson.put("note", note)
                    } else {
                        activeSessionJson.put("note", JSONObject.NULL)
                    }

                    sharedPreferences.edit().apply {
                        putString(KEY_ACTIVE_SESSION, activeSessionJson.toString())
                        apply()
                    }
                } catch (e: Exception) {
                    Log.e(MODULE_NAME, "Failed to update activeSession: ${e.message}")
                }
            }

            // Update pendingCompletion if exists
            val pendingCompletionJsonStr = sharedPreferences.getString(KEY_PENDING_COMPLETION, null)
            if (pendingCompletionJsonStr != null) {
                try {
                    val pendingCompletionJson = JSONObject(pendingCompletionJsonStr)

                    if (tagId != null) {
                        pendingCompletionJson.put("tagId", tagId)
                    } else {
                        pendingCompletionJson.put("tagId", JSONObject.NULL)
                    }

                    if (note != null) {
                        pendingCompletionJson.put("note", note)
                    } else {
                        pendingCompletionJson.put("note", JSONObject.NULL)
                    }

                    sharedPreferences.edit().apply {
                        putString(KEY_PENDING_COMPLETION, pendingCompletionJson.toString())
                        apply()
                    }
                } catch (e: Exception) {
                    Log.e(MODULE_NAME, "Failed to update pendingCompletion: ${e.message}")
                }
            }

            // Reached even when a JSON patch failed, because those failures are caught inside
            // their own try blocks.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "\u274c Error updating session metadata: ${e.message}")
            promise.reject("ERROR", "Failed to update session metadata", e)
        }
    }

    /**
     * Update timer duration
     *
     * @param duration New duration in seconds
     * @param promise Promise to resolve/reject
     */
    @ReactMethod
    fun updateDuration(
        duration: Int,
        promise: Promise
    ) {
        // Changes only the duration; the stored start time is kept, so the end time moves by the
        // difference. When no start time is stored, it resolves false rather than rejecting.
        try {
            // Get current startTime to calculate new endTime
            val startTimeMs = sharedPreferences.getLong(KEY_START_TIME, 0)
            if (startTimeMs == 0L) {
                Log.e(MODULE_NAME, "\u274c No active timer to update duration")
                promise.resolve(false)
                return
            }

            // Calculate new endTime based on current startTime + new duration
            val endTimeMs = startTimeMs + (duration * 1000L)
            // For example, a start of 1000000 ms with a new duration of 1800 gives endTimeMs
            // 2800000, that is, endTime 2800.0 s.
            val isPaused = sharedPreferences.getBoolean(KEY_IS_PAUSED, false)
            val elapsedAtPause = sharedPreferences.getInt(KEY_ELAPSED_AT_PAUSE, 0)

            sharedPreferences.edit().apply {
                putInt(KEY_DURATION, duration)

                // Update pausedTime if timer is paused
                if (isPaused) {
                    // The paused display string is recomputed as the time remaining. For example,
                    // duration 1500 and elapsedAtPause 300 leave 1200 s, which is 20 minutes and 0
                    // seconds, "20:00". Minutes above 99 print with more digits, since %02d sets
                    // only a minimum width.
                    val remaining = duration - elapsedAtPause
                    val minutes = remaining / 60
                    val seconds = remaining % 60
                    val newPausedTime = String.format("%02d:%02d", minutes, seconds)
                    putString(KEY_PAUSED_TIME, newPausedTime)
                    Log.d(MODULE_NAME, "\uD83D\uDCDD Updated pausedTime to $newPausedTime after duration adjustment")
                }

                apply()
            }

            // Update activeTimerSession JSON object
            val activeSessionJsonStr = sharedPreferences.getString(KEY_ACTIVE_SESSION, null)
            if (activeSessionJsonStr != null) {
                try {
                    val activeSessionJson = JSONObject(activeSessionJsonStr)
                    activeSessionJson.put("duration", duration)
                    activeSessionJson.put("endTime", (endTimeMs / 1000.0))

                    sharedPreferences.edit().apply {
                        putString(KEY_ACTIVE_SESSION, activeSessionJson.toString())
                        apply()
                    }
                } catch (e: Exception) {
                    Log.e(MODULE_NAME, "Failed to update activeSession duration: ${e.message}")
                }
            }

            // Update pendingCompletion if exists
            val pendingCompletionJsonStr = sharedPreferences.getString(KEY_PENDING_COMPLETION, null)
            if (pendingCompletionJsonStr != null) {
                try {
                    val pendingCompletionJson = JSONObject(pendingCompletionJsonStr)
                    pendingCompletionJson.put("duration", duration)
                    // In the completion, both duration and actualDuration take the new value.
                    pendingCompletionJson.put("actualDuration", duration)
                    pendingCompletionJson.put("endTime", (endTimeMs / 1000.0))

                    sharedPreferences.edit().apply {
                        putString(KEY_PENDING_COMPLETION, pendingCompletionJson.toString())
                        apply()
                    }
                } catch (e: Exception) {
                    Log.e(MODULE_NAME, "Failed to update pendingCompletion duration: ${e.message}")
                }
            }

            // Resolves true even if a JSON patch above failed and was only logged.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "\u274c Error updating duration: ${e.message}")
            promise.reject("ERROR", "Failed to update duration", e)
        }
    }

    /**
     * Get pending timer completion
     *
     * @param promise Promise to resolve with completion data or null
     */
    @ReactMethod
    fun getPendingCompletion(promise: Promise) {
        // Checks in order: null while paused, then a stored pending completion returned as is,
        // then an expired active session promoted to a completion, and otherwise null.
        try {
            val isPaused = sharedPreferences.getBoolean(KEY_IS_PAUSED, false)
            if (isPaused) {
                promise.resolve(null)
                return
            }

            val completionJson = sharedPreferences.getString(KEY_PENDING_COMPLETION, null)
            // A stored completion wins even when an active session also exists, so the active
            // session's endTime is not checked in that case.
            if (completionJson != null) {
                // Return the saved completion data as-is
                promise.resolve(parseJsonToMap(completionJson))
                return
            }

            // Check if timer has expired (from activeSession)
            val sessionJson = sharedPreferences.getString(KEY_ACTIVE_SESSION, null)
            if (sessionJson != null) {
                val session = parseJsonToMap(sessionJson)
                // All times in the session JSON are in seconds, so the expiry check below divides
                // the current time in milliseconds by 1000.
                val endTime = session.getDouble("endTime")
                val startTime = session.getDouble("startTime") // seconds
                val duration = session.getInt("duration")      // seconds

                // The comparison is strict, so at exactly endTime the session is not yet expired;
                // with endTime 2800.0 and a current time of 2800.5 s it is promoted.
                if (System.currentTimeMillis() / 1000.0 > endTime) {
                    // Promote the expired session to a pending completion

                    val sessionType = session.getInt("sessionType")
                    // A JSON null tag or note arrives as a null map entry, and the checks below
                    // leave it out of the completion.
                    val tagId = session.getString("tagId")
                    val note = session.getString("note")

                    val completionMap = Arguments.createMap().apply {
                        putDouble("startTime", startTime)
                        putDouble("endTime", endTime)
                        putInt("duration", duration)
                        putInt("actualDuration", duration)
                        putInt("sessionType", sessionType)
                        if (tagId != null) putString("tagId", tagId)
                        if (note != null) putString("note", note)
                        // Promotion records actualDuration equal to the full planned duration and
                        // marks the session as completed and not interrupted.
                        putBoolean("completed", true)
                        putBoolean("interrupted", false)
                    }

                    // Serialized through mapToJson, so numeric fields such as duration and
                    // sessionType are put into the JSON as doubles.
                    val json = mapToJson(completionMap)

                    // Storing the completion and removing the active session in one edit means a
                    // later call returns this stored copy from the branch above instead of
                    // promoting again.
                    sharedPreferences.edit().apply {
                        putString(KEY_PENDING_COMPLETION, json)
                        remove(KEY_ACTIVE_SESSION) // Promoted to pending
                        apply()
                    }

                    promise.resolve(completionMap)
                    return
                }
            }

            promise.resolve(null)
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "\u274c Error getting pending completion: ${e.message}")
            promise.reject("ERROR", "Failed to get pending completion", e)
        }
    }

    /**
     * Clear pending completion
     *
     * @param promise Promise to resolve/reject
     */
    @ReactMethod
    fun clearPendingCompletion(promise: Promise) {
        // Removes the completion together with the active session, so the expired session cannot
        // be promoted again. The flat keys remain, so getTimerState can still return the session
        // afterwards.
        try {
            sharedPreferences.edit().apply {
                remove(KEY_PENDING_COMPLETION)
                remove(KEY_ACTIVE_SESSION)
                apply()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to clear pending completion", e)
        }
    }

    /**
     * Get default alarm sound URI
     * Uses the system default alarm sound, falling back to notification and ringtone
     */
    @ReactMethod
    fun getDefaultAlarmSound(promise: Promise) {
        // Tries the default alarm, then notification, then ringtone sound, and resolves the first
        // non-null URI as a string. When none exists or an exception occurs, it resolves "default"
        // and never rejects.
        try {
            // Try to get alarm sound first
            var soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

            // Fallback to notification sound if alarm not found
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            // Fallback to ringtone if notification sound not found
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            }

            if (soundUri != null) {
                promise.resolve(soundUri.toString())
            } else {
                // Final fallback
                promise.resolve("default")
            }
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "\u274c Error getting alarm sound: ${e.message}")
            promise.resolve("default")
        }
    }

    /**
     * Helper: Convert WritableMap to JSON string
     */
    private fun mapToJson(map: ReadableMap): String {
        // Copies only string, number, boolean and null entries; nested maps and arrays are
        // skipped. Every number is read as a double, so an int 1500 is put as 1500.0.
        val json = JSONObject()
        val iterator = map.keySetIterator()

        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (map.getType(key)) {
                ReadableType.String -> json.put(key, map.getString(key))
                ReadableType.Number -> json.put(key, map.getDouble(key))
                ReadableType.Boolean -> json.put(key, map.getBoolean(key))
                ReadableType.Null -> json.put(key, JSONObject.NULL)
                else -> {}
            }
        }

        return json.toString()
    }

    /**
     * Helper: Parse JSON string back to WritableMap
     */
    private fun parseJsonToMap(json: String): WritableMap {
        // Parse errors are logged, not thrown, so the caller gets whatever entries were copied
        // before the failure, or an empty map.
        val map = Arguments.createMap()

        try {
            val jsonObject = JSONObject(json)
            val keys = jsonObject.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                // Each value is copied into the map according to its runtime type from JSONObject;
                // nested objects and any type not listed in the branches below are dropped.
                val value = jsonObject.get(key)

                when (value) {
                    is String -> map.putString(key, value)
                    is Int -> map.putInt(key, value)
                    is Double -> map.putDouble(key, value)
                    is Boolean -> map.putBoolean(key, value)
                    is JSONObject -> {
                        // Nested objects are not handled
                    }
                    // This branch compares the value with the JSON null sentinel, so a stored null
                    // is kept as an explicit null entry rather than dropped.
                    JSONObject.NULL -> map.putNull(key)
                }
            }
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "Error parsing JSON: ${e.message}")
        }

        return map
    }

    /**
     * Keys prefixed with focusTimer_ hold the flat state, and the two unprefixed keys hold the
     * JSON strings used by the session and completion logic.
     */
    companion object {
        const val MODULE_NAME = "FocusTimerModule"

        // SharedPreferences keys
        const val KEY_START_TIME = "focusTimer_startTime"
        const val KEY_DURATION = "focusTimer_duration"
        const val KEY_IS_PAUSED = "focusTimer_isPaused"
        const val KEY_ELAPSED_AT_PAUSE = "focusTimer_elapsedAtPause"
        const val KEY_PAUSED_TIME = "focusTimer_pausedTime"
        const val KEY_PAUSE_TIME = "focusTimer_pauseTime"
        const val KEY_RESUME_TIME = "focusTimer_resumeTime"
        const val KEY_SESSION_TYPE = "focusTimer_sessionType"
        const val KEY_TAG_ID = "focusTimer_tagId"
        const val KEY_NOTE = "focusTimer_note"
        /**
         * Holds the running session as JSON with times in seconds: startTime, duration,
         * sessionType, tagId, note and endTime.
         */
        const val KEY_ACTIVE_SESSION = "activeTimerSession"
        /**
         * Holds the completion record; when getPendingCompletion creates it by promotion, it has
         * the session fields plus actualDuration, completed and interrupted.
         */
        const val KEY_PENDING_COMPLETION = "pendingTimerCompletion"
    }
}
