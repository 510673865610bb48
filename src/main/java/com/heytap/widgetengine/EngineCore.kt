/*
 * Installs widget modules and their input files into per-widget or per-request directories,
 * renders them through ScreenElementRoot, and pushes the resulting RemoteViews to
 * AppWidgetManager. The install paths (updateAppWidget2Desktop, preInstallForSwitch, onPinSuccess)
 * copy the module zip, relocate inputs, build a new WidgetData with copyWithInputs, and then
 * render or validate it. On a zero result the data is saved to a WidgetKeys or RequestHelper
 * store; otherwise the input files just copied are deleted. Rendering goes through
 * loadAndUpdateAppWidget, which gets or creates a cached root and holds a reference count and the
 * root's monitor while updateAppWidgetData refreshes it, records the next refresh time in
 * CommonDataRepository and pushes the views. Roots whose bound data loads later come back through
 * the BinderDataCallback, which either sends a self APPWIDGET_UPDATE broadcast or refreshes the
 * root in place.
 */
package com.heytap.widgetengine

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import app.datastore.RenderContext
import app.datastore.RequestHelper
import app.datastore.WidgetKeys
import widget.BinderDataCallback
import com.heytap.widgetengine.home.WidgetForegroundService
import com.heytap.widgetengine.service.WidgetBackgroundService
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import statistics.StatisticsUtils
import statistics.TrackItem
import java.io.File
import java.util.Calendar
import java.util.HashSet

/**
 * Holds no instance state: every entry point lives in the companion object, and shared state is
 * kept in the widget and request stores, the root registry and CommonDataRepository.
 */
class EngineCore {
    companion object {
        // setWidget to WidgetStore, updateAppWidget desktop
        suspend fun updateAppWidget2Desktop(context: Context, appWidgetId: Int, widgetData: WidgetData?): Int {
            // Returns -10042 before any file is touched when there is no data or the id is
            // AppWidgetManager.INVALID_APPWIDGET_ID.
            if (widgetData == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                return -10042
            }

            WeLog.debug(
                "EngineCore", "createWidgetData updateAppWidget install data = $widgetData"
            )

            val widgetDir = ResFileUtil.getWidgetDir(context, appWidgetId)
            // A module zip from outside the widget's dir (a picker's temporary copy, deleted once
            // the result arrives) is copied into the widget's dir/base as onPinSuccess does.
            val module = File(widgetData.filePath)
            // Otherwise filePath is kept unchanged, for example when it names a directory or a zip
            // that already sits directly in widgetDir.
            val modulePath = if (module.isFile && module.parentFile != widgetDir) {
                ResFileUtil.zipFilteredEntries(module.path, widgetData.widgetZipEntryName, File(widgetDir, "base"))
            } else widgetData.filePath
            // relocateInputData returns the rewritten inputs first and, second, the paths of the
            // files it copied; those are the paths deleted below if rendering fails.
            val pair = ResFileUtil.relocateInputData(context, widgetData.inputs, widgetDir)
            val newInputData = pair.first

            // The md5 is carried over from the incoming data here, whereas onPinSuccess and
            // preInstallForSwitch recompute it from the installed module.
            val newData = WidgetData.copyWithInputs(
                widgetData, appWidgetId, newInputData, modulePath, widgetData.manifestMd5
            )

            // priorityUpdate is true on the install paths; onWidgetProviderUpdate passes false
            // when re-rendering stored data.
            val resultCode = loadAndUpdateAppWidget(context, context, newData, true)
            if (resultCode != 0) {
                // Clean up all newly copied input files
                val removeInputFilePathSet = pair.second
                // Only the copied input files are removed on failure; a module copy made into
                // widgetDir/base above stays on disk, and null or empty paths are skipped.
                removeInputFilePathSet.forEach {
                    if (it != null && it.isNotEmpty()) {
                        File(it).delete()
                    }
                }
            } else {
                // 保存 WidgetData 到桌面存储
                val desktopStore = WidgetKeys.getWidget(context, appWidgetId)
                // 获取旧的 inputs（在覆盖前）
                val oldInputs = desktopStore.widgetData.inputs
                desktopStore.putWidgetDataSuspend(newData)
                // Runs only after a successful render and save, and is given the previous inputs,
                // the new inputs and widgetDir.
                ResFileUtil.deleteStaleEditPics(oldInputs, newData.inputs, widgetDir)
            }

            return resultCode
        }

        /**
         * Validates the widget module and saves the WidgetData to the request store.
         */
        suspend fun preInstallForSwitch(context: Context, widgetId: Int, widgetData: WidgetData?): Int {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(
                    "EngineCore", "preInstallForSwitchRequest requestId(widgetId)=$widgetId data:${widgetData?.summary()}"
                )
            }
            // The id is used as a request id here, as the log line shows: it keys the
            // RequestHelper store and getRequestDir rather than a desktop widget store.
            val newData = widgetData ?: RequestHelper.newRequest(context, widgetId).widgetData

            val requestDir = ResFileUtil.getRequestDir(context, widgetId)
            val baseDir = File(requestDir, "base")
            // The module is unpacked into requestDir/base; the only success check is whether that
            // directory exists afterwards.
            ResFileUtil.zipFilteredEntries(newData.filePath, newData.widgetZipEntryName, baseDir)

            if (!baseDir.exists()) {
                WeLog.error(
                    "EngineCore", "preInstallForSwitch copyModule failed on base $widgetId"
                )
                // -10039 is the same code onPinSuccess returns when its base or core copy is
                // missing.
                return -10039
            }
            val modulePath = baseDir.absolutePath
            // The md5 is read from the copied module rather than taken from the incoming data.
            val md5 = ResFileUtil.getManifestMd5(modulePath, newData.widgetZipEntryName)
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("EngineCore", "preInstallForSwitch manifest md5:$md5")
            }

            val pair = ResFileUtil.relocateInputData(context, newData.inputs, requestDir)
            val newInputData = pair.first
            WeLog.info("EngineCore", "preInstallForSwitch: --> newInputData: $pair")

            val data = WidgetData.copyWithInputs(
                newData, widgetId, newInputData, modulePath, md5
            )

            // RenderContext takes an sdk context and a consumer context, as
            // loadAndUpdateAppWidget's parameters show; both are the same context here.
            val renderContext = RenderContext(context, context)
            // Validation only: nothing is pushed to AppWidgetManager and no refresh time is
            // recorded, so a switch request can be checked without changing what the desktop
            // shows.
            val resultCode = ScreenElementRoot.RootRegistry.validate(renderContext, data)
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(
                    "EngineCore", "preInstallForSwitch finish resultCode = $resultCode" +
                            ", install data = ${data.summary()}"
                )
            }
            // On success the data goes to the request store, not the desktop store. On failure
            // only the copied inputs are deleted, and requestDir/base stays.
            if (resultCode == 0) {
                // 保存 WidgetData 到请求存储
                RequestHelper.newRequest(context, widgetId).putWidgetDataSuspend(data)
            } else {
                // Clean up all newly copied input files
                val removeInputFilePathSet = pair.second
                removeInputFilePathSet.forEach {
                    if (it != null && it.isNotEmpty()) {
                        File(it).delete()
                    }
                }
            }
            return resultCode
        }

        /**
         * setWidget to WidgetStore, updateAppWidget
         */
        suspend fun updateAppWidget(context: Context, appWidgetId: Int, widgetData: WidgetData?): Int {
            if (widgetData == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                return -10042
            }

            // No module or input files are copied in this method; only the widget id of the given
            // data is replaced before storing and rendering.
            val data = WidgetData.copyWithWidgetId(widgetData, appWidgetId)

            // 保存 WidgetData 到 WidgetStore
            val desktopStore = WidgetKeys.getWidget(context, appWidgetId)
            // Unlike updateAppWidget2Desktop, the data is stored before rendering. It stays stored
            // even when loadAndUpdateAppWidget returns non-zero.
            desktopStore.putWidgetDataSuspend(data)

            return loadAndUpdateAppWidget(context, context, data, true)
        }

        /**
         * Only destroys the cached root for the id; stores and cache files are left in place,
         * unlike removeWidgets.
         */
        fun onWidgetRemoved(sdkContext: Context, appWidgetId: Int) {
            val context = RenderContext(sdkContext, sdkContext)
            ScreenElementRoot.RootRegistry.destroy(context, appWidgetId)
        }

        /**
         * widget removed
         */
        fun removeWidgets(sdkContext: Context, appWidgetIds: IntArray) {
            // 删除相应的 Store
            WidgetKeys.removeWidgets(sdkContext, appWidgetIds)
            // The order is stores first, then each cached root, then cache files for all ids at
            // once. An empty array does nothing beyond those calls.
            val context = RenderContext(sdkContext, sdkContext)
            appWidgetIds.forEach { widgetId ->
                ScreenElementRoot.RootRegistry.destroy(context, widgetId)
            }
            ResFileUtil.clearWidgetCaches(sdkContext, appWidgetIds)
        }

        /**
         * Updates the widget from its stored WidgetData, if any.
         */
        fun onWidgetProviderUpdate(sdkContext: Context, appWidgetId: Int): Boolean {
            // Returns false when no store exists, when forceDefault is 1, or when rendering
            // returns non-zero; true only when loadAndUpdateAppWidget returns 0.
            if (WidgetKeys.hasWidget(sdkContext, appWidgetId)) {
                val widgetData = WidgetKeys.getWidget(sdkContext, appWidgetId).widgetData
                if (widgetData.forceDefault == 1) {
                    if (WeLog.isDebugEnabled()) {
                        WeLog.debug(
                            "EngineCore",
                            "onWidgetProviderUpdate store exist, force default:${widgetData.summary()}"
                        )
                    }
                    return false
                }

                if (WeLog.isDebugEnabled()) {
                    WeLog.debug("EngineCore", "onWidgetProviderUpdate store exist, data:${widgetData.summary()}")
                }
                return loadAndUpdateAppWidget(sdkContext, sdkContext, widgetData, false) == 0
            }
            WeLog.warn("EngineCore", "onWidgetProviderUpdate WidgetStore not exist:$appWidgetId")
            return false
        }

        /** Ids of the widget configs whose flag is set */
        fun getPinnedWidgetIds(sdkContext: Context): Set<Int> {
            // An id is included when its config's isExpired is true; a null config counts as not
            // set, and an empty set is returned when no config qualifies.
            val context = RenderContext(sdkContext, sdkContext)
            val commonData = CommonDataRepository.getOrCreateInstance(context)
            val widgetConfigs = commonData.widgetConfigs
            val pinnedSet = HashSet<Int>()
            widgetConfigs.forEach { entry ->
                if (entry.value?.isExpired == true) {
                    pinnedSet.add(entry.key)
                }
            }
            return pinnedSet
        }

        /**
         * Installs the widget module into the widget directory, updates the widget and saves its WidgetData.
         */
        suspend fun onPinSuccess(sdkContext: Context, appWidgetId: Int, data: WidgetData?): Int {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(
                    "EngineCore",
                    "onPinSuccess appWidgetId=$appWidgetId data:${data?.summary()}"
                )
            }
            // Without data, falls back to the WidgetData kept in the store under
            // AppWidgetManager.INVALID_APPWIDGET_ID.
            val newData = data ?: WidgetKeys.getWidget(sdkContext, AppWidgetManager.INVALID_APPWIDGET_ID).widgetData

            // 1. zip → 复制到 widget 目录/base
            val newWidgetDir = ResFileUtil.getWidgetDir(sdkContext, appWidgetId)
            val baseModuleDir = File(newWidgetDir, "base")
            ResFileUtil.zipFilteredEntries(newData.filePath, newData.widgetZipEntryName, baseModuleDir)
            if (!baseModuleDir.exists()) {
                WeLog.error(
                    "EngineCore",
                    "onPinSuccess copyModule failed on base $appWidgetId"
                )
                return -10039
            }
            val basePath = baseModuleDir.absolutePath

            // 2. base + data zip → merge → widget 目录/core
            val modulePath = if (WidgetData.run { newData.hasContent() }) {
                val mergedModuleDir = File(newWidgetDir, "core")
                val mergedOk = ResFileUtil.mergeZipFiles(
                    mergedModuleDir, basePath, newData.dataFilePath, newData.widgetZipEntryName
                )
                // Either a false merge result or a missing core directory fails with -10039, and
                // the base copy stays on disk.
                if (!mergedOk || !mergedModuleDir.exists()) {
                    WeLog.error(
                        "EngineCore",
                        "onPinSuccess copyModule failed on core $appWidgetId"
                    )
                    return -10039
                }
                mergedModuleDir.absolutePath
            } else {
                basePath
            }

            // 3. manifest md5
            val md5 = ResFileUtil.getManifestMd5(modulePath, newData.widgetZipEntryName)
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(
                    "EngineCore",
                    "onPinSuccess manifest md5:$md5"
                )
            }

            // 4. 重定向输入数据路径
            val pair = ResFileUtil.relocateInputData(sdkContext, newData.inputs, newWidgetDir)
            val newInputData = pair.first

            // 5. 构造最终 data
            val data = WidgetData.copyWithInputs(
                newData,
                appWidgetId,
                newInputData,
                modulePath,
                md5
            )
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(
                    "EngineCore",
                    "createWidgetData onPinSuccess install data = ${data.summary()}"
                )
            }

            // 6. 更新小组件
            val resultCode = loadAndUpdateAppWidget(sdkContext, sdkContext, data, true)
            // Data is stored only after a zero result, so a failed pin leaves the widget's store
            // as it was.
            if (resultCode == 0) {
                // 7. 保存 WidgetData
                val desktopStoreEntry = WidgetKeys.getWidget(sdkContext, appWidgetId)
                desktopStoreEntry.putWidgetDataSuspend(data)
            } else {
                // 失败：清理复制出来的输入文件
                val removeInputFilePathSet = pair.second
                removeInputFilePathSet.forEach {
                    if (!it.isNullOrEmpty()) {
                        File(it).delete()
                    }
                }
            }
            return resultCode
        }

        /**
         * A provider received a broadcast: keeps the engine's services running. The tag prefixes
         * their log lines.
         */
        fun logWidgetEvent(context: Context, logTag: String) {
            // Foreground first, then background; each start catches its own exception, so a
            // failure in one does not stop the other.
            startForegroundService(context, logTag)
            startBackgroundService(context, logTag)
        }

        /** Records that the widget was just drawn, keeping its refresh interval. */
        fun refreshWidgetUpdateTime(context: Context, appWidgetId: Int) {
            val repository = CommonDataRepository.getOrCreateInstance(RenderContext(context, context))
            // Keeps the stored interval. When no config exists yet, Long.MAX_VALUE is stored as
            // the interval.
            val interval = repository.widgetConfigs[appWidgetId]?.durationMillis ?: Long.MAX_VALUE
            repository.putWidgetConfig(appWidgetId, System.currentTimeMillis(), interval)
        }

        fun startBackgroundService(context: Context, logTag: String) {
            try {
                // 启动后台服务
                val bgIntent = Intent(
                    context, WidgetBackgroundService::class.java
                )
                // startService can throw IllegalStateException on newer Android versions when
                // background starts are not allowed; the exception is logged and not rethrown.
                context.startService(bgIntent)

                WeLog.debug(
                    "EngineCore", "$logTag start WidgetBackgroundService"
                )
            } catch (e: Exception) {
                WeLog.error(
                    "EngineCore", "$logTag start WidgetBackgroundService e=" + e.message
                )
            }
        }

        fun startForegroundService(context: Context, logTag: String) {
            // 启动前台服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val intent = Intent(
                        context,
                        WidgetForegroundService::class.java
                    )
                    context.startForegroundService(intent)

                    WeLog.debug(
                        "EngineCore", "${logTag}start WidgetForegroundService"
                    )
                } catch (e: Exception) {
                    WeLog.error(
                        "EngineCore", "${logTag}start WidgetForegroundService e=" + e.message
                    )
                    StatisticsUtils.sendInteractEventNoTheme(
                        "service_start_error",
                        "WidgetForegroundService start failed in $logTag, error: " + e.message
                    )
                }
            }
        }

        /**
         * Loads or reuses the ScreenElementRoot of the widget and pushes its RemoteViews.
         */
        private fun loadAndUpdateAppWidget(sdkContext: Context?, consumerContext: Context?, widgetData: WidgetData?, priorityUpdate: Boolean): Int {
            // -10038 is returned for any null argument, before any render context is built.
            if (sdkContext == null || consumerContext == null || widgetData == null) {
                WeLog.error("EngineCore", "updateAppWidget sdkContext=null or appContext=null or widgetData=null")
                return -10038
            }
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(
                    "EngineCore", "updateAppWidget widgetData:${widgetData.summary()}"
                )
            }

            val context = RenderContext(sdkContext, consumerContext)
            val callback = createBinderDataCallback()
            // getOrCreate returns a result code and a root; a null root means loading failed, and
            // that code is returned as is.
            val loaded = ScreenElementRoot.RootRegistry.getOrCreate(context, widgetData, priorityUpdate, callback)

            val root = loaded.second
            if (root == null) {
                WeLog.error("EngineCore", "updateAppWidget ScreenElementRoot loadElements false")
                return loaded.first
            }

            // The reference count is raised while the root is in use and lowered in finally on
            // every path, including when updateAppWidgetData throws.
            root.incrementRefCount()
            try {
                // One refresh and push at a time per root: the providers that share an update
                // reuse the cached root, and interleaved refreshes push views without their images.
                return synchronized(root) { updateAppWidgetData(context, root, widgetData) }
            } finally {
                root.decrementRefCount()
            }
        }

        private fun updateAppWidgetData(context: RenderContext, root: ScreenElementRoot, widgetData: WidgetData): Int {
            try {
                // A refresh exception returns -10037 and is reported as a crash; no refresh time
                // is stored and no views are pushed.
                root.refresh()
            } catch (e: Exception) {
                WeLog.error("EngineCore", "updateAppWidget tickDataAndRemoteViews failed! " + e.message)
                StatisticsUtils.sendCrashEvent(TrackItem.fromWidget(widgetData), "EngineCore updateAppWidget failed", e)
                return -10037
            }

            // 需要整点刷新时，间隔不超过到下个整点的时间
            val interval = root.getRefreshInterval()
            // Caps the interval at the time left until the next full hour. At 14:50:30.000 millis
            // is 50*60000 + 30*1000 = 3,030,000, leaving 570,000 ms, so a 900,000 ms interval
            // becomes 570,000 and a 300,000 ms one stays.
            val effectiveInterval = if (root.hasOtherTimeFeature()) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = System.currentTimeMillis()
                val millis = (cal.get(Calendar.MINUTE) * 60_000L
                        + cal.get(Calendar.SECOND) * 1000
                        + cal.get(Calendar.MILLISECOND))
                val adjustedInterval = minOf(interval, 3600_000L - millis)
                if (WeLog.isDebugEnabled() && interval != adjustedInterval) {
                    WeLog.debug(
                        "EngineCore",
                        "updateAppWidget needFullHourRefresh save updateInterval from $interval change to $adjustedInterval"
                    )
                }
                adjustedInterval
            } else {
                interval
            }
            // 保存下次刷新时间
            val commonData = CommonDataRepository.getOrCreateInstance(context)
            // The refresh time is recorded before the views are fetched, so it is saved even when
            // getting or pushing the views fails below.
            commonData.putWidgetConfig(
                widgetData.widgetId, System.currentTimeMillis(), effectiveInterval
            )
            // remoteViews pairs a result code with the views; when the views are null that code is
            // returned without pushing anything.
            val pair = root.remoteViews
            val result = pair.second
            if (result == null) {
                WeLog.error(
                    "EngineCore", "updateAppWidget tickDataAndRemoteViews getRemoteView null"
                )
                return pair.first
            }

            WeLog.debug("EngineCore", "updateAppWidget tickDataAndRemoteViews AppWidgetManager  updateAppWidget")
            return try {
                // On success the code from remoteViews is returned, which is not forced to 0.
                AppWidgetManager.getInstance(context.sdkContext).updateAppWidget(widgetData.widgetId, result)
                pair.first
            } catch (t: Exception) {
                val exceptionMessage = t.message
                WeLog.error(
                    "EngineCore", "updateAppWidget tickDataAndRemoteViews failed! $exceptionMessage"
                )
                StatisticsUtils.sendCrashEvent(TrackItem.fromWidget(widgetData), "EngineCore updateAppWidget failed", t)
                // A message containing the maximum bitmap memory usage text maps to -10010; any
                // other exception, including one with a null message, maps to -10013.
                if (exceptionMessage != null && exceptionMessage.contains("maximum bitmap memory usage")) -10010 else -10013
            }
        }

        /**
         * Callback that refreshes the widget once its bound data has loaded.
         */
        fun createBinderDataCallback(): BinderDataCallback {
            // Takes the same reference count and root lock as loadAndUpdateAppWidget, so a
            // callback refresh cannot interleave with a provider update on the same root.
            return BinderDataCallback { root, tag, code ->
                val widgetData = root.widgetData
                val context = root.hostContext
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(
                        "EngineCore", "widgetId:" + widgetData.widgetId + " BinderDataCallback onLoadComplete:" + tag + " code:" + code
                    )
                }
                // Only code 200 acts; other codes are just logged. When sendSelfUpdateBroadcast
                // sends, the receiver of that broadcast handles the update and the root is not
                // refreshed here.
                if (code == 200) {
                    if (!sendSelfUpdateBroadcast(context.sdkContext, tag, widgetData.widgetId, widgetData.cellSize)) {
                        root.incrementRefCount()
                        try {
                            synchronized(root) { updateAppWidgetData(context, root, widgetData) }
                        } finally {
                            root.decrementRefCount()
                        }
                    }
                }
            }
        }

        /**
         * Sends the self APPWIDGET_UPDATE broadcast for the supported callback tags.
         * Returns false when no broadcast was sent.
         */
        fun sendSelfUpdateBroadcast(context: Context, callbackTag: String, appWidgetId: Int, cellSize: String): Boolean {
            // callbackTag "7"：仅在存在已记录的 widget 时发送，widgetId 使用 0
            val hasPinnedWidgets: Boolean
            val targetWidgetId: Int
            // Tag 7 targets widget id 0 and is sent only while getPinnedWidgetIds is non-empty;
            // tags 5, 6, 8 and 10 send with the caller's id; any other tag, or tag 7 with no ids,
            // returns false.
            if ("7" == callbackTag) {
                hasPinnedWidgets = getPinnedWidgetIds(context).isNotEmpty()
                targetWidgetId = 0
            } else {
                targetWidgetId = appWidgetId
                hasPinnedWidgets = false
            }

            if (!(hasPinnedWidgets || callbackTag == "8" || callbackTag == "6" || callbackTag == "5" || callbackTag == "10")) {
                WeLog.debug(
                    "EngineCore",
                    "fun0 RETURN FALSE: called with: callbackTag = [$callbackTag], appWidgetId = [$appWidgetId], cellSize = [$cellSize]"
                )
                return false
            }
            val intent = Intent("widgetengine.action.APPWIDGET_UPDATE")
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(context.packageName)
            // The single cell size is wrapped in an array so receivers read the same array extra
            // that sendSelfUpdateBroadcastForIds sends.
            intent.putExtra("cellSizes", arrayOf(cellSize))
            intent.putExtra("bindCallBackTag", callbackTag)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(targetWidgetId))
            context.sendBroadcast(intent)
            WeLog.debug("EngineCore", "$callbackTag, send self APPWIDGET_UPDATE broadcast")
            return true
        }

        /**
         * 通过ids发送自更新广播
         * @param ids appWidgetIds
         * @param cellSizes cell sizes
         */
        fun sendSelfUpdateBroadcastForIds(context: Context, callbackTag: String, ids: IntArray?, cellSizes: Array<String>): Boolean {
            // Null or empty ids return false and send nothing.
            if (ids == null || ids.isEmpty()) {
                return false
            }
            // Only tags 5, 6 and 8 send here; unlike sendSelfUpdateBroadcast, tags 7 and 10 return
            // false.
            val isSpecialErrorCallbackTag = (callbackTag == "8" || callbackTag == "6" || callbackTag == "5")
            if (!isSpecialErrorCallbackTag) {
                val refresh = ids.contentToString()
                val cellSizesContentStr = cellSizes.contentToString()
                WeLog.debug(
                    "EngineCore",
                    "fun1 RETURN FALSE: called with: callbackTag = [$callbackTag], appWidgetId = [$refresh], cellSize = [$cellSizesContentStr]"
                )
                return false
            }
            val intent = Intent("widgetengine.action.APPWIDGET_UPDATE")
            intent.setPackage(context.packageName)
            // All given ids go into one broadcast, and unlike the single-id version no
            // bindCallBackTag extra is added.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            intent.putExtra("cellSizes", cellSizes)
            context.sendBroadcast(intent)
            WeLog.debug("EngineCore", "$callbackTag, send self APPWIDGET_UPDATE broadcast")
            return true
        }
    }
}
