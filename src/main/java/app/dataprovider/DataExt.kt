/*
 * Resolves an application context, reads a cursor column with a fallback, copies cursor rows into
 * an in-memory cursor under renamed columns, and resumes a coroutine continuation only while its
 * job is active. mapColumns consumes and closes its input cursor, then returns a new MatrixCursor
 * or null.
 */
package app.dataprovider

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive

/**
 * An Application is returned as is; otherwise its applicationContext is used, falling back to the
 * receiver itself when that is null.
 */
fun Context.toApplicationContext(): Context {
    return if (this is Application) {
        this
    } else {
        applicationContext ?: this
    }
}

/**
 * 获取指定名称的字符串
 *
 * @param name         字段名称
 * @param defaultValue 默认值
 * @return 字段名不存在返回默认值，否则返回字段值
 */
fun Cursor.getStringOrDefault(name: String, defaultValue: String? = null): String? {
    // The default applies only when the column is absent; an existing column is read with
    // getString whatever its value.
    val index = getColumnIndex(name)
    return if (index < 0) defaultValue else getString(index)
}

/**
 * The map goes from output column name to source column name, and each source row becomes one
 * output row. An output column with no map entry gets null; the transformer, when given, sees the
 * source column name and the value read, and its result is stored.
 */
fun Cursor?.mapColumns(
    map: Map<String, String>,
    projection: Array<out String>? = null,
    transformer: ((Cursor, String, value: Any?) -> Any?)? = null
): Cursor? = this?.use { cursor ->
    if (!cursor.moveToFirst()) {
        // A null receiver or a cursor with no rows gives null, and use still closes the cursor on
        // this early return.
        return null
    }
    // Without a projection, every map key becomes an output column, in the map's iteration order.
    val targetColumns = projection ?: map.keys.toTypedArray()
    if (DataSdkLog.isEnabled()) {
        DataSdkLog.debug(
            "CursorExt",
            "mapColumns columns=${targetColumns.contentToString()} " +
                    "projection=${projection.contentToString()} " +
                    "cursorColumns=${cursor.columnNames.contentToString()}"
        )
    }
    val matrixCursor = MatrixCursor(targetColumns, 1)
    do {
        val values = ArrayList<Any?>(targetColumns.size)
        targetColumns.forEach outside@{ targetColumn ->
            val sourceColumn = map[targetColumn]
            val value = sourceColumn?.let {
                val index = cursor.getColumnIndex(sourceColumn)
                if (index < 0) {
                    null
                } else {
                    // Values keep their storage class: Long, Double, String or ByteArray;
                    // FIELD_TYPE_NULL falls to the else branch and yields null.
                    when (cursor.getType(index)) {
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                        Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                        else -> null
                    }
                }.let { sourceValue ->
                    if (transformer != null) {
                        transformer.invoke(cursor, sourceColumn, sourceValue)
                    } else {
                        sourceValue
                    }
                }
            }
            values.add(value)
        }
        matrixCursor.addRow(values)
    } while (cursor.moveToNext())
    return matrixCursor
}

/**
 * Resumes only while the context's Job is active, and a context without a Job counts as active. An
 * IllegalStateException, such as one from a second resume, is logged instead of thrown.
 */
internal fun <T> Continuation<T>.safeResume(value: T) {
    try {
        if (context.isActive) {
            resume(value)
        }
    } catch (e: IllegalStateException) {
        DataSdkLog.error("ContinuationExt", "safeResume failed! e=${e.message}")
    }
}
