/*
 * Routes the user to a screen where app permissions can be changed, checks whether permissions are
 * held, and requests the missing ones. startAppDetail first asks canNavigateToAppPermissions
 * whether the security permission package declares support. If so, it launches that package's
 * permission detail screen with this app's package name and the permission list. It falls back to
 * startAppDetailSettings, the system app details page, when there is nothing to list, no support,
 * or a SecurityException. checkPermissionAndAction either runs the callback at once or hands off
 * to ActivityCompat.requestPermissions, whose answer arrives through the activity's permission
 * result callback under the given request code.
 */
package app.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import intentutil.IntentUtils

// 权限申请工具
object PermissionUtils {
    @JvmStatic
    private fun canNavigateToAppPermissions(activity: Activity): Boolean {
        // Looks up the security permission package with its meta-data; when the package is not
        // installed the lookup throws, which is logged and turned into null so the result below is
        // false.
        val securityPackageInfo : ApplicationInfo? = try {
            activity.packageManager.getApplicationInfo("com.oplus.securitypermission", PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.error("PermissionUtils", "SecurityPermission not found")
            null
        }
        // True only when the package exists, has a meta-data bundle, and that bundle holds
        // navigateToAppPermissions as true; any missing link yields false.
        return securityPackageInfo?.metaData?.getBoolean("navigateToAppPermissions", false) ?: false
    }

    @JvmStatic
    fun Activity.startAppDetail(
        isFlipDisplay: Boolean,
        permissions: ArrayList<String>?
    ) {
        val canNavigateToAppPermission = canNavigateToAppPermissions(this)
        LogUtils.debug(
            "PermissionUtils",
            "startAppDetail: isFlipDisplay = $isFlipDisplay" +
                    "permissions = $permissions, " +
                    "canNavigateToAppPermission = $canNavigateToAppPermission"
        )
        // The dedicated screen is tried only with at least one permission to show; a null or empty
        // list goes straight to the system app details page.
        if(!permissions.isNullOrEmpty() && canNavigateToAppPermission) {
            val navigationIntent = Intent("oplus.intent.action.PERMISSION_APP_DETAIL")
            navigationIntent.setPackage("com.oplus.securitypermission")
            val bundle = Bundle()
            bundle.putString("packageName", packageName)
            bundle.putStringArrayList("permissionList", permissions)
            navigationIntent.putExtras(bundle)
            // On a flip display the screen is started in a new task and tagged with a
            // launch-source extra of 2, the same treatment startAppDetailSettings gives its own
            // intent.
            if (isFlipDisplay) {
                navigationIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                navigationIntent.putExtra("oplus.intent.extra.launchsouce", 2)
                IntentUtils.setIntentFlags(
                    navigationIntent,
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            try {
                startActivity(navigationIntent)
                // Returning here skips the fallback; only a SecurityException from the launch
                // reaches startAppDetailSettings below.
                return
            } catch (e: SecurityException){
                LogUtils.error("PermissionUtils", "NavigateToAppPermission fail. e = ${e.message}")
            }

        }
        startAppDetailSettings(this, isFlipDisplay)
    }

    @JvmStatic
    private fun startAppDetailSettings(activity: Activity, isFlipDisplay: Boolean) {
        LogUtils.debug("PermissionUtils", "startAppDetailSettings")
        // The package URI targets this app's own details page, and the intent is restricted to the
        // system settings package.
        val appDetailIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package",
            activity.packageName, null))
        appDetailIntent.setPackage("com.android.settings")
        if (isFlipDisplay) {
            appDetailIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
            appDetailIntent.putExtra("oplus.intent.extra.launchsouce", 2)
            IntentUtils.setIntentFlags(
                appDetailIntent,
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        try {
            activity.startActivity(appDetailIntent)
        } catch (e: ActivityNotFoundException){
            LogUtils.error("PermissionUtils", "startAppDetailSettings fail. e = ${e.message}")
        }
    }

    @JvmStatic
    fun toStringList(array: Array<String>?): ArrayList<String>? {
        // Null input gives null; an empty array gives an empty list.
        if (array == null) return null
        val result = ArrayList<String>()
        for (item in array) {
            result.add(item)
        }
        return result
    }

    fun areAllPermissionsGranted(
        context: Context,
        permissions: ArrayList<String>
    ): Boolean {
        // all returns true for an empty list, so asking about no permissions counts as granted;
        // arePermissionsGranted below behaves the same for an empty array.
        return permissions.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun arePermissionsGranted(
        context: Context,
        permissions: Array<String>
    ): Boolean {
        return permissions.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 权限申请工具，如果已经拥有权限执行对应的操作则执行onGranted函数
     * 如果没有权限，申请相关权限
     * @param activity 执行所在的Activity
     * @param requestCode 权限申请的requestCode
     * @param permissions 权限
     * @param onGranted 拥有权限后的操作
     */
    fun checkPermissionAndAction(activity: Activity?, requestCode: Int, permissions: Array<String>, onGranted:(()->Unit)?) {
        // A null activity makes the call a no-op: the callback does not run and no request is
        // made.
        activity?.apply {
            if (arePermissionsGranted(this, permissions)) {
                LogUtils.debug("PermissionUtils", "checkPermissionAndAction: handle action.")
                onGranted?.invoke()
            } else {
                val jointPermissions = permissions.contentToString()
                LogUtils.debug("PermissionUtils", "checkPermissionAndAction: request permissions[$jointPermissions]")
                ActivityCompat.requestPermissions(this, permissions, requestCode)
            }
        }
    }

    /**
     * 调用Activity的finish，并运行指定的转场动效
     */
    fun Activity.finishWithTransition(enterAnim: Int, exitAnim: Int){
        // overridePendingTransition is called right after finish so the given enter and exit
        // animations replace the default for the closing transition.
        this.finish()
        this.overridePendingTransition(enterAnim, exitAnim)
    }
}
