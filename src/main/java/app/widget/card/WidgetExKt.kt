/*
 * Adds, updates and switches home-screen widgets, and reports each outcome by posting a
 * WidgetActionResult on the default EventBus. pin first tries a direct add through WidgetUtil. If
 * that works, dealAddSuccess compares the provider's widget ids from before and after the add,
 * using findNewWidgetId, to find the new id. It then finishes engine setup and checks that id
 * against the launcher's own records. If the direct add fails, pin falls back to the system pin
 * dialog. dealUpdate and dealSwitch run their engine calls on the IO dispatcher, and dealSwitch
 * records the ids from before the switch in the shared recentWidget.
 */
package app.widget.card

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import app.datastore.WidgetKeys
import app.display2.WidgetUtil
import app.widget2.WidgetActionResult
import com.heytap.widgetengine.EngineCore
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.PhoneProperty
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Every result built below is posted here, so subscribers to the default EventBus see adds,
 * updates, switches and pin failures as one stream.
 */
fun postEvent(event: WidgetActionResult) {
    org.greenrobot.eventbus.EventBus.getDefault().post(event)
}

/**
 * Refreshes the root before building its view so the preview shows current data. Any exception is
 * logged and yields null, so callers must handle a missing preview.
 */
fun ScreenElementRoot.createPreview(context: Context): View? {
    var smallDraw: ViewGroup? = null
    try {
        refresh()
        smallDraw = createRootView(context)
    } catch (e: Exception) {
        WeLog.errorWithThrowable("CardEX", "createPreview: ", e)
    }
    return smallDraw
}

/**
 * Returns the id that appeared between two snapshots of a provider's widget ids and that
 * WidgetKeys does not know yet. Example: before [5, 7] and after [5, 7, 9] give candidate [9],
 * which is returned if WidgetKeys has no entry for 9. A null before-list makes every after-id a
 * candidate. A null or empty after-list, or candidates that are all known, yield
 * INVALID_APPWIDGET_ID.
 */
fun findNewWidgetId(
    context: Context,
    /** 之前的小部件列表 **/
    idArrStart: IntArray?,
    /** 之后的小部件列表 **/
    idArrFinish: IntArray?
): Int {
    idArrStart?.forEach {
        WeLog.debug("WidgetDateVM", "requestAddWidget getWidgetId idArrStart id = $it")

    }
    idArrFinish?.forEach {
        WeLog.debug("WidgetDateVM", "requestAddWidget getWidgetId idArrFinish id = $it")
    }

    val result = idArrFinish?.filter { !(idArrStart?.contains(it) ?: false) }

    WeLog.debug("WidgetDateVM", "requestAddWidget getWidgetId result = $result")

    if (!result.isNullOrEmpty() && result.size >= 0) {
        // 找未匹配的那个
        result.forEach {
            // Candidates keep the order of the after-list, so the first new id without stored
            // widget data wins and ids already recorded are skipped.
            if (!WidgetKeys.hasWidget(context, it)) {
                WeLog.debug("WidgetDateVM", "requestAddWidget getWidgetId resultWidgetId = $it")
                return it
            }
        }
    }

    return AppWidgetManager.INVALID_APPWIDGET_ID
}


/**
 * Shared mutable state holding a time in milliseconds, the provider's widget ids before a switch,
 * and the target provider. dealSwitch overwrites it on each switch that passes pre-install; the
 * initial value holds only the invalid id and no provider.
 */
var recentWidget: Triple<Long, IntArray?, ComponentName?> =
    Triple(0L, intArrayOf(AppWidgetManager.INVALID_APPWIDGET_ID), null)


/**
 * Returns true only when the direct add succeeds, after dealAddSuccess has posted its result; both
 * fallback outcomes return false. Below API 26 nothing is attempted, since requestPinAppWidget
 * needs that level.
 */
suspend fun pin(
    context: Context,
    sizeTag: String,
    widgetKey: String,
    widgetData: WidgetData,
    pendingIntent: PendingIntent
): Boolean {
    if (Build.VERSION.SDK_INT < 26) {
        return false
    }

    val neoProvider = ComponentName(context, WidgetUtil.getClassForSizeTag(sizeTag))

    // Taken before the add request so dealAddSuccess can find the new id by difference.
    val neoWidgetIds: IntArray? =
        AppWidgetManager.getInstance(context).getAppWidgetIds(neoProvider)

    if (WidgetUtil.requestAddWidget(context, neoProvider, sizeTag)) {
        dealAddSuccess(context, neoProvider, neoWidgetIds, widgetKey, sizeTag, widgetData)
        return true
    }

    //如果直接添加失败，那就走老逻辑requestPinAppWidget弹框
    try {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val provider =
            ComponentName(context, WidgetUtil.getClassForSizeTag(sizeTag))
        // A false return is turned into an exception so it shares the failure event with thrown
        // errors. When the pin request is accepted, no event is posted here.
        if (!appWidgetManager.requestPinAppWidget(provider, null, pendingIntent)) {
            throw IllegalStateException("requestPinAppWidget returned false")
        }
    } catch (e: Exception) {
        // Failure code -10014 marks the fallback pin path. The id comes from widgetData because no
        // new id is known on this path.
        val result = WidgetActionResult().apply {
            appWidgetId = widgetData.widgetId
            filePath = widgetData.filePath
            dataFilePath = widgetData.dataFilePath
            uniqueKey = widgetKey
            this.result = false
            failReason = "-10014"
            needFinishAllActivity = true
            msg = "requestPinAppWidget"
            entryName = sizeTag
            imgId = widgetData.imgId
        }

        WeLog.debug(
            "WidgetDateVM",
            "requestPinAppWidget failed, widgetData=${widgetData.summary()}, widgetKey=$widgetKey e=${e.message}"
        )
        postEvent(result)

        return false
    }

    return false
}

/**
 * Runs the engine update on IO and posts the outcome. Returning true means only that the request
 * ran; success or the error code travels in the event, and an exception becomes -10013.
 */
suspend fun dealUpdate(
    context: Context, sizeTag: String, widgetKey: String, widgetData: WidgetData
): Boolean {
    if (Build.VERSION.SDK_INT < 26) {
        return false
    }
    withContext(Dispatchers.IO) {
        WeLog.debug("EditorVM", "requestUpdateWidget dealUpdate widgetKey = $widgetKey ")

        val requestId = widgetData.widgetId
        val resultCode = try {
            EngineCore.updateAppWidget2Desktop(context, requestId, widgetData)
        } catch (e: Exception) {
            -10013
        }

        val result = WidgetActionResult().apply {
            appWidgetId = requestId
            uniqueKey = widgetKey
            // Zero means success; any other code is also copied into failReason as text.
            this.result = resultCode == 0
            if (resultCode != 0) {
                failReason = resultCode.toString()
            }
            filePath = widgetData.filePath
            dataFilePath = widgetData.dataFilePath
            needFinishAllActivity = true
            msg = "requestUpdateWidget"
            entryName = sizeTag
            imgId = widgetData.imgId
        }

        WeLog.debug(
            "WidgetDateVM",
            "requestUpdateWidget dealUpdate requestId=$requestId, widgetKey=$widgetKey , resultCode=$resultCode"
        )
        postEvent(result)
    }

    return true
}

/**
 * Called only after a direct add was accepted. Waits 400 ms for the host to register the widget
 * and compares the ids. If nothing new is found, it waits another 400 ms and tries once more, so
 * up to about 800 ms pass before the engine is called.
 */
private suspend fun dealAddSuccess(
    context: Context,
    neoProvider: ComponentName, neoWidgetIds: IntArray?,
    widgetKey: String, sizeTag: String, widgetData: WidgetData
) = withContext(Dispatchers.IO) {
    WeLog.debug("WidgetDateVM", "requestAddWidget dealAddSuccess ,  widgetKey = $widgetKey ")
    delay(400)
    var neoWidgetIdsFinish: IntArray? =
        AppWidgetManager.getInstance(context).getAppWidgetIds(neoProvider)
    var resultWidgetId = findNewWidgetId(context, neoWidgetIds, neoWidgetIdsFinish)
    if (resultWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
        // 没找到，再试一次，等400ms
        delay(400)
        neoWidgetIdsFinish =
            AppWidgetManager.getInstance(context).getAppWidgetIds(neoProvider)
        resultWidgetId = findNewWidgetId(context, neoWidgetIds, neoWidgetIdsFinish)
    }

    val requestId = resultWidgetId
    var resultCode = try {
        // Runs even when no new id was found, in which case the engine receives
        // INVALID_APPWIDGET_ID. An exception becomes -10040.
        EngineCore.onPinSuccess(context, requestId, widgetData)
    } catch (e: Exception) {
        -10040
    }

    // 校验这个appWidgetId是否在launcher数据库和appWidgetManager里，只在版本30以上才校验
    if (neoWidgetIdsFinish == null || neoWidgetIdsFinish.isEmpty()) {
        // An empty manager list is only logged; resultCode stays as the engine returned it.
        WeLog.error(
            "WidgetDateVM",
            "requestAddWidget invalid, appWidgetManager_widgetCount=0"
        )
    } else if (resultCode == 0 && resultWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        val providerName = neoProvider.flattenToString()
        val neoWidgetIdsFromLauncher: IntArray? =
            WidgetUtil.queryWidgetIdsFromLauncher(context, providerName)

        // Checked only when the launcher reports fewer ids than the manager, for example 2 against
        // 3. The id then counts as valid only if the launcher has it and the OS version property
        // is at least 30; otherwise the code becomes -10021. A null query or an equal or larger
        // launcher count leaves the code unchanged.
        if (neoWidgetIdsFromLauncher != null && neoWidgetIdsFromLauncher.size < neoWidgetIdsFinish.size) {
            val containsInLauncher = neoWidgetIdsFromLauncher.contains(resultWidgetId)
            if (containsInLauncher && PhoneProperty.getColorOsVersion() >= 30) {
                WeLog.warn(
                    "WidgetDateVM",
                    "requestAddWidget valid, containInLauncher true $providerName " +
                            "launcherDB_widgetCount=${neoWidgetIdsFromLauncher.size} appWidgetManager_widgetCount=${neoWidgetIdsFinish.size}"
                )
            } else {
                WeLog.error(
                    "WidgetDateVM",
                    "requestAddWidget invalid, containInLauncher $containsInLauncher  $providerName " +
                            "launcherDB_widgetCount=${neoWidgetIdsFromLauncher.size} appWidgetManager_widgetCount=${neoWidgetIdsFinish.size}"
                )
                resultCode = -10021
            }
        }
    }

    val result = WidgetActionResult().apply {
        appWidgetId = resultWidgetId
        uniqueKey = widgetKey
        this.result = resultCode == 0
        if (resultCode != 0) {
            failReason = resultCode.toString()
        }
        filePath = widgetData.filePath
        dataFilePath = widgetData.dataFilePath
        needFinishAllActivity = true
        msg = "requestAddWidget"
        entryName = sizeTag
        imgId = widgetData.imgId
    }

    WeLog.debug(
        "WidgetDateVM",
        "requestAddWidget dealAddSuccess , appWidgetId = $resultWidgetId , widgetKey = $widgetKey , resultCode = $resultCode"
    )
    postEvent(result)
}

/**
 * Returns true once the attempt has run, whatever its outcome. Below API 26 it returns false
 * without posting anything.
 */
suspend fun dealSwitch(
    context: Context,
    targetId: Int, sizeTag: String,
    sizeTag2: String,
    widgetKey: String,
    widgetData: WidgetData
): Boolean {
    if (Build.VERSION.SDK_INT < 26) {
        return false
    }
    // Pre-installs through the engine, with an exception becoming -10047. Only if that returns 0
    // does it snapshot ids and ask the launcher provider to replace the card at targetId; any
    // error there becomes -10046.
    withContext(Dispatchers.IO) {
        WeLog.debug("WidgetDateVM", "requestSwitchWidget dealSwitch widgetKey = $widgetKey ")
        val requestId = widgetData.widgetId
        var resultCode = try {
            EngineCore.preInstallForSwitch(context, requestId, widgetData)
        } catch (e: Exception) {
            -10047
        }
        WeLog.debug(
            "WidgetDateVM",
            "requestSwitchWidget dealSwitch requestId=$requestId, preInstallForSwitch resultCode=${resultCode} "
        )
        if (resultCode == 0) {
            try {
                val neoProvider = ComponentName(context, WidgetUtil.getClassForSizeTag(sizeTag2))
                val neoWidgetIds: IntArray? = AppWidgetManager.getInstance(context).getAppWidgetIds(neoProvider)
                // Uses sizeTag2, while the switch request below is built with sizeTag.
                recentWidget = (Triple(System.currentTimeMillis(), neoWidgetIds, neoProvider))

                // 切换
                val build = WidgetUtil.buildSwitchWidgetRequest(widgetData, targetId, sizeTag)
                // If no provider client is returned, the call is skipped and resultCode stays 0.
                // use closes the client after the call.
                context.contentResolver.acquireContentProviderClient("com.android.launcher.OplusFavoritesProvider")?.use { client ->
                    client.call("replace_launcher_card_and_widget", build, null)
                }
            } catch (e: Exception) {
                WeLog.error(
                    "WidgetDateVM",
                    "requestSwitchWidget dealSwitch requestId=$requestId, acquireContentProviderClient e=${e.message} "
                )
                resultCode = -10046
            }
        }

        val result = WidgetActionResult().apply {
            appWidgetId = requestId
            uniqueKey = widgetKey
            this.result = resultCode == 0
            if (resultCode != 0) {
                failReason = resultCode.toString()
            }
            filePath = widgetData.filePath
            dataFilePath = widgetData.dataFilePath
            needFinishAllActivity = true
            msg = "requestSwitchWidget"
            // The event names sizeTag2, whereas the add, update and pin events use the sizeTag
            // passed in.
            entryName = sizeTag2
            imgId = widgetData.imgId
        }

        WeLog.debug(
            "WidgetDateVM",
            "requestSwitchWidget dealSwitch requestId=$requestId, widgetKey=$widgetKey , resultCode=$resultCode"
        )
        postEvent(result)
    }
    return true
}
