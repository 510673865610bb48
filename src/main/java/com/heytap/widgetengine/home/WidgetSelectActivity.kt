/*
 * Hosts a widget preview and selection panel, then reports the apply outcome to the calling
 * package by broadcast. onCreate resolves the resource file on a worker thread, either copying a
 * passed content URI into a "0_"-prefixed temp file or taking a path extra, and then posts
 * showPreviewPanel to the main thread. Each panel is a WidgetSelectPanel or ActionPanelFragment
 * wrapped in an e_2 shown under the "DFT" tag, and previewPanel holds the one that resizing and
 * event handling act on. Results arrive as WidgetActionResult events on EventBus, and
 * alreadyReceiveApplyResult ties onMessageEvent, the show-failure path and finish together so that
 * finish sends its -1002 fallback only when neither of the others has run.
 */
package com.heytap.widgetengine.home

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.core.os.bundleOf
import com.garberex.appcompat.panel.e_2
import com.heytap.widgetengine.home.view.BaseActivity
import com.heytap.widgetengine.home.view.StatusBarUtil
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.WeLog
import app.widget.card.ActivityCollector
import app.widget2.WidgetActionResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import widget.editor.ActionPanelFragment
import widget.editor.WidgetSelectPanel
import statistics.StatisticsUtils
import app.display2.DisplayScaler
import app.display2.IntentExtraUtil
import app.display2.WidgetFileUtil
import app.display2.WidgetUtil

class WidgetSelectActivity : BaseActivity() {

    /**
     * The e_2 currently shown; each show method replaces it, and onConfigurationChanged and
     * onMessageEvent act on it. It is null until the first panel is shown.
     */
    private var previewPanel: e_2? = null
    /**
     * Written on the worker thread in onCreate and read later on the main thread when the panel
     * arguments are built. It holds either the temp copy of the URI or the "res_file_path" extra,
     * and may be null if neither was given.
     */
    private var resFilePath: String? = null
    /**
     * Becomes true once a matching WidgetActionResult arrives or the failure result for the preview
     * panel has been sent. finish() sends the -1002 result and
     * clears the "0_" temp files only while this is false.
     */
    private var alreadyReceiveApplyResult = false

    /**
     * Launch extras are read lazily on first access. The debug log in onCreate touches most of
     * them, so they are read there.
     */
    private val mFromPkg: String? by lazy {
        IntentExtraUtil.getStringExtraSafe(intent, "from_pkg")
    }
    private val mAppWidgetId by lazy {
        IntentExtraUtil.getIntExtraSafe(intent, "appWidgetId", 0)
    }
    private val mPrimaryCards by lazy {
        IntentExtraUtil.getStringExtraSafe(intent, "primary_cards", "[]")
    }
    private val mResPackageName by lazy {
        IntentExtraUtil.getStringExtraSafe(intent, "res_packagename")
    }
    private val mApplyUniqueKey by lazy {
        IntentExtraUtil.getApplyKey(intent)
    }
    private val mTitle by lazy {
        IntentExtraUtil.getStringExtraSafe(intent, "title")
    }
    private val mResId by lazy {
        IntentExtraUtil.getLongExtraSafe(intent, "res_id", 0L)
    }
    private val mResType by lazy {
        IntentExtraUtil.getIntExtraSafe(intent, "res_type", 0)
    }
    private val mResTypeName by lazy {
        IntentExtraUtil.getStringExtraSafe(intent, "res_type_name")
    }
    private val mCardMorphSupported by lazy {
        IntentExtraUtil.getBooleanExtraSafe(intent, "card_morph_supported", false)
    }
    private val mStatMap by lazy {
        intent?.getBundleExtra("stat_map")
    }
    /**
     * Main-looper handler used to move from the worker thread back to the UI. onDestroy clears it,
     * so a post still pending at that point never runs.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Captured once at construction and put in front of every log line so that messages from
     * separate instances of this activity can be told apart.
     */
    private val mLocalClassHashCode = hashCode()

    companion object {
        private const val KEY_FORCE_DEFAULT = "forceDefault"
        private const val TAG = "WidgetSelectActivity"
        private const val DIALOG_TYPE = "dialog_type"
        private const val SHOWN_TYPE = "44"
    }

    /**
     * Falls back to a fixed package when "from_pkg" is null or empty, so the result broadcast
     * always has a non-empty target package.
     */
    private fun getSourcePkg(): String {
        val pkg = mFromPkg
        return if (pkg.isNullOrEmpty()) {
            WeLog.debug(TAG, "$mLocalClassHashCode getSourcePkg pkg isNullOrEmpty = $pkg return default com.heytap.themestore")
            "com.heytap.themestore"
        } else {
            pkg
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeLog.enableDebugIfDebuggable(this)
        StatusBarUtil.setTransparentStatusBar(this.window)
        StatisticsUtils.init(this)
        // Registration is needed for onMessageEvent to receive results. It is paired with
        // unregister in onDestroy.
        EventBus.getDefault().register(this)

        val value = IntentExtraUtil.getStringExtraSafe(intent, "widgetengine.cp_preview_use")
        if ("true" == value) {
            AppUtils.setThemeStoreReviewState(true)
        }

        WeLog.debug(
            TAG,
            "$mLocalClassHashCode onCreate, mFromPkg=$mFromPkg, appWidgetId=$mAppWidgetId, resPkgName=$mResPackageName, key=$mApplyUniqueKey title=$mTitle, resId=$mResId, resType=$mResType, resTypeName=$mResTypeName, primaryCards=$mPrimaryCards, cpUse=$value"
        )
        // File copying runs off the main thread. The panel is shown only after resFilePath has
        // been assigned, because the post comes at the end of this block.
        Thread {
            WeLog.logAppInfo(
                this,
                TAG,
                "$mLocalClassHashCode onCreate thread run start, "
            )
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("res_file_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>("res_file_uri") as? Uri
            }
            // A URI takes priority. Only when it is missing is the plain path extra used.
            resFilePath = if (uri != null) {
                WidgetFileUtil.saveInstallTmpFile(
                    this@WidgetSelectActivity,
                    uri,
                    "0_"
                )
            } else {
                IntentExtraUtil.getStringExtraSafe(intent, "res_file_path")
            }
            WeLog.debug(
                TAG,
                "$mLocalClassHashCode onCreate, thread run end, path=$resFilePath, post runnable"
            )
            // Skips the UI work if the activity closed while the copy was running.
            // showPreviewPanel checks the same state again because time can pass between post and
            // run.
            if (!(isFinishing or isDestroyed)) {
                mHandler.post { showPreviewPanel() }
                StatisticsUtils.sendOnDisplayEvent(applicationContext)
            }
        }.start()
    }

    private fun showPreviewPanel() {
        if (isFinishing or isDestroyed) {
            return
        }
        WeLog.debug(TAG, "$mLocalClassHashCode onCreate runnable run")
        runCatching {
            // Stamps the statistics bundle before it is handed to the panel. This mutates the
            // Bundle held by mStatMap itself, so the key remains for any later use.
            mStatMap?.putString(DIALOG_TYPE, SHOWN_TYPE)
            showPreviewPanelFragment(
                bundleOf(
                    "res_file_path" to resFilePath,
                    "appWidgetId" to mAppWidgetId,
                    "primary_cards" to mPrimaryCards,
                    "apply_unique_key" to mApplyUniqueKey,
                    "title" to mTitle,
                    "res_id" to mResId,
                    "res_type" to mResType,
                    "res_type_name" to mResTypeName,
                    KEY_FORCE_DEFAULT to 0,
                    "card_morph_supported" to mCardMorphSupported,
                    "res_packagename" to mResPackageName,
                    "stat_map" to mStatMap
                )
            )
        }.onFailure {
            // If the panel cannot be shown, a failure result is reported right away. The flag is
            // set so that the finish() triggered by finishAll does not send a second, -1002 result
            // or clear the temp files again.
            WeLog.warn(TAG, "$mLocalClassHashCode showPreviewPanelFragment onFailure: ${it.message}")
            sendApplyResultBroadcast(
                mApplyUniqueKey,
                "-1001",
                "-10043",
                ""
            )
            alreadyReceiveApplyResult = true
            WidgetFileUtil.clearByPrefix(this, "0_")
            ActivityCollector.finishAll()
        }
    }

    /**
     * applyUniqueKey is sent as "apply_result_key", while "apply_unique_key" always carries the
     * launch intent's own extra. The two differ when the caller passes an event key. Any exception
     * is logged and reported rather than thrown, so finish and the failure path go on even if
     * sending fails.
     */
    private fun sendApplyResultBroadcast(
        applyUniqueKey: String?,
        applySucceed: String?,
        applyFailReason: String?,
        entryName: String?,
        imgId: String? = ""
    ) {
        try {
            val applyKey = IntentExtraUtil.getStringExtraSafe(intent, "apply_unique_key")
            val packageName = IntentExtraUtil.getStringExtraSafe(intent, "res_packagename")
            val broadcastIntent = Intent("com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT")
            broadcastIntent.putExtra("apply_unique_key", applyKey)
            broadcastIntent.putExtra("res_packagename", packageName)
            broadcastIntent.putExtra("apply_result_key", applyUniqueKey)
            broadcastIntent.putExtra("apply_result_code", applySucceed)
            broadcastIntent.putExtra("apply_result_fail_reason", applyFailReason)
            // A null entryName becomes "" before normalisation, so the extra is built from a
            // non-null string.
            val zipEntryName = WidgetUtil.normalizeCellSize(entryName ?: "")
            broadcastIntent.putExtra("apply_widget_zip_entry_name", zipEntryName)
            broadcastIntent.putExtra("apply_widget_zip_img_id", imgId)
            val sourcePkg = getSourcePkg()
            // 限制广播的接收方只能是 sourcePkg 应用
            broadcastIntent.`package` = sourcePkg
            sendBroadcast(broadcastIntent)
            WeLog.debug(TAG, "$mLocalClassHashCode case1 onMessageEvent sendResultBroadcast pkg = $sourcePkg , action = ${broadcastIntent.action} , applySourceKey = $applyKey , result = $applySucceed  , entryName = $entryName , name = $zipEntryName , failReason = $applyFailReason")
        } catch (e: Exception) {
            WeLog.warn(TAG, "$mLocalClassHashCode onMessageEvent sendResultBroadcast catch e = $e")
            StatisticsUtils.sendCrashEventNoTheme("WidgetSelectActivity sendResultBroadcast error", e)
        }
    }

    /**
     * Only tablets are handled: phones return early in every orientation and pass nothing to E2.
     * On tablets, maxAllowedHeight is the screen height minus the margin on both sides, capped at
     * panelMaxHeight. For example, with sh=2000, a margin of 160 and panelMaxHeight=1500,
     * maxAllowedHeight=1680 and finalHeight=1500. Failures are logged and reported, never thrown.
     */
    private fun applyDialogSize(panel: e_2) {
        try {
            val dm = resources.displayMetrics
            val sw = dm.widthPixels
            val sh = dm.heightPixels
            val orientation = resources.configuration.orientation
            val isPad = AppUtils.isTablet()
            // Guards against zero or negative metrics before they are used in the height
            // arithmetic.
            if (sw <= 0 || sh <= 0) {
                WeLog.warn(
                    TAG,
                    "$mLocalClassHashCode setDialogSizeByOrientation invalid screen size: width=$sw, height=$sh"
                )
                return
            }
            val panelMaxHeight = resources.getDimensionPixelOffset(R.dimen.coui_panel_max_height)
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (!isPad) {
                        return
                    }
                    // Landscape uses a 64f input to dpToPx, while portrait and the default case
                    // use 200f, so landscape leaves a smaller margin.
                    val margin = AppUtils.dpToPx(this, 64f, true, sw)
                    val maxAllowedHeight = sh - margin * 2
                    val finalHeight = minOf(maxAllowedHeight, panelMaxHeight)
                    panel.E2(finalHeight)
                    WeLog.debug(
                        TAG,
                        "$mLocalClassHashCode setDialogSizeByOrientation landscape: height=$finalHeight, margin=$margin"
                    )
                }

                Configuration.ORIENTATION_PORTRAIT -> {
                    if (!isPad) {
                        return
                    }
                    val margin = AppUtils.dpToPx(this, 200f, true, sw)
                    val maxAllowedHeight = sh - margin * 2
                    val finalHeight = minOf(maxAllowedHeight, panelMaxHeight)
                    panel.E2(finalHeight)
                    WeLog.debug(
                        TAG,
                        "$mLocalClassHashCode setDialogSizeByOrientation portrait: height=$finalHeight, margin=$margin"
                    )
                }

                else -> {
                    if (!isPad) {
                        return
                    }
                    val margin = AppUtils.dpToPx(this, 200f, true, sw)
                    val maxAllowedHeight = sh - margin * 2
                    val finalHeight = minOf(maxAllowedHeight, panelMaxHeight)
                    panel.E2(finalHeight)
                    WeLog.debug(
                        TAG,
                        "$mLocalClassHashCode setDialogSizeByOrientation default: height=$finalHeight, margin=$margin"
                    )
                }
            }
        } catch (e: Exception) {
            WeLog.warn(
                TAG,
                "$mLocalClassHashCode setDialogSizeByOrientation exception: ${e.message}"
            )
            StatisticsUtils.sendCrashEventNoTheme(
                "WidgetSelectActivity setDialogSizeByOrientation error",
                e
            )
        }
    }

    override fun onPause() {
        super.onPause()
        WeLog.debug(TAG, "$mLocalClassHashCode onPause")
    }

    override fun onStart() {
        super.onStart()
        WeLog.debug(TAG, "$mLocalClassHashCode onStart")
    }

    override fun onResume() {
        super.onResume()
        WeLog.debug(TAG, "$mLocalClassHashCode onResume")
    }

    override fun onStop() {
        super.onStop()
        WeLog.debug(TAG, "$mLocalClassHashCode onStop")
    }

    /**
     * Every resource lookup in this activity, including the display metrics and dimensions read in
     * applyDialogSize, goes through DisplayScaler.adaptResources.
     */
    override fun getResources(): Resources {
        return DisplayScaler.adaptResources(this, super.getResources())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        WeLog.debug(TAG, "$mLocalClassHashCode onConfigurationChanged: ${newConfig.orientation}")

        // Recomputes the panel height for the new orientation and metrics. If no panel has been
        // shown yet, nothing happens.
        previewPanel?.also {
            applyDialogSize(it)
        }
    }

    override fun finish() {
        WeLog.debug(TAG, "$mLocalClassHashCode finish mAlreadyReceiveApplyResult = $alreadyReceiveApplyResult")
        // When no result has been reported, leaving the activity counts as a -1002 result, and the
        // "0_" temp files from onCreate are deleted. Because the panel dismiss listeners call
        // finish(), closing a panel takes this path as well.
        if (!alreadyReceiveApplyResult) {
            sendApplyResultBroadcast(
                IntentExtraUtil.getStringExtraSafe(intent, "apply_unique_key"),
                "-1002",
                "-1002",
                ""
            )
            WidgetFileUtil.clearByPrefix(this, "0_")
        }
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        WeLog.debug(TAG, "$mLocalClassHashCode onDestroy")
        // Drops a pending showPreviewPanel post so it cannot run against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so it can touch panels and activities directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: WidgetActionResult) {
        WeLog.debug(TAG, "$mLocalClassHashCode onMessageEvent event = $event")
        val applyKey = IntentExtraUtil.getStringExtraSafe(intent, "apply_unique_key")
        val resPkgName = IntentExtraUtil.getStringExtraSafe(intent, "res_packagename")
        // Accept the event when it matches the apply key, or the resource package when no apply key was given
        if (!(applyKey.isNullOrEmpty() && resPkgName == event.uniqueKey || applyKey == event.uniqueKey)) {
            WeLog.warn(
                TAG,
                "$mLocalClassHashCode onMessageEvent apply key = ${event.uniqueKey} applySourceKey = $applyKey resPkgName = $resPkgName , event = {$event}"

            )
            return
        }
        val applySucceed = if (event.result) "0" else "-1001"
        WeLog.debug(
            TAG,
            "$mLocalClassHashCode onMessageEvent apply key = ${event.uniqueKey} , applySourceKey = $applyKey , resPkgName = $resPkgName , result = $applySucceed , event = {$event}"

        )
        // Set before any branch below, so a later finish() of this activity skips the -1002
        // fallback even when shouldSendBroadCast is false.
        alreadyReceiveApplyResult = true
        if (event.shouldSendBroadCast) {
            sendApplyResultBroadcast(
                event.uniqueKey,
                applySucceed,
                event.failReason,
                event.entryName,
                event.imgId
            )
        }
        // The temp files are cleared here because finish() will not clear them now that the flag
        // is set.
        if (event.needFinishAllActivity) {
            WidgetFileUtil.clearByPrefix(this, "0_")
            val topActivity = ActivityCollector.getTopActivity()
            // If the top activity is showing a dialog, the other activities are finished and that
            // dialog is dismissed instead of finishing everything. In every other case, including
            // no visible dialog, the code falls through to finishAll.
            when (topActivity) {
                is WidgetEditActivity -> {
                    if (topActivity.getInputPanel()?.dialog?.isShowing == true) {
                        ActivityCollector.finishOthers(topActivity::class.java)
                        topActivity.getInputPanel()?.dismiss()
                        return
                    }
                }

                this -> {
                    if (previewPanel?.dialog?.isShowing == true) {
                        ActivityCollector.finishOthers(topActivity::class.java)
                        previewPanel?.dismiss()
                        return
                    }
                }
            }
            ActivityCollector.finishAll()
        }
    }

    /**
     * A case of 0 makes dismissing the action panel rebuild the preview panel with the usual
     * arguments. Any other case dismisses the preview now and finishes the activity when the
     * action panel is dismissed. A null extras gives the fragment null arguments, so "case" is not
     * stored.
     */
    fun showCardSelectDialog(case: Int, extras: Bundle?) {
        val actionPanel = ActionPanelFragment()
        extras?.putInt("case", case)
        actionPanel.arguments = extras
        // Replaces the current dialog's dismiss listener with one that does nothing, so the
        // dismissals done below do not run the old listener.
        previewPanel?.dialog?.setOnDismissListener {
            // ignore
        }
        val onDismissListener = if (case == 0) {
            DialogInterface.OnDismissListener {
                previewPanel?.dismiss()
                showPreviewPanelFragment(
                    bundleOf(
                        "res_file_path" to resFilePath,
                        "appWidgetId" to mAppWidgetId,
                        "primary_cards" to mPrimaryCards,
                        "apply_unique_key" to mApplyUniqueKey,
                        "title" to mTitle,
                        "res_id" to mResId,
                        "res_type" to mResType,
                        "res_type_name" to mResTypeName,
                        KEY_FORCE_DEFAULT to 0,
                        "res_packagename" to mResPackageName,
                        "card_morph_supported" to mCardMorphSupported,
                        "stat_map" to mStatMap?.apply { putString(DIALOG_TYPE, SHOWN_TYPE) }
                    )
                )
            }
        } else {
            previewPanel?.dismiss()
            DialogInterface.OnDismissListener {
                finish()
            }
        }
        actionPanel.setDismissListener(onDismissListener)
        // Removes any fragment still registered under "DFT" before the new panel is shown under
        // that tag. commitAllowingStateLoss lets this go through even after state has been saved.
        supportFragmentManager.findFragmentByTag("DFT")?.also {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        val instance = e_2()
        instance.G2(actionPanel)
        actionPanel.setPanel(instance)
        instance.show(supportFragmentManager, "DFT")
        // Sizing is applied right after show. onConfigurationChanged applies it again later
        // through previewPanel.
        applyDialogSize(instance)
        previewPanel = instance
    }

    private fun showPreviewPanelFragment(args: Bundle) {
        val panelFragment = WidgetSelectPanel()
        panelFragment.arguments = args
        // As in showCardSelectDialog, the old dialog's listener is swapped for a log-only one
        // before it is dismissed. Dismissing the new panel calls finish(), which reports -1002
        // unless a result has already been recorded.
        previewPanel?.dialog?.setOnDismissListener {
            WeLog.debug(TAG, "$mLocalClassHashCode PreviewPanelFragment onDismiss")
        }
        previewPanel?.dismiss()
        panelFragment.setDismissListener {
            WeLog.debug(TAG, "$mLocalClassHashCode PanelFragment onDismiss, finish")
            finish()
        }
        supportFragmentManager.findFragmentByTag("DFT")?.also {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        val instance = e_2()
        instance.G2(panelFragment)
        panelFragment.setPanel(instance)
        WeLog.debug(TAG, "$mLocalClassHashCode showPreviewPanelFragment show")
        instance.show(supportFragmentManager, "DFT")
        applyDialogSize(instance)
        previewPanel = instance
    }
}
