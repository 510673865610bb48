/*
 * Maps integer widget ids to per-widget stores held by DataStoreManager, for opening, checking and
 * deleting them.
 */
package app.datastore

import android.content.Context
import com.heytap.widgetengine.WidgetDataRepository

object WidgetKeys {
    /**
     * The separator is a fullwidth low line, not an ASCII underscore; changing it would point
     * every id at a different store name.
     */
    private fun widgetKey(id: Int) = "Widget＿$id"

    fun getWidget(context: Context, id: Int): WidgetDataRepository {
        return WidgetDataRepository(DataStoreManager.getStore(context, widgetKey(id)))
    }

    fun hasWidget(context: Context, id: Int): Boolean {
        return DataStoreManager.storeExists(context, widgetKey(id))
    }

    fun removeWidgets(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { DataStoreManager.deleteStore(context, widgetKey(it)) }
    }
}
