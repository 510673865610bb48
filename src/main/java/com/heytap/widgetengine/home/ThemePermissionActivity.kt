/*
 * Runs a transparent activity that takes a set of requested permissions through up to three
 * stages: the system runtime prompt, a dialog for permissions denied without a rationale, and
 * settings-only permissions, which are shown one at a time. start sends an intent that initTask
 * checks. The first onResume after that sorts the permissions in permissionCheck, and
 * checkNextPermissionNeedShowDialogFromCurrent shows the first stage that has anything left. The
 * shared isRequestRunning flag turns away overlapping requests, and holdsRequestGuard records
 * whether this instance set it. After each result, or on return from settings (through onResume,
 * or logDebug when the launcher comes up), widgets are redrawn off the main thread and the next
 * stage is tried; destroyActivity finishes the activity and release clears all state.
 */
package com.heytap.widgetengine.home

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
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
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.datastore.WidgetKeys
import app.dataprovider.DataProviderUtils
import app.display2.PermissionDialogHelper
import com.heytap.widgetengine.EngineCore
import com.heytap.widgetengine.home.view.BaseActivity
import com.heytap.widgetengine.home.view.StatusBarUtil
import com.heytap.widgetengine.util.AppTaskStatusManager
import com.heytap.widgetengine.util.Logger2
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.Reference
import java.lang.ref.WeakReference

/**
 * Serves both as the screen and as the Logger2 listener handed to AppTaskStatusManager, so
 * foreground changes of the watched package arrive in logDebug.
 */
class ThemePermissionActivity : BaseActivity(), Logger2 {

    override fun applyThemeOverlays(): Boolean {
        return true
    }

    /**
     * The three stage sets are HashSets, so a permission passed twice is held once, and iteration
     * order need not match the requested order.
     */
    private val runtimePermissions = HashSet<String>()
    private val settingsPermissions = HashSet<String>()
    private val alwaysDeniedPermissions = HashSet<String>()
    /**
     * Stage of the dialog now shown: 0 runtime, 1 always denied, 2 settings, -1 none; only
     * checkNextPermissionNeedShowDialogFromCurrent writes it.
     */
    private var currentType = -1
    /**
     * Holds only the custom dialog of stages 1 and 2; stage 0 uses the system prompt and leaves
     * this untouched.
     */
    private var dialog: AlertDialog? = null

    /**
     * Set after settings is opened; while true, onStop keeps the activity alive, and onResume or
     * logDebug redraws widgets and continues on return.
     */
    private var isGotoSettings = false
    /**
     * Set by a successful initTask so that exactly the next onResume runs permissionCheck once.
     */
    private var isNewInitTask = false
    /**
     * True only while this instance is the one that set isRequestRunning, so release gives the
     * shared flag back only for its owner.
     */
    private var holdsRequestGuard = false

    /**
     * Permissions taken from the intent; onResume reads them, and release sets them back to null.
     */
    private var permissions: Array<String>? = null

    /**
     * Weak self-reference read by the logDebug callback; release clears it, so callbacks that
     * arrive after release return early.
     */
    private var activityRef: Reference<FragmentActivity>? = null

    companion object {

        /**
         * Static list of weak references to instances that started a check, so a new instance can
         * finish the older ones.
         */
        private val permissionActivityCollection = ArrayList<java.lang.ref.Reference<Activity>>()

        /**
         * Finishes and drops every tracked instance other than activity, and drops cleared
         * references too; activity itself stays in the list. Example: list [A, cleared, B] called
         * with B finishes A, removes A and the cleared entry, and keeps B.
         */
        private fun finishOtherActivities(activity: Activity) {
            if (permissionActivityCollection.isEmpty()) {
                return
            }
            val iterator = permissionActivityCollection.iterator()
            while (iterator.hasNext()) {
                val trackedActivity = iterator.next().get()
                if (trackedActivity == null || trackedActivity != activity) {
                    trackedActivity?.finish()
                    iterator.remove()
                }
            }
        }

        /**
         * 保证同一时间只有一个权限请求任务在执行，其他任务的直接return
         */
        private var isRequestRunning = false

        /**
         * Launches the activity with method "request_system_permission" and an "arg" bundle. The
         * check below only sees the flag once some instance's initTask has set it; initTask checks
         * it again and turns away an instance that arrives while it is set.
         */
        fun start(
            context: Context,
            permissions: Array<String>,
            appWidgetId: Int
        ) {

            if (isRequestRunning) {
                WeLog.debug(
                    "ThemePermissionActivity",
                    "ThemePermissionActivity start: break, last request is running..."
                )
                return
            }

            val intent = Intent(context, ThemePermissionActivity::class.java)
                .putExtra("method", "request_system_permission")
                .putExtra(
                    "arg", bundleOf(
                        "permissions" to permissions,
                        "appWidgetId" to appWidgetId,
                        "refreshAll" to true
                    )
                )
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; CLEAR_TOP
            // removes activities above an existing instance in that task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
        }

    }

    override val tag: String
        get() = this.javaClass.simpleName


    /**
     * AppTaskStatusManager callback carrying a package name. It acts only after a jump to settings
     * and only for the launcher package: it redraws widgets and ends the flow, so going from
     * settings straight to home also finishes the request.
     */
    override fun logDebug(pkg: String) {
        // Returns at once after release, because release has cleared activityRef.
        val owner = activityRef?.get() ?: return
        if (!isGotoSettings) {
            return
        }
        if (pkg == "com.android.launcher") {
            // refreshAppWidget suspends, so it runs in the owner's lifecycleScope, which is
            // cancelled when that activity is destroyed.
            owner.lifecycleScope.launch {
                refreshAppWidget(owner.applicationContext)
                destroyActivity()
            }
        }
    }

    /**
     * Callbacks reported through logError are ignored.
     */
    override fun logError(pkg: String) {}

    override fun finish() {
        super.finish()
        WeLog.debug("ThemePermissionActivity", "finish() called")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTransparentStatusBar(window)
        // Set before initTask; if initTask fails, destroyActivity and release clear it again.
        activityRef = WeakReference(this)
        initTask(intent)
        // Watches the launcher package; logDebug fires when it comes to the foreground.
        AppTaskStatusManager.getInstance().registerAppTaskStatus(
            this,
            listOf("com.android.launcher"),
            this
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        WeLog.debug("ThemePermissionActivity", "onDestroy() called")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Resets the shared guard held by this instance and all per-task state first; otherwise
        // initTask would see isRequestRunning as true and finish.
        release()
        activityRef = WeakReference(this)
        initTask(intent)
        AppTaskStatusManager.getInstance().registerAppTaskStatus(
            this,
            listOf("com.android.launcher"),
            this
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1000 is the request code used by showRequestPermissionDialog for stage 0.
        if (requestCode == 1000) {
            var successNum = 0
            // Counts grants. A denied permission for which the system no longer shows a rationale
            // is moved to the always-denied set. Example: results [GRANTED, DENIED with no
            // rationale] for [A, B] give successNum=1 and put B into alwaysDeniedPermissions;
            // widgets are redrawn, and stage 1 then shows its dialog for B.
            grantResults.forEachIndexed { index, result ->
                if (result != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                        alwaysDeniedPermissions.add(permissions[index])
                    }
                    if (WeLog.isDebugEnabled()) {
                        WeLog.debug(
                            "ThemeWidgetActivity",
                            "onRequestPermissionsResult: permission denied, ${permissions[index]}"
                        )
                    }
                } else {
                    successNum++
                }
            }
            // Waits until the activity is resumed again before redrawing widgets or opening the
            // next dialog.
            lifecycleScope.launchWhenResumed {
                if (successNum > 0) {
                    refreshAppWidget(applicationContext)
                }
                // getNextType(0) is 1, so the always-denied stage and then the settings stage are
                // tried; false means nothing is left, and the flow ends.
                if (!checkNextPermissionNeedShowDialogFromCurrent(getNextType(0))) {
                    destroyActivity()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        WeLog.debug(
            "ThemePermissionActivity",
            "onResume: isNewInitTask=$isNewInitTask, isGotoSetting=$isGotoSettings"
        )
        // This block runs its first branch only on the first resume after initTask, because
        // isNewInitTask is cleared at once.
        lifecycleScope.launchWhenResumed {
            if (isNewInitTask) {
                isNewInitTask = false
                // Older instances are finished before this one is added to the shared list, so it
                // is not finished itself.
                finishOtherActivities(this@ThemePermissionActivity)
                if (!isFinishing) {
                    if (permissions.isNullOrEmpty()) {
                        destroyActivity()
                        return@launchWhenResumed
                    }
                    permissionActivityCollection.add(WeakReference(this@ThemePermissionActivity))
                    permissionCheck(permissions!!)
                }
                // Clears the shared guard only after the permissions have been sorted and the
                // first dialog shown, so a new start is not accepted while that
                // runs.
                isRequestRunning = false
                holdsRequestGuard = false
            }
            // From here on the block handles only a return from settings.
            if (!isGotoSettings) {
                return@launchWhenResumed
            }
            isGotoSettings = false

            refreshAppWidget(applicationContext)
            // Only the settings stage continues. Each settings permission was removed from its set
            // when shown. Example: the set {A, B} shows A; on return the set is {B}, so B is
            // shown; on the next return the set is empty, getNextType(2) gives -1, and the
            // activity finishes. After stage 1, the flow ends.
            if (currentType == 2
                && checkNextPermissionNeedShowDialogFromCurrent(currentType)
            ) {
                WeLog.info(
                    "ThemePermissionActivity",
                    "onResume: show next dialog, currType=$currentType"
                )
            } else {
                destroyActivity()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen in any way other than the settings jump ends the request; when the
        // activity is already finishing, only state is released.
        if (isFinishing) {
            release()
        } else {
            if (!isGotoSettings) {
                destroyActivity()
            }
        }
    }


//    _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
//    _/                                                                                             _/
//    _/                                         Private Methods                                     _/
//    _/                                                                                             _/
//    _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/

    /**
     * 检查权限分类: 弹框申请、跳转设置、不再提示
     */
    private suspend fun permissionCheck(permissions: Array<String>) {

        // Sorts each permission into one group. Usage-stats and weather-service permissions can
        // only be granted in settings. Other denied permissions go to the runtime group; those the
        // system prompt then reports as permanently denied move to the always-denied group.
        // Granted ones are dropped.
        permissions.forEach {
            // The two special strings skip the generic check through return@forEach, so they never
            // reach runtimePermissions.
            when (it) {
                "android.permission.PACKAGE_USAGE_STATS" -> {
                    if (!DataProviderUtils.hasUsageStatsPermission(this)) {
                        settingsPermissions.add(it)
                    }
                    return@forEach
                }

                "com.oplus.dataprovider.permission.WEATHER_SERVICE" -> {
                    if (!DataProviderUtils.hasWeatherServicePermission(this)) {
                        settingsPermissions.add(it)
                    }
                    return@forEach
                }
            }

            val permissionState = ContextCompat.checkSelfPermission(this, it)
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                val shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, it)
                if (shouldShowRequestPermissionRationale) {
                    runtimePermissions.add(it)
                } else {
                    // No rationale may also mean never requested; the system prompt decides.
                    runtimePermissions.add(it)
                }
            }
        }

        // Starts at stage 0. When no set has entries, for example when everything is already
        // granted, widgets are still redrawn before the activity finishes.
        if (!checkNextPermissionNeedShowDialogFromCurrent(0)) {
            refreshAppWidget(applicationContext)
            destroyActivity()
        }
    }

    /**
     * Runs on Dispatchers.IO. For each of the four provider classes, each bound widget ID that
     * WidgetKeys has stored data for is drawn again through EngineCore.updateAppWidget with that
     * data; IDs without stored data are left alone.
     */
    private suspend fun refreshAppWidget(context: Context) = withContext(Dispatchers.IO) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val classes = arrayOf(
            Widget22::class.java, Widget41::class.java,
            Widget42::class.java, Widget44::class.java
        )
        classes.forEach { clazz ->
            appWidgetManager.getAppWidgetIds(ComponentName(context, clazz))
                .forEach { appWidgetId ->
                    if (appWidgetId != 0) {
                        if (WidgetKeys.hasWidget(this@ThemePermissionActivity, appWidgetId)) {
                            EngineCore.updateAppWidget(
                                context,
                                appWidgetId,
                                WidgetKeys.getWidget(this@ThemePermissionActivity, appWidgetId).widgetData
                            )
                        }
                    }
                }
        }
    }

    /**
     * 按照运行时权限、不再提示权限、设置项权限的顺序检查该页面是否需要展示弹框及需要展示的类型
     */
    private fun checkNextPermissionNeedShowDialogFromCurrent(currType: Int): Boolean {
        WeLog.debug("ThemePermissionActivity", "checkNextPermissionNeedShowDialogFromCurrent() called with: currType = $currType")
        // Walks from currType through stages 0, 1 and 2, shows the dialog for the first set that
        // has entries, records that stage, and returns true. When none has entries it sets
        // currentType to -1 and returns false. Example: with empty runtime and always-denied sets
        // and settings {X}, check(0) calls check(1), which calls check(2), which shows X.
        val nextType = getNextType(currType)
        return when (currType) {
            0 -> {
                if (runtimePermissions.isNotEmpty()) {
                    WeLog.debug("ThemePermissionActivity", "cnpnsdfc: currType=TYPE_RUNTIME, runtimePermissions.size=${runtimePermissions.size}")
                    currentType = currType
                    // Stage 0 passes goSettings=false; stages 1 and 2 pass true.
                    showRequestPermissionDialog(runtimePermissions, currType, false)
                    true
                } else {
                    checkNextPermissionNeedShowDialogFromCurrent(nextType)
                }
            }

            1 -> {
                if (alwaysDeniedPermissions.isNotEmpty()) {
                    WeLog.debug("ThemePermissionActivity", "cnpnsdfc: currType=TYPE_ALWAYS_DENIED, alwaysDeniedPermissions.size=${alwaysDeniedPermissions.size}")
                    currentType = currType
                    showRequestPermissionDialog(alwaysDeniedPermissions, currType, true)
                    true
                } else {
                    checkNextPermissionNeedShowDialogFromCurrent(nextType)
                }
            }

            2 -> {
                if (settingsPermissions.isNotEmpty()) {
                    WeLog.debug("ThemePermissionActivity", "cnpnsdfc: currType=TYPE_SETTINGS, settingsPermissions.size=${settingsPermissions.size}")
                    currentType = currType
                    showRequestPermissionDialog(settingsPermissions, currType, true)
                    true
                } else {
                    checkNextPermissionNeedShowDialogFromCurrent(nextType)
                }
            }

            else -> {
                currentType = -1
                false
            }
        }
    }

    /**
     * 获取下一个处理类型
     */
    private fun getNextType(currType: Int) = when (currType) {
        // The order is 0, 1, 2, then -1; any other value, including -1, maps back to 0.
        0 -> 1
        1 -> 2
        2 -> -1
        else -> 0
    }

    /**
     * 释放资源和状态值
     */
    private fun release() {
        // May run more than once for one instance (destroyActivity, then onStop). Each step
        // tolerates a repeat: the sets are already empty and the dialog is already null.
        AppTaskStatusManager.getInstance().unregisterAppTaskStatus(this)
        runtimePermissions.clear()
        alwaysDeniedPermissions.clear()
        settingsPermissions.clear()
        dialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
        dialog = null

        // When this instance holds the shared guard, resetting it here lets the next
        // startPermissionRequest proceed after this instance is released.
        if (holdsRequestGuard) {
            isRequestRunning = false
            holdsRequestGuard = false
        }
        isGotoSettings = false
        isNewInitTask = false
        permissions = null
        activityRef?.clear()
        activityRef = null
    }

    /**
     * 初始化权限请求任务
     */
    private fun initTask(intent: Intent?) {
        // Another instance holds the shared flag, so this one ends. holdsRequestGuard stays false,
        // so its release leaves that flag alone.
        if (isRequestRunning) {
            WeLog.debug(
                "ThemePermissionActivity",
                "onCreate: break, last request is running..."
            )
            destroyActivity()
            return
        }
        // The flag is taken before the intent is checked. Each failure path below goes through
        // destroyActivity and release, which give it back because holdsRequestGuard is true.
        isRequestRunning = true
        holdsRequestGuard = true

        if (intent == null) {
            destroyActivity()
            return
        }

        if (intent.getStringExtra("method") != "request_system_permission") {
            destroyActivity()
            return
        }
        val msg = intent.getBundleExtra("arg")

        if (msg == null) {
            destroyActivity()
            return
        }

        val permissions = msg.getStringArray("permissions")
        // getInt gives 0 when the key is missing; here the value only goes into the log.
        val appWidgetId = msg.getInt("appWidgetId")
        if (permissions.isNullOrEmpty()) {
            WeLog.warn(
                "ThemePermissionActivity",
                "onCreate: requestSystemPermission: permissions or msg is nullOrEmpty. widgetId=$appWidgetId"
            )
            destroyActivity()
            return
        }
        this.permissions = permissions
        isNewInitTask = true
        isGotoSettings = false
    }

    /**
     *  销毁Activity
     */
    private fun destroyActivity() {
        WeLog.debug("ThemePermissionActivity", "destroyActivity() called")
        // finish is skipped when already finishing, but release always runs.
        if (!isFinishing) {
            finish()
        }
        release()
    }


    /**
     *
     * @param permissions 权限数据集
     * @param currType 当前处理权限的类型
     * @param goSettings 确认后是否跳转设置页
     */
    private fun showRequestPermissionDialog(
        permissions: Collection<String>,
        currType: Int, goSettings: Boolean
    ) {
        WeLog.debug("ThemePermissionActivity", "showRequestPermissionDialog() called with: permissions = $permissions, currType = $currType, goSettings = $goSettings")
        // An empty set redraws widgets and ends the flow once the activity is resumed.
        if (permissions.isEmpty()) {
            lifecycleScope.launchWhenResumed {
                refreshAppWidget(applicationContext)
                destroyActivity()
            }

            return
        }

        val permissionList = mutableListOf<String>()

        if (currType == 2) {
            // 设置项权限每次只处理第一个，并从待处理集合中移除
            val first = permissions.first()
            permissionList.add(first)

            settingsPermissions.remove(first)
        } else {
            permissionList.addAll(permissions)
        }

        // Any earlier dialog is closed before the system prompt or a new dialog appears.
        dialog?.dismiss()
        if (currType == 0) {
            // Stage 0 goes to the system prompt; its answer comes back in
            // onRequestPermissionsResult under code 1000.
            ActivityCompat.requestPermissions(
                this,
                permissionList.toTypedArray(),
                1000
            )
        } else {
            // Stages 1 and 2 use the helper's dialog. Both pass goSettings=true, so positive opens
            // settings, and onResume or logDebug takes over on return.
            dialog = PermissionDialogHelper.showPermissionDialog(this,
                permissionList,
                onPositive = { dsi ->
                    if (goSettings) {
                        gotoSettings(permissionList, currType)
                    }
                    dsi.dismiss()
                },
                onNegative = { dsi ->
                    dsi.dismiss()
                    val nextType = if (currType == 2) {
                        2
                    } else {
                        getNextType(currType)
                    }
                    if (!checkNextPermissionNeedShowDialogFromCurrent(nextType)) {
                        destroyActivity()
                    }
                },
                onCancel = {
                    WeLog.debug(
                        "ThemePermissionActivity",
                        "showRequestPermission: --> onCancelListener"
                    )
                    destroyActivity()
                })
        }

    }

    private fun gotoSettings(permissions: Collection<String>, currType: Int) {
        if (permissions.isEmpty()) {
            destroyActivity()
            return
        }

        // Collects settings screens for the special permissions. Stage 2 passes one permission, so
        // at most one intent is added.
        val intents = mutableListOf<Intent>()
        //处理权限特殊页面
        if (currType == 2) {
            when {
                permissions.contains("android.permission.PACKAGE_USAGE_STATS") -> {
                    val intent =
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).setData(Uri.parse("package:${packageName}"))

                    // resolveActivity returns null when no activity handles the intent; the list
                    // then stays empty and the fallback below is used.
                    if (packageManager.resolveActivity(intent, 0) != null) {
                        WeLog.debug("ThemePermissionActivity", "gotoSettings: package usage page.")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intents.add(intent)
                    }
                }

                permissions.contains("com.oplus.dataprovider.permission.WEATHER_SERVICE") -> {
                    //天气权限
                    val intent = Intent("oplus.intent.action.settings.STRENGTHEN_SERVICE")
                    intent.setPackage("com.android.settings")
                    if (packageManager.resolveActivity(intent, 0) != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intents.add(intent)
                    }
                }
            }

        }

        when {
            // No special screen applies, so the helper is tried first. If it returns false, the
            // app details page is opened, or general settings when no activity handles that page.
            intents.isEmpty() -> {
                val isHtGoSetting = PermissionDialogHelper.guideToPermissionSettings(this, permissions.toList())
                if (!isHtGoSetting) {
                    var intent =
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                            Uri.fromParts(
                                "package",
                                packageName, null
                            )
                        )
                    if (packageManager.resolveActivity(intent, 0) != null) {
                        WeLog.debug("ThemePermissionActivity", "gotoSettings: app info page.")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    } else {
                        WeLog.debug("ThemePermissionActivity", "gotoSettings: settings page.")
                        intent = Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    startActivity(intent)

                }
            }

            // One special screen is started directly; several would be started together as a
            // stack.
            intents.size == 1 -> startActivity(intents.first())
            else -> startActivities(intents.toTypedArray())
        }
        // Marks the jump so that onStop keeps the activity, and onResume or logDebug finishes
        // the flow on return.
        isGotoSettings = true
    }
}
