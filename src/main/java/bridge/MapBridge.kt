package bridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Turns a nested Kotlin map of maps, numbers and strings into a map handed to JavaScript.
 */
object MapBridge {
    @JvmStatic
    fun toWritableMap(map: Map<*, *>): WritableMap {
        val result = Arguments.createMap()
        for ((key, value) in map) {
            val name = key.toString()
            when (value) {
                null -> result.putNull(name)
                is Map<*, *> -> result.putMap(name, toWritableMap(value))
                is Int -> result.putInt(name, value)
                is Number -> result.putDouble(name, value.toDouble())
                else -> result.putString(name, value.toString())
            }
        }
        return result
    }
}
