/*
 * Hosts a card editing panel started by an intent. Lazy fields read the intent extras, and
 * onCreate derives a mode from edit_from, picks the card to edit (either from the resource file or
 * straight from the extras), then shows InputPanelFragment inside an e_2 panel. For cards that are
 * not app widgets, a background thread first builds WidgetData and copies a preview into a
 * temporary file, then posts the panel back to the main thread. Apply results arrive as
 * WidgetActionResult events over EventBus and are sent on as a broadcast to the source package.
 * Temporary files saved with the "1_" prefix are removed by finish or onMessageEvent.
 */
package com.heytap.widgetengine.home

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.datastore.isNotContainedIn
import app.datastore.toWidgetSize
import app.datastore.RenderContext
import app.datastore.WidgetZipResHelper
import card.CardStyles
import card.LauncherItemChecker
import app.datastore.WidgetCard
import com.garberex.appcompat.panel.e_2
import com.heytap.widgetengine.CommonDataRepository
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.home.editor.themecard.ThemeCardHelper
import com.heytap.widgetengine.home.view.BaseActivity
import com.heytap.widgetengine.home.view.StatusBarUtil
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import app.display2.DisplayScaler
import app.display2.IntentExtraUtil
import app.display2.WidgetFileUtil
import app.display2.WidgetUtil
import app.widget2.WidgetActionResult
import widget.editor.InputPanelFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.widget.card.ActivityCollector
import app.widget.editor.CardEditorViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import res.Dimens
import statistics.TrackItem
import statistics.StatisticsUtils
import java.io.File
import java.util.UUID

class WidgetEditActivity : BaseActivity() {

    /********************
     * Fields start
     ********************/
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every extra below is read lazily, on first access, from the activity's intent; each default
     * applies when the extra is absent.
     */
    private val appWidgetId: Int by lazy { IntentExtraUtil.getIntExtraSafe(intent, "appWidgetId", 0) }
    private val primaryCards: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "primary_cards", "[]") }
    private val fromPkg: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "from_pkg") }
    private val resFilePath: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "res_file_path") }
    /**
     * Uses the typed getParcelableExtra on API 33 and later, and a cast on older releases.
     * Uri.EMPTY marks "no Uri given", which loadFilePath tests for.
     */
    private val fileUri: Uri by lazy {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("res_file_uri", Uri::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("res_file_uri") as? Uri
        }
        uri ?: Uri.EMPTY
    }
    /**
     * True for modes 1, 2 and 5 always; false for mode 0; for modes 3 and 4 only when
     * themeStoreExtra is neither blank nor "{}". For example, editFrom "theme_store_add" with
     * extra "{}" gives mode 3 and false.
     */
    val isThemeStoreMode: Boolean
        get() = (this.mode != 0) && ((this.mode != 3 && this.mode != 4) || (this.themeStoreExtra != "{}" && !this.themeStoreExtra.isBlank()))

    private val requestId: Int by lazy { IntentExtraUtil.getIntExtraSafe(intent, "requestId", 0) }
    private val resId: Long by lazy { IntentExtraUtil.getLongExtraSafe(intent, "res_id", 0L) }
    private val resPkgName: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "res_packagename") }
    private val resType: Int by lazy { IntentExtraUtil.getIntExtraSafe(intent, "res_type", -1) }
    private val resTypeName: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "res_type_name") }
    private val themeStoreExtra: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "extra_data_for_start_theme_store", "{}") }
    private val applyUniqueKey: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "apply_unique_key") }

    private val widgetZipEntryName: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "widgetZipEntryName") }
    private val cardImgId: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "cardImgID") }

    private val productName: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "product_name") }
    private val cardTitle: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "cardTitle") }
    private val statMap: Bundle? by lazy { intent?.getBundleExtra("stat_map") }
    /**
     * Set once a matching apply result arrives; finish then keeps the "1_" temporary files instead
     * of clearing them.
     */
    private var applyReceived = false
    private var inputPanel: e_2? = null
    private val editFrom: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "edit_from") }
    /**
     * Explicit edit_from values map to modes 1 to 5. With any other value, the mode is 0 when
     * themeStoreExtra is empty or "{}", and 1 otherwise. So every value lies in 0..5.
     */
    private val mode: Int by lazy {
        when {
            editFrom == "widget" -> 5
            editFrom == "replace" -> 1
            editFrom == "edit" -> 2
            editFrom == "theme_store_add" -> 3
            editFrom == "theme_store_replace" -> 4
            themeStoreExtra.isEmpty() || themeStoreExtra == "{}" -> 0
            else -> 1
        }
    }
    private val cardMorphSupported: Boolean by lazy { IntentExtraUtil.getBooleanExtraSafe(intent, "card_morph_supported", false) }
    private val goodsSelectUrl: String by lazy { IntentExtraUtil.getStringExtraSafe(intent, "goods_select_url") }

    private val inServerDatabase: Boolean by lazy { IntentExtraUtil.getBooleanExtraSafe(intent, "in_server_database", true) }
    /**
     * Only loadFilePath sets this, and only when the resource came as a Uri; a non-empty value
     * means "1_" temporary files exist.
     */
    private var filePath: String? = null
    /********************
     * Fields end
     ********************/

    /********************
     * Method start
     ********************/

    override fun applyThemeOverlays(): Boolean = if (isThemeStoreMode) {
        // Only in the isThemeStoreMode case is CardStyles.editTheme applied, and true reported.
        setTheme(CardStyles.editTheme)
        true
    } else {
        false
    }

    override fun finish() {
        // Swaps the panel dialog's dismiss listener for a no-op before u2 is called while the
        // activity is closing.
        inputPanel?.dialog?.setOnDismissListener { }
        inputPanel?.u2(false)
        // Removes the "1_" copy made by loadFilePath only when no apply result was received; the
        // cache directory is cleared in every case.
        if (!applyReceived && !TextUtils.isEmpty(filePath)) {
            WidgetFileUtil.clearByPrefix(this, "1_")
        }
        WidgetFileUtil.clearCacheDir(this)
        super.finish()
    }

    fun getInputPanel(): e_2? {
        return inputPanel
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        // Every resource lookup in this activity, including the panel sizing, goes through
        // DisplayScaler.adaptResources.
        return DisplayScaler.adaptResources(this, resources)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        WeLog.debug("WidgetEditActivity", "onConfigurationChanged: ${newConfig.orientation}")
        // Recomputes the panel height for the new orientation, if a panel exists.
        inputPanel?.let { setDialogSizeByOrientation(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityCollector.popActivity(this)
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)

        // Mode 0 never registers with EventBus, so it gets no apply events; onDestroy unregisters
        // under the same condition, and the two checks must stay in step.
        if (mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5) {
            WeLog.enableDebugIfDebuggable(this)
            StatisticsUtils.init(this)
            EventBus.getDefault().register(this)
            WeLog.logAppInfo(this, "WidgetEditActivity", null)
        }
        StatusBarUtil.setTransparentStatusBar(window)
        lifecycleScope.launch {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(
                    "WidgetEditActivity",
                    "act:${hashCode()}, productName = $productName, fromPkg = $fromPkg, filePath = $resFilePath, uri = $fileUri, appWidgetId = $appWidgetId, resPkgName = $resPkgName, key = $applyUniqueKey " +
                            " title = $title, resId = $resId, resType = $resType, resTypeName = $resTypeName, widgetZipEntryName = $widgetZipEntryName, cardImgId = $cardImgId,  " +
                            "themeStore = $themeStoreExtra primaryCards = ${primaryCards} editFrom = $editFrom mode = ${mode}, bundle=${intent.extras}"
                )
            }
            var currentPath = ""
            var currentEntryName: String? = ""
            var currentTitle = ""
            var currentImgId = ""
            // Modes 1, 3 and 4 always resolve the card from the resource; mode 2 only when the launcher item is gone
            var lookupCard = mode == 1 || mode == 3 || mode == 4
            // In mode 2 the card is looked up from the resource only when the launcher item in
            // themeStoreExtra no longer exists. The item exists if the span-size check is true;
            // when that check is false, it falls back to an id-only check. Example: span check
            // false and id check true gives exists = true and no lookup.
            if (mode == 2) {
                val itemInfo = runCatching { JSONObject(themeStoreExtra) }.getOrNull()
                val itemInfoId = itemInfo?.optInt("itemInfoId", 0) ?: 0
                val spanSize = itemInfo?.optString("spanSize")?.toWidgetSize() ?: ""
                val exists = LauncherItemChecker.existsWithSpanSize(this@WidgetEditActivity, itemInfoId, spanSize).takeIf { it }
                    ?: LauncherItemChecker.exists(this@WidgetEditActivity, itemInfoId)
                WeLog.debug("WidgetEditActivity", "itemInfoId = $itemInfoId exists = $exists")
                lookupCard = !exists
            }
            // Any exception from copying the Uri or reading the card list is reported as an unzip
            // error. The coroutine then returns, and no panel is shown.
            if (lookupCard) {
                val result = runCatching {
                    currentPath = loadFilePath() ?: ""
                    findWidgetCardInfo(currentPath)
                }
                result.exceptionOrNull()?.let { e ->
                    WeLog.warn("WidgetEditActivity", "entryName fail catch exception = $e")
                    StatisticsUtils.sendUnzipErrorEvent(
                        TrackItem(resId.toString(), resPkgName, resType, ""),
                        "WidgetEditActivity",
                        currentPath,
                        e
                    )
                }
                val card = result.getOrNull() ?: return@launch
                currentEntryName = card.script
                currentTitle = card.title
                // The card's own id wins; the cardImgID extra is used only when that id is empty.
                currentImgId = card.id.takeIf { it.isNotEmpty() } ?: cardImgId
            } else {
                currentPath = resFilePath
                currentEntryName = widgetZipEntryName
                currentTitle = cardTitle
                currentImgId = cardImgId
                if (mode !in 0..5) {
                    WeLog.warn("WidgetEditActivity", "onCreate: undefined MODE")
                }
            }
            // A card counts as an app widget when the size derived from its entry name is not in
            // primaryCards.
            val isAppWidget = (currentEntryName ?: "").toWidgetSize().isNotContainedIn(primaryCards)
            // App widgets keep the intent's appWidgetId. Other cards use itemInfoId from
            // themeStoreExtra, which is 0 when the key is missing or the JSON fails to parse.
            val outAppWidgetId = if (isAppWidget) {
                appWidgetId
            } else {
                runCatching { JSONObject(themeStoreExtra).optInt("itemInfoId") }.getOrDefault(0)
            }
            // A requestId of 0 in the intent means none was given, so a fresh id is generated.
            val newRequestId = if (requestId == 0) {
                CommonDataRepository.generateId(RenderContext(this@WidgetEditActivity, this@WidgetEditActivity))
            } else {
                requestId
            }
            WeLog.debug(
                "WidgetEditActivity",
                "cardTitle = $currentTitle, path = $currentPath, entryName = $currentEntryName, imgId = $currentImgId, isAppWidget= $isAppWidget, appWidgetId=$appWidgetId, outAppWidgetId=$outAppWidgetId"
            )
            // The background thread fills these in before it posts showPanel; the Runnable reads
            // them only when it runs, so the bundle carries the preview file. On the app widget
            // path they stay empty.
            var previewTmpPath = ""
            var cardTmpName = ""
            val showPanel = Runnable {
                // Posted runs may arrive after the activity has started finishing, so they are
                // skipped then.
                if (isFinishing || isDestroyed) {
                    return@Runnable
                }
                runCatching {
                    showInputPanelFragment(
                        bundleOf(
                            "isAppWidget" to isAppWidget,
                            "appWidgetId" to outAppWidgetId,
                            "primary_cards" to primaryCards,
                            "res_file_path" to currentPath,
                            "widgetZipEntryName" to currentEntryName,
                            "cardImgID" to currentImgId,
                            "cardTitle" to currentTitle,
                            "cardIsEdit" to true,
                            "apply_unique_key" to applyUniqueKey,
                            "res_id" to resId,
                            "res_packagename" to resPkgName,
                            "res_type" to resType,
                            "res_type_name" to resTypeName,
                            "requestId" to newRequestId,
                            "extra_data_for_start_theme_store" to themeStoreExtra,
                            "MODE" to mode,
                            "stat_map" to statMap,
                            "preview_tmp_path" to previewTmpPath,
                            "card_tmp_name" to cardTmpName,
                            "card_morph_supported" to cardMorphSupported,
                            "goods_select_url" to goodsSelectUrl,
                            "from_pkg" to fromPkg,
                            "in_server_database" to inServerDatabase
                        )
                    )
                }.exceptionOrNull()?.let {
                    // If the panel cannot be shown, a failure result is broadcast under the apply
                    // key, and every collected activity is closed.
                    sendApplyResult(applyUniqueKey, "-1001", "-10043", currentEntryName ?: "")
                    ActivityCollector.finishAll()
                }
            }
            // App widgets show the panel at once. Other cards prepare the preview off the main
            // thread, and then post the panel.
            if (isAppWidget) {
                showPanel.run()
                Thread { StatisticsUtils.sendOnDisplayEvent(applicationContext) }.start()
            } else {
                Thread {
                    runCatching {
                        val widgetData = buildCardInfo(
                            outAppWidgetId,
                            newRequestId,
                            currentImgId,
                            currentTitle,
                            currentPath,
                            currentEntryName
                        )
                        // Only a non-empty WidgetData is copied, with its inputs, into a uniquely
                        // named file under the widget cache tmp directory.
                        if (widgetData != WidgetData.getEmpty()) {
                            val tmpDir = ResFileUtil.getWidgetCacheTmpDir(this@WidgetEditActivity)
                            tmpDir.mkdirs()
                            cardTmpName = UUID.randomUUID().toString()
                            val tmpFile = File(tmpDir, cardTmpName)
                            previewTmpPath = ResFileUtil.copyAdvanceAndInput(
                                widgetData.filePath,
                                widgetData.widgetZipEntryName,
                                tmpFile,
                                widgetData.inputs
                            )
                            WeLog.debug("WidgetEditActivity", "unzip preview tmp path=$previewTmpPath")
                            ThemeCardHelper().prepare(this@WidgetEditActivity)
                        }
                    }.exceptionOrNull()?.let {
                        // Preparation errors are only logged; the panel is still posted, with
                        // whatever preview values were set before the failure.
                        WeLog.error("WidgetEditActivity", "error create preview tmp path.")
                    }
                    mainHandler.post(showPanel)
                    StatisticsUtils.sendOnDisplayEvent(applicationContext)
                }.start()
            }
        }
    }

    private fun buildCardInfo(
        appWidgetId: Int,
        requestId: Int,
        imgId: String,
        cardTitle: String,
        filePath: String,
        entryName: String?
    ): WidgetData {
        // Modes 0, 2 and 3 pass the widget id given here; modes 1 and 4 pass the request id; mode
        // 5 passes 0. For example, in mode 4 with requestId 17, widgetType is 17.
        val widgetId = when (mode) {
            0 -> {
                appWidgetId
            }

            1 -> {
                requestId
            }

            2 -> {
                appWidgetId
            }

            3 -> {
                appWidgetId
            }

            4 -> {
                requestId
            }

            else -> 0
        }

        return CardEditorViewModel(
            widgetType = widgetId,
            filePath = filePath,
            widgetZipEntryName = entryName ?: "",
            widgetKey = applyUniqueKey,
            resId = resId.toString(),
            resUuid = resPkgName,
            resTypeId = resType,
            resTypeName = resTypeName,
            imgId = imgId,
            title = cardTitle,
            extraDataForStartThemeStore = themeStoreExtra,
            isNew = true
        ).createWidgetData(this, mode)
    }

    /**
     * Runs on the IO dispatcher. Given a Uri, it copies the content to a temporary file with the
     * "1_" prefix and records its path in filePath, which the cleanup in finish and onMessageEvent
     * depends on. Otherwise it returns the res_file_path extra.
     */
    private suspend fun loadFilePath(): String? = withContext(Dispatchers.IO) {
        if (fileUri != Uri.EMPTY) {
            filePath = WidgetFileUtil.saveInstallTmpFile(this@WidgetEditActivity, fileUri, "1_")
            filePath
        } else {
            resFilePath
        }
    }

    private fun getSourcePkg(): String {
        // An empty from_pkg falls back to a fixed default package name as the broadcast target.
        if (fromPkg.isEmpty()) {
            WeLog.debug(
                "WidgetEditActivity",
                "getSourcePkg pkg isNullOrEmpty = $fromPkg return default com.heytap.themestore"
            )
            return "com.heytap.themestore"
        }
        return fromPkg
    }

    /**
     * Delivered on the main thread, and only while the activity is registered, which covers modes
     * 1 to 5.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: WidgetActionResult) {
        val currentResult: String
        WeLog.debug("WidgetEditActivity", "onMessageEvent event = $event")
        val currentApplyKey = IntentExtraUtil.getStringExtraSafe(intent, "apply_unique_key")
        val currentResPkgName = IntentExtraUtil.getStringExtraSafe(intent, "res_packagename")
        // The event belongs to this activity when its key equals apply_unique_key. When that extra
        // is empty, it matches if the key equals res_packagename.
        if ((currentApplyKey.isNullOrEmpty() && currentResPkgName == event.uniqueKey) || currentApplyKey == event.uniqueKey) {
            // A successful result becomes "0", and a failed one becomes "-1001".
            currentResult = if (!event.result) {
                "-1001"
            } else {
                "0"
            }
            WeLog.debug(
                "WidgetEditActivity",
                "onMessageEvent apply key = ${event.uniqueKey} , applySourceKey = $currentApplyKey , resPkgName = $currentResPkgName , result = $currentResult , event={$event}"
            )
            applyReceived = true
            if (event.shouldSendBroadCast) {
                sendApplyResult(event.uniqueKey, currentResult, event.failReason, event.entryName, event.imgId)
            }
            // When the panel dialog is still showing, every other collected activity is closed and
            // the dialog dismissed; otherwise all collected activities are closed.
            if (event.needFinishAllActivity) {
                if (!TextUtils.isEmpty(filePath)) {
                    WidgetFileUtil.clearByPrefix(this, "1_")
                }
                val dialog = inputPanel?.dialog
                if (dialog != null && dialog.isShowing) {
                    ActivityCollector.finishOthers(
                        WidgetEditActivity::class.java
                    )
                    inputPanel?.dialog?.dismiss()
                } else {
                    ActivityCollector.finishAll()
                }
            }
        } else {
            WeLog.warn(
                "WidgetEditActivity",
                "onMessageEvent apply key = ${event.uniqueKey} applySourceKey = $currentApplyKey resPkgName = $currentResPkgName , event = {$event}"
            )
        }
    }

    fun sendApplyResult(
        key: String,
        resultCode: String,
        failReason: String,
        entryName: String,
        imgId: String = ""
    ) {
        try {
            // Reads the extras before the local val named intent, declared on the next line,
            // shadows the activity's intent; moved after it, these reads would hit the new
            // broadcast intent.
            val currentApplyKey = IntentExtraUtil.getStringExtraSafe(intent, "apply_unique_key")
            val currentResPkgName = IntentExtraUtil.getStringExtraSafe(intent, "res_packagename")
            val intent = Intent("com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT")
            intent.putExtra("apply_unique_key", currentApplyKey)
            intent.putExtra("res_packagename", currentResPkgName)
            intent.putExtra("apply_result_key", key)
            intent.putExtra("apply_result_code", resultCode)
            intent.putExtra("apply_result_fail_reason", failReason)
            // The entry name is normalized with normalizeCellSize before it is sent; the raw name
            // is kept only for the log.
            val finalEntryName = WidgetUtil.normalizeCellSize(entryName)
            intent.putExtra("apply_widget_zip_entry_name", finalEntryName)
            intent.putExtra("apply_widget_zip_img_id", imgId)
            val pkg = getSourcePkg()
            // Limits the broadcast to the source package.
            intent.setPackage(pkg)
            sendBroadcast(intent)
            WeLog.debug(
                "WidgetEditActivity",
                "case3 onMessageEvent sendResultBroadcast pkg = $pkg , action = ${intent.action} , applySourceKey = $currentApplyKey , result = $resultCode  , entryName = $entryName , name = $finalEntryName , failReason = $failReason"
            )
        } catch (e: Exception) {
            // Errors are logged and reported, not rethrown, so callers such as the showPanel
            // failure path still go on to close activities.
            WeLog.warn("WidgetEditActivity", "onMessageEvent sendResultBroadcast catch e = $e")
            StatisticsUtils.sendCrashEventNoTheme("WidgetEditActivity sendResultBroadcast error", e)
        }
    }

    private fun setDialogSizeByOrientation(panel: e_2) {
        try {
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            val orientation = resources.getConfiguration().orientation
            // Only tablets get an explicit height; on other devices this method computes nothing.
            val isTablet = AppUtils.isTablet()

            // A screen dimension of zero or less stops sizing before any height is computed.
            if (screenWidth <= 0 || screenHeight <= 0) {
                WeLog.warn(
                    "WidgetEditActivity",
                    "setDialogSizeByOrientation invalid screen size: width=$screenWidth, height=$screenHeight"
                )
                return
            }

            val maxAllowedHeight = resources.getDimensionPixelOffset(Dimens.panelMaxHeight)

            when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (isTablet) {
                        val margin = AppUtils.dpToPx(this, 200f, true, screenWidth)
                        // Height is the screen height minus a margin above and below, capped at
                        // panelMaxHeight. For example, a 2000 px screen with a 300 px margin gives
                        // 1400, and a 1200 px cap then gives 1200.
                        val height = minOf(screenHeight - 2 * margin, maxAllowedHeight)
                        panel.E2(height).also {
                            WeLog.debug(
                                "WidgetEditActivity",
                                "setDialogSizeByOrientation portrait: height=${height}, margin=${margin}"
                            )
                        }
                    }
                }

                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (isTablet) {
                        // Landscape uses a 64 dp margin instead of the 200 dp used in portrait and
                        // in the default case.
                        val margin = AppUtils.dpToPx(this, 64f, true, screenWidth)
                        val height = minOf(screenHeight - 2 * margin, maxAllowedHeight)
                        panel.E2(height).also {
                            WeLog.debug(
                                "WidgetEditActivity",
                                "setDialogSizeByOrientation landscape: height=${height}, margin=${margin}"
                            )
                        }
                    }
                }

                else -> {
                    if (isTablet) {
                        val margin = AppUtils.dpToPx(this, 200f, true, screenWidth)
                        val height = minOf(screenHeight - 2 * margin, maxAllowedHeight)
                        panel.E2(height).also {
                            WeLog.debug(
                                "WidgetEditActivity",
                                "setDialogSizeByOrientation default: height=${height}, margin=${margin}"
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            WeLog.warn(
                "WidgetEditActivity",
                "setDialogSizeByOrientation exception: ${e.message}"
            )
            StatisticsUtils.sendCrashEventNoTheme("WidgetEditActivity setDialogSizeByOrientation error", e)
        }
    }

    private suspend fun findWidgetCardInfo(filePath: String): WidgetCard? {
        val cardList = WidgetZipResHelper.getCardList(filePath)
        // An empty card list throws; onCreate catches this and reports it as an unzip error.
        if (cardList.isEmpty()) {
            throw Exception("card not find! size=0; res_pkg_name: ${this.resPkgName}, res_id:${this.resId}")
        }
        // An entry name, when given, must equal a card's script exactly. If only the image id is
        // given, cards are matched with digitsMatch; with neither, the first card is taken. A
        // failed match also falls back to the first card.
        val cardInfo = if (this.cardImgId.isNotEmpty() || this.widgetZipEntryName.isNotEmpty()) {
            cardList.firstOrNull { widgetCard ->
                if (this.widgetZipEntryName.isEmpty()) {
                    WidgetZipResHelper.digitsMatch(this.cardImgId, widgetCard.id)
                } else {
                    this.widgetZipEntryName == widgetCard.script
                }
            }
        } else {
            cardList.firstOrNull()
        }
        return cardInfo ?: cardList.first()
    }

    private fun showInputPanelFragment(data: Bundle) {
        val contentCardFragment = InputPanelFragment()
        contentCardFragment.arguments = data
        // The old panel's dialog gets a logging-only dismiss listener before that panel is
        // dismissed and replaced.
        inputPanel?.dialog?.setOnDismissListener {
            WeLog.debug("WidgetEditActivity", "InputPanelFragment onDismiss")
        }
        inputPanel?.dismiss()
        // When the new fragment is dismissed, the activity finishes.
        contentCardFragment.setDismissListener {
            WeLog.debug(
                "WidgetEditActivity",
                "InputPanelFragment onDismiss, finish activity"
            )
            this@WidgetEditActivity.finish()
        }
        val fragment = supportFragmentManager.findFragmentByTag("DFT")
        if (fragment != null) {
            // Any panel left under the "DFT" tag is removed first. commitAllowingStateLoss lets
            // this run even after the state has been saved, for example when the posted Runnable
            // runs late.
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        val contentCardEntranceBottomSheetDialogFragment = e_2()
        if (AppUtils.isTablet()) {
            contentCardEntranceBottomSheetDialogFragment.L2(false)
        } else {
            contentCardEntranceBottomSheetDialogFragment.F2(true)
        }
        contentCardEntranceBottomSheetDialogFragment.C2(false)
        contentCardEntranceBottomSheetDialogFragment.D2(false)
        contentCardEntranceBottomSheetDialogFragment.G2(contentCardFragment)
        contentCardFragment.panel = contentCardEntranceBottomSheetDialogFragment
        WeLog.debug("WidgetEditActivity", "showInputPanelFragment show")
        contentCardEntranceBottomSheetDialogFragment.show(supportFragmentManager, "DFT")
        // Sizing runs after show so the panel's dialog exists. The panel is stored only at the
        // end, so finish and getInputPanel see the new one.
        setDialogSizeByOrientation(contentCardEntranceBottomSheetDialogFragment)
        inputPanel = contentCardEntranceBottomSheetDialogFragment
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5) {
            EventBus.getDefault().unregister(this)
        }
        // Drops a showPanel Runnable still queued by the background thread.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /********************
     * Method end
     ********************/

    companion object
}
