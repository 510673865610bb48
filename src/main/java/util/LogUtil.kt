package util

import app.common.LogUtils
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Log helpers of the wallpaper UI-engine code (unified, oneshot and keyguard style); they write
 * through app.common.LogUtils. The executor runs the UI engine's callbacks off the main thread.
 */
object LogUtil {
    private val singleExecutor: Executor by lazy { Executors.newSingleThreadExecutor() }

    @JvmStatic
    fun d(tag: String, msg: String) = LogUtils.debug(tag, msg)

    @JvmStatic
    fun v(tag: String, msg: String) = LogUtils.verbose(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = LogUtils.info(tag, msg)

    @JvmStatic
    fun info(tag: String, msg: String) = LogUtils.info(tag, msg)

    @JvmStatic
    fun log(tag: String, msg: String) = LogUtils.info(tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = LogUtils.warn(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = LogUtils.error(tag, msg)

    @JvmStatic
    fun getExecutor(): Executor = singleExecutor
}
