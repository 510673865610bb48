/*
 * Refreshes this root, runs an optional final operation followed by a second refresh, then sends
 * the resulting remote views to the AppWidgetManager, all while holding the root's lock.
 */
package app.widget4

import android.appwidget.AppWidgetManager
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog
import statistics.StatisticsUtils

/**
 * 小组件更新
 */
fun ScreenElementRoot.updateWidget(lastOperation: Runnable?): Unit = synchronized(this) {
    val TAG: String = "ScreenElementRoot"

    // The count is raised before any work and lowered in finally, so it stays balanced even when
    // refresh or lastOperation throws.
    incrementRefCount();
    try {
        refresh();
        if (lastOperation != null) {
            lastOperation.run();
            refresh();
        }
        val pair = remoteViews
        // Only the pair's second element is sent. When it is null, nothing is pushed and a warning
        // is logged.
        if (pair.second != null) {
            val appWidgetManager = AppWidgetManager.getInstance(hostContext.context)
            appWidgetManager.updateAppWidget(widgetData.widgetId, pair.second)
        } else {
            WeLog.warn(TAG, "updateAppWidget remoteViews is null!");
        }

    } catch (e: Exception) {
        // Exceptions are logged and reported, not rethrown.
        WeLog.error(TAG, "updateAppWidget error! " + e.message);
        StatisticsUtils.sendCrashEventNoTheme(TAG + " updateAppWidget failed", e);
    } finally {
        decrementRefCount();
    }
}
