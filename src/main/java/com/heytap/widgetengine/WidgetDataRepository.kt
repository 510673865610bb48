/*
 * Reads and writes a single WidgetData record in a Preferences DataStore under theme.widgetengine
 * keys. putWidgetDataSuspend writes every field in one edit and stores ints as doubles, except
 * error_state. It also serialises the inputs and mutable lists to JSON strings. widgetData reads
 * the record back by blocking on the first snapshot mapped through WidgetDataFlow, which supplies
 * defaults and the cellSize fallback, so key names and key types must agree on both sides.
 * Failures in clear, getViewSize and widgetData are caught and answered with this, null or an
 * empty WidgetData.
 */
package com.heytap.widgetengine

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.heytap.widgetengine.util.WeLog
import app.datastore.BaseDataRepository
import app.datastore.CellSize
import app.datastore.clear
import app.datastore.serializeInputs
import app.datastore.serializeMutableDataList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

open class WidgetDataRepository internal constructor(private val dataStore: DataStore<Preferences>) :
    BaseDataRepository(dataStore) {
    companion object

    /**
     * Returns this so calls can be chained; an exception from clearing the store is only logged at
     * debug level.
     */
    fun clear(): WidgetDataRepository {
        try {
            dataStore.clear()
        } catch (e: Exception) {
            WeLog.debug("WidgetDataRepository", "clear exception:${e.message}")
        }
        return this
    }

    /**
     * Builds a CellSize from the stored viewsize string. A missing key makes !! throw, and that or
     * any CellSize construction error returns null.
     */
    fun getViewSize(cellSize: String): CellSize? {
        return try {
            CellSize(getString("theme.widgetengine.viewsize")!!)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each read blocks the calling thread until DataStore delivers a snapshot. first() takes the
     * one mapped WidgetData and stops collecting. Any Throwable, cancellation included, yields
     * WidgetData.getEmpty().
     */
    open val widgetData: WidgetData
        get() {
            try {
                return runBlocking {
                    // The runBlocking scope is handed to the collector and lives only for this
                    // single read.
                    WidgetDataFlow(dataStore.data, this).first()
                }
            } catch (t: Throwable) {
                return WidgetData.getEmpty()
            }
        }

    /**
     * All fields are set inside one edit transaction, so readers see either the previous record or
     * the whole new one, never a mix.
     */
    open suspend fun putWidgetDataSuspend(widgetData: WidgetData) {
        dataStore.edit {
            it[doublePreferencesKey("theme.widgetengine.widgetId")] = widgetData.widgetId.toDouble()
            it[stringPreferencesKey("theme.widgetengine.filePath")] = widgetData.filePath
            it[stringPreferencesKey("theme.widgetengine.widgetZipEntryName")] = widgetData.widgetZipEntryName
            it[stringPreferencesKey("theme.widgetengine.res_id")] = widgetData.resId
            it[doublePreferencesKey("theme.widgetengine.res_type")] = widgetData.resType.toDouble()
            it[stringPreferencesKey("theme.widgetengine.res_type_name")] = widgetData.resTypeName
            it[stringPreferencesKey("theme.widgetengine.res_uuid")] = widgetData.resUuid
            it[doublePreferencesKey("theme.widgetengine.res_force_default")] = widgetData.forceDefault.toDouble()
            // If serialisation fails, "[]" is stored, the same text the reader assumes when the
            // key is absent.
            it[stringPreferencesKey("theme.widgetengine.inputArray")] =
                runCatching { widgetData.inputs.serializeInputs() }.getOrDefault("[]")

            it[stringPreferencesKey("theme.widgetengine.manifest_md5")] = widgetData.manifestMd5
            it[stringPreferencesKey("theme.widgetengine.calendarInfo")] = widgetData.calendarInfo
            it[stringPreferencesKey("theme.widgetengine.imgId")] = widgetData.imgId
            it[stringPreferencesKey("theme.widgetengine.title")] = widgetData.title
            it[booleanPreferencesKey("theme.widgetengine.isEdit")] = widgetData.isEditable
            it[stringPreferencesKey("theme.widgetengine.cellSize")] = widgetData.cellSize
            // The only integer field kept as an int key; the collector reads it with the same key
            // type.
            it[intPreferencesKey("theme.widgetengine.error_state")] = widgetData.errorState
            // A null mutable list reaches serializeMutableDataList as null, and any failure there
            // stores "[]".
            it[stringPreferencesKey("theme.widgetengine.mutable")] =
                runCatching { serializeMutableDataList(widgetData.mutable?.toMutableList()) }.getOrDefault("[]")
            it[booleanPreferencesKey("theme.widgetengine.isInServerDataBase")] = widgetData.isInServerDataBase
            it[stringPreferencesKey("theme.widgetengine.selectUrl")] = widgetData.selectUrl
        }
    }

    /**
     * Exposes the underlying store so callers can observe or edit it directly, bypassing the
     * WidgetData mapping.
     */
    val widgetDataStore: DataStore<Preferences>
        get() = dataStore
}
