/*
 * Answers the theme store's and the launcher's provider calls for theme widgets. The table methods
 * serve nothing, so all work goes through call, which picks a branch by method name: adding a
 * card, switching placed widgets or the launcher card, restoring default styles, or recording the
 * launcher's add result. While a call that carries an apply key runs, an EventBus subscriber
 * relays matching WidgetActionResult events as the apply-result broadcast. Every branch reports
 * its outcome through invokeSendApplyResult. onAddResult looks up the pending request by requestId
 * through RequestHelper and saves the card data under the placed item's id.
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.os.Bundle
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.datastore.CardStorage
import app.datastore.isNotContainedIn
import app.widget.card.addToLauncher
import app.widget.card.dealUpdate
import app.widget.card.dealSwitchCard
import app.widget.card.pin
import kotlinx.coroutines.runBlocking
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import app.datastore.RenderContext
import app.datastore.RequestHelper
import app.datastore.WidgetKeys
import com.heytap.widgetengine.CommonDataRepository
import app.datastore.WidgetZipResHelper
import app.display2.IntentExtraUtil
import app.display2.PkgUtil
import app.display2.WidgetUtil
import org.json.JSONObject
import app.widget2.WidgetActionResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ThemeWidgetProvider : ContentProvider() {

    /**
     * Nothing is set up at creation, and returning true marks the provider as loaded.
     */
    override fun onCreate(): Boolean = true

    /**
     * The table operations are not served: query, getType and insert return null, and delete and
     * update report zero rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /** The theme store's and the launcher's calls; each runs to its end before the caller gets the answer. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Without a context nothing can run, so the caller gets null instead of an empty Bundle.
        val context = context ?: return null
        WeLog.info("ThemeWidgetProvider", "call method=$method arg=$arg")
        // No screen is open for these calls: the results posted while one runs reach the theme store from here.
        val key = extras?.getString("apply_unique_key")
        // The subscriber relays only events whose uniqueKey equals this call's apply key and that
        // ask for a broadcast. A true result maps to code 0 and anything else to -1001.
        val answer = object {
            @Subscribe
            fun onMessageEvent(event: WidgetActionResult) {
                if (event.uniqueKey == key && event.shouldSendBroadCast) invokeSendApplyResult(event.appWidgetId, event.uniqueKey,
                    if (event.result) "0" else "-1001", event.failReason, event.entryName, event.imgId, event.msg)
            }
        }
        // The subscriber is registered only when an apply key is present. The finally block
        // unregisters it even when a branch throws, so it never outlives its call.
        if (key != null) EventBus.getDefault().register(answer)
        // runBlocking holds the calling thread until the suspend work ends, so results posted
        // during that work can still reach the subscriber before it is unregistered. Unknown
        // method names fall through and still get an empty Bundle.
        try { runBlocking {
            when (method) {
                "requestApplyAddWidget" -> extras?.let {
                    requestAddWidget(it, it.getString("widgetResFileUri").orEmpty(), it.imgIdOf(), it.getString("widgetZipEntryName"), context)
                }
                "requestApplySwitchWidget", "requestApplyUpdateWidget" -> extras?.let {
                    // Switch and update both go through applyStyle. A missing start-theme-store
                    // JSON counts as an empty object, so it switches placed widgets. The res id is
                    // sent as its decimal string, or "0" when absent.
                    applyStyle(it.getString("extra_data_for_start_theme_store") ?: "{}", it.getLong("res_id", 0L).toString(), it)
                }
                "requestApplyWidgetRecovery" -> recoverWidgets(extras)
                "requestApplyWidgetToDefaultStyle" -> defaultStyle(extras)
                "onAddResult" -> extras?.let { onAddCardResult(it) }
            }
        } } finally { if (key != null) EventBus.getDefault().unregister(answer) }
        // A call that had a context returns an empty Bundle, because the outcome travels by
        // broadcast.
        return Bundle()
    }

    /**
     * The card image id is read under cardImgID first, and under img_id only when the first key is
     * absent.
     */
    private fun Bundle.imgIdOf(): String? = getString("cardImgID") ?: getString("img_id")

    /** The res ids come as a JSON array or as a comma-separated list. */
    private fun invokeParseWidgetList(resIdStr: String): List<String> =
        runCatching { org.json.JSONArray(resIdStr).let { a -> List(a.length()) { a.get(it).toString() } } }
            .getOrElse { resIdStr.split(',').map { it.trim() }.filter { it.isNotEmpty() } }

    /** Answers the theme store with the apply-result broadcast. */
    private fun invokeSendApplyResult(widgetId: Int, uuid: String, code: String, reason: String, entryName: String, imgId: String, from: String = "") {
        // Without a context the result is dropped without a broadcast.
        val context = context ?: return
        WeLog.info("ThemeWidgetProvider", "sendApplyResult $from widgetId=$widgetId uuid=$uuid code=$code reason=$reason")
        // The intent is limited to the theme store package and carries the key, result code, fail
        // reason, entry name and image id. The from value and the widget id go only to the log.
        context.sendBroadcast(android.content.Intent("com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT").apply {
            setPackage("com.heytap.themestore")
            putExtra("apply_unique_key", uuid)
            putExtra("apply_result_code", code)
            putExtra("apply_result_fail_reason", reason)
            putExtra("apply_widget_zip_entry_name", entryName)
            putExtra("apply_widget_zip_img_id", imgId)
        })
    }

    /**
     * Loads the card storage entry for the data's widgetId and writes the data into it, suspending
     * until the write ends.
     */
    private suspend fun Context.putCardRepository(data: WidgetData) =
        with(CardStorage) { loadCard(data.widgetId) }.putWidgetDataSuspend(data)

    /** Builds the chosen card of the resource, as requestAddWidget does, for a switch in place. */
    private fun switchData(ext: Bundle): WidgetData? {
        val context = context ?: return null
        val path = ext.getString("widgetResFileUri").orEmpty()
        val entryName = ext.getString("widgetZipEntryName")
        val imgId = ext.imgIdOf()
        // A given entry name must equal the card's script. Otherwise an empty image id takes the
        // first card, and a given one is matched by digits against the card id, or against the
        // script when the id is empty. No match gives null.
        val card = WidgetZipResHelper.getCardList(path).firstOrNull { card ->
            if (!entryName.isNullOrEmpty()) entryName == card.script
            else imgId.isNullOrEmpty() || WidgetZipResHelper.digitsMatch(imgId, card.id.ifEmpty { card.script })
        } ?: return null
        // The data is built with widget id 0 and a res_type default of 16. res_packagename falls
        // back to the card id, and the card's id, title, editability and cell size are copied in.
        return WidgetData.createFromFile(RenderContext(context, context), 0, path, card.script, ext.getLong("res_id", 0L).toString(),
            ext.getString("res_packagename") ?: card.id, ext.getInt("res_type", 16), 0, "", imgId = card.id, title = card.title,
            isEditable = card.isEditable, cellSize = card.cellSize)
    }

    /** No launcher item named: the placed widgets of the resource take the chosen card in place. */
    private suspend fun invokeOnSwitchWidget(resId: String, ext: Bundle) {
        val context = context ?: return
        // A null here means no card matched, so the theme store gets a failure with widget id 0
        // and no widget is touched.
        val data = switchData(ext)
        WeLog.info("ThemeWidgetProvider", "switch widget resId=$resId data=$data")
        if (data == null) {
            invokeSendApplyResult(0, ext.getString("apply_unique_key").orEmpty(), "-1001", "-10044", "", "", "switchWidget")
            return
        }
        // Only widgets of the provider class for the card's cell size are scanned. Of those, only
        // ids with stored data whose resId equals the requested one are updated, each with a copy
        // carrying its own widget id.
        val provider = ComponentName(context, WidgetUtil.getClassForSizeTag(data.cellSize))
        AppWidgetManager.getInstance(context).getAppWidgetIds(provider)
            .filter { WidgetKeys.hasWidget(context, it) && WidgetKeys.getWidget(context, it).widgetData.resId == resId }
            .forEach { dealUpdate(context, data.widgetZipEntryName, ext.getString("apply_unique_key").orEmpty(), data.copy(widgetId = it)) }
    }

    /** The launcher's theme card takes the chosen card. */
    private suspend fun invokeOnSwitchCard(resId: String, ext: Bundle) {
        val context = context ?: return
        val data = switchData(ext)
        WeLog.info("ThemeWidgetProvider", "switch card resId=$resId data=$data")
        if (data == null) {
            invokeSendApplyResult(0, ext.getString("apply_unique_key").orEmpty(), "-1001", "-10044", "", "", "switchCard")
            return
        }
        // A fresh id from CommonDataRepository is handed to dealSwitchCard. The style JSON, the
        // apply key and the morph flag, which defaults to false, pass through unchanged.
        context.dealSwitchCard(CommonDataRepository.generateId(RenderContext(context, context)),
            ext.getString("extra_data_for_start_theme_store") ?: "{}", ext.getString("apply_unique_key").orEmpty(), data,
            ext.getBoolean("card_morph_supported", false))
    }

    private suspend fun ThemeWidgetProvider.recoverWidgets(extras: Bundle?) {
        // An absent list key gives an empty string, which parses to an empty list before the
        // restore.
        val resIdStr = extras?.getString("request_recover_res_id_list", "").orEmpty()
        WeLog.warn("ThemeWidgetProvider", "requestApplyWidgetRecovery resIdStr = $resIdStr")
        val list = this.invokeParseWidgetList(resIdStr)
        WidgetErrorState.requestApplyWidgetsToDefaultStyleDefault("ThemeWidgetProvider", context, list)
    }

    private suspend fun ThemeWidgetProvider.defaultStyle(extras: Bundle?) {
        val resIdStr = extras?.getString("request_to_default_style_res_id_list", "").orEmpty()
        WeLog.warn("ThemeWidgetProvider", "requestApplyWidgetToDefaultStyle resIdStr = $resIdStr")
        // Missing extras and a missing reason both give 0 before mapStyleType.
        val restoreReason = extras?.getInt("res_restore_reason", 0) ?: 0
        val list = this.invokeParseWidgetList(resIdStr)
        if (list != null) {
            val styleType = WidgetErrorState.mapStyleType(restoreReason)
            // Style type 1 is applied only when there is a context and PkgUtil reports the theme
            // store as not valid. Every other type is applied at once.
            if (styleType == 1) {
                if (context != null && !PkgUtil.isThemeStoreValid(context!!)) {
                    WidgetErrorState.requestApplyWidgetsToDefaultStyleWithState("ThemeWidgetProvider", context, list, styleType)
                }
            } else {
                WidgetErrorState.requestApplyWidgetsToDefaultStyleWithState("ThemeWidgetProvider", context, list, styleType)
            }
        }
    }

    // An empty style JSON switches the widget, any other one switches the card
    private suspend fun applyStyle(json: String, resId: String, extras: Bundle?) {
        // Only the exact text {} counts as empty, so JSON with spaces or any key takes the card
        // path. extras is non-null here because call enters only through extras?.let.
        if (json == "{}" ) {
            invokeOnSwitchWidget(resId, extras!!)
        } else {
            invokeOnSwitchCard(resId, extras!!)
        }
    }

    private suspend fun ThemeWidgetProvider.onAddCardResult(extras: Bundle) {
        // Missing int extras read as 0, so a missing result counts as success. reason defaults to
        // -1000 and is only logged.
        val requestId = extras.getInt("requestId")
        val result = extras.getInt("result")
        val reason = extras.getInt("reason", -1000)
        val itemInfoId = extras.getInt("itemInfoId")
        // An absent or malformed forThemeInfo gives an empty JSONObject. It and cardName feed only
        // the log.
        val forThemeInfo =
            runCatching { JSONObject(extras.getString("forThemeInfo","{}")) }
                .getOrElse { JSONObject() }
        val cardName = extras.getString("cardName")
        WeLog.info(
            "ThemeWidgetProvider", "WidgetUtil.METHOD_CALL_ON_ADD_RESULT: requestId $requestId result $result reason $reason" +
                    " itemInfoId $itemInfoId forThemeInfo $forThemeInfo cardName $cardName, extras=${WeLog.bundleToString(extras)}"
        )

        val context = context ?: return
        // An unknown requestId, such as one already removed after a success, gets a failure
        // broadcast addressed by the launcher's item id with an empty key.
        val isContainRequestId = RequestHelper.hasRequest(context, requestId)
        WeLog.info("ThemeWidgetProvider", "WidgetUtil.METHOD_CALL_ON_ADD_RESULT requestId exists = $isContainRequestId")
        if (!isContainRequestId) {
            this.invokeSendApplyResult(itemInfoId, "", "-1001", "-10031", "", "")
            return
        }

        // The widget data comes from the request that newRequest returns for this id.
        val widgetRequest = RequestHelper.newRequest(context, requestId)
        val widgetData = widgetRequest.widgetData

        val isSuccess = result == 0
        if (isSuccess) {
            // On success the data takes the launcher's itemInfoId as its widget id before it is
            // saved. The request is then removed, so a repeated result for the same id hits the
            // unknown-request branch. A failure keeps the request.
            val newData = widgetData.copy(widgetId = itemInfoId)
            WeLog.info("ThemeWidgetProvider", "METHOD_CALL_ON_ADD_RESULT copy = $newData")
            context.putCardRepository(newData)
            RequestHelper.removeRequest(context, requestId)
        }

        // The answer uses the request's own widget id and resUuid. Success sends code 0 with
        // reason 0, and failure sends -1001 with -10021.
        this.invokeSendApplyResult(
            widgetData.widgetId,
            widgetData.resUuid,
            if (isSuccess) "0" else "-1001",
            if (!isSuccess) "-10021" else "0",
            widgetData.widgetZipEntryName,
            widgetData.imgId)
    }

    // requestAddWidget
    private suspend fun ThemeWidgetProvider.requestAddWidget(ext: Bundle, styleJson: String, imgId: String?, entryName: String?, context: Context) {
        try {
            // primary_cards defaults to an empty JSON array, and the apply key serves as the
            // request id, defaulting to empty.
            val cellSize = ext.getString("primary_cards") ?: "[]"
            val requestId = ext.getString("apply_unique_key") ?: ""
            val resId = ext.getLong("res_id", 0L)
            val resType = ext.getInt("res_type", 16)
            val resPackageName = ext.getString("res_packagename")

            // The card is chosen as in switchData. On no match, a failure goes back with the entry
            // name and image id the caller sent, and nothing is placed.
            val widgetCard = WidgetZipResHelper.getCardList(styleJson).firstOrNull { card ->
                if (!entryName.isNullOrEmpty()) {
                    entryName == card.script
                } else if (imgId.isNullOrEmpty()) {
                    // Without entry name and image id the first card is taken
                    true
                } else {
                    WidgetZipResHelper.digitsMatch(imgId, card.id.ifEmpty { card.script })
                }
            } ?: run {
                WeLog.warn(
                    "ThemeWidgetProvider", "requestAddWidget: WidgetCard Not Found. $styleJson, imgId = $imgId" +
                            ", entryName = $entryName, extras = $ext"
                )
                this.invokeSendApplyResult(0, requestId, "-1001", "-10044", entryName ?: "", imgId ?: "", "requestAddWidget")
                return
            }

            val renderContext = RenderContext(context, context)
            val widgetData = WidgetData.createFromFile(renderContext, 0, styleJson, widgetCard.script, resId.toString(), resPackageName ?: widgetCard.id, resType, 0, "", imgId = widgetCard.id, title = widgetCard.title, isEditable = widgetCard.isEditable, cellSize = widgetCard.cellSize)

            // When isNotContainedIn holds for the card's cell size against primary_cards, the card
            // is pinned as an app widget with a pinned-result broadcast intent. Otherwise it is
            // added to the launcher as a theme card.
            if (widgetCard.cellSize.isNotContainedIn(cellSize)) {
                WeLog.info("ThemeWidgetProvider", "requestAddWidget: AppWidget -- $widgetData")
                val pendingIntent = with(IntentExtraUtil) {
                    createPinnedBroadcast( context, requestId, widgetData)
                }
                pin(context, widgetCard.script, requestId, widgetData, pendingIntent)
            } else {
                WeLog.info("ThemeWidgetProvider", "requestAddWidget: ThemeCard -- $widgetData")
                addToLauncher(context, widgetCard.script, requestId, widgetData, ext.getBoolean("card_morph_supported", false))
            }
            // The foreground service is started after either path hands off the request.
            WidgetForegroundService.startService(context)
        } catch ( t: Throwable ) {
            // Any throw from these steps, including from pin or addToLauncher, gets a failure
            // broadcast with an empty reason instead of reaching call.
            WeLog.warn("ThemeWidgetProvider", "requestAddWidget failed: $t")
            this.invokeSendApplyResult(0, ext.getString("apply_unique_key").orEmpty(), "-1001", "", entryName ?: "", imgId ?: "", "requestAddWidget")
        }
    }

}
