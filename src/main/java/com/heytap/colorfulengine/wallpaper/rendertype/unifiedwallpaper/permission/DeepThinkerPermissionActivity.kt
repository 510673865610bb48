/*
 * Runs a permission request for a caller through a fixed sequence of prompts. The companion start
 * sends an intent that carries a permission array. initTask checks and stores that array. onResume
 * sorts each permission into a runtime set or a settings-only set, and the request result can add
 * a third, permanently denied set. checkNeedShowDialogFromCurrent then walks the types in the
 * order runtime, always-denied, special, shows one prompt per step, skips empty sets and finishes
 * the activity when nothing is left. A static flag blocks a second launch while a task is being
 * set up. isGotoSetting keeps the activity alive across trips to the settings app.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.heytap.widgetengine.home.view.BaseActivity
import com.heytap.widgetengine.home.view.StatusBarUtil

import app.common.LogUtils
import app.dataprovider.DataProviderUtils

import java.lang.ref.Reference
import java.lang.ref.WeakReference

/**
 * 处理系统权限申请交互
 *
 * 处理顺序：先申请运行时权限，然后引导已被永久拒绝的权限去设置页面，最后逐个引导特殊权限
 */
class DeepThinkerPermissionActivity : BaseActivity() {
    /**
     * Set by initTask and used once by onResume, so the permission check runs after the activity
     * is visible rather than in onCreate or onNewIntent.
     */
    private var isNewInitTask = false
    /**
     * True from the moment gotoSettings opens a page until the next onResume; while it is set,
     * onStop does not end the task.
     */
    private var isGotoSetting = false
    /**
     * Ungranted permissions that can use the system request dialog; permissionCheck fills it once
     * per task.
     */
    private val runtimePermissions = HashSet<String>()
    /**
     * Usage-access and weather-service permissions that are still missing; each special prompt
     * removes one entry.
     */
    private val settingsPermissions = HashSet<String>()
    /**
     * Filled from the request result for permissions that were refused while the system no longer
     * offers a rationale.
     */
    private val alwaysDeniedPermissions = HashSet<String>()

    // 用于记录当前展示的弹框的类型，请求结果回调时可以区分谁来处理接下来的弹框
    private var currType = TYPE_UNKNOWN
    /**
     * The guide dialog for the always-denied or special step; the runtime step uses the system
     * dialog and never sets this.
     */
    private var permissionDialog: AlertDialog? = null
    /**
     * The array from the launching intent, kept until onResume passes it to permissionCheck;
     * release clears it.
     */
    private var originalPermissions: Array<String>? = null
    override fun applyThemeOverlays(): Boolean {
        return true
    }

    override fun finish() {
        super.finish()
        LogUtils.debug(TAG, "finish() called")
    }

    /**
     * Only parses the intent here; the real work waits for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTransparentStatusBar(window)
        initTask(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.debug(TAG, "onDestroy() called")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Clearing the sets and the static running flag first lets initTask accept the new request
        // instead of rejecting it as a duplicate.
        release()
        initTask(intent ?: this.intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each entry in grantResults matches the permission at the same index in permissions.
        if (requestCode == REQUEST_CODE) {
            grantResults.forEachIndexed { index, i ->
                if (i != PackageManager.PERMISSION_GRANTED && LogUtils.isDebugEnabled()) {
                    LogUtils.debug(TAG, "onRequestPermissionsResult: permission denied, ${permissions[index]}")
                }
                // 申请后仍被拒绝且不再展示说明，视为永久拒绝，需引导去设置页
                if (i != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                    // A refusal that still allows a rationale is not recorded anywhere, so that
                    // permission is not asked again in this task.
                    alwaysDeniedPermissions.add(permissions[index])
                }
            }
            lifecycleScope.launch {
                // Skips the runtime step, so the always-denied set that was just filled is shown
                // before special permissions; if no later step has anything, the activity ends.
                if (!checkNeedShowDialogFromCurrent(getNextType(TYPE_RUNTIME))) {
                    destroyActivity()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debug(TAG, "onResume: isNewInitTask=$isNewInitTask, isGotoSetting=$isGotoSetting")
        lifecycleScope.launch {
            // The flag is cleared first so that a later resume, such as a return from settings,
            // does not run the check again.
            if (isNewInitTask) {
                isNewInitTask = false
                // Older tracked instances are finished so that only this one keeps prompting.
                finishOtherPermissionActivity(this@DeepThinkerPermissionActivity)
                if (!isFinishing) {
                    val permissions = originalPermissions
                    // With no stored array, the task ends before this instance is tracked.
                    if (permissions.isNullOrEmpty()) {
                        destroyActivity()
                        return@launch
                    }
                    permissionActivityCollection.add(WeakReference(this@DeepThinkerPermissionActivity))
                    permissionCheck(permissions)
                }
                // Reset whether or not the check ran, so later start calls are accepted even while
                // this activity's prompts are still open.
                requestPermissionRunning = false
            }
            if (isGotoSetting) {
                isGotoSetting = false
                // Special permissions are guided one at a time, so only this step can have more to
                // show after a settings trip.
                if (currType == TYPE_SPECIAL) {
                    if (checkNeedShowDialogFromCurrent(currType)) {
                        LogUtils.info(TAG, "onResume: show next dialog, currType=$currType")
                    } else {
                        destroyActivity()
                    }
                } else {
                    // The always-denied step sends all its permissions in one settings trip, so
                    // the task ends on return.
                    destroyActivity()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A finishing activity only releases state; an activity stopped for any other reason than
        // a settings trip ends the task.
        when {
            isFinishing -> {
                release()
            }
            !isGotoSetting -> {
                destroyActivity()
            }
        }
    }

    /**
     * 检查权限
     *
     * @param permissions 调用方申请的权限
     */
    private suspend fun permissionCheck(permissions: Array<String>) {
        // Each requested permission goes into at most one set, and granted ones go into none.
        // Example: [CAMERA, PACKAGE_USAGE_STATS] with neither granted puts CAMERA in
        // runtimePermissions and PACKAGE_USAGE_STATS in settingsPermissions.
        permissions.forEach {
            when {
                it == Manifest.permission.PACKAGE_USAGE_STATS -> { // 以使用情况访问权限为例，只有用户主动授权设置后才能获取到结果
                    if (!DataProviderUtils.hasUsageStatsPermission(this)) {
                        settingsPermissions.add(it)
                    }
                }
                // Like usage access, this permission is checked through DataProviderUtils instead
                // of checkSelfPermission and is granted from a settings page.
                it == "com.oplus.dataprovider.permission.WEATHER_SERVICE" -> {
                    if (!DataProviderUtils.hasWeatherServicePermission(this)) {
                        settingsPermissions.add(it)
                    }
                }
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED -> {
                    // Every ungranted runtime permission is requested first. Android returns a
                    // false rationale result for a permission that has never been asked, so
                    // permanent denial is decided from the request result instead.
                    runtimePermissions.add(it) // 可以展示申请弹框
                }
            }
        }
        // Starts the chain at the runtime step; empty sets fall through, and when all are empty
        // the activity finishes without showing any UI.
        if (!checkNeedShowDialogFromCurrent(TYPE_RUNTIME)) {
            destroyActivity()
        }
    }

    /**
     * 展示权限申请对话框
     *
     * @param permissions 权限列表
     * @param currType 权限申请类型
     * @param goSettings 是否需要跳设置页
     */
    private fun showRequestPermissionDialog(permissions: MutableCollection<String>, currType: Int, goSettings: Boolean = false) {
        LogUtils.debug(TAG, "showRequestPermissionDialog() called with: permissions = $permissions, currType = $currType, goSettings = $goSettings")
        // An empty set means there is nothing to ask, so the task ends; the finish is launched on
        // the lifecycle scope.
        if (permissions.isEmpty()) {
            lifecycleScope.launch {
                destroyActivity()
            }
            return
        }
        // A copy, so removing from settingsPermissions below does not change the list being read.
        val permissionList = ArrayList(permissions)
        val requestPermissions = ArrayList<String>()
        when (currType) {
            TYPE_SPECIAL -> {
                // 特殊权限一次只引导一个
                permissionList.first().apply {
                    requestPermissions.add(this)
                    // Removed before it is shown, so the next TYPE_SPECIAL pass moves on to the
                    // following permission whether the user accepts or cancels.
                    settingsPermissions.remove(this)
                }
            }
            else -> {
                requestPermissions.addAll(permissionList)
            }
        }
        // Keeps at most one guide dialog open at a time.
        permissionDialog?.dismiss()
        when (currType) {
            TYPE_RUNTIME -> {
                // The answer returns in onRequestPermissionsResult under REQUEST_CODE.
                ActivityCompat.requestPermissions(this,
                    requestPermissions.toTypedArray(),
                    REQUEST_CODE)
            }
            else -> {
                // The positive action opens settings when goSettings is set, the negative action
                // continues with the next step, and cancelling the dialog ends the task.
                permissionDialog = ColorfulPermissionHelper.showPermissionGuideDialog(this, requestPermissions, { dialog ->
                    if (goSettings) {
                        gotoSettings(requestPermissions, currType)
                    }
                    dialog.dismiss()
                }, { dialog ->
                    dialog.dismiss()
                    // TYPE_SPECIAL 取消后继续处理剩余的特殊权限
                    val type = if (currType == TYPE_SPECIAL) TYPE_SPECIAL else getNextType(currType)
                    // A false result means no step is left to show, so the task ends.
                    if (!checkNeedShowDialogFromCurrent(type)) {
                        destroyActivity()
                    }
                }, {
                    LogUtils.debug(TAG, "showRequestPermission: --> onCancelListener")
                    destroyActivity()
                })
            }
        }
    }

    /**
     * 获取下一个要处理的权限类型
     *
     * @param type 当前要处理的权限类型
     * @return 下一个要处理的权限类型
     */
    private fun getNextType(type: Int) = when (type) {
        // The fixed order is runtime (0), then always-denied (1), then special (2), then unknown
        // (-1); any other value, including unknown, restarts at runtime.
        TYPE_RUNTIME -> TYPE_ALWAYS_DENIED
        TYPE_ALWAYS_DENIED -> TYPE_SPECIAL
        TYPE_SPECIAL -> TYPE_UNKNOWN
        else -> TYPE_RUNTIME
    }

    /**
     * 检测 [currType] 是否需要弹出对话框
     *
     * @param currType 权限申请类型
     * @return true 需要展示弹框，false 不需要展示弹框
     */
    fun checkNeedShowDialogFromCurrent(currType: Int): Boolean {
        LogUtils.debug(TAG, "checkNextPermissionNeedShowDialogFromCurrent() called with: currType = $currType")
        // Each branch either shows the prompt for its non-empty set, stores the type in the field
        // of the same name and returns true, or recurses to the next type. At most three
        // recursions reach TYPE_UNKNOWN. Example: runtime and always-denied sets are empty and
        // settings holds one entry, so the special prompt is shown and the result is true.
        val nextType = getNextType(currType)
        when (currType) {
            TYPE_RUNTIME -> {
                when {
                    runtimePermissions.isNotEmpty() -> {
                        LogUtils.debug(TAG, "cnpnsdfc: currType=TYPE_RUNTIME, runtimePermissions.size=${runtimePermissions.size}")
                        this.currType = currType
                        showRequestPermissionDialog(runtimePermissions, currType, false)
                        return true
                    }
                    else -> return checkNeedShowDialogFromCurrent(nextType)
                }
            }
            TYPE_ALWAYS_DENIED -> {
                when {
                    alwaysDeniedPermissions.isNotEmpty() -> {
                        LogUtils.debug(TAG, "cnpnsdfc: currType=TYPE_ALWAYS_DENIED, alwaysDeniedPermissions.size=${alwaysDeniedPermissions.size}")
                        this.currType = currType
                        showRequestPermissionDialog(alwaysDeniedPermissions, currType, true)
                        return true
                    }
                    else -> return checkNeedShowDialogFromCurrent(nextType)
                }
            }
            TYPE_SPECIAL -> {
                when {
                    settingsPermissions.isNotEmpty() -> {
                        LogUtils.debug(TAG, "cnpnsdfc: currType=TYPE_SETTINGS, settingsPermissions.size=${settingsPermissions.size}")
                        this.currType = currType
                        showRequestPermissionDialog(settingsPermissions, currType, true)
                        return true
                    }
                    else -> return checkNeedShowDialogFromCurrent(nextType)
                }
            }
            else -> { // TYPE_UNKNOWN
                // Returning false tells every caller to finish the activity.
                this.currType = TYPE_UNKNOWN
                return false
            }
        }
    }

    /**
     * 权限处理完毕，销毁 Activity
     */
    private fun destroyActivity() {
        LogUtils.debug(TAG, "destroyActivity() called")
        // finish is skipped if the activity is already finishing, but release still runs, so
        // repeated calls only clear state again.
        if (!isFinishing) {
            finish()
        }
        release()
    }

    /**
     * 释放相关引用、恢复状态
     */
    private fun release() {
        // Also clears the static running flag, so a later start is accepted.
        runtimePermissions.clear()
        settingsPermissions.clear()
        alwaysDeniedPermissions.clear()
        if (permissionDialog != null) {
            if (permissionDialog!!.isShowing) {
                permissionDialog!!.dismiss()
            }
            permissionDialog = null
        }
        requestPermissionRunning = false
        isGotoSetting = false
        isNewInitTask = false
        originalPermissions = null
    }

    /**
     * 跳转权限页面
     *
     * @param permissions 权限集合
     * @param currType 权限申请类型
     */
    fun gotoSettings(permissions: Collection<String>, currType: Int) {
        // An empty collection ends the task without opening settings.
        if (permissions.isEmpty()) {
            destroyActivity()
            return
        }
        val intentList = ArrayList<Intent>()
        // Only the special step gets a dedicated page; usage access is checked before weather
        // service, so at most one intent is added.
        if (currType == TYPE_SPECIAL) {
            when {
                permissions.contains(Manifest.permission.PACKAGE_USAGE_STATS) -> {
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                        // The intent is used only if an activity can handle it; otherwise the
                        // generic fallback below runs.
                        if (packageManager.resolveActivity(this, 0) != null) {
                            LogUtils.debug(TAG, "gotoSettings: package usage page.")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intentList.add(this)
                        }
                    }
                }
                permissions.contains("com.oplus.dataprovider.permission.WEATHER_SERVICE") -> {
                    Intent("oplus.intent.action.settings.STRENGTHEN_SERVICE").apply {
                        setPackage("com.android.settings")
                        if (packageManager.resolveActivity(this, 0) != null) {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intentList.add(this)
                        }
                    }
                }
            }
        }
        when {
            intentList.isEmpty() -> {
                // The helper is tried with only the first permission. When it returns false, the
                // app details page opens, or the main settings screen if that page cannot be
                // resolved.
                if (!ColorfulPermissionHelper.guideToRuntimePermissionPage(this, listOf(permissions.first()))) {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                        // addFlags returns the same intent, so in the first branch target is this
                        // details intent.
                        val target = if (packageManager.resolveActivity(this, 0) != null) {
                            LogUtils.debug(TAG, "gotoSettings: app info page.")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        } else {
                            LogUtils.debug(TAG, "gotoSettings: settings page.")
                            Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        startActivity(target)
                    }
                }
            }
            intentList.size == 1 -> {
                startActivity(intentList.first())
            }
            else -> {
                startActivities(intentList.toArray(arrayOf<Intent>()))
            }
        }
        // Set after the page is started, so the onStop that follows keeps the activity and
        // onResume handles the return.
        isGotoSetting = true
    }

    private fun initTask(intent: Intent?) {
        // If a task is already being set up, this launch finishes at once.
        if (requestPermissionRunning) {
            LogUtils.debug(TAG, "onCreate: break, last request is running...")
            destroyActivity()
            return
        }
        requestPermissionRunning = true
        // Every early exit goes through destroyActivity, whose release resets the running flag, so
        // a rejected intent does not block later starts.
        intent ?: let {
            destroyActivity()
            return
        }
        // 不是系统权限类型的请求，不处理
        if (intent.getStringExtra("method") != METHOD_REQUEST_SYSTEM_PERMISSION) {
            destroyActivity()
            return
        }
        val arg = intent.getBundleExtra("arg") ?: let {
            destroyActivity()
            return
        }
        // Only the permissions array is read; the refreshAll entry that start puts in the bundle
        // is not used here.
        val permissions = arg.getStringArray("permissions")
        if (permissions.isNullOrEmpty()) {
            LogUtils.warn(TAG, "onCreate: requestSystemPermission: permissions or msg is nullOrEmpty.")
            destroyActivity()
            return
        }
        originalPermissions = permissions
        // Processing continues in onResume.
        isNewInitTask = true
        isGotoSetting = false
    }

    companion object {
        private const val TAG = "DeepThinkerPermissionActivity"
        private const val REQUEST_CODE = 1000
        private const val TYPE_UNKNOWN = -1
        private const val TYPE_RUNTIME = 0
        private const val TYPE_ALWAYS_DENIED = 1
        private const val TYPE_SPECIAL = 2

        /**
         * Shared by all instances; initTask sets it, and onResume or release clears it.
         */
        private var requestPermissionRunning = false
        private const val METHOD_REQUEST_SYSTEM_PERMISSION = "request_system_permission"
        /**
         * Weak references, so a tracked activity can still be collected;
         * finishOtherPermissionActivity prunes the list.
         */
        private val permissionActivityCollection = ArrayList<Reference<Activity>>()

        @JvmStatic
        fun start(context: Context, permissions: Array<String>) {
            // Launches nothing while a request is being set up, and the caller gets no signal.
            if (requestPermissionRunning) {
                LogUtils.debug(TAG, "DeepThinkerPermissionActivity start: break, last request is running...")
                return
            }
            Intent(context, DeepThinkerPermissionActivity::class.java).apply {
                putExtra("method", METHOD_REQUEST_SYSTEM_PERMISSION)
                putExtra("arg",
                    bundleOf("permissions" to permissions, "refreshAll" to true))
                // A context that is not an activity has no task to join, so FLAG_ACTIVITY_NEW_TASK
                // is needed for startActivity.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }.also {
                context.startActivity(it)
            }
        }

        /**
         * 只保留最新的权限处理界面，其余全部 finish 掉
         */
        private fun finishOtherPermissionActivity(activity: Activity) {
            if (permissionActivityCollection.isEmpty()) {
                return
            }
            // Removes every entry that is cleared or that points to another instance, and finishes
            // those other instances; the entry for the given activity stays.
            with(permissionActivityCollection.iterator()) {
                while (hasNext()) {
                    next().get().let {
                        if (it == null || it != activity) {
                            it?.finish()
                            remove()
                        }
                    }
                }
            }
        }
    }
}
