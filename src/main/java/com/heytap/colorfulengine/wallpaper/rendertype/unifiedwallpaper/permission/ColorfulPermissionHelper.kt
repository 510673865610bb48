/*
 * Builds permission explanation text and dialogs, and decides whether to send the user to the
 * platform's permission detail screen. Two text tables map each supported permission to a pair of
 * strings. getPermissionTextSingle gives a dialog title and a description formatted with the app
 * and engine names, while getPermissionText gives a short permission name and a multi-permission
 * description. showPermissionGuideDialog shows either a multi-permission dialog fed by the map
 * form of getPermissionText or a single dialog from getPermissionTextSingle, and wires the
 * caller's callbacks to its buttons. guideToRuntimePermissionPage runs on its own, checking a
 * chain of conditions before it starts the security-permission app's activity for a result.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import app.common.LogUtils
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.heytap.colorfulengine.R
import collection.KeyValueMap

/**
 * 权限申请需要的能力
 */
object ColorfulPermissionHelper {
    private const val TAG = "ColorfulPermissionHelper"

    // 申请权限，跳转权限管理界面
    // 源包名
    private const val PACKAGE_NAME_SECURITY_PERMISSION = "com.oplus.securitypermission"

    // 源页面接受启动Intent的Key
    private const val ACTION_SAFE_CENTER_PERMISSION = "oplus.intent.action.PERMISSION_APP_DETAIL"

    // 请求权限的code
    private const val REQUEST_CODE_SPECIFY_STORAGE_PERMISSIONS = 2

    // meta-data 中是否支持 navigateToAppPermissions的key
    private const val META_DATA_NAVIGATE_TO_APP_PERMISSION_KEY = "navigateToAppPermissions"

    /**
     * 获取权限相关的文案
     * @return 权限文案，有两条，第一条为标题，第二条为描述
     */
    private fun getPermissionTextSingle(context: Context, permission: String): Pair<CharSequence, CharSequence> {
        // Both names are loaded up front and passed, in this order, as format arguments to every
        // description below.
        val appName = context.getString(R.string.app_name)
        val engineName = context.getString(R.string.widgetengine_wallpaper)
        val title: String
        val desc: String
        // A permission outside these seven cases returns two empty strings, which gives a single
        // dialog with an empty title and message.
        when (permission) {
            Manifest.permission.READ_SMS -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_sms
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_sms,
                    appName, engineName
                )
            }

            Manifest.permission.READ_CALENDAR -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_calendar
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_calendar,
                    appName, engineName
                )
            }

            Manifest.permission.READ_CALL_LOG -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_call_log
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_call_log,
                    appName, engineName
                )
            }

            Manifest.permission.ACCESS_FINE_LOCATION -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_location
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_location,
                    appName, engineName
                )
            }

            // Coarse location uses the same title and description as fine location.
            Manifest.permission.ACCESS_COARSE_LOCATION -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_location
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_location,
                    appName, engineName
                )
            }

            Manifest.permission.PACKAGE_USAGE_STATS -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_usage
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_usage,
                    appName, engineName
                )
            }

            "com.oplus.dataprovider.permission.WEATHER_SERVICE" -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_weather_service
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_weather_service,
                    appName, engineName
                )
            }

            else -> return "" to ""
        }
        return title to desc
    }

    /**
     * 获取权限相关的文案
     * @return 权限文案，有两条，第一条为权限名称，第二条为描述
     */
    fun getPermissionText(context: Context, permission: String): Pair<CharSequence, CharSequence> {
        val title: String
        var desc: String
        // Unlike getPermissionTextSingle, these descriptions take no format arguments. The
        // exception is the weather service, which reuses the single-dialog title and formatted
        // description. Unknown permissions get empty strings.
        when (permission) {
            Manifest.permission.READ_SMS -> {
                title = context.getString(
                    R.string.widgetengine_permission_name_sms
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_multi_desc_unread_sms_count1
                )
            }

            Manifest.permission.READ_CALENDAR -> {
                title = context.getString(
                    R.string.widgetengine_permission_name_calendar
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_multi_desc_calendar1
                )
            }

            Manifest.permission.READ_CALL_LOG -> {
                title = context.getString(
                    R.string.widgetengine_permission_name_call_log
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_multi_desc_missed_call_count_count1
                )
            }

            Manifest.permission.ACCESS_FINE_LOCATION -> {
                title = context.getString(
                    R.string.widgetengine_permission_name_location
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_multi_desc_location1
                )
            }

            // Fine and coarse location both return the same name, so a list built from both shows
            // that name twice as a key.
            Manifest.permission.ACCESS_COARSE_LOCATION -> {
                title = context.getString(
                    R.string.widgetengine_permission_name_location
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_multi_desc_location1
                )
            }

            Manifest.permission.PACKAGE_USAGE_STATS -> {
                title = context.getString(
                    R.string.widgetengine_permission_name_read_usage
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_multi_desc_read_usage
                )
            }

            "com.oplus.dataprovider.permission.WEATHER_SERVICE" -> {
                title = context.getString(
                    R.string.widgetengine_permission_dialog_title_weather_service
                )
                desc = context.getString(
                    R.string.widgetengine_permission_dialog_desc_weather_service,
                    context.getString(R.string.app_name), context.getString(R.string.widgetengine_wallpaper)
                )
            }

            else -> {
                title = ""
                desc = ""
            }
        }
        return title to desc
    }

    /**
     * 获取多个权限相关的文案
     * @return 权限名称到描述的映射
     */
    fun getPermissionText(
        context: Context,
        permissions: Collection<String>
    ): KeyValueMap<CharSequence, CharSequence> {
        // Each key is the permission name from getPermissionText, so fine and coarse location
        // produce the same key, and unknown permissions produce "". How put handles a repeated key
        // is up to KeyValueMap.
        val map = KeyValueMap<CharSequence, CharSequence>()
        for (permission in permissions) {
            val pair = getPermissionText(context, permission)
            map.put(pair.first, pair.second)
        }
        return map
    }

    /**
     * 显示权限申请提示框
     */
    @JvmOverloads
    fun showPermissionGuideDialog(
        context: Context, permissions: Collection<String>,
        onPositive: ((di: DialogInterface) -> Unit)?,
        onNegative: ((di: DialogInterface) -> Unit)?,
        onCancel: ((di: DialogInterface) -> Unit)? = null,
        onDismiss: ((di: DialogInterface) -> Unit)? = null
    ): AlertDialog? {
        // An empty collection shows nothing and returns null.
        if (permissions.isEmpty()) return null
        LogUtils.debug(TAG, "showPermissionGuideDialog")

        var builder: COUIAlertDialogBuilder? = null
        // The multi dialog is used only when more than one permission is passed and the built map
        // reports a size above one. Otherwise, the single dialog for the first permission is
        // shown.
        if (permissions.size > 1) {
            val multi = getPermissionText(context, permissions)
            if (multi.size > 1) {
                builder = ColorfulPermissionMultiDialog(context)
                    .setPermissions(multi)
            }
        }

        // The single fallback uses only permissions.first(); any other permissions in the
        // collection get no text.
        if (builder == null) {
            val pair = getPermissionTextSingle(context, permissions.first())
            builder = COUIAlertDialogBuilder(context)
                .setTitle(pair.first)
                .setMessage(pair.second)
        }

        builder.also {
            // Not cancelable, so the back key and outside touches do not close it. onCancel runs
            // only if the dialog is cancelled some other way.
            it.setCancelable(false)
                .setPositiveButton(R.string.widgetengine_permission_dialog_ok) { di, _ -> onPositive?.invoke(di) }
                .setNegativeButton(R.string.widgetengine_permission_dialog_cancle) { di, _ -> onNegative?.invoke(di) }
            onCancel?.let { delegate -> it.setOnCancelListener { delegate.invoke(it) } }
            onDismiss?.let { delegate -> it.setOnDismissListener { delegate.invoke(it) } }
        }
        // show() creates and displays the dialog and returns it, so the caller can dismiss it
        // later.
        return builder.show()
    }

    /**
     * 检查是否需要跳转到运行时权限页面
     * 根据 3 条原则进行判断: ^_^
     * 1. 权限没有被用户拒绝两次，则不跳转权限界面
     * 2. POST_NOTIFICATIONS 特殊处理，因为现在通知开关，不需要用户主动处理，没有必要跳转到权限界面了
     * 3. 由平台 SafeCenter 配置其权限界面是否允许跳转，即 meta-data 中navigateToAppPermissions=true
     *
     * @return true: 已跳转到平台提供的权限申请界面
     */
    fun guideToRuntimePermissionPage(activity: Activity, deniedPermissions: List<String>): Boolean {
        // Checks run in order, and the first one that fails returns false: the security-permission
        // package is installed, the first denied permission no longer shows a rationale,
        // POST_NOTIFICATIONS is not in the list, and the meta-data flag is true. The detail
        // activity is started only after all of them pass.
        var res: Boolean
        val applicationInfo: ApplicationInfo
        try {
            applicationInfo = activity.packageManager.getApplicationInfo(
                PACKAGE_NAME_SECURITY_PERMISSION, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.error(TAG, "guideToRuntimePermissionPage: get Permission App info failed")
            return false
        }
        // Copies the list only when it is not already an ArrayList, because putStringArrayList
        // needs one. Only the first entry decides the rationale check:
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after "don't ask again", so false lets the flow continue.
        val permissionList = if (deniedPermissions is ArrayList) deniedPermissions
        else ArrayList(deniedPermissions)
        // 1.权限未被用户拒绝两次时不跳转
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionList[0])) {
            LogUtils.debug(TAG, "guideToRuntimePermissionPage: permission has not been denied two times by user")
            return false
        }

        // 2.现在的通知由通知中心控制
        if (permissionList.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            LogUtils.debug(TAG, "guideToRuntimePermissionPage: by pass notification due to user do not directly handle it")
            return false
        }
        // A missing metaData bundle or key counts as false, and then no activity is started.
        res = applicationInfo.metaData?.getBoolean(META_DATA_NAVIGATE_TO_APP_PERMISSION_KEY, false) ?: false
        if (res) {
            val intent = Intent(ACTION_SAFE_CENTER_PERMISSION)
            val bundle = Bundle()
            // Passes the denied permission list and this activity's package name as extras.
            bundle.putStringArrayList("permissionList", permissionList)
            bundle.putString("packageName", activity.packageName)
            intent.putExtras(bundle)

            try {
                // Only SecurityException is caught here; it turns the result to false.
                activity.startActivityForResult(intent, REQUEST_CODE_SPECIFY_STORAGE_PERMISSIONS)
            } catch (e: SecurityException) {
                LogUtils.error(TAG, "start permission details activity failed")
                res = false
            }
        }
        // true means the detail screen was started, and its reply arrives with
        // REQUEST_CODE_SPECIFY_STORAGE_PERMISSIONS (2).
        return res
    }
}
