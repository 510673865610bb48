package logging

/**
 * The sink app.util2.LogUtils writes to; AndroidLogger by default, replaced with setLogger.
 */
interface Logger2 {
    fun info(tag: String, msg: String)

    fun debug(tag: String, msg: String)

    fun error(tag: String, msg: String)
}
