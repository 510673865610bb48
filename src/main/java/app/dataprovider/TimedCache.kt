/*
 * Holds at most one value, stamped with elapsedRealtime by put. get discards it and returns null
 * once more than timeoutMillis has passed.
 */
package app.dataprovider

import android.os.SystemClock

/**
 * 带超时机制的缓存
 */
internal class TimedCache<T>(private val timeoutMillis: Long = 60 * 1000) {
    private var value: T? = null
    private var timestampMillis: Long = 0

    /**
     * 是否超时
     *
     * @return 已超时返回true，否则返回false
     */
    private fun isExpired() = SystemClock.elapsedRealtime() - timestampMillis > timeoutMillis

    fun get(): T? {
        // With the default 60 000 ms, a value put at 1 000 ms is still returned at 61 000 and
        // dropped at 61 001.
        if (value != null && isExpired()) {
            value = null
        }
        return value
    }

    fun clear() {
        value = null
        timestampMillis = 0
    }

    fun put(value: T) {
        this.value = value
        timestampMillis = SystemClock.elapsedRealtime()
    }
}
