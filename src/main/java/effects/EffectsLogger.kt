/*
 * Gates Android logging on two system properties that are read into debugEnabled. debug, info and
 * warn log only when the flag is set, while error and errorWithStack always log. Each tag is
 * TAG_PREFIX plus the caller's tag, or the bare prefix when no tag is given. The flag is read when
 * the object is first used. After registerLogSwitchObserver has run, it is read again on each
 * change to the observed setting.
 */
package effects

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.provider.Settings
import android.util.Log

/**
 * 特效引擎日志工具类。
 *
 * - 除 error 外，其余级别仅在系统调试属性开启时输出。
 * - error 日志始终输出。
 */
object EffectsLogger {

    private const val TAG_PREFIX = "EffectsEngine_"

    private var debugEnabled = false

    // Init Static
    init {
        refreshDebugFlags()
    }

    /**
     * 检查 OpenGL ES 错误状态，无错误时返回 null。
     */
    fun getGlError(): String? {
        // glGetError returns and clears one error flag of the GL context current on the calling
        // thread, and null means no error was pending.
        val error = GLES20.glGetError()
        return if (error != GLES20.GL_NO_ERROR) {
            getEglErrorString(error)
        } else {
            null
        }
    }

    private fun getEglErrorString(error: Int): String {
        return GLUtils.getEGLErrorString(error)
    }

    @SuppressLint("PrivateApi")
    private fun readSystemBoolean(key: String): Boolean {
        // Calls the hidden SystemProperties.getBoolean by reflection with default false; a null
        // result or any exception yields false, which keeps debug output off.
        return try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val method = systemProperties.getDeclaredMethod(
                "getBoolean",
                String::class.java,
                java.lang.Boolean.TYPE
            )
            method.invoke(null, key, false) as Boolean? ?: false
        } catch (e: Exception) {
            Log.e("EffectsEngine_Debugger", "isAssertPanicLog():$e")
            false
        }
    }

    private class LogSwitchObserver(handler: Handler?) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            onLogSwitchChanged()
        }
    }

    private var logSwitchRegistered = false

    private fun onLogSwitchChanged() {
        refreshDebugFlags()
    }

    /**
     * 输出 DEBUG 级别日志，仅在调试开关开启时生效。
     */
    fun debug(msg: String) {
        if (debugEnabled) {
            Log.d(TAG_PREFIX, msg)
        }
    }

    /**
     * 重载：支持自定义 Tag 输出日志。
     */
    fun debug(tag: String, msg: String) {
        if (debugEnabled) {
            Log.d(TAG_PREFIX + tag, msg)
        }
    }

    /**
     * 输出 WARN 级别日志，支持自定义 Tag，仅在调试开关开启时生效。
     */
    fun warn(tag: String, msg: String) {
        if (debugEnabled) {
            Log.w(TAG_PREFIX + tag, msg)
        }
    }

    /**
     * 输出错误日志，始终执行，用于提示运行期异常。
     */
    fun error(msg: String) {
        Log.e(TAG_PREFIX, msg)
    }

    /**
     * 重载：支持自定义 Tag 输出日志。
     */
    fun error(tag: String, msg: String) {
        Log.e(TAG_PREFIX + tag, msg)
    }

    /**
     * 输出 INFO 级别日志，仅在调试开关开启时生效。
     */
    fun info(msg: String) {
        if (debugEnabled) {
            Log.i(TAG_PREFIX, msg)
        }
    }

    /**
     * 重新读取系统属性，确定 assert.panic 或 assert.enable 是否需要启用调试日志。
     */
    fun refreshDebugFlags() {
        // Either property enables debugging, e.g. panic=false and enable=true gives true; the raw
        // pair is logged at info level whatever the current flag is.
        val panic = readSystemBoolean("persist.sys.assert.panic")
        val enable = readSystemBoolean("persist.sys.assert.enable")
        Log.i(TAG_PREFIX, "$panic $enable")
        debugEnabled = panic || enable
    }

    fun isDebugEnabled(): Boolean {
        return debugEnabled
    }

    /**
     * 输出错误日志，并附带当前堆栈信息，辅助定位问题。
     */
    fun errorWithStack(msg: String) {
        error("$msg\n ${Log.getStackTraceString(Throwable())}")
    }

    /**
     * 注册 log_switch_type 的系统设置监听，确保动态切换属性时刷新调试开关。
     */
    fun registerLogSwitchObserver(context: Context) {
        // A repeat call only warns, and that warning shows only when debugging is on.
        if (logSwitchRegistered) {
            warn("EffectsEngine_Debugger", "registerLogSwitchObserver() Already registered")
            return
        }
        if (context !is Application) {
            error(
                "EffectsEngine_Debugger",
                "registerLogSwitchObserver() Context Must Be APPLICATION"
            )
            return
        }
        // The no-argument Handler binds to the calling thread's Looper, which must exist; onChange
        // re-reads the system properties, not the value of the setting.
        val observer = LogSwitchObserver(Handler())
        val key = "log_switch_type"
        context.contentResolver.registerContentObserver(
            Settings.System.getUriFor(key),
            true,
            observer
        )

        // Set only after registration succeeds, so a caller rejected above can call again.
        logSwitchRegistered = true
    }
}
