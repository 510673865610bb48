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
        val dayStart = TimeUtils.todayStartMillis()
        val buckets = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, dayStart, System.currentTimeMillis())
        // Daily buckets need not start at midnight: keep the current one, drop earlier ones that ran past it.
        val current = buckets.maxOfOrNull { it.firstTimeStamp } ?: 0L
        val stats = buckets
            .filter { (it.firstTimeStamp >= dayStart || it.firstTimeStamp == current) && it.totalTimeInForeground > 0 }
            .groupBy { it.packageName }
            .map { (pkg, rows) -> pkg to rows.sumOf { it.totalTimeInForeground } }
            .sortedByDescending { it.second }
        val cursor = MatrixCursor(arrayOf("package_name", "foreground_time"), stats.size)
        stats.forEach { cursor.addRow(arrayOf(it.first, it.second)) }
        return QueryResult.fromCursor(cursor)
    }
}
