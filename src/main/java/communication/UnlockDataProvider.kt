/*
 * Reads the integer secure setting "kgd_unlock_count" and returns it as a one-row cursor with
 * column total_unlock_times, or a failure result when it is negative.
 */
package communication

import android.content.Context
import android.database.MatrixCursor
import android.provider.Settings
import app.dataprovider.DataSdkLog
import provider2.ContextHolder
import provider2.QueryResult

class UnlockDataProvider(context: Context): ContextHolder(context) {

    override fun query(projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): QueryResult {
        // Defaults to -1 when the setting is absent, so any negative value is treated as empty.
        val unlockCount = Settings.Secure.getInt(context.contentResolver, "kgd_unlock_count", -1)
        DataSdkLog.debug("UnlockDataProvider", "query unlockCount=$unlockCount")
        return if (unlockCount < 0) {
            QueryResult.failure("unlock count is empty!")
        } else {
            val matrixCursor = MatrixCursor(arrayOf("total_unlock_times"), 1)
            matrixCursor.addRow(arrayOf<Any?>(unlockCount))
            QueryResult.fromCursor(matrixCursor)
        }
    }

}
