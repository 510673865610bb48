/*
 * Parses a JSON text into one config holding memory, time-tracking and error sections, a version
 * number and the raw text. parse wraps each section in its own JSONObject and hands it to that
 * section's parseJson. Any exception is logged and swallowed, so callers always get an object
 * back, possibly only partly filled.
 */
package app.config2

import app.error.ErrorTracker.ErrorConfig
import app.events.Logger2
import memory.MemTracker.MemoryConfig
import com.oplus.apm.method.TimeTracker.TrackConfig
import org.json.JSONObject

/**
 * The section fields stay null and version stays 0 until parse reaches them.
 */
data class RusConfig(
    var memConfig: MemoryConfig? = null,
    var timeConfig: TrackConfig? = null,
    var errConfig: ErrorConfig? = null,
    var version: Int = 0,
    var jsonStr: String = ""
) {

    companion object {
        private const val EMPTY_JSON = "{}"
        private const val VERSION = "version"
        private const val CLT_MEM = "memory"
        private const val CLT_TIME = "time"
        private const val CLT_ERR = "error"
        private const val MAX_ALLOC_MEMORY = "maxAllocMemory"
        private const val MAX_INCREASE_MEMORY = "maxIncreaseMemory"

        fun parse(data: String): RusConfig {
            val rusConfig = RusConfig()
            return try {
                // Stored before any parsing, so even a failed parse keeps the raw text.
                rusConfig.jsonStr = data
                val root = JSONObject(data)
                // optString yields a nested object's text, or "{}" when the key is absent, so each
                // section always becomes an object; {"version":3} gives three empty sections.
                val memConfig = JSONObject(root.optString(CLT_MEM, EMPTY_JSON))
                val timeConfig = JSONObject(root.optString(CLT_TIME, EMPTY_JSON))
                val errConfig = JSONObject(root.optString(CLT_ERR, EMPTY_JSON))
                rusConfig.version = root.optInt(VERSION)
                val memoryConfig = MemoryConfig()
                memoryConfig.parseJson(memConfig)
                // Set after parseJson, so these two values win; missing keys become 0.
                memoryConfig.maxAllocMemory = memConfig.optInt(MAX_ALLOC_MEMORY)
                memoryConfig.maxIncreaseMemory = memConfig.optInt(MAX_INCREASE_MEMORY)
                rusConfig.memConfig = memoryConfig
                val trackConfig = TrackConfig()
                trackConfig.parseJson(timeConfig)
                rusConfig.timeConfig = trackConfig
                val errorConfig = ErrorConfig()
                errorConfig.parseJson(errConfig)
                rusConfig.errConfig = errorConfig
                rusConfig
            } catch (e: Throwable) {
                Logger2.warn("RusConfig", "parse rus config err ${e.message}")
                rusConfig
            }
        }
    }
}
