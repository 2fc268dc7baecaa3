package com.solridex.habit.tracker

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals

/** A map as JavaScript hands it to a native module: every number arrives as a double. */
fun jsMap(vararg entries: Pair<String, Any?>): WritableMap = Arguments.createMap().apply {
    for ((key, value) in entries) when (value) {
        null -> putNull(key)
        is String -> putString(key, value)
        is Boolean -> putBoolean(key, value)
        is Number -> putDouble(key, value.toDouble())
        is ReadableMap -> putMap(key, value)
        is ReadableArray -> putArray(key, value)
        else -> error("not a JavaScript value: $value")
    }
}

/** An array as JavaScript hands it to a native module. */
fun jsArray(vararg items: Any?): WritableArray = Arguments.createArray().apply {
    for (item in items) when (item) {
        null -> pushNull()
        is String -> pushString(item)
        is Boolean -> pushBoolean(item)
        is Number -> pushDouble(item.toDouble())
        is ReadableMap -> pushMap(item)
        is ReadableArray -> pushArray(item)
        else -> error("not a JavaScript value: $item")
    }
}

/** Calls a module method with the promise JavaScript would pass and waits until it settles. */
fun settle(call: (TestPromise) -> Unit): TestPromise = TestPromise().also(call).await()

/** The resolved map as plain maps and lists. */
val TestPromise.result: Map<String, Any?>
    get() = (value as? ReadableMap ?: error("not resolved with a map: $code $message")).toHashMap()

/** Follows keys through nested maps. */
fun Any?.at(vararg path: String): Any? = path.fold(this) { node, key -> (node as Map<*, *>)[key] }

/** Checks the named entries of a map and leaves the others unchecked. */
fun assertEntries(expected: Map<String, Any?>, actual: Any?) =
    assertEquals(expected, (actual as Map<*, *>).filterKeys { it in expected })
