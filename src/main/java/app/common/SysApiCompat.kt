/*
 * Reads system properties, the current user id and whether an audio playback is active. For each
 * call it chooses between the vendor wrapper classes and reflection on hidden platform classes.
 * isOplusVersionAtLeast picks the path; it returns false below Android 13, so those devices always
 * use reflection.
 */
package app.common

import android.media.AudioPlaybackConfiguration
import android.os.Build
import com.oplus.os.OplusBuild
import com.oplus.wrapper.os.SystemProperties
import com.oplus.wrapper.os.UserHandle
import reflection.ReflectionHelper
import com.oplus.wrapper.media.AudioPlaybackConfiguration as OplusAudioPlaybackConfiguration

object SysApiCompat {

    @JvmStatic
    fun getBoolProperty(key: String): Boolean = getBoolPropertyOrDefault(key, false)

    @JvmStatic
    fun getBoolPropertyOrDefault(key: String, default: Boolean): Boolean =
        if (isOplusVersionAtLeast(26, 1)) {
            SystemProperties.getBoolean(key, default)
        } else try {
            val cls = Class.forName("android.os.SystemProperties")
            // A null result from the reflective call also falls back to default; any exception is
            // logged and gives default.
            ReflectionHelper.invokeStatic(cls, "getBoolean", key, default) as Boolean? ?: default
        } catch (e: Exception) {
            LogUtils.errorWithCause("SysApiCompat", "getSysPropertiesBool", e)
            default
        }

    @JvmStatic
    fun getIntProperty(key: String, default: Int): Int =
        if (isOplusVersionAtLeast(26, 1)) {
            SystemProperties.getInt(key, default)
        } else try {
            val cls = Class.forName("android.os.SystemProperties")
            // Same fallback rules as the Boolean reader.
            ReflectionHelper.invokeStatic(cls, "getInt", key, default) as Int? ?: default
        } catch (e: Exception) {
            LogUtils.errorWithCause("SysApiCompat", "getSysPropertiesInt", e)
            default
        }


    /**
     * Returns 0 and logs when the reflective call throws or its result cannot be cast to Int.
     */
    @JvmStatic
    fun getCurrentUserId(): Int {
        return if (isOplusVersionAtLeast(30, 4)) {
            UserHandle.myUserId()
        } else {
            try {
                val clazz = Class.forName("android.os.UserHandle")
                ReflectionHelper.invokeStatic(clazz, "myUserId") as Int
            } catch (e: Throwable) {
                LogUtils.error("SysApiCompat", "err in getCurrentUserId: ${e.message}")
                0
            }
        }
    }

    /**
     * No fallback here: anything thrown by the reflective call or by the cast reaches the caller.
     */
    @JvmStatic
    fun isPlaybackActive(configuration: AudioPlaybackConfiguration): Boolean =
        if (isOplusVersionAtLeast(30, 4)) {
            OplusAudioPlaybackConfiguration(configuration).isActive
        } else {
            ReflectionHelper.invoke(configuration, "isActive") as Boolean
        }

    /**
     * 当前OPLUS版本号（VERSION.SDK_VERSION）大于或等于指定版本号。
     */
    @JvmStatic
    fun isOplusVersionAtLeast(version: Int, subVersion: Int): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        // Compares the major version first, then the sub version. Example for (26, 1): SDK_VERSION
        // 27 gives true, 26 with sub version 0 gives false, 26 with sub version 1 gives true, and
        // 25 gives false.
        val oplusVer = OplusBuild.VERSION.SDK_VERSION
        if (oplusVer > version) {
            return true
        }
        return if (oplusVer == version) {
            OplusBuild.VERSION.SDK_SUB_VERSION >= subVersion
        } else {
            false
        }
    }
}
