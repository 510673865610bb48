/*
 * Serves calendar event instances from now until an end time, after checking READ_CALENDAR. query
 * ignores its arguments and calls queryScheduleEvents, which picks a source URI and hands a time
 * window, projection, selection and sort order to queryInstances. Without an event type it tries
 * the vendor instances URI first and falls back to CalendarContract.Instances when that gives
 * nothing; with a type it queries only the vendor URI, filtered by it. The cursor, which may be
 * null, is returned without being closed.
 */
package app.calendar.provider

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import provider2.ContextHolder
import provider2.QueryResult

/**
 * 日程数据来源
 */
class ScheduleProvider(context: Context) : ContextHolder(context) {
    companion object {
        /**
         * Base URI for the vendor instances query; queryInstances appends the begin and end times
         * to it as path segments.
         */
        private val vendorCalendarContentUri: Uri =
            Uri.parse("content://calendar.example/instances/when")
    }

    /**
     * 查询日程数据
     */
    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {

        return queryScheduleEvents()
    }

    /**
     * Lint's Recycle check is suppressed because the cursor is returned open for the caller to own
     * and close.
     */
    @SuppressLint("Recycle")
    private fun queryInstances(
        context: Context,
        uri: Uri,
        beginInclusiveMs: Long,
        endInclusiveMs: Long,
        projection: Array<out String>?,
        selection: String,
        sortOrder: String?
    ): Cursor? {
        val uriBuilder = uri.buildUpon()
        // Each millisecond bound is added as a path segment, so a window of 1000 to 2000 turns the
        // URI into one ending in /when/1000/2000.
        ContentUris.appendId(uriBuilder, beginInclusiveMs)
        ContentUris.appendId(uriBuilder, endInclusiveMs)

        // Every caller's filter is narrowed to visible rows by joining this clause with and.
        val visibleSelection = "$selection and visible = 1"

        // Selection args are null, so every value the filter needs must already be written into
        // the selection string.
        return context.contentResolver.query(uriBuilder.build(), projection, visibleSelection, null, sortOrder)

    }

    private fun queryScheduleEvents(): QueryResult {

        // Without the permission no query is attempted; the result names the missing permission.
        val hasScheduleReadPermission = DataProviderUtils.hasPermission(context, "android.permission.READ_CALENDAR")
        if (!hasScheduleReadPermission) {
            return QueryResult.noPermission("android.permission.READ_CALENDAR")
        }


        val vendorCalendarContentUri =
            Companion.vendorCalendarContentUri
        val calendarContentUri = CalendarContract.Instances.CONTENT_URI

        var cursor: Cursor? = null

        // 如果传入且可转换为 Int 类型即为筛选类型
        val eventType = vendorCalendarContentUri.getQueryParameter("event_type")?.toIntOrNull()

        // The same seven columns are requested on every path, whichever source answers.
        val initialProjection = arrayOf(
            "title",
            "description",
            "eventLocation",
            "dtstart",
            "eventTimezone",
            "dtend",
            "eventEndTimezone"
        )

        val times = System.currentTimeMillis()
        // The end bound comes from the end_time_mills parameter when it is present and numeric;
        // otherwise it is now plus 86,400,000 ms, so a start of 1,000 gives 86,401,000.
        val endMills = vendorCalendarContentUri.getQueryParameter("end_time_mills")?.let {
            // 结束时间，毫秒为单位；缺省为一天之后
            it.toLongOrNull()
        } ?: (times + 24 * 60 * 60 * 1000)

        if (eventType == null) {
            // 先查厂商日历
            cursor =
                queryInstances(
                    context,
                    vendorCalendarContentUri,
                    times, endMills,
                    initialProjection, "deleted != 1", " dtstart asc"
                )

            // A null or empty vendor cursor counts as no data; an empty one is closed before the
            // platform query replaces it.
            if (cursor == null || cursor.count <= 0) {
                DataSdkLog.debug("ScheduleDataProvider","queryScheduleProvider: query android calendar")
                cursor?.close()
                cursor = queryInstances(
                    context,
                    calendarContentUri,
                    times,endMills,
                    initialProjection,"deleted != 1",
                    " dtstart asc"
                )
            } else {
                DataSdkLog.debug("ScheduleDataProvider","queryScheduleProvider: query vendor calendar")
            }

        } else {
            // 直接查厂商日历
            DataSdkLog.debug("ScheduleDataProvider","queryScheduleProvider: query vendor calendar, targetType=$eventType")
            val allowType = eventType

            // The parsed integer type is written straight into the selection and compared against
            // hasExtendedProperties.
            val selection = "deleted != 1 and hasExtendedProperties == $allowType "

            cursor = queryInstances(
                context,
                vendorCalendarContentUri,
                times,endMills  ,
                initialProjection, selection,
                " dtstart asc"
            )
        }

        DataSdkLog.debug("ScheduleDataProvider","cursor: $cursor")
        // The cursor from whichever branch ran is wrapped as is, even when it is null or empty.
        return QueryResult.fromCursor(cursor)
    }

}
