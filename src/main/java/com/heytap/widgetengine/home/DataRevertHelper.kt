package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.heytap.widgetengine.util.WeLog

/**
 * The theme store no longer backs the widget engine (reason 1: it declares no widget support;
 * 2: the resources expired): every placed widget shows the matching error state instead of its
 * theme widget.
 */
object DataRevertHelper {
    fun notifyWidgetEngineRevert(tag: String, context: Context, reason: Int) {
        val errorState = WidgetErrorState.mapStyleType(reason)
        WeLog.warn(tag, "notifyWidgetEngineRevert reason=$reason errorState=$errorState")
        val manager = AppWidgetManager.getInstance(context)
        val providers = listOf(
            Widget22::class.java to "w2_h2",
            Widget41::class.java to "w4_h1",
            Widget42::class.java to "w4_h2",
            Widget44::class.java to "w4_h4",
        )
        for ((provider, cellSize) in providers) {
            manager.getAppWidgetIds(ComponentName(context, provider))?.forEach { appWidgetId ->
                WidgetErrorState.updateToDefaultStyle(tag, context, manager, appWidgetId, cellSize, errorState)
            }
        }
    }
}
