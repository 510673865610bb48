/*
 * Base class for home-screen widget providers that sends system widget callbacks and one custom
 * update action into a shared refresh path. onReceive reads widget ids and optional cell sizes
 * from the custom action and either refreshes them through updateInner or recomputes one widget's
 * size through notifyDeskLayoutChanged; it then may start an activity and report a click
 * statistic. updateInner runs on the main coroutine scope, waits on
 * PkgUtil.checkThemeStoreIsValidWithWidgetUpdate, picks a cell size for each id and calls
 * updateWidget, recording each result in BootCompleteHandler's failed-id list. Option changes
 * either go as a delayed message to a shared worker thread in the companion, which caches the new
 * size and refreshes every widget of that cell size, or run on a new background thread. Subclasses
 * supply the log tag, default cell size and component name.
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import app.widget.card.recentWidget
import com.heytap.widgetengine.CommonDataRepository
import com.heytap.widgetengine.EngineCore
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.AutoQuitHandlerThread
import com.heytap.widgetengine.util.PhoneProperty
import com.heytap.widgetengine.util.WeLog
import app.datastore.CellSize
import app.datastore.RenderContext
import app.datastore.WidgetKeys
import app.display2.IntentExtraUtil
import app.display2.PkgUtil
import app.display2.WidgetUtil
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import statistics.StatisticsUtils

abstract class WidgetBase : AppWidgetProvider() {

    /**
     * Tag for every log line and crash event; it is passed into the companion functions, which
     * have no instance of their own.
     */
    abstract fun getLogTag(): String

    /**
     * Cell size string used whenever no per-widget size is given; onAppWidgetOptionsChanged stops
     * when it is empty, and the companion maps the values "w2_h2", "w4_h1", "w4_h2" and "w4_h4" to
     * provider classes.
     */
    abstract fun getDefaultCellSize(): String

    /**
     * Compared with recentWidget.third in updateInner to tell whether a recently added widget is
     * of this provider's type.
     */
    abstract fun getComponentName(context: Context): ComponentName

    /**
     * Holds the coroutines started by updateInner, onDeleted and notifyDeskLayoutChanged; they run
     * on the main dispatcher unless they switch, and keep running after the broadcast callback
     * that started them returns.
     */
    private val scope = MainScope()

    override fun onDisabled(context: Context) {
        WeLog.debug(getLogTag(), "onDisabled")
    }

    override fun onEnabled(context: Context) {
        WeLog.debug(getLogTag(), "onEnabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            WeLog.debug(getLogTag(), "onReceive action=" + intent.action + " extras=" + WeLog.bundleToString(intent.extras))
            super.onReceive(context, intent)
            // Runs for every broadcast, before the action is checked and even when the custom
            // action later returns early.
            BootCompleteHandler.registerBootCompleteReceiver(context)
            // Only this custom action is handled here; standard widget actions were already
            // dispatched by super.onReceive, and any other action is only logged to EngineCore.
            if ("widgetengine.action.APPWIDGET_UPDATE" == intent.action) {
                val extra: Bundle? = intent.extras
                if (extra == null) {
                    return
                }
                val appWidgetIds = extra.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty id array ends handling, so neither the activity launch nor
                // the statistic below happens.
                if (appWidgetIds == null || appWidgetIds.isEmpty()) {
                    return
                }

                WeLog.debug(getLogTag(), "onReceive self action update")

                // Any failure while reading the extra becomes null, so each widget falls back to
                // the size lookups in updateInner or to the default.
                val cellSizes: Array<String>? = runCatching {
                    extra.getStringArray("cellSizes")
                }.getOrNull()
                // When bindCallBackTag equals "10", only the first id is laid out again, using the
                // first cell size or the default. Otherwise every id goes to updateInner with
                // fromOnUpdate false, so explicit cell sizes are honoured.
                if (intent.getStringExtra("bindCallBackTag") == "10") {
                    notifyDeskLayoutChanged(context, appWidgetIds[0], cellSizes?.getOrNull(0) ?: getDefaultCellSize())
                } else {
                    updateInner(context, AppWidgetManager.getInstance(context), appWidgetIds, cellSizes, false)
                }

                // Kept in its own try so that a failure to build or start the activity neither
                // skips the statistic below nor reaches the outer crash report.
                try {
                    if (extra.getBoolean("jumpToThemeStoreApp")) {
                        // Only the first masterIds and enterIds entries are used, matching the use
                        // of appWidgetIds[0] only.
                        val master = extra.getStringArray("masterIds")?.getOrNull(0)
                        val enter = extra.getStringArray("enterIds")?.getOrNull(0)
                        val isCalendarCard = extra.getBoolean("isCalCard", false)
                        val isReGain = extra.getBoolean("themeStoreRegain")
                        // themeStoreRegain picks the card-switch intent; otherwise the theme
                        // intent is built with the same arguments.
                        val pendingIntent: Intent = if (isReGain) {
                            IntentExtraUtil.createWidgetCardSwitchIntent(
                                context,
                                appWidgetIds[0],
                                master,
                                enter,
                                isCalendarCard,
                            )
                        } else {
                            IntentExtraUtil.createThemeIntent(
                                context,
                                appWidgetIds[0],
                                master,
                                enter,
                                isCalendarCard,
                            )
                        }

                        // NEW_TASK is required because the activity is started from a receiver
                        // context, not an activity; SINGLE_TOP together with CLEAR_TOP reuses an
                        // existing instance and clears the activities above it.
                        pendingIntent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(pendingIntent)
                    }
                } catch (e: Exception) {
                    // ignore
                }

                if (extra.containsKey("statisticSceneFrom")) {
                    val sceneFrom = extra.getString("statisticSceneFrom")

                    // A null or empty scene skips the report; otherwise the first masterId and
                    // imgId, either of which may be null, are sent as a "click".
                    if (sceneFrom != null && sceneFrom.isNotEmpty()) {
                        val masterId = extra.getStringArray("masterIds")?.getOrNull(0)
                        val imgId = extra.getStringArray("imgIds")?.getOrNull(0)

                        StatisticsUtils.reportWidgetBehavior(context, masterId, imgId, sceneFrom, "click")
                    }
                }
            } else {
                EngineCore.logWidgetEvent(context, "WidgetProvider receive,")
            }
        } catch (e: Exception) {
            // Any failure in the handling above is logged and sent as a crash event instead of
            // propagating out of the receiver.
            WeLog.error(getLogTag(), "onReceive error! " + e.message)
            StatisticsUtils.sendCrashEventNoTheme("${getLogTag()} onReceive failed", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Passing true makes every id use the default cell size in the path where no widgets are
        // pinned.
        updateInner(context, appWidgetManager, appWidgetIds, null, true)
    }

    private fun updateInner(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        cellSizes: Array<String>?,
        fromOnUpdate: Boolean,
    ) {
        // Logging and statistics setup run synchronously on the caller. The refresh itself is
        // launched, so it runs later on the main thread, after AppPkgChangedReceiver.register at
        // the end of this method.
        WeLog.enableDebugIfDebuggable(context)
        StatisticsUtils.init(context)
        scope.launch {
            // Passed as the callback argument of the check below; when called, it logs app info
            // and sends the display statistic.
            fun onAppInfoReady() {
                WeLog.logAppInfo(context, getLogTag(), null)
                StatisticsUtils.sendOnDisplayEvent(context)
            }

            PkgUtil.checkThemeStoreIsValidWithWidgetUpdate(getLogTag(), context, ::onAppInfoReady) {
                WeLog.debug(getLogTag(), "onUpdate -------start-------- ")
                // The pinned ids decide the strategy: if EngineCore already knows widgets, sizes
                // are resolved for the union of known and incoming ids; otherwise each incoming id
                // is handled on its own.
                val completedWidgetIds = EngineCore.getPinnedWidgetIds(context)
                if (completedWidgetIds != null && completedWidgetIds.isNotEmpty()) {
                    // With a non-empty existing set, the default resolveCellSizes ignores
                    // cellSizes and fromOnUpdate and looks up names for all ids through
                    // WidgetUtil.
                    val mergedCellSizes = resolveCellSizes(
                        context = context,
                        appWidgetIds = appWidgetIds,
                        cellSizes = cellSizes,
                        existingIds = completedWidgetIds,
                        fromDefaultOnUpdate = fromOnUpdate,
                    )
                    WeLog.debug(getLogTag(), "onUpdate appWidgetIds: ${appWidgetIds.contentToString()}, cellSizes: ${cellSizes.contentToString()},merged:$mergedCellSizes")
                    // Collects every valid id that was refreshed; after the loop, the ids returned
                    // by WidgetUtil.excludeExistingWidgetIds for this list are removed from
                    // EngineCore.
                    val notUpdateList = ArrayList<Int>()
                    if (mergedCellSizes.size() != 0) {
                        var i = 0
                        val size = mergedCellSizes.size()
                        while (i < size) {
                            val widgetId = mergedCellSizes.keyAt(i)
                            val cellSize = mergedCellSizes.valueAt(i)
                            // Invalid ids are neither refreshed nor added to notUpdateList.
                            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                notUpdateList.add(widgetId)
                                val isSuccess = updateWidget(getLogTag(), context, appWidgetManager, widgetId, cellSize)
                                if (!isSuccess) {
                                    // A failed refresh is recorded with its cell size; a
                                    // successful one clears any earlier record for the id.
                                    BootCompleteHandler.addFailedWidgetId(widgetId, cellSize)
                                } else {
                                    BootCompleteHandler.removeFailedWidgetId(widgetId)
                                }
                            }
                            i++
                        }

                        val list = WidgetUtil.excludeExistingWidgetIds(context, notUpdateList)
                        EngineCore.removeWidgets(context, list.toIntArray())
                    }
                } else {
                    WeLog.debug(getLogTag(), "onUpdate appWidgetIds: ${appWidgetIds.contentToString()}, cellSizes: ${cellSizes.contentToString()}")
                    appWidgetIds.forEachIndexed { index, widgetId ->
                        val hasWidget = WidgetKeys.hasWidget(context, widgetId)
                        // True only when recentWidget.first lies strictly between five seconds ago
                        // and now. Example: first = now - 3000 gives true; now - 6000 or a future
                        // time gives false.
                        val valid = System.currentTimeMillis() - recentWidget.first > 0 &&
                                System.currentTimeMillis() - recentWidget.first < 5000
                        // A null id list counts as not containing the widget.
                        val contains = recentWidget.second?.contains(widgetId) ?: false
                        val isSameType = getComponentName(context) == recentWidget.third
                        WeLog.debug(getLogTag(), "exists = $hasWidget, isValid = $valid, contains = $contains, isSameType = $isSameType")
                        // 跳过：尚未存储、且5秒内刚添加过同类型小部件但不在其列表中的小部件
                        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || !hasWidget && valid && !contains && isSameType) {
                            return@forEachIndexed
                        } else {
                            // onUpdate always uses the default size. For the custom action the
                            // order is cellSizes[index], then WidgetUtil.getWidgetSizeTag, then
                            // the default. Example: ids [7, 9] with cellSizes ["w4_h2"] gives 7
                            // the size "w4_h2", while 9 gets its size tag or the default.
                            val cellSize = if (fromOnUpdate) {
                                getDefaultCellSize()
                            } else {
                                cellSizes?.getOrNull(index) ?: WidgetUtil.getWidgetSizeTag(context, widgetId) ?: getDefaultCellSize()
                            }
                            val isSuccess = updateWidget(getLogTag(), context, appWidgetManager, widgetId, cellSize)
                            if (!isSuccess) {
                                BootCompleteHandler.addFailedWidgetId(widgetId, cellSize)
                            } else {
                                BootCompleteHandler.removeFailedWidgetId(widgetId)
                            }
                        }
                    }
                }
            }
        }
        // Runs synchronously, before the body of the coroutine launched above.
        AppPkgChangedReceiver.register(context)
    }

    /**
     * Returns widget id to cell size. With no existing ids: no incoming ids gives an empty map; a
     * call not from onUpdate with no sizes looks names up through WidgetUtil; otherwise ids are
     * paired with sizes by index, defaulting where missing, e.g. ids [3, 5] with ["w2_h2"] gives
     * {3: "w2_h2", 5: default}. A null context gives an empty map.
     */
    open fun resolveCellSizes(
        context: Context?,
        appWidgetIds: IntArray?,
        cellSizes: Array<String>?,
        existingIds: Set<Int>?,
        fromDefaultOnUpdate: Boolean,
    ): SparseArray<String> {
        if (existingIds == null || existingIds.isEmpty()) {
            if (appWidgetIds == null || appWidgetIds.isEmpty()) {
                return SparseArray()
            }
            if (!fromDefaultOnUpdate && (cellSizes == null || cellSizes.isEmpty())) {
                if (context != null) {
                    return WidgetUtil.getWidgetNamesByIds(context, appWidgetIds)
                }
                return SparseArray()
            }
            val diffCellSizeArray = SparseArray<String>()
            // A repeated id overwrites the earlier entry, so the last index wins: ids [4, 4] with
            // ["a", "b"] gives {4: "b"}.
            appWidgetIds.forEachIndexed { index, widgetId ->
                val cellSize = cellSizes?.getOrNull(index) ?: getDefaultCellSize()
                diffCellSizeArray.put(widgetId, cellSize)
            }
            return diffCellSizeArray
        }
        if (context != null) {
            // The set merge drops duplicates, e.g. existing {1, 2} plus incoming [2, 3] gives {1,
            // 2, 3}; any cellSizes passed in are not used on this path.
            val allIds = HashSet(existingIds)
            appWidgetIds?.forEach { allIds.add(it) }
            return WidgetUtil.getWidgetNamesByIds(context, allIds.toIntArray())
        }
        return SparseArray()
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(getLogTag(), "onAppWidgetOptionsChanged() called with: appWidgetId = $appWidgetId, newOptions = ${WeLog.bundleToString(newOptions)}")
        }
        StatisticsUtils.init(context)
        if (newOptions == null) {
            Log.e(getLogTag(), "onAppWidgetOptionsChanged: newOptions is null")
            return
        }

        // The provider's default size is used here, not a size stored for this widget id.
        val widgetCellSize = getDefaultCellSize()
        if (widgetCellSize.isEmpty()) {
            return
        }
        // On supported launchers the companion's delayed worker-thread message handles the change,
        // and nothing else runs here.
        if (AppUtils.isLauncherVersionSupported(context)) {
            sendSizeChangedMessageDelayed(getLogTag(), context, appWidgetId, widgetCellSize, newOptions)
            return
        }

        // Starts a new thread on each call, since the work below blocks in runBlocking.
        thread {
            // Only caches a size computed from the launcher grid. It is the check's callback and
            // also runs directly when the widget is unknown.
            val updateRunnable = Runnable {
                var cellCountX = 0
                var cellCountY = 0
                try {
                    // If the reads fail, the counts that were not read stay 0; e.g. when only the
                    // Y read fails, X keeps its value and Y is 0, and HomeCellSizes.resolveSize
                    // receives that pair.
                    cellCountX = Settings.System.getInt(context.contentResolver, "layout_cellcount_x")
                    cellCountY = Settings.System.getInt(context.contentResolver, "layout_cellcount_y")
                } catch (e: Exception) {
                    WeLog.error(getLogTag(), "onAppWidgetOptionsChanged get cellCountX cellCountY error:" + e.message)
                }
                val resolvedSize =
                    HomeCellSizes.resolveSize(context, getDefaultCellSize(), cellCountX, cellCountY)
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(
                        getLogTag(),
                        "onAppWidgetOptionsChanged widgetId=" + appWidgetId + " cellSize=" + widgetCellSize
                                + ", newOptions(" + WeLog.bundleToString(newOptions) + "), getWidgetSize=" + resolvedSize
                                + ", cellCountX=" + cellCountX + ", cellCountY=" + cellCountY
                    )
                }
                val repository = CommonDataRepository.getOrCreateInstance(
                    RenderContext(
                        context,
                        context
                    )
                )
                repository.putWidgetSize(
                    getDefaultCellSize(),
                    resolvedSize
                )
            }

            val hasWidget = WidgetKeys.hasWidget(context, appWidgetId)
            WeLog.debug(getLogTag(), "onAppWidgetOptionsChanged widgetStore exists = $hasWidget")
            // A valid id known to WidgetKeys gets the check and a full refresh; any other id only
            // gets the size cached.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && hasWidget) {
                // Any exception from the blocking call is caught and logged, so it does not escape
                // this background thread.
                runCatching {
                    runBlocking {
                        PkgUtil.checkThemeStoreIsValidWithWidgetUpdate(
                            getLogTag(),
                            context,
                            updateRunnable
                        ) {
                            val manager = AppWidgetManager.getInstance(context)
                            val isSuccess = updateWidget(getLogTag(), context, manager, appWidgetId, getDefaultCellSize())
                            if (!isSuccess) {
                                BootCompleteHandler.addFailedWidgetId(appWidgetId, getDefaultCellSize())
                            } else {
                                BootCompleteHandler.removeFailedWidgetId(appWidgetId)
                            }
                        }
                    }
                }.exceptionOrNull()?.let {
                    WeLog.error(getLogTag(), "onAppWidgetOptionsChanged error! checkThemeStoreIsValidWithWidgetUpdate, ${it.message}")
                }
            } else {
                updateRunnable.run()
            }
        }
    }

    /**
     * 在onDeleted中，触发EngineCore的状态修改
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val cellSizes = appWidgetIds.contentToString()
        WeLog.debug(getLogTag(), "onDeleted appWidgetIds: $cellSizes")

        // Removal runs on the IO dispatcher from a coroutine on the main scope, so onDeleted
        // returns before EngineCore is updated.
        scope.launch {
            withContext(Dispatchers.IO) {
                EngineCore.removeWidgets(context, appWidgetIds)
            }
        }
    }

    /**
     * Recomputes a stored widget's size from the launcher grid counts and refreshes it only when
     * the size changed.
     */
    private fun notifyDeskLayoutChanged(context: Context?, appWidgetId: Int, cellSize: String) {
        WeLog.debug(getLogTag(), "onDeskLayoutChanged: appWidgetId=" + appWidgetId + ", cellSize=" + cellSize)
        // 0 is AppWidgetManager.INVALID_APPWIDGET_ID, so there is no widget to lay out.
        if (appWidgetId == 0) {
            return
        }

        scope.launch(Dispatchers.IO) {
            if (context == null) {
                return@launch
            }
            val hasWidget = WidgetKeys.hasWidget(context, appWidgetId)
            if (!hasWidget) {
                return@launch
            }
            val repository = WidgetKeys.getWidget(context, appWidgetId)
            // The size key stored with the widget drives the rest of this method; the cellSize
            // argument is only logged.
            val widgetCellSize = repository.widgetData.cellSize

            var cellCountX = 0
            var cellCountY = 0
            try {
                cellCountX = Settings.System.getInt(context.contentResolver, "layout_cellcount_x")
                cellCountY = Settings.System.getInt(context.contentResolver, "layout_cellcount_y")
            } catch (e: Exception) {
                WeLog.error(getLogTag(), "onDeskLayoutChanged get cellCountX cellCountY error:" + e.message)
            }
            val newSize = HomeCellSizes.resolveSize(context, widgetCellSize, cellCountX, cellCountY)
            val oldSize = repository.getViewSize(widgetCellSize)
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(getLogTag(), "onDeskLayoutChanged cellCountX=$cellCountX cellCountY=$cellCountY newSize:$newSize oldSize:$oldSize")
            }
            // An unchanged size leads to no cache write and no refresh; a changed one is cached
            // before the refresh so that the refresh reads it.
            if (newSize != oldSize) {
                CommonDataRepository.getOrCreateInstance(RenderContext(context, context)).putWidgetSize(widgetCellSize, newSize)
                PkgUtil.checkThemeStoreIsValidWithWidgetUpdate(getLogTag(), context, null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val isSuccess = updateWidget(getLogTag(), context, appWidgetManager, appWidgetId, widgetCellSize)
                    if (!isSuccess) {
                        BootCompleteHandler.addFailedWidgetId(appWidgetId, widgetCellSize)
                    } else {
                        BootCompleteHandler.removeFailedWidgetId(appWidgetId)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Set to the application context by sendSizeChangedMessageDelayed and shared by every
         * subclass; handleMessage drops messages while it is null.
         */
        private var appContext: Context? = null
        private var workThreadInstance: AutoQuitHandlerThread? = null

        /**
         * Returns a running worker. If none exists or the current one has stopped, the old one is
         * quit safely and a new one is created and started.
         */
        val workThread: AutoQuitHandlerThread
            get() {
                if (workThreadInstance == null || !workThreadInstance!!.isRunning) {
                    workThreadInstance?.quitSafely()
                    workThreadInstance = createMessageHandler()
                    workThreadInstance!!.start()
                }
                return workThreadInstance!!
            }

        private fun createMessageHandler(): AutoQuitHandlerThread {
            return object : AutoQuitHandlerThread("WidgetBase") {
                override fun handleMessage(msg: Message) {
                    val context = appContext ?: return
                    val bundle = msg.data
                    // Keys match those written by sendSizeChangedMessageDelayed; a message without
                    // a cell size is logged and dropped.
                    val widgetCellSize = bundle.getString("cell_size")
                    if (widgetCellSize == null || widgetCellSize.isEmpty()) {
                        WeLog.error("WidgetBase", "handleMessage update widget error! cellSize is null or empty!, hash=" + hashCode())
                        return
                    }
                    // Falls back to the cell size string when no tag was sent.
                    val _tag = bundle.getString("log_tag", widgetCellSize)
                    // Missing values read as 0, which makes updateWidgetSizeCache work the size
                    // out from the grid counts.
                    val maxWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                    val maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val oldSize = CommonDataRepository.getOrCreateInstance(RenderContext(context, context)).getWidgetSize(widgetCellSize)
                    // False means the size was rejected or unchanged, so no widget is refreshed.
                    val handled = updateWidgetSizeCache(_tag, context, widgetCellSize, maxWidth, maxHeight, oldSize)
                    if (!handled) {
                        return
                    }

                    // Unknown cell sizes end here, after the size cache may already have been
                    // written.
                    val provider = when (widgetCellSize) {
                        "w2_h2" -> Widget22::class.java
                        "w4_h1" -> Widget41::class.java
                        "w4_h2" -> Widget42::class.java
                        "w4_h4" -> Widget44::class.java
                        else -> return
                    }
                    WeLog.debug(_tag, "handleMessage: update all widget, cellSize=$widgetCellSize, provider=${provider.simpleName}")
                    // Every instance of the matching provider is refreshed, not only the widget
                    // whose options changed.
                    val existAppWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
                    existAppWidgetIds.forEach { appWidgetId ->
                        checkWidgetUpdate(_tag, context, appWidgetManager, appWidgetId, widgetCellSize)
                    }
                }
            }
        }

        /**
         * Packs the new option width and height into a message for the worker thread and sends it
         * after 100 ms.
         */
        private fun sendSizeChangedMessageDelayed(_tag: String, context: Context, appWidgetId: Int, widgetCellSize: String, newOptions: Bundle) {
            WeLog.debug(_tag, "sendSizeChangedMessageDelayed() called with: appWidgetId = $appWidgetId")
            if (widgetCellSize.isEmpty() || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                return
            }

            // Stored before sending so that handleMessage can resolve a context on the worker
            // thread.
            appContext = context.applicationContext

            // Messages for the same cell size share a what code, so they can be told apart from
            // those of other sizes.
            val msgCode = widgetCellSize.hashCode()
            val message = Message.obtain()
            message.what = msgCode
            val bundle = Bundle()
            bundle.putString("cell_size", widgetCellSize)
            bundle.putString("log_tag", _tag)
            // A missing option is stored as 0.
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH))
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
            message.data = bundle

            workThread.sendDelayedMessage(message, 100)
        }

        /**
         * 返回true：说明需要处理更新
         * 返回false：说明不需要处理更新
         */
        private fun updateWidgetSizeCache(
            _tag: String,
            context: Context,
            widgetCellSize: String,
            width: Int,
            height: Int,
            oldSize: CellSize?,
        ): Boolean {
            // On this version branch the width is compared with the screen width in dp scaled by
            // 1.65. Example: 1080 px at density 2.75 gives 392.7 dp, about 648 after scaling, so a
            // width of 700 is rejected.
            if (PhoneProperty.getColorOsVersion() >= 37) {
                val screenWidth =
                    context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density * 1.65f
                if (width > screenWidth) {
                    WeLog.warn(_tag, "updateWidgetSizeCache: unusual newOption, maxWidth=$width, maxHeight=$height, screen=$screenWidth, cellSize=$widgetCellSize")
                    return false
                }
            } else if (AppUtils.dpToPx(context, width.toFloat(), false, 0) > AppUtils.getWindowWidth(RenderContext(context, context))) {
                return false
            }

            val newSize: CellSize
            // Both option sizes must be positive to be used; otherwise the size comes from the
            // grid counts, which are 0 if the settings read fails.
            if (width > 0 && height > 0) {
                newSize =
                    CellSize(width, height)
            } else {
                var cellCountX = 0
                var cellCountY = 0
                try {
                    cellCountX = Settings.System.getInt(context.contentResolver, "layout_cellcount_x")
                    cellCountY = Settings.System.getInt(context.contentResolver, "layout_cellcount_y")
                } catch (e: Exception) {
                    WeLog.error(_tag, "updateWidgetSizeCache get cellCountX cellCountY error:" + e.message)
                }
                newSize = HomeCellSizes.resolveSize(context, widgetCellSize, cellCountX, cellCountY)
            }
            // An equal cached size means nothing is written and no refresh follows.
            if (oldSize != null && oldSize == newSize) {
                return false
            }
            CommonDataRepository.getOrCreateInstance(RenderContext(context, context)).putWidgetSize(widgetCellSize, newSize)
            if (WeLog.isDebugEnabled()) {
                // The grid counts are read again only to fill the debug log line.
                var cellCountX = 0
                var cellCountY = 0
                try {
                    cellCountX = Settings.System.getInt(context.contentResolver, "layout_cellcount_x")
                    cellCountY = Settings.System.getInt(context.contentResolver, "layout_cellcount_y")
                } catch (e: Exception) {
                    WeLog.error(_tag, "updateWidgetSizeCache get cellCountX cellCountY error:" + e.message)
                }
                WeLog.debug(_tag, "updateWidgetSizeCache cellSize=" + widgetCellSize
                        + ", newOptions(maxWidth=" + width + ", maxHeight=" + height + ")"
                        + ", getWidgetSize=" + newSize
                        + ", cellCountX=" + cellCountX + ", cellCountY=" + cellCountY)
            }
            return true
        }

        /**
         * Refreshes one widget on the worker thread, blocking on the check; unknown or invalid ids
         * are skipped without any log beyond the first line.
         */
        private fun checkWidgetUpdate(_tag: String, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, cellSize: String) {
            val hasWidget = WidgetKeys.hasWidget(context, appWidgetId)
            WeLog.debug(_tag, "checkWidgetUpdate widgetStore exists = $hasWidget, appWidgetId=$appWidgetId, cellSize=$cellSize")
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && hasWidget) {
                val result = runCatching {
                    runBlocking {
                        PkgUtil.checkThemeStoreIsValidWithWidgetUpdate(
                            _tag,
                            context,
                            null
                        ) {
                            val isSuccess = updateWidget(_tag, context, appWidgetManager, appWidgetId, cellSize)
                            if (!isSuccess) {
                                BootCompleteHandler.addFailedWidgetId(appWidgetId, cellSize)
                            } else {
                                BootCompleteHandler.removeFailedWidgetId(appWidgetId)
                            }
                        }
                    }
                }
                // A failure is only logged; the widget is not added to the failed list on this
                // path.
                result.exceptionOrNull()?.let {
                    WeLog.error(_tag, "checkWidgetUpdate error! checkThemeStoreIsValidWithWidgetUpdate, ${it.message}")
                }
            }
        }

        /**
         * Returns whether EngineCore rendered the widget. When it did not, or when it threw, the
         * widget is switched to the default style (with 5 or 4 passed respectively) and false is
         * returned; an exception is also sent as a crash event.
         */
        private fun updateWidget(_tag: String, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, cellSize: String): Boolean {
            return try {
                if (EngineCore.onWidgetProviderUpdate(context, appWidgetId)) {
                    WeLog.debug(_tag, "updateWidget success! appWidgetId: $appWidgetId")
                    true
                } else {
                    WeLog.debug(_tag, "updateWidget failed and show default style! appWidgetId: $appWidgetId cellSize: $cellSize")
                    WidgetErrorState.updateToDefaultStyle(
                        _tag, context, appWidgetManager, appWidgetId, cellSize, 5
                    )
                    false
                }
            } catch (e: Exception) {
                WeLog.error(_tag, "updateWidget error! " + e.message)
                WidgetErrorState.updateToDefaultStyle(
                    _tag,
                    context,
                    appWidgetManager,
                    appWidgetId,
                    cellSize,
                    4
                )

                StatisticsUtils.sendCrashEventNoTheme("$_tag updateWidget failed", e)
                false
            }
        }
    }
}
