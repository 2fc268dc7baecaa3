package com.solridex.habit.tracker.tasks

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class TaskListProcessorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "TaskListProcessorModule"

    /**
     * Process task list: filter, sort, partition, and format - ALL IN BACKGROUND THREAD
     *
     * @param taskList Array of task objects from JavaScript
     * @param categoryList Array of category objects from JavaScript
     * @param currentDate Current date string in DD/MM/YYYY format
     * @param pastTasks If true, show past tasks; if false, show future tasks
     * @param promise Promise to resolve with result
     */
    @ReactMethod
    fun processTaskList(
        taskList: ReadableArray,
        categoryList: ReadableArray,
        currentDate: String,
        pastTasks: Boolean,
        promise: Promise
    ) {
        // Each call starts its own thread, so concurrent calls run in parallel and the promise
        // settles from that thread. Any exception thrown during processing becomes a rejection
        // with code "ERROR".
        Thread {
            try {
                val processedData = processTaskListInternal(taskList, categoryList, currentDate, pastTasks)
                promise.resolve(processedData)
            } catch (e: Exception) {
                promise.reject("ERROR", "Failed to process task list: ${e.message}", e)
            }
        }.apply { start() }
    }

    /**
     * Internal processing logic - runs in background thread
     */
    private fun processTaskListInternal(
        taskList: ReadableArray,
        categoryList: ReadableArray,
        currentDate: String,
        pastTasks: Boolean
    ): WritableMap {
        // The format is local to this call and is reused for every parse and sort comparison
        // below. parse(String) throws on a currentDate it cannot read, which rejects the whole call
        // rather than reaching the null branch.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val today = dateFormat.parse(currentDate) ?: return Arguments.createMap().apply {
            putString("error", "Invalid current date")
        }

        val filteredTasks = mutableListOf<WritableMap>()
        val categoryMap = mutableMapOf<String, WritableMap>()

        // Build category map
        for (i in 0 until categoryList.size()) {
            val category = categoryList.getMap(i) ?: continue
            // A category without a string id is dropped. If an id repeats, the later entry
            // replaces the earlier one.
            val categoryId = (if (category.hasKey("id") && category.getType("id") == ReadableType.String) category.getString("id") else null)
                ?: continue
            val categoryData = Arguments.createMap().apply {
                if (category.hasKey("color")) putString("categoryColor", category.getString("color"))
                if (category.hasKey("icon")) putString("categoryIcon", category.getString("icon"))
            }
            categoryMap[categoryId] = categoryData
        }

        // Filter tasks with push-forward logic
        for (i in 0 until taskList.size()) {
            val task = taskList.getMap(i) ?: continue
            val taskDateStr = task.getString("date") ?: continue
            // A task whose date cannot be read is skipped. Every task kept here has a parseable
            // date, so the sort comparators below never reach their fallback of 0.
            val taskDate = dateFormat.parse(taskDateStr, ParsePosition(0)) ?: continue

            // Get pendingTask and completedDate for push-forward filtering
            val pendingTask = if (task.hasKey("pendingTask")) task.getBoolean("pendingTask") else false
            // Only a string counts as completed. A missing, null or numeric completedDate leaves a
            // pending task uncompleted.
            val completedDate = if (task.hasKey("completedDate") && task.getType("completedDate") == ReadableType.String) {
                task.getString("completedDate")
            } else {
                null
            }

            var shouldInclude = false
            var displayDate = taskDateStr // Default: use task's original date

            if (pastTasks) {
                // Past tasks: Show if date is before today
                // BUT: leave out pending, uncompleted tasks (they are pushed forward to today)
                shouldInclude = taskDate.before(today) && !(pendingTask && completedDate == null)
            } else {
                // Future tasks: Show if date is today or after OR if it's a pending task from past (push-forward)
                if (taskDate.after(today) || taskDate == today) {
                    // Date is today or future
                    shouldInclude = true
                } else if (taskDate.before(today)) {
                    // Past task - check for push-forward
                    if (pendingTask && completedDate == null) {
                        // Pending and not completed - push forward to today
                        shouldInclude = true
                        // Uses the caller's currentDate string unchanged, so the isToday string
                        // comparison below matches pushed-forward tasks exactly.
                        displayDate = currentDate // Push forward to today
                    }
                }
            }

            if (shouldInclude) {
                val filteredTask = Arguments.createMap()

                // Copy all task properties
                val keySetIterator = task.keySetIterator()
                while (keySetIterator.hasNextKey()) {
                    val key = keySetIterator.nextKey()
                    when (task.getType(key)) {
                        ReadableType.Boolean -> filteredTask.putBoolean(key, task.getBoolean(key))
                        ReadableType.Number -> {
                            // Try to get as double first, fallback to int
                            try {
                                // Numbers are read as doubles first, so whole numbers come back to
                                // JavaScript as doubles. The int path only runs if the double read
                                // throws.
                                filteredTask.putDouble(key, task.getDouble(key))
                            } catch (e: Exception) {
                                try {
                                    filteredTask.putInt(key, task.getInt(key))
                                } catch (e2: Exception) {
                                    // Skip invalid number values
                                }
                            }
                        }
                        ReadableType.String -> filteredTask.putString(key, task.getString(key))
                        ReadableType.Null -> filteredTask.putNull(key)
                        ReadableType.Map -> {
                            val mapValue = task.getMap(key)
                            filteredTask.putMap(key, if (mapValue != null) deepCopyMap(mapValue) else null)
                        }
                        ReadableType.Array -> {
                            val arrayValue = task.getArray(key)
                            filteredTask.putArray(key, if (arrayValue != null) deepCopyArray(arrayValue) else null)
                        }
                    }
                }

                // Set the display date (today for pushed-forward pending tasks)
                filteredTask.putString("date", displayDate)

                // Add category color and icon from the category map
                // Only a string categoryId is looked up, as with completedDate above.
                val categoryId = if (task.hasKey("categoryId") && task.getType("categoryId") == ReadableType.String) {
                    task.getString("categoryId")
                } else {
                    null
                }
                if (categoryId != null && categoryMap.containsKey(categoryId)) {
                    // The containsKey check above guarantees this entry exists.
                    val categoryData = categoryMap[categoryId]!!
                    if (categoryData.hasKey("categoryColor")) {
                        filteredTask.putString("categoryColor", categoryData.getString("categoryColor"))
                    }
                    if (categoryData.hasKey("categoryIcon")) {
                        filteredTask.putString("categoryIcon", categoryData.getString("categoryIcon"))
                    }
                }

                filteredTasks.add(filteredTask)
            }
        }

        // Sort tasks
        if (pastTasks) {
            // Sort past tasks from latest to earliest
            filteredTasks.sortWith(Comparator { first, second ->
                val firstDate = dateFormat.parse(first.getString("date") ?: "")
                val secondDate = dateFormat.parse(second.getString("date") ?: "")
                // sortWith is stable, so tasks on the same date keep their input order. The result
                // runs newest first.
                if (firstDate != null && secondDate != null) secondDate.compareTo(firstDate) else 0
            })
        } else {
            // Sort future tasks from earliest to latest
            filteredTasks.sortWith(Comparator { first, second ->
                val firstDate = dateFormat.parse(first.getString("date") ?: "")
                val secondDate = dateFormat.parse(second.getString("date") ?: "")
                // The result runs oldest first. Same-date tasks keep their input order.
                if (firstDate != null && secondDate != null) firstDate.compareTo(secondDate) else 0
            })
        }

        // Group by date and create sections
        val taskSections = Arguments.createArray()
        // "MMM" gives a month abbreviation in the device locale, so the wording of dateLabel
        // depends on that locale.
        val sectionDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        var currentSectionData: WritableArray? = null
        var currentDateGroup: String? = null
        var currentSection: WritableMap? = null

        // Grouping relies on the sort above, which places equal date strings next to each other.
        // Dates are grouped as raw strings, so two spellings of the same day form separate
        // sections.
        for (task in filteredTasks) {
            val taskDateStr = task.getString("date") ?: continue

            // A change of date string closes the open section and starts a new one.
            if (taskDateStr != currentDateGroup) {
                // Save previous section
                if (currentSection != null && currentSectionData != null) {
                    currentSection.putArray("data", currentSectionData)
                    taskSections.pushMap(currentSection)
                }

                // Create new section
                currentSection = Arguments.createMap()
                currentSectionData = Arguments.createArray()

                currentSection.putString("date", taskDateStr)
                // This is a plain string comparison against currentDate, not a date comparison.
                val isToday = taskDateStr == currentDate
                currentSection.putString("dateLabel", if (isToday) {
                    "Today"
                } else {
                    val taskDate = dateFormat.parse(taskDateStr)
                    if (taskDate != null) sectionDateFormat.format(taskDate) else taskDateStr
                })
                currentSection.putBoolean("isToday", isToday)
                currentDateGroup = taskDateStr
            }

            // Add task to current section
            currentSectionData?.pushMap(task)
        }

        // Save last section
        if (currentSection != null && currentSectionData != null) {
            // The loop only flushes a section when the date changes, so the last one is flushed
            // here. If no tasks are kept, sections stays empty.
            currentSection.putArray("data", currentSectionData)
            taskSections.pushMap(currentSection)
        }

        // Return result
        return Arguments.createMap().apply {
            putArray("sections", taskSections)
            // This counts tasks across all sections, not sections. For example, three tasks over
            // two dates gives totalCount 3 and two sections.
            putInt("totalCount", filteredTasks.size)
        }
    }

    /**
     * Deep copy a ReadableMap to WritableMap to handle nested structures
     */
    private fun deepCopyMap(source: ReadableMap): WritableMap {
        // Recursion depth follows the nesting depth of the source map.
        val result = Arguments.createMap()
        val keySetIterator: ReadableMapKeySetIterator = source.keySetIterator()

        while (keySetIterator.hasNextKey()) {
            val key = keySetIterator.nextKey()
            when (source.getType(key)) {
                ReadableType.Boolean -> result.putBoolean(key, source.getBoolean(key))
                ReadableType.Number -> {
                    try {
                        // Same double-first rule as the top-level copy. A value that fails both
                        // reads is left out of the result.
                        result.putDouble(key, source.getDouble(key))
                    } catch (e: Exception) {
                        try {
                            result.putInt(key, source.getInt(key))
                        } catch (e2: Exception) {
                            // Skip invalid number values
                        }
                    }
                }
                ReadableType.String -> result.putString(key, source.getString(key))
                ReadableType.Null -> result.putNull(key)
                ReadableType.Map -> {
                    // Recursively copy nested map
                    val nestedMap = source.getMap(key)
                    // A nested map read as null is stored as an explicit null rather than dropped.
                    result.putMap(key, if (nestedMap != null) deepCopyMap(nestedMap) else null)
                }
                ReadableType.Array -> {
                    // Recursively copy nested array
                    val nestedArray = source.getArray(key)
                    result.putArray(key, if (nestedArray != null) deepCopyArray(nestedArray) else null)
                }
            }
        }

        return result
    }

    /**
     * Deep copy a ReadableArray to WritableArray to handle nested structures
     */
    private fun deepCopyArray(source: ReadableArray): WritableArray {
        val result = Arguments.createArray()

        for (i in 0 until source.size()) {
            when (source.getType(i)) {
                ReadableType.Boolean -> result.pushBoolean(source.getBoolean(i))
                ReadableType.Number -> {
                    try {
                        // A number that fails both reads is skipped. Later elements then shift
                        // down one index.
                        result.pushDouble(source.getDouble(i))
                    } catch (e: Exception) {
                        try {
                            result.pushInt(source.getInt(i))
                        } catch (e2: Exception) {
                            // Skip invalid number values
                        }
                    }
                }
                ReadableType.String -> result.pushString(source.getString(i))
                ReadableType.Null -> result.pushNull()
                ReadableType.Map -> {
                    val nestedMap = source.getMap(i)
                    // A nested map read as null is pushed as null, so the array length is kept.
                    result.pushMap(if (nestedMap != null) deepCopyMap(nestedMap) else null)
                }
                ReadableType.Array -> {
                    val nestedArray = source.getArray(i)
                    result.pushArray(if (nestedArray != null) deepCopyArray(nestedArray) else null)
                }
            }
        }

        return result
    }
}
