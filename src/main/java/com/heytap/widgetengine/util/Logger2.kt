package com.heytap.widgetengine.util

/**
 * Receives the app-switch events that AppTaskStatusManager watches: logDebug when a watched
 * package comes to the foreground, logError when it leaves.
 */
interface Logger2 {
    val tag: String

    fun logDebug(pkg: String)

    fun logError(pkg: String)
}
