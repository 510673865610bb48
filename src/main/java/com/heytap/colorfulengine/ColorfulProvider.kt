/*
 * Answers other apps through a content provider. A matched deepthinker URI is proxied to
 * DeepThinkerDataManager, with a plain resolver query as fallback. call() dispatches five named
 * methods, each returning a Bundle. The wallpaper methods turn a stored file path into a
 * FileProvider URI, grant the wallpapers package read access and revoke it five seconds later. The
 * others read introduction-panel flags, check runtime permissions and work out privacy consent,
 * which may block the caller up to one second while PrivacyCheckCallback waits for a weather
 * request.
 */
package com.heytap.colorfulengine

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import androidx.core.content.FileProvider
import app.common.AppUtils
import app.common.LogUtils
import app.common.PermissionUtils
import com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.data.DeepThinkerDataManager
import request.WeatherRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import settings.SettingsCompat
import task.WeatherRequestTask
import java.io.File
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import android.content.Context

class ColorfulProvider : ContentProvider() {

    /**
     * Lazy because the provider's context is not set until it is attached, after construction.
     */
    private val preferences: SharedPreferences by lazy {
        AppUtils.getSharedPreferences(context, "SuperWallpaper", Context.MODE_PRIVATE)
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        queryArgs: Bundle?,
        cancellationSignal: CancellationSignal?
    ): Cursor? {
        // Only the deepthinker path of this authority is proxied; every other URI goes to the base
        // implementation.
        if (uriMatcher.match(uri) == DEEPTHINKER_URI_CODE) {
            // The target URI comes from the query arguments, not from the URI this provider was
            // called with.
            val realUri = queryArgs?.getString("deepthinker_uri") ?: ""
            LogUtils.info(TAG, "real uri: $realUri")
            val deepThinkerUri = Uri.parse(realUri)
            try {
                val requestId = queryArgs?.getString("request_id")
                val selection = queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)
                val selectionArgs = queryArgs?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)
                val result = DeepThinkerDataManager.getInstance().queryBySdk(ColorfulApplication.getAppContext(), requestId, deepThinkerUri, selection, selectionArgs)
                // A null or unsuccessful SDK result falls back to querying the target URI through
                // the app's resolver; any Throwable from either path gives a null cursor.
                if (result != null && result.isSuccess) {
                    return result.cursor
                }
                return ColorfulApplication.getAppContext().contentResolver?.query(deepThinkerUri, projection, queryArgs, cancellationSignal)
            } catch (e: Throwable) {
                LogUtils.error(TAG, "query error, ${e.message}")
                return null
            }
        }
        return super.query(uri, projection, queryArgs, cancellationSignal)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return uri
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        LogUtils.debug(TAG, "call: method = $method, arg = $arg")
        // Unknown method names return null to the caller.
        return when(method) {
            "getHomeWallpaper" -> getHomeWallpaper()
            "getIntroductionActionIfNeed" -> getIntroductionActionIfNeed(extras)
            "getWallpaperPreview" -> getWallpaperPreview()
            "checkPrivacy" -> checkPrivacy()
            "checkPermissions" -> checkPermissions(extras)
            else -> null
        }
    }

    /**
     * The bitmap value is the URI's string form, or the text null when the stored file does not
     * exist.
     */
    private fun getHomeWallpaper(): Bundle {
        val path = preferences.getString("lock_wallpaper", "") ?: ""
        val wallpaperUri = grantWallpaperUri(context, path)
        val bundle = Bundle()
        bundle.putString("bitmap", "$wallpaperUri")
        revokePermissionDelayed("$wallpaperUri")
        return bundle
    }

    private fun getWallpaperPreview(): Bundle {
        val path = preferences.getString("thumbnail", "") ?: ""
        val wallpaperUri = grantWallpaperUri(context, path)
        val bundle = Bundle()
        bundle.putString("bitmap", "$wallpaperUri")
        revokePermissionDelayed("$wallpaperUri")
        return bundle
    }

    /**
     * Read access is granted only when the path maps to an existing file; the URI, possibly null,
     * is returned either way.
     */
    private fun grantWallpaperUri(context: Context?, path: String): Uri? {
        val wallpaperUri = toContentUri(path)
        if (wallpaperUri != null) context?.grantUriPermission("com.oplus.wallpapers", wallpaperUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return wallpaperUri
    }

    /**
     * Runs on the main dispatcher and withdraws the grant after 5000 ms, giving the wallpapers
     * package five seconds to open the URI while the provider call returns at once.
     */
    private fun revokePermissionDelayed(uri: String) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(5000L)
            context?.revokeUriPermission("com.oplus.wallpapers", Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun toContentUri(path: String): Uri? {
        val file = File(path)
        val context = context
        if (file.exists() && context != null) {
            return FileProvider.getUriForFile(context, "com.heytap.colorfulengine.fileprovider", file)
        }
        return null
    }

    /**
     * Always returns a bundle, with introductionAction set only when the panel should show. For
     * example, type_weather that is not forced and has the shown flag true gives an empty bundle;
     * with the flag false it gives the weather panel action.
     */
    private fun getIntroductionActionIfNeed(extras: Bundle?): Bundle? {
        val action = Bundle()
        val type = extras?.getString("key_type", "") ?: ""
        val isForceShow = extras?.getBoolean("key_is_force_show", false) ?: false
        val hasShowIntroductionPanel = hasShownIntroductionPanel(type)
        val showIntroductionPanel = isForceShow || !hasShowIntroductionPanel
        LogUtils.debug(TAG,"getIntroductionActionIfNeed: type = $type, isForceShow = $isForceShow, hasShowIntroductionPanel = $hasShowIntroductionPanel")
        if (showIntroductionPanel) {
            val introductionAction = if (type == "type_stick") {
                "com.heytap.colorfulengine.action.STICK_INTRODUCTION_PANEL"
            } else if (type == "type_weather") {
                "com.heytap.colorfulengine.action.WEATHER_INTRODUCTION_PANEL"
            } else null
            action.putString("introductionAction", introductionAction)
        }
        return action
    }

    /**
     * Types other than type_stick and type_weather have no preference file and count as not yet
     * shown.
     */
    private fun hasShownIntroductionPanel(type: String): Boolean {
        val spName = if (type == "type_stick") {
            "sp_name_stick"
        } else if (type == "type_weather") {
            "sp_name_weather"
        } else null
        spName?.let {
            return AppUtils.getSharedPreferences(context, it, Context.MODE_MULTI_PROCESS).getBoolean(
                "has_shown_introduction_panel", false)
        }
        return false
    }

    /**
     * 检查权限
     */
    private fun checkPermissions(extras: Bundle?): Bundle? {
        val bundle = Bundle()
        val context = context ?: return bundle
        // isPermissionGranted is present only when a context and a permissions list are both
        // available; otherwise the bundle stays empty.
        extras?.let {
            val permissions = extras.getStringArrayList("permissions")
            permissions?.let {
                LogUtils.debug(TAG, "checkPermissions: ${Arrays.toString(it.toTypedArray())}")
                bundle.putBoolean("isPermissionGranted", PermissionUtils.areAllPermissionsGranted(context, it))
            }
        }
        return bundle
    }

    /**
     * 检查隐私声明
     *
     */
    private fun checkPrivacy(): Bundle {
        val context = context ?: return Bundle()
        // 查询隐私标志位
        val privacyFlag: Any = try {
            SettingsCompat.Global.getInt(context.contentResolver, "key_com_oplus_weather_service", -1)
        } catch (e: Exception) {
            LogUtils.debug(TAG, "checkPrivacy error: ${e.message}")
            // Unit matches neither 1 nor -1, so a failed read ends up reporting not granted.
            Unit
        }
        LogUtils.debug(TAG, "checkPrivacy value: $privacyFlag")
        // A value of 1 grants at once, -1 triggers a request to the weather settings, and any
        // other value reports false.
        if (privacyFlag == 1) {
            return Bundle().apply {
                putBoolean("isPrivacyStatementGranted", true)
            }
        }
        if (privacyFlag == -1) {
            // The latch is counted down by the callback on success or failure, or by the catch
            // below if the task cannot start.
            val countDownLatch = CountDownLatch(1)
            val executeTime = System.currentTimeMillis()
            // Starts false and is set only by PrivacyCheckCallback.onSuccess; its value when the
            // wait ends is what gets returned.
            val useSp = Ref.BooleanRef()
            val request = WeatherRequest().setRequestId(System.currentTimeMillis().toString())
                .setMethod("getWeatherSettings")
                .setPackageName(context.packageName)
                .setParams(null)
            GlobalScope.launch {
                try {
                    val requestTask = WeatherRequestTask(JSONObject::class.java, context, request, PrivacyCheckCallback(useSp, executeTime, countDownLatch))
                    requestTask.execute()
                } catch (e: Exception) {
                    countDownLatch.countDown()
                    LogUtils.debug(TAG, "checkPrivacy error: ${e.message}")
                }
            }
            // Blocks the calling thread at most 1000 ms; after a timeout the answer is whatever
            // useSp holds at that moment.
            countDownLatch.await(1000L, TimeUnit.MILLISECONDS)
            return Bundle().apply {
                putBoolean("isPrivacyStatementGranted", useSp.element)
            }
        }
        return Bundle().apply {
            putBoolean("isPrivacyStatementGranted", false)
        }
    }

    companion object {
        private const val TAG = "IntroductionPanelProvider"
        /**
         * DEEPTHINKER_URI_CODE is a compile-time constant, so it already reads 1 here despite
         * being declared below.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.heytap.colorfulengine.ColorfulProvider", "deepthinker", DEEPTHINKER_URI_CODE)
        }
        private const val DEEPTHINKER_URI_CODE = 1
    }
}
