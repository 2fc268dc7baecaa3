package com.solridex.habit.tracker.habits

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Registered by IndividualHabitWeekPackage. Nothing in the project calls a method of it, so it holds its name only.
 */
class IndividualHabitWeekModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "IndividualHabitWeekModule"
}
