package logging

/**
 * Debug switch of the engines that log outside app.common.LogUtils; LogUtils sets it from the
 * system debug properties.
 */
object LogUtil {
    @JvmStatic
    @Volatile
    var debugEnabled = false
}
