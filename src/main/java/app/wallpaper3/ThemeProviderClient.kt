/*
 * Sends named calls with Bundle extras to a content provider found by the host of a fixed URI.
 * Only the result's "code" is read and logged, defaulting to -1. A missing provider or any
 * exception is logged and swallowed, so callers never see a failure. callProviderDelayed posts the
 * same call 2000 ms later on the calling thread's looper.
 */
package app.wallpaper3

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.util2.LogUtils

/**
 * 主题 ContentProvider 调用
 */
class ThemeProviderClient(private val context: Context) {

    /**
     * 调用ContentProvider
     */
    fun callProvider(method: String, requestArg: String?, extras: Bundle?) {
        try {
            val contentProviderUri = Uri.parse("space://${PKG_PROCESS_NAME}/")
            // An unstable client is requested, and use closes it after the single call.
            context.contentResolver.acquireUnstableContentProviderClient(contentProviderUri.host!!)
                ?.use { providerClient ->
                    val resultBundle = providerClient.call(method, requestArg, extras)
                    if (null != resultBundle) {
                        val code = resultBundle.getInt("code", -1)
                        LogUtils.logTagged(TAG, "code is $code")
                    }
                } ?: run {
                LogUtils.logTagged(TAG, "call providerClient is null")
            }
        } catch (e: Exception) {
            LogUtils.logDebugTagged(TAG, "call error $e")
        }
    }

    /**
     * 延迟调用ContentProvider
     */
    fun callProviderDelayed(method: String, requestArg: String?, extras: Bundle?) {
        // Needs a thread with a Looper; on one without, myLooper is null and this line throws.
        val handler = Handler(Looper.myLooper()!!)
        handler.postDelayed({ callProvider(method, requestArg, extras) }, 2000)
    }

    companion object {

        private const val PKG_PROCESS_NAME = "com.wx.ipspace.theme.provider"
        private const val TAG = "ColorContentProvider"

    }

}
