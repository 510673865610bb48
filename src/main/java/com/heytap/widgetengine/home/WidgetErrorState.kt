/*
 * Switches the home-screen widgets of four providers (Widget22, Widget41, Widget42, Widget44)
 * between a normal look and an error look. In the synchronous path, applyWidgetToDefaultStyle
 * lists every bound id of each provider and passes it to updateToDefaultStyle. On Android S and
 * later, updateToDefaultStyle resolves a final error state from the stored WidgetData and the
 * theme store's validity, then builds the error layout with its texts and click broadcasts; on
 * older versions it draws a simpler layout. In the suspend path, requestApplyWidgetsToDefaultStyle
 * runs on IO, writes forceDefault and errorState into the stored data of widgets whose resId
 * matches, and then sends one refresh broadcast for all of them. When updateToDefaultStyle
 * resolves to the normal state although an error was requested, it starts that suspend path on the
 * main scope to reset the stored state to 0.
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.ResString
import app.datastore.WidgetKeys
import app.display2.IntentExtraUtil
import app.display2.PkgUtil
import app.display2.WidgetUtil
import com.heytap.widgetengine.EngineCore
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import statistics.StatisticsUtils

class WidgetErrorState {

    companion object {
        /**
         * Main-dispatcher scope that lets the non-suspend updateToDefaultStyle start the suspend
         * reset pass.
         */
        private val scope = CoroutineScope(Dispatchers.Main)

        /**
         * A null context logs and returns without touching any widget. Otherwise the four
         * providers are handled in a fixed order, each inside its own try block, so an exception
         * in one provider does not stop the providers after it.
         */
        fun applyWidgetToDefaultStyle(tag: String, context: Context?, errorState: Int) {
            context ?: let {
                WeLog.warn(tag, "applyWidgetToDefaultStyle fail! context = null ")
                return
            }
            // This manager instance is handed down for the updateAppWidget calls; each provider
            // function gets its own instance to list ids.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            applyWidget22ToDefaultStyle(tag, context, appWidgetManager, errorState)
            applyWidget41ToDefaultStyle(tag, context, appWidgetManager, errorState)
            applyWidget42ToDefaultStyle(tag, context, appWidgetManager, errorState)
            applyWidget44ToDefaultStyle(tag, context, appWidgetManager, errorState)
        }

        /**
         * Renders every bound Widget22 id with cell size "w2_h2" and a tag prefixed "PkgUtil_". An
         * exception while listing ids or updating one id is logged and reported, and the remaining
         * ids of this provider are skipped.
         */
        private fun applyWidget22ToDefaultStyle(
            baseTag: String,
            context: Context,
            appWidgetManager: AppWidgetManager,
            errorState: Int
        ) {
            val cellSize = "w2_h2"
            val tag = "PkgUtil_$baseTag"
            val provider = ComponentName(context, Widget22::class.java)
            try {
                val manager = AppWidgetManager.getInstance(context)
                val widgetIds = manager.getAppWidgetIds(provider)
                // getAppWidgetIds is a platform call, so the safe call treats a null array as "no
                // widgets".
                widgetIds?.forEach { id ->
                    updateToDefaultStyle(tag, context, appWidgetManager, id, cellSize, errorState)
                }
            } catch (e: Exception) {
                WeLog.warn(tag, "applyWidget22ToDefaultStyle catch e = $e")
                StatisticsUtils.sendCrashEventNoTheme(
                    "$tag applyWidget22ToDefaultStyle failed",
                    e
                )
            }
        }

        /**
         * Same flow as the 2x2 function, but for the Widget41 provider with cell size "w4_h1",
         * which also changes the texts and root click chosen in updateToDefaultStyle.
         */
        private fun applyWidget41ToDefaultStyle(
            baseTag: String,
            context: Context,
            appWidgetManager: AppWidgetManager,
            errorState: Int
        ) {
            val cellSize = "w4_h1"
            val tag = "PkgUtil_$baseTag"
            val provider = ComponentName(context, Widget41::class.java)
            try {
                val manager = AppWidgetManager.getInstance(context)
                val widgetIds = manager.getAppWidgetIds(provider)
                widgetIds?.forEach { id ->
                    updateToDefaultStyle(tag, context, appWidgetManager, id, cellSize, errorState)
                }
            } catch (e: Exception) {
                WeLog.warn(tag, "applyWidget41ToDefaultStyle catch e = $e")
                StatisticsUtils.sendCrashEventNoTheme(
                    "$tag applyWidget41ToDefaultStyle failed",
                    e
                )
            }
        }

        /**
         * Same flow as the 2x2 function, but for the Widget42 provider with cell size "w4_h2".
         */
        private fun applyWidget42ToDefaultStyle(
            baseTag: String,
            context: Context,
            appWidgetManager: AppWidgetManager,
            errorState: Int
        ) {
            val cellSize = "w4_h2"
            val tag = "PkgUtil_$baseTag"
            val provider = ComponentName(context, Widget42::class.java)
            try {
                val manager = AppWidgetManager.getInstance(context)
                val widgetIds = manager.getAppWidgetIds(provider)
                widgetIds?.forEach { id ->
                    updateToDefaultStyle(tag, context, appWidgetManager, id, cellSize, errorState)
                }
            } catch (e: Exception) {
                WeLog.warn(tag, "applyWidget42ToDefaultStyle catch e = $e")
                StatisticsUtils.sendCrashEventNoTheme(
                    "$tag applyWidget42ToDefaultStyle failed",
                    e
                )
            }
        }

        /**
         * Same flow as the 2x2 function, but for the Widget44 provider with cell size "w4_h4".
         */
        private fun applyWidget44ToDefaultStyle(
            baseTag: String,
            context: Context,
            appWidgetManager: AppWidgetManager,
            errorState: Int
        ) {
            val cellSize = "w4_h4"
            val tag = "PkgUtil_$baseTag"
            val provider = ComponentName(context, Widget44::class.java)
            try {
                val manager = AppWidgetManager.getInstance(context)
                val widgetIds = manager.getAppWidgetIds(provider)
                widgetIds?.forEach { id ->
                    updateToDefaultStyle(tag, context, appWidgetManager, id, cellSize, errorState)
                }
            } catch (e: Exception) {
                WeLog.warn(tag, "applyWidget44ToDefaultStyle catch e = $e")
                StatisticsUtils.sendCrashEventNoTheme(
                    "$tag applyWidget44ToDefaultStyle failed",
                    e
                )
            }
        }

        /**
         * Maps a cell-size string to the inner layout resource that both render paths add to the
         * content container.
         */
        private fun getLayoutIdForCellSize(cellSize: String): Int {
            return WidgetUtil.getCellSizeResId(cellSize)
        }

        /**
         * Persists an error state for one widget id. It returns false only for a null context or
         * an exception. An id without a stored record returns true without writing anything.
         */
        private suspend fun requestApplyWidgetDataToChangeState(
            tag: String,
            context: Context?,
            widgetId: Int,
            errorState: Int
        ): Boolean {
            context ?: return false
            return try {
                if (WidgetKeys.hasWidget(context, widgetId)) {
                    val widgetData = WidgetKeys.getWidget(context, widgetId)
                    val data = widgetData.widgetData
                    // forceDefault becomes a 0/1 flag: errorState 0 gives 0, and any other value,
                    // for example 4 or -1, gives 1.
                    data.forceDefault = if (errorState == 0) 0 else 1
                    data.errorState = errorState
                    // Suspending write of the changed data back into the store. Without it, the
                    // two assignments above stay in memory only.
                    widgetData.putWidgetDataSuspend(data)
                }
                true
            } catch (e: Exception) {
                WeLog.warn(
                    tag, "requestApplyWidgetToDefaultStyle fail ,  widgetId = $widgetId" +
                            " , e = $e"
                )
                StatisticsUtils.sendCrashEventNoTheme(
                    "$tag requestApplyWidgetToDefaultStyle failed! widgetId: $widgetId",
                    e
                )
                false
            }
        }

        /**
         * Marks every stored widget whose resId appears in resIdList with the given state, then
         * asks the engine to redraw exactly those widgets.
         */
        private suspend fun requestApplyWidgetsToDefaultStyle(
            baseTag: String,
            context: Context?,
            resIdList: List<String>,
            errorState: Int
        ) {
            val tag = "PkgUtil_$baseTag"
            context ?: let {
                WeLog.warn(tag, "requestApplyWidgetToDefaultStyle fail ,null == context")
                return
            }
            // Every lookup, the writes and the final broadcast all run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                // The set holds (widgetId, cellSize) pairs, so each widget is queued once, even
                // when resIdList matches it more than once.
                val broadcastWidgets = HashSet<Pair<Int, String>>()
                val widgetClasses = arrayOf(
                    Widget22::class.java,
                    Widget41::class.java,
                    Widget42::class.java,
                    Widget44::class.java
                )

                try {
                    for (clazz in widgetClasses) {
                        val component = ComponentName(context, clazz)
                        // Cell sizes follow the same provider-to-size mapping as the applyWidget
                        // functions. The else branch stands for Widget44.
                        val cellSize = when (clazz) {
                            Widget22::class.java -> "w2_h2"
                            Widget41::class.java -> "w4_h1"
                            Widget42::class.java -> "w4_h2"
                            else -> "w4_h4" // Widget44
                        }
                        // When the id array is null, the provider is skipped.
                        val widgetIds =
                            AppWidgetManager.getInstance(context).getAppWidgetIds(component)
                                ?: continue

                        for (widgetId in widgetIds) {
                            val hasWidget = WidgetKeys.hasWidget(context, widgetId)
                            // Ids without stored data have no resId to compare, so they are
                            // skipped.
                            if (!hasWidget) {
                                continue
                            }
                            val widgetData = WidgetKeys.getWidget(context, widgetId)
                            val resId = widgetData.widgetData.resId
                            // Every list entry is compared. For example, with the list ["a", "a"]
                            // and widget 7 whose resId is "a", the state is written twice but only
                            // one pair (7, "w2_h2") is queued.
                            resIdList.forEach { item ->
                                if (item == resId) {
                                    val itemResult = requestApplyWidgetDataToChangeState(
                                        tag, context, widgetId, errorState
                                    )
                                    // The pair is queued whatever itemResult is, so a widget whose
                                    // write failed is still included in the refresh broadcast.
                                    broadcastWidgets.add(Pair(widgetId, cellSize))
                                    WeLog.warn(
                                        tag, "requestApplyWidgetToDefaultStyle " +
                                                "widgetId = $widgetId , resId = $resId " +
                                                ", itemResult = $itemResult"
                                    )
                                }
                            }
                        }
                    }
                    // One broadcast covers all matched widgets and is sent only if something
                    // matched. Both arrays come from the same pass over the set, so index i in
                    // each refers to the same widget.
                    if (broadcastWidgets.isNotEmpty()) {
                        val widgetIds = broadcastWidgets.map { it.first }.toIntArray()
                        val cellSizes = broadcastWidgets.map { it.second }.toTypedArray()
                        EngineCore.sendSelfUpdateBroadcastForIds(
                            context, "8", widgetIds, cellSizes
                        )
                    }
                } catch (e: Exception) {
                    // Any exception here stops the remaining providers and skips the broadcast,
                    // even for widgets already written.
                    WeLog.warn("WidgetUtil", "requestApplyWidgetToDefaultStyle catch e = $e")
                    StatisticsUtils.sendCrashEventNoTheme(
                        "$tag requestApplyWidgetToDefaultStyle failed",
                        e
                    )
                }
            }
        }

        /**
         * 更新为默认样式
         * @param tag 日志tag
         * @param context [Context]
         * @param appWidgetId widget的id
         * @param cellSize widget的size
         */
        private fun updateWidgetToDefaultStyle(
            tag: String,
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            cellSize: String
        ) {

            //获取widget对应的布局id
            val layoutId = getLayoutIdForCellSize(cellSize)
            // Outer error layout; its content container is emptied and then given only the
            // size-specific layout.
            val views = RemoteViews(
                context.packageName,
                LayoutIds.errorStateLayout
            )
            views.removeAllViews(IdRes.contentContainer)
            views.addView(IdRes.contentContainer, RemoteViews(context.packageName, layoutId))

            //设置点击的PendingIntent
            val pendingIntent = IntentExtraUtil.createThemePendingIntent(context, appWidgetId)
            // On this pre-S path no texts are set. Tapping anywhere on the root fires the
            // PendingIntent built by createThemePendingIntent for this id.
            views.setOnClickPendingIntent(IdRes.rootLayout, pendingIntent)

            // The engine's update time for this id is refreshed before the views are pushed.
            EngineCore.refreshWidgetUpdateTime(context, appWidgetId)

            // 更新widget
            WeLog.warn(tag, "updateWidgetToDefaultStyle appWidgetId = $appWidgetId")
            // A full update that replaces whatever RemoteViews the id showed before.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * 应用状态切换
         * @param tag 日志tag
         * @param context [Context]
         * @param resIdList 关联的资源id列表
         * @param errorState 出错类型,不同的出错类型对应不同的视图
         */
        suspend fun requestApplyWidgetsToDefaultStyleWithState(
            tag: String,
            context: Context?,
            resIdList: List<String>,
            errorState: Int
        ) {
            // Passes the caller's errorState through unchanged.
            requestApplyWidgetsToDefaultStyle(tag, context, resIdList, errorState)
        }

        suspend fun requestApplyWidgetsToDefaultStyleDefault(
            tag: String,
            context: Context?,
            resIdList: List<String>
        ) {
            // State 0 resets both stored fields: forceDefault and errorState become 0.
            requestApplyWidgetsToDefaultStyle(tag, context, resIdList, 0)
        }

        /**
         * 错误类型转换
         */
        fun mapStyleType(errorStyle: Int): Int {
            // Only 1 and 2 are mapped (1 stays 1, 2 becomes 6). Every other input, including 0,
            // returns -1.
            return when (errorStyle) {
                1 -> 1
                2 -> 6
                else -> -1
            }
        }

        fun updateToDefaultStyle(
            tag: String,
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            cellSize: String,
            errorState: Int
        ) {
            // Below Android S, stored data and the error state are ignored and only the simple
            // layout is drawn.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                updateWidgetToDefaultStyle(tag, context, appWidgetManager, appWidgetId, cellSize)
                return
            }
            var finalErrorState = errorState
            var widgetData: WidgetData? = null
            // A stored record is read once and reused both to resolve the state and to fill the
            // click broadcasts. Without a record, resolveErrorState usually gives 1 if the theme
            // store is invalid, or 5 if it is valid.
            if (WidgetKeys.hasWidget(context, appWidgetId)) {
                widgetData =
                    WidgetKeys.getWidget(context, appWidgetId).widgetData
                finalErrorState = resolveErrorStateFromData(context, widgetData, errorState)
            } else {
                finalErrorState = resolveErrorState(context, appWidgetId, errorState)
            }
            WeLog.debug(
                "WidgetErrorState",
                "updateToDefaultStyle() called with: tag = $tag, appWidgetId = $appWidgetId, " +
                        "cellSize = $cellSize, errorState = $errorState, " +
                        "finalErrorState = $finalErrorState, widgetData = $widgetData"
            )
            //正常状态不更新widget视图
            if (finalErrorState == 0) {
                // Example: errorState 4 is requested, the theme store is valid and the stored
                // errorState is 1, so the final state is 0. Because 4 is nonzero and resId is
                // present, a coroutine resets every widget sharing that resId to 0 and broadcasts
                // a refresh. The current view is left as it is.
                if (errorState != 0 && null != widgetData?.resId) {
                    scope.launch {
                        requestApplyWidgetsToDefaultStyleDefault(
                            tag,
                            context,
                            arrayListOf(widgetData.resId)
                        )
                    }
                }
                return
            }

            //获取widget对应的布局id
            val layoutId = getLayoutIdForCellSize(cellSize)

            val views = RemoteViews(
                context.packageName,
                LayoutIds.errorStateLayout
            )
            views.removeAllViews(IdRes.contentContainer)
            views.addView(IdRes.contentContainer, RemoteViews(context.packageName, layoutId))

            //重新设置
            var descCenter = ""
            var descBottom = ""
            // pkgName stays "2" except for states 6 and 7. Both click broadcasts receive it.
            var pkgName = "2"
            // Only state 4 clears this flag. Only the bottom-text broadcast uses it; the
            // whole-widget broadcast always passes false.
            var actionEnabled = true

            // 使用 when 表达式来确定要显示的文字
            var textCenter = when (finalErrorState) {
                // The center text depends on whether PkgUtil reports the named package as
                // installed. The bottom text is the same in both cases.
                1 -> {
                    val text = if (PkgUtil.isPackageInstalled(context, "com.heytap.themestore")) {
                        context.getString(ResString.errorStateThemestoreUpdate)
                    } else {
                        context.getString(ResString.errorStateThemestoreUninstall)
                    }
                    descBottom = context.getString(ResString.errorStateThemestoreReinstall)
                    text
                }
                4 -> {
                    val text = context.getString(ResString.errorStateLoadFail)
                    descBottom = context.getString(ResString.errorStateLoadFailAction)
                    actionEnabled = false
                    text
                }
                // States 6 and 7 share their texts. They are also the only states that pass true
                // as the flag after cellSize in the bottom broadcast.
                6, 7 -> {
                    val text = context.getString(ResString.errorStateExpired)
                    descBottom = context.getString(ResString.errorStateExpiredAction)
                    pkgName = "1"
                    text
                }
                else -> {
                    // The else branch covers state 5 and any other value that is not 1, 4, 6 or 7.
                    // On "w4_h1" only the center text is set, so descCenter and descBottom stay
                    // empty.
                    if (cellSize == "w4_h1") {
                        context.getString(ResString.errorStateGotoThemestoreAdd)
                    } else {
                        val text = context.getString(ResString.errorStateGotoThemestore)
                        descCenter = context.getString(ResString.errorStateReAddWidget)
                        descBottom = context.getString(ResString.errorStateGotoThemestoreAction)
                        text
                    }
                }
            }
            views.setTextViewText(IdRes.textCenter, textCenter)
            // Only the non-4x1 branch of the else case fills descCenter. Every other state hides
            // that view.
            if (descCenter.isEmpty()) {
                views.setViewVisibility(IdRes.descCenter, View.GONE)
            } else {
                views.setViewVisibility(IdRes.descCenter, View.VISIBLE)
                views.setTextViewText(IdRes.descCenter, descCenter)
            }
            // descBottom is always set, even when empty, so the 4x1 default case shows a blank
            // bottom text instead of hiding it.
            views.setTextViewText(IdRes.descBottom, descBottom)

            //点击底部
            val intentGoto = IntentExtraUtil.createWidgetUpdateBroadcast(
                context, appWidgetId, actionEnabled, cellSize,
                (finalErrorState == 6
                        || finalErrorState == 7),
                widgetData?.resId,
                widgetData?.resTypeName,
                widgetData?.imgId,
                pkgName,
                (widgetData?.let {
                    it.isEditable
                }) ?: false
            )

            // 点击整体
            val intentGotoWallpaper = IntentExtraUtil.createWidgetUpdateBroadcast(
                context, appWidgetId, false, cellSize,
                false,
                widgetData?.resId,
                widgetData?.resTypeName,
                widgetData?.imgId,
                pkgName,
                (widgetData?.let {
                    it.isEditable
                }) ?: false
            )
            // Without stored data, the resource fields in both broadcasts are null and the
            // editable flag falls back to false.
            views.setOnClickPendingIntent(IdRes.descBottom, intentGoto)
            // A 4x1 widget fires the bottom-text broadcast from anywhere on the widget. The other
            // sizes use the whole-widget broadcast, which has the action flag and the expired flag
            // both false.
            views.setOnClickPendingIntent(
                IdRes.rootLayout,
                if (cellSize == "w4_h1") intentGoto else intentGotoWallpaper
            )

            // The update time is refreshed before the views are pushed, the same as in the pre-S
            // path.
            EngineCore.refreshWidgetUpdateTime(context, appWidgetId)

            // 更新widget
            WeLog.warn(
                tag,
                "updateWidgetToDefaultStyle appWidgetId = $appWidgetId, " +
                        "errorState = $errorState"
            )
            // A full update that replaces the id's previous views with the error layout.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Looks up the theme store's validity and whether a stored record exists, then applies
         * computeErrorState.
         */
        fun resolveErrorState(context: Context, appWidgetId: Int, errorState: Int): Int {
            val themeValid = PkgUtil.isThemeStoreValid(context)
            val hasWidget = WidgetKeys.hasWidget(context, appWidgetId)
            return computeErrorState(context, appWidgetId, themeValid, hasWidget, errorState)
        }

        /**
         * Decision table: an invalid theme store gives 1 and overrides everything. With a valid
         * store and a stored record, a stored 0 gives the requested state, a stored 1 or 5 gives
         * 0, and any other stored value is returned as is. With no record, the result is 5.
         * Example: valid store, stored 6, requested 4 gives 6.
         */
        fun computeErrorState(
            context: Context, appWidgetId: Int,
            themeValid: Boolean, hasWidget: Boolean, errorState: Int
        ): Int {
            var finalErrorState = errorState
            if (!themeValid) {
                finalErrorState = 1
            } else {
                if (hasWidget) {
                    val widgetData =
                        WidgetKeys.getWidget(context, appWidgetId).widgetData
                    finalErrorState = when (widgetData.errorState) {
                        0 -> errorState
                        // With a valid theme store, a stored 1 or 5 resolves to normal, so
                        // updateToDefaultStyle draws nothing and may start the reset pass.
                        1, 5 -> 0
                        else -> widgetData.errorState
                    }
                } else {
                    //无法在数据库获得widgetid
                    finalErrorState = 5
                }
            }
            return finalErrorState
        }

        /**
         * hasWidget is passed as true because the caller has already loaded the record, so the 5
         * result cannot come from this path.
         */
        fun resolveErrorStateFromData(
            context: Context,
            widgetData: WidgetData, errorState: Int
        ): Int {
            val themeValid = PkgUtil.isThemeStoreValid(context)
            return computeErrorStateFromData(widgetData, themeValid, true, errorState)
        }

        /**
         * Uses the same table as computeErrorState but on data already in hand. When hasWidget is
         * false, it returns 5 without reading widgetData.
         */
        fun computeErrorStateFromData(
            widgetData: WidgetData, themeValid: Boolean,
            hasWidget: Boolean, errorState: Int
        ): Int {
            var finalErrorState = errorState
            if (!themeValid) {
                finalErrorState = 1
            } else {
                if (hasWidget) {
                    finalErrorState = when (widgetData.errorState) {
                        0 -> errorState
                        1, 5 -> 0
                        else -> widgetData.errorState
                    }
                } else {
                    //无法在数据库获得widgetid
                    finalErrorState = 5
                }
            }
            return finalErrorState
        }
    }
}
