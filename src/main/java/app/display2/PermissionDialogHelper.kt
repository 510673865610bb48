/*
 * Builds the permission prompt dialogs and sends denied permissions to the system permission
 * settings screen. showPermissionDialog picks a multi-permission dialog fed by buildPermissionMap
 * and getPermissionTexts, or a single-permission dialog fed by getPermissionDialogText. Both kinds
 * get the same non-cancelable button wiring. guideToPermissionSettings stands apart from the
 * dialogs and only reports whether it launched the settings screen.
 */
package app.display2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import app.datastore.ResString
import app.widget.card.PermissionDialog
import collection.OrderedMap
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.heytap.widgetengine.util.WeLog

object PermissionDialogHelper {
    private const val TAG = "WidgetPermissionHelper"

    fun showPermissionDialog(
        context: Context,
        permissions: Collection<String>,
        onPositive: ((DialogInterface) -> Unit)?,
        onNegative: ((DialogInterface) -> Unit)?,
        onCancel: ((DialogInterface) -> Unit)? = null,
        onDismiss: ((DialogInterface) -> Unit)? = null,
    ): AlertDialog? {
        // An empty collection shows nothing and returns null; that is the only case where this
        // method returns null.
        if (permissions.isEmpty()) return null

        val dialog = when {
            // Duplicate titles collapse in the map. For example, ACCESS_FINE_LOCATION plus
            // ACCESS_COARSE_LOCATION both map to the location title, so the map has size 1 and the
            // single-permission dialog below is used instead.
            permissions.size > 1 -> buildPermissionMap(context, permissions).takeIf { it.size > 1 }
                ?.let { PermissionDialog(context).setPermissions(it) }

            else -> null
        } ?: run {
            // The single-permission path reads only the first element, so in the collapsed case
            // the first permission's text is shown.
            val (title, message) = getPermissionDialogText(context, permissions.first())
            COUIAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
        }

        // Both dialog kinds get the same buttons and cannot be dismissed by back or outside touch.
        // Each button passes the dialog to its optional callback, and a null callback does
        // nothing.
        dialog.setCancelable(false)
            .setPositiveButton(ResString.perm_dialog_positive) { d, _ -> onPositive?.invoke(d) }
            .setNegativeButton(ResString.perm_dialog_negative) { d, _ -> onNegative?.invoke(d) }

        // Cancel and dismiss listeners are only set when a callback is given.
        if (onCancel != null) dialog.setOnCancelListener { d -> onCancel(d) }
        if (onDismiss != null) dialog.setOnDismissListener { d -> onDismiss(d) }

        return dialog.show()
    }

    /**
     * Gives a short name and a description for one permission. Both location permissions share the
     * same strings. Unknown permissions get empty strings, and so does the weather permission,
     * which only getPermissionDialogText handles.
     */
    fun getPermissionTexts(context: Context, permission: String): Pair<CharSequence, CharSequence> {
        val title = when (permission) {
            "android.permission.READ_SMS" -> context.getString(ResString.perm_name_sms)
            "android.permission.READ_CALENDAR" -> context.getString(ResString.perm_name_calendar)
            "android.permission.READ_CALL_LOG" -> context.getString(ResString.perm_name_call_log)
            "android.permission.ACCESS_FINE_LOCATION" -> context.getString(ResString.perm_name_location)
            "android.permission.PACKAGE_USAGE_STATS" -> context.getString(ResString.perm_name_usage_stats)
            "android.permission.ACCESS_COARSE_LOCATION" -> context.getString(ResString.perm_name_location)
            else -> ""
        }
        val desc = when (permission) {
            "android.permission.READ_SMS" -> context.getString(ResString.perm_desc_sms)
            "android.permission.READ_CALENDAR" -> context.getString(ResString.perm_desc_calendar)
            "android.permission.READ_CALL_LOG" -> context.getString(ResString.perm_desc_call_log)
            "android.permission.ACCESS_FINE_LOCATION" -> context.getString(ResString.perm_desc_location)
            "android.permission.PACKAGE_USAGE_STATS" -> context.getString(ResString.perm_desc_usage_stats)
            "android.permission.ACCESS_COARSE_LOCATION" -> context.getString(ResString.perm_desc_location)
            else -> ""
        }
        return title to desc
    }

    /**
     * Keys are titles, so permissions with the same title keep only the last description written.
     * Several unknown permissions all collapse into one empty-string key.
     */
    fun buildPermissionMap(
        context: Context,
        permissions: Collection<String>,
    ): OrderedMap<CharSequence, CharSequence> {
        val permissionsMap = OrderedMap<CharSequence, CharSequence>()
        permissions.forEach { permission ->
            val (title, desc) = getPermissionTexts(context, permission)
            permissionsMap[title] = desc
        }
        return permissionsMap
    }

    /**
     * 根据权限获取对应的标题和描述
     */
    fun getPermissionDialogText(
        context: Context,
        permission: String,
    ): Pair<CharSequence, CharSequence> {
        // If the app label lookup throws, a fixed fallback name is used so the message can still
        // be formatted.
        val appName = runCatching {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            packageManager.getApplicationLabel(applicationInfo)
        }.getOrDefault("多彩引擎")
        val widgetName = context.getString(ResString.widgetengine_widget_card)

        // Each message is formatted with the app name and the widget card name, in that order. Any
        // permission not listed yields an empty title and an empty message.
        return when (permission) {
            "android.permission.READ_SMS" -> context.getString(ResString.perm_dialog_title_sms) to context.getString(
                ResString.perm_dialog_message_sms,
                appName,
                widgetName
            )

            "android.permission.READ_CALENDAR" -> context.getString(ResString.perm_dialog_title_calendar) to context.getString(
                ResString.perm_dialog_message_calendar,
                appName,
                widgetName
            )

            "android.permission.READ_CALL_LOG" -> context.getString(ResString.perm_dialog_title_call_log) to context.getString(
                ResString.perm_dialog_message_call_log,
                appName,
                widgetName
            )

            "android.permission.ACCESS_FINE_LOCATION" -> context.getString(ResString.perm_dialog_title_location) to context.getString(
                ResString.perm_dialog_message_location,
                appName,
                widgetName
            )

            "android.permission.PACKAGE_USAGE_STATS" -> context.getString(ResString.perm_dialog_title_usage_stats) to context.getString(
                ResString.perm_dialog_message_usage_stats,
                appName,
                widgetName
            )

            "android.permission.ACCESS_COARSE_LOCATION" -> context.getString(ResString.perm_dialog_title_location) to context.getString(
                ResString.perm_dialog_message_location,
                appName,
                widgetName
            )

            "com.oplus.dataprovider.permission.WEATHER_SERVICE" -> context.getString(ResString.perm_dialog_title_weather) to context.getString(
                ResString.perm_dialog_message_weather,
                appName,
                widgetName
            )

            else -> "" to ""
        }
    }

    /**
     * Returns true only when the settings activity was started. Any lookup failure, rationale
     * case, notification permission, disabled metadata flag or SecurityException returns false.
     * deniedPermissions must be non-empty, because its first element is read.
     */
    fun guideToPermissionSettings(
        activity: Activity,
        deniedPermissions: List<String>,
    ): Boolean {
        // The permission app's metadata is read below, so a missing app ends the flow before any
        // other check.
        val securityApp = try {
            activity.packageManager.getApplicationInfo("com.oplus.securitypermission", PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            WeLog.error(TAG, "guideToRuntimePermissionPage: get Permission App info failed")
            return false
        }

        // Bundle.putStringArrayList needs an ArrayList, so the list is reused when it already is
        // one and copied otherwise.
        val arrayList = (deniedPermissions as? ArrayList<String>) ?: ArrayList(deniedPermissions)
        // A pending rationale means the user has not yet denied permanently, so the normal request
        // flow still applies. Only the first permission is checked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, arrayList[0])) {
            WeLog.debug(TAG, "guideToRuntimePermissionPage: permission has not been denied two times by user")
            return false
        }

        // If the list holds the notification permission anywhere, navigation is skipped for the
        // whole list.
        if (arrayList.contains("android.permission.POST_NOTIFICATIONS")) {
            WeLog.debug(TAG, "guideToRuntimePermissionPage: by pass notification due to user do not directly handle it")
            return false
        }

        // The permission app opts in through a metadata boolean that defaults to false when the
        // key is absent.
        val bNavigateToAppPermission = securityApp.metaData.getBoolean("navigateToAppPermissions", false)
        if (!bNavigateToAppPermission) {
            return bNavigateToAppPermission
        }

        val intent = Intent("oplus.intent.action.PERMISSION_APP_DETAIL").apply {
            val bundle = Bundle()
            bundle.putStringArrayList("permissionList", arrayList)
            bundle.putString("packageName", "com.heytap.colorfulengine")
            putExtras(bundle)
        }

        try {
            // Request code 2 is what the caller's onActivityResult will receive.
            activity.startActivityForResult(intent, 2)
        } catch (e: SecurityException) {
            WeLog.error(TAG, "start permission details activity failed")
            return false
        }

        return bNavigateToAppPermission
    }
}
