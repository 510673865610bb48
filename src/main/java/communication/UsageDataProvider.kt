package communication

import android.Manifest
import android.app.usage.UsageStatsManager
import android.content.Context
import android.database.MatrixCursor
import app.dataprovider.DataProviderUtils
import app.dataprovider.TimeUtils
import provider2.ContextHolder
import provider2.QueryResult

/** Today's time in the foreground per app ("package_name", "foreground_time" ms), longest first. */
class UsageDataProvider(context: Context) : ContextHolder(context) {
    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {
        if (!DataProviderUtils.hasUsageStatsPermission(context)) {
            return QueryResult.noPermission(Manifest.permission.PACKAGE_USAGE_STATS)
        }
        val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return QueryResult.failure("no usage stats service")
        val stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, TimeUtils.todayStartMillis(), System.currentTimeMillis())
            .filter { it.totalTimeInForeground > 0 }
            .sortedByDescending { it.totalTimeInForeground }
        val cursor = MatrixCursor(arrayOf("package_name", "foreground_time"), stats.size)
        stats.forEach { cursor.addRow(arrayOf(it.packageName, it.totalTimeInForeground)) }
        return QueryResult.fromCursor(cursor)
    }
}
