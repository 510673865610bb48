/*
 * Estimates the screen refresh rate from vsync timestamps that the caller passes in, one per
 * frame, in nanoseconds. onVsync turns consecutive timestamps into intervals, keeps only those in
 * range in a sliding window of at most five, and once three are present stores their average and
 * reports the matching rate to every listener. getRefreshRate reads the stored interval at any
 * time, giving about 60 Hz until enough samples arrive.
 */
package app.display

import android.os.Trace
import android.util.Log

/**
 * 完全主动的屏幕刷新率检测器 - 添加调试功能
 */
class ProactiveRefreshRateDetector(
    private val displayUtil: DisplayUtils,
    private val tag: String
) {

    // 检测器状态
    private var frameIntervalNanos: Long = 16_666_666 // 约60fps
    private var lastVsyncTime: Long = 0
    /**
     * Holds the newest accepted intervals, oldest first, trimmed to maxSamples.
     */
    private val intervals = ArrayDeque<Long>(5)
    private var debugEnabled = false

    // 阈值配置
    private val tolerance = 0.1f
    private val minSamples = 3
    private val maxSamples = 5

    companion object {
        private const val TAG = "ProactiveRefreshRateDetector"
    }

    private fun logDebug(message: String) {
        if (debugEnabled) {
            Log.d(tag, message)
        }
    }

    interface RefreshRateListener {
        fun onRefreshRateDetected(refreshRate: Float)
    }

    private val listeners = ArrayList<RefreshRateListener>()

    fun addListener(listener: RefreshRateListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Get current refresh rate
     */
    fun getRefreshRate(): Float {
        // With the starting 16_666_666 this returns about 60.0.
        return if (frameIntervalNanos > 0) 1_000_000_000f / frameIntervalNanos else 60f
    }

    /**
     * 主动vsync感知方法 - 调用者每次vsync到来时调用此方法
     */
    fun onVsync(vsyncTime: Long) {
        Trace.beginSection("ProactiveRefreshRateDetector.onVsync")
        try {

            // The first call only stores the timestamp, because there is no interval to measure
            // yet.
            if (lastVsyncTime == 0L) {
                lastVsyncTime = vsyncTime
                return
            }

            val currentInterval = vsyncTime - lastVsyncTime
            // Updated even when the interval is then rejected, so the next interval is measured
            // from this vsync.
            lastVsyncTime = vsyncTime

            // 记录有效的时间间隔（过滤异常值）
            if (currentInterval in 5_000_000..50_000_000) { // 5ms - 50ms 之间
                intervals.addLast(currentInterval)

                // 限制队列大小
                if (intervals.size > maxSamples) {
                    intervals.removeFirst()
                }

                if (intervals.size >= minSamples) {
                    // Example: three intervals of 8_333_333 give 8_333_333, so listeners get 1e9 /
                    // 8_333_333, about 120 Hz.
                    val avgInterval = intervals.average().toLong()
                    frameIntervalNanos = avgInterval
                    DebugLog.info(TAG, "avgInterval $avgInterval")
                    val detectedRefreshRate = 1_000_000_000f / avgInterval
                    // Listeners are called on every accepted vsync once minSamples is reached, not
                    // only when the rate changes.
                    for (listener in listeners) {
                        listener.onRefreshRateDetected(detectedRefreshRate)
                    }
                }
            } else {
                if (debugEnabled) {
                    logDebug("Abnormal vsync interval: ${currentInterval / 1_000_000}ms, ignored")
                }
            }
        } finally {
            Trace.endSection()
        }

    }

    /**
     * 启用/禁用调试日志
     */
    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }
}
