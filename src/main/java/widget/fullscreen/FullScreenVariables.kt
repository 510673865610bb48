/*
 * Holds named number and string values in two separate maps, so one key can hold a number and a
 * string at once; getters log each lookup and return null for absent keys, and clearAll empties
 * both maps.
 */
package widget.fullscreen

import com.heytap.widgetengine.util.WeLog

class FullScreenVariables {
    private val numbers = HashMap<String, Double>()
    private val strings = HashMap<String, String>()

    /**
     * 清空所有数据
     */
    fun clearAll() {
        numbers.clear()
        strings.clear()
    }

    fun getNumber(key: String): Double? {
        numbers[key]?.let {
            WeLog.debug(TAG, "getNumber key:$key mem-value:$it")
            return it
        }
        WeLog.debug(TAG, "getNumber key:$key not found")
        return null
    }

    fun getString(key: String): String? {
        strings[key]?.let {
            WeLog.debug(TAG, "getString key:$key mem-value:$it")
            return it
        }
        WeLog.debug(TAG, "getString key:$key not found")
        return null
    }

    /**
     * Replaces any earlier number stored under the same key.
     */
    fun putNumber(key: String, value: Double) {
        numbers[key] = value
    }

    fun putString(key: String, value: String) {
        strings[key] = value
    }

    companion object {
        private const val TAG = "FullScreenVariables"
    }
}
