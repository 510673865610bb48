/*
 * Chooses which theme-store package to target and decides, from that package's manifest meta-data,
 * whether widgets are supported. isPackageInstalled and isWidgetSupportedByMeta are the building
 * blocks, and the other functions combine them. The two suspend variants run their checks on
 * Dispatchers.IO and call DataRevertHelper.notifyWidgetEngineRevert when support is denied. No
 * state is kept between calls.
 */
package app.display2

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.heytap.widgetengine.home.DataRevertHelper
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 主题商店包名与小组件支持情况的检查工具。
 */
object PkgUtil {
    /**
     * Android 10 (Q) 及以上固定为 com.heytap.themestore；否则优先 com.nearme.themestore，未安装时回退到 com.nearme.themespace。
     */
    @JvmStatic
    fun getThemeStorePackage(context: Context): String =
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> "com.heytap.themestore"
            // Below Q, when com.nearme.themestore is absent, the fallback name is returned without
            // checking whether that package is installed either.
            !isPackageInstalled(context, "com.nearme.themestore") -> "com.nearme.themespace"
            else -> "com.nearme.themestore"
        }

    @JvmStatic
    fun isPackageInstalled(
        context: Context,
        packageName: String,
    ): Boolean =
        try {
            // A lookup failure, typically NameNotFoundException for an absent package, is caught
            // below and reported as false; GET_GIDS only selects extra fields and does not change
            // the outcome.
            val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_GIDS)
            info != null
        } catch (e: Exception) {
            WeLog.warn("PkgUtil", " packageName = " + packageName + " isPackageExist catch e = " + e.message)
            false
        }

    /**
     * 主题商店已安装且其 meta-data 声明支持小组件。
     */
    fun isThemeStoreValid(context: Context): Boolean =
        isPackageInstalled(context, "com.heytap.themestore") &&
            isWidgetSupportedByMeta("CHECK", context, "com.heytap.themestore")

    /**
     * 在 IO 线程读取主题商店的 meta-data，仅不支持小组件时才 notify。
     */
    suspend fun checkThemeStoreIsValidWithPkgChanged(
        functionName: String,
        context: Context,
    ) = withContext(Dispatchers.IO) {
        // No install check is made here: for a missing package getApplicationInfo throws,
        // isWidgetSupportedByMeta treats that as supported, and nothing is notified.
        if (!isWidgetSupportedByMeta(functionName, context, "com.heytap.themestore")) {
            DataRevertHelper.notifyWidgetEngineRevert(functionName, context, 1)
        }
    }

    /**
     * 在 IO 线程先执行 [startWidgetService]，再检查主题商店；不支持小组件时 notify，否则执行 [loadWidgetFactory]。
     */
    suspend fun checkThemeStoreIsValidWithWidgetUpdate(
        processName: String,
        context: Context,
        startWidgetService: Runnable?,
        loadWidgetFactory: () -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Runs before the check, so the service starts whatever the outcome; a null Runnable is
        // skipped.
        startWidgetService?.run()
        // 主题商店已安装但 meta-data 里的 "widget_support" 声明不支持时，就 notify
        if (isPackageInstalled(context, "com.heytap.themestore") &&
            !isWidgetSupportedByMeta(processName, context, "com.heytap.themestore")
        ) {
            DataRevertHelper.notifyWidgetEngineRevert(processName, context, 1)
        } else {
            // Reached when the store is not installed or declares support, so a device without the
            // store still loads the factory.
            loadWidgetFactory()
        }
    }

    /**
     * 读取应用 meta-data 中的小组件支持标识；无法读取时默认支持。
     *
     * @param tag 日志标签后缀
     * @param context
     * @param pkg
     */
    fun isWidgetSupportedByMeta(
        tag: String,
        context: Context?,
        pkg: String,
    ): Boolean {
        // The prefixed local shadows the parameter, so tag "CHECK" logs as PkgUtil_CHECK.
        val tag = "PkgUtil_" + tag
        if (context == null) {
            WeLog.warn(tag, "getWidgetSupportMetaData context = null return default isSupport = true")
            return true
        }
        var bun: Bundle?
        try {
            val pm = context.packageManager
            if (pm == null) {
                WeLog.warn(tag, "getWidgetSupportMetaData get packageManager = null return default isSupport = true")
                return true
            }
            val info: ApplicationInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA)
            bun = info.metaData
        } catch (e: Exception) {
            WeLog.warn(tag, "getWidgetSupportMetaData catch e = $e")
            bun = null
        }
        if (bun != null) {
            val tmpSupport = bun.get("widget_support")
            if (WeLog.isDebugEnabled()) WeLog.debug(tag, "getWidgetSupportMetaData tmpSupport = $tmpSupport")
            // Only a Boolean true counts. A missing key, or a value of another type such as the
            // string "true", yields false, so a store that ships meta-data but lacks
            // widget_support is treated as unsupported.
            return tmpSupport as? Boolean ?: false
        }
        // Reached after an exception or when the package declares no meta-data at all; both cases
        // are treated as supported.
        WeLog.warn(tag, "getWidgetSupportMetaData info.metaData bun = null return default isSupport = true")
        return true
    }
}
