package communication

import android.Manifest
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.SelectionParser
import provider2.ContextHolder
import provider2.QueryResult

/**
 * What the user hasn't seen yet: "missed_type = 11" missed calls, 12 unread SMS, 13 unread MMS,
 * as one "missed_count" row.
 */
class CommunicationDataProvider(context: Context) : ContextHolder(context) {
    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {
        @Suppress("UNCHECKED_CAST")
        val args = selectionArgs as Array<String>?
        val type = SelectionParser(selection, args).getCondition("missed_type")
        val (uri, permission, where) = when (type) {
            "11" -> Triple(CallLog.Calls.CONTENT_URI, Manifest.permission.READ_CALL_LOG,
                "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.NEW} = ?")
            "12" -> Triple(Uri.parse("content://sms/inbox"), Manifest.permission.READ_SMS, "read = ?")
            "13" -> Triple(Uri.parse("content://mms/inbox"), Manifest.permission.READ_SMS, "read = ?")
            else -> return QueryResult.invalidSelection(selection, args)
        }
        val whereArgs = if (type == "11") arrayOf(CallLog.Calls.MISSED_TYPE.toString(), "1") else arrayOf("0")
        if (!DataProviderUtils.hasPermission(context, permission)) {
            return QueryResult.noPermission(permission)
        }
        val count = try {
            context.contentResolver.query(uri, arrayOf("_id"), where, whereArgs, null)?.use { it.count } ?: 0
        } catch (e: Exception) {
            DataSdkLog.error("CommunicationDataProvider", "query $uri failed! ${e.message}")
            return QueryResult.failure("query failed! ${e.message}")
        }
        val cursor = MatrixCursor(arrayOf("missed_count"), 1)
        cursor.addRow(arrayOf(count))
        return QueryResult.fromCursor(cursor)
    }
}
