/*
 * Drives one widget editor session. On creation it loads the card list from the widget zip on the
 * IO dispatcher and publishes it through a state flow that moves through INIT, LOADING and
 * COMPLETED. Callers pick a card and call pinWidget or updateAppWidget. Both first build
 * WidgetData through createWidgetData, which can reuse the stored widget when the resource
 * identity matches. Failures are logged, reported to statistics, and turned into a false result or
 * an error code; pin failures are also posted as EventBus events.
 */
package app.widget.editor

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.datastore.RenderContext
import app.datastore.WidgetCard
import app.datastore.isNotContainedIn
import app.datastore.WidgetKeys
import app.datastore.WidgetZipResHelper
import app.display2.IntentExtraUtil
import app.widget.card.addToLauncher
import app.widget.card.pin
import app.widget2.WidgetActionResult
import com.heytap.widgetengine.EngineCore
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.home.WidgetForegroundService
import com.heytap.widgetengine.util.WeLog
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import statistics.StatisticsUtils
import statistics.TrackItem

class WidgetDateViewModel(
    val widgetZipPath: String,
    private val appWidgetId: Int,
    private val primaryCards: String,
    private val widgetKey: String,
    private val resId: String,
    private val resUuid: String,
    private val resType: Int,
    private var forceDefault: Int,
    private val resTypeName: String,
    private val forcePin: Boolean
) : ViewModel() {

    companion object {
        private const val TAG = "WidgetDateVM"
    }

    enum class LoadState {
        INIT, LOADING, COMPLETED
    }

    /**
     * Pairs the load state with the cards. The list stays empty until COMPLETED, so collectors
     * should check the state rather than whether the list is empty.
     */
    private val cardState = MutableStateFlow(LoadState.INIT to emptyList<WidgetCard>())
    val cardFlow: StateFlow<Pair<LoadState, List<WidgetCard>>> = cardState.asStateFlow()

    init {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                cardState.emit(LoadState.LOADING to emptyList())
                val cardList = getCardList()
                cardState.emit(LoadState.COMPLETED to cardList)
            }
        }
    }

    /**
     * Load errors are logged and reported as crash events inside the helper's error callback; what
     * list comes back then is up to WidgetZipResHelper.
     */
    private suspend fun getCardList(): List<WidgetCard> =
        WidgetZipResHelper.loadCardList(widgetZipPath) {
            WeLog.warn(TAG, "WidgetDateVM getCardList fail catch exception = $it")
            StatisticsUtils.sendCrashEvent(TrackItem(resId, resUuid, resType, ""), "WidgetDateVM.getCardList", it)
        }


    private suspend fun createWidgetData(context: Context, card: WidgetCard): WidgetData {
        val renderContext = RenderContext(context, context)
        WeLog.debug(
            TAG,
            "createWidgetData id = $appWidgetId , resId = $resId , resType = $resType , resUuid = $resUuid , forceDefault = $forceDefault , resTypeName = $resTypeName"
        )
        val widgetData: WidgetData
        // Reuse is considered only for a nonzero id that WidgetKeys still knows; otherwise
        // createFromFile is given id 0.
        val usingId = if (appWidgetId != 0 && WidgetKeys.hasWidget(context, appWidgetId)) {
            val defaultWidget = WidgetData.loadDefault(renderContext, appWidgetId)
            // The stored widget is returned with only forceDefault refreshed when resId, resType
            // and resUuid all match, or when any of ours is missing. For example, resType -1
            // reuses it whatever its resources.
            if ((defaultWidget.resId == resId && defaultWidget.resType == resType && defaultWidget.resUuid == resUuid)
                || resId.isEmpty() || resType == -1 || resUuid.isEmpty()
            ) {
                defaultWidget.forceDefault = forceDefault
                return defaultWidget
            }
            appWidgetId
        } else {
            0
        }
        // Otherwise a fresh WidgetData is built from the zip plus the chosen card's script, id,
        // cell size and editable flag.
        widgetData = WidgetData.createFromFile(
            renderContext,
            usingId,
            widgetZipPath,
            card.script,
            resId,
            resUuid,
            resType,
            forceDefault,
            resTypeName,
            imgId = card.id,
            cellSize = card.cellSize,
            isEditable = card.isEditable
        )
        return widgetData
    }

    private fun postEvent(event: WidgetActionResult) {
        EventBus.getDefault().post(event)
    }

    suspend fun pinWidget(context: Context, card: WidgetCard): Boolean {
        return try {
            val currentData = createWidgetData(context, card)
            WeLog.debug(TAG, "createWidgetData currentData = $currentData")
            // Cell sizes not listed in primaryCards go through pin with a pinned-result broadcast
            // intent; listed ones go through addToLauncher, which also receives forcePin.
            val needAdaptToILauncher = currentData.cellSize.isNotContainedIn(primaryCards)
            val pinned = if (needAdaptToILauncher) {
                val hostIntent =
                    IntentExtraUtil.createPinnedBroadcast(
                        context,
                        widgetKey,
                        currentData
                    )
                pin(context, currentData.widgetZipEntryName, widgetKey, currentData, hostIntent)
            } else {
                addToLauncher(context, currentData.widgetZipEntryName, widgetKey, currentData, forcePin)
            }
            // The foreground service is started on both paths before the launcher result is
            // returned.
            WidgetForegroundService.startService(context)
            pinned
        } catch (e: Exception) {
            val result = WidgetActionResult().apply {
                appWidgetId = this@WidgetDateViewModel.appWidgetId
                uniqueKey = widgetKey
                this.result = false
                this.failReason = "-10031"
                needFinishAllActivity = true
                msg = TAG
                entryName = card.script
                imgId = card.id
            }
            WeLog.debug(TAG, "WidgetDateVM pin , appWidgetId = $appWidgetId , widgetKey = $widgetKey")
            postEvent(result)
            WeLog.warn(TAG, "WidgetDateVM pin fail! catch e = $e")
            StatisticsUtils.sendWarningEvent(
                context, TrackItem(resId, resUuid, resType, card.title),
                "pin_widget_error",
                "widget pin failed! widgetId: $appWidgetId, key: $widgetKey, error: ${e.message}"
            )
            false
        }
    }

    suspend fun updateAppWidget(context: Context, card: WidgetCard): Int {
        return try {
            val currentData = createWidgetData(context, card)
            WeLog.debug(TAG, "currentData = $currentData")
            EngineCore.updateAppWidget2Desktop(context, currentData.widgetId, currentData)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WeLog.warn(TAG, "WidgetDateVM updateAppWidget fail! catch e = $e")
            StatisticsUtils.sendWarningEvent(
                context, TrackItem(resId, resUuid, resType, card.title),
                "widget_update_error",
                "update widget failed! widgetId: $appWidgetId, key: $widgetKey, error: ${e.message}"
            )
            -10031
        }
    }


}
