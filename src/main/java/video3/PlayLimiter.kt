/*
 * Counts allowPlay calls using elapsedRealtime and refuses once the count reaches the limit. When
 * more than 30 minutes pass between two calls, the count restarts at one; reset clears both
 * fields.
 */
package video3

import android.os.SystemClock
import app.common.LogUtils

/**
 * 视频循环播放/播放频率限制器
 *
 * 统计时间窗口内的播放次数，超过阈值时返回 false，
 * 时间窗口外重置计数。
 */
class PlayLimiter {

    companion object {
        /** 超过此时长（毫秒）后重置播放计数 (30 分钟) */
        private const val PLAY_TIME_LIMITER = 30 * 60 * 1000L
        /** 允许自动播放的最大次数 */
        private const val PLAY_COUNTER_LIMITER = 10
        /** 日志标签 */
        private const val TAG = "VideoRePlayCheck"
    }

    /** 当前时间窗口内的播放计数 */
    private var playCount: Int = 0
    /** 上次检测播放的时间戳 */
    private var lastPlayTime: Long = 0L

    /**
     * 检查是否允许继续自动播放
     *
     * @return true 允许播放，false 暂停自动播放
     */
    fun allowPlay(): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        var result = true
        // A lastPlayTime of 0 marks the first call after construction or reset, which always takes
        // the counting branch.
        if (lastPlayTime != 0L && currentTime - lastPlayTime > PLAY_TIME_LIMITER) {
            // 日志输出重置前的计数
            LogUtils.debug(TAG, "time is over," +
                " limitCount = $playCount isNeedControl = $result")
            playCount = 1
            result = true
        } else {
            // With a limit of 10, calls one to nine return true and the tenth and later return
            // false until a gap over 30 minutes occurs.
            playCount++
            result = playCount < PLAY_COUNTER_LIMITER
            LogUtils.debug(TAG, "time is ok," +
                " limitCount = $playCount isNeedControl = $result")
        }
        lastPlayTime = currentTime
        return result
    }

    /**
     * 重置播放计数和时间戳
     */
    fun reset() {
        playCount = 0
        lastPlayTime = 0L
    }
}
