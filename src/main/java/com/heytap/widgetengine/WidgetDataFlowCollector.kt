/*
 * Converts each Preferences snapshot into one WidgetData and passes it downstream. Every field is
 * read from a fixed theme.widgetengine key, with a default when the key is absent, so a partial or
 * empty store still yields a complete object. Numeric ids and types are stored as doubles and
 * truncated to Int here. Two JSON-string fields are parsed inside runCatching, so malformed text
 * is absorbed instead of failing the flow.
 */
package com.heytap.widgetengine

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.datastore.parseInputs
import app.datastore.jsonToMutableWidgetList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class WidgetDataFlowCollector(
    private val collector: FlowCollector<WidgetData>,
    private val scope: CoroutineScope,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val widgetZipEntryName = value[stringPreferencesKey("theme.widgetengine.widgetZipEntryName")] ?: ""
        // Stored as a double; toInt truncates toward zero, so 12.9 becomes 12, and a missing key
        // gives 0.
        val widgetId = value[doublePreferencesKey("theme.widgetengine.widgetId")]?.toInt() ?: 0
        val filePath = value[stringPreferencesKey("theme.widgetengine.filePath")] ?: ""
        val resIdStr = value[stringPreferencesKey("theme.widgetengine.res_id")] ?: ""
        // A missing resource type becomes -1, not the 0 used by the other numeric fields.
        val resType = value[doublePreferencesKey("theme.widgetengine.res_type")]?.toInt() ?: -1
        val resTypeName = value[stringPreferencesKey("theme.widgetengine.res_type_name")] ?: ""
        val resUuid = value[stringPreferencesKey("theme.widgetengine.res_uuid")] ?: ""
        val resForceDefault = value[doublePreferencesKey("theme.widgetengine.res_force_default")]?.toInt() ?: 0
        val inputs = runCatching { // 解析失败时退回空列表
            (value[stringPreferencesKey("theme.widgetengine.inputArray")] ?: "[]").parseInputs()
        }.getOrDefault(emptyList())
        val manifestMd5Str = value[stringPreferencesKey("theme.widgetengine.manifest_md5")] ?: ""
        // A missing value becomes an empty JSON object string, not an empty string.
        val calendarInfoStr = value[stringPreferencesKey("theme.widgetengine.calendarInfo")] ?: "{}"
        val imgIdStr = value[stringPreferencesKey("theme.widgetengine.imgId")] ?: ""
        val titleStr = value[stringPreferencesKey("theme.widgetengine.title")] ?: ""
        val isEdit = value[booleanPreferencesKey("theme.widgetengine.isEdit")] ?: false
        var cellSize = value[stringPreferencesKey("theme.widgetengine.cellSize")]
        // When no cell size is stored, or it is empty, the first single-digit match of
        // w<digit>_h<digit> in the zip entry name is used, so "clock_w2_h2.zip" gives "w2_h2". If
        // nothing matches, or the name is empty, the fallback is "w4_h4".
        if (cellSize.isNullOrEmpty()) {
            cellSize = "w[0-9]_h[0-9]".toRegex()
                .find(widgetZipEntryName)?.value
                ?: "w4_h4"
        }

        // Read with an int key, unlike the double-encoded numbers above, so it must match the int
        // key the repository writes.
        val errorState = value[intPreferencesKey("theme.widgetengine.error_state")] ?: 0
        // Unlike inputs, a parse failure here yields null rather than an empty list.
        val mutable = runCatching { // 可能为空
            (value[stringPreferencesKey("theme.widgetengine.mutable")] ?: "[]").jsonToMutableWidgetList()
        }.getOrNull()

        // Defaults to true, so an empty store counts as being in the server database.
        val inTableValue = value[booleanPreferencesKey("theme.widgetengine.isInServerDataBase")] ?: true
        val selectUrlValue = value[stringPreferencesKey("theme.widgetengine.selectUrl")] ?: ""
        // Emits once per incoming snapshot, so downstream sees one WidgetData per Preferences
        // change.
        collector.emit(
            WidgetData(
                widgetId = widgetId,
                filePath = filePath,
                widgetZipEntryName = widgetZipEntryName,
                inputs = inputs,
                resId = resIdStr,
                resUuid = resUuid,
                resType = resType,
                forceDefault = resForceDefault,
                manifestMd5 = manifestMd5Str,
                resTypeName = resTypeName,
                calendarInfo = calendarInfoStr,
                imgId = imgIdStr,
                title = titleStr,
                isEditable = isEdit,
                cellSize = cellSize,
                errorState = errorState,
                mutable = mutable,
                isInServerDataBase = inTableValue,
                selectUrl = selectUrlValue
            )
        )
    }

}
