package app.display

import android.util.Log

/**
 * Logging of the frame pipeline (BufferedFrameRenderer, TextureFrameCache, vsync). Debug and
 * verbose lines show only while enableAll or the switch of their part is on; perf lines while
 * enablePerf is on; info, warnings and errors always.
 */
object DebugLog {
    @JvmField
    var enableAll = false

    @JvmField
    var enableBufferedFrameRenderer = false

    @JvmField
    var enableTextureFrameCache = false

    @JvmField
    var enableVsync = false

    @JvmField
    var enablePerf = false

    private fun enabled(tag: String) = enableAll ||
        (enableBufferedFrameRenderer && tag == "BufferedFrameRenderer") ||
        (enableTextureFrameCache && (tag == "TextureFrameCache" || tag == "TexturePool")) ||
        (enableVsync && tag.contains("Vsync"))

    @JvmStatic
    fun verbose(tag: String, msg: String) {
        if (enabled(tag)) Log.v(tag, msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (enabled(tag)) Log.d(tag, msg)
    }

    @JvmStatic
    fun perf(tag: String, msg: String) {
        if (enablePerf || enableAll) Log.i(tag, msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun errorWithCause(tag: String, msg: String, e: Throwable) {
        Log.e(tag, msg, e)
    }
}
