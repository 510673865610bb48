package app.datastore

import android.content.Context
import com.heytap.widgetengine.WidgetDataRepository

/**
 * Each app widget id has its own store, keyed by that id.
 */
object WidgetKeys {
    private fun widgetKey(id: Int) = "Widget＿$id"

    fun Context.getWidget(id: Int): WidgetDataRepository {
        return WidgetDataRepository(DataStoreManager.getStore(this, widgetKey(id)))
    }

    fun Context.hasWidget(id: Int): Boolean {
        return DataStoreManager.storeExists(this, widgetKey(id))
    }

    /**
     * Deletes the store of every given id, passing each id to deleteStore whether or not its store
     * exists.
     */
    fun Context.removeWidgets(appWidgetIds: IntArray) {
        appWidgetIds.forEach { DataStoreManager.deleteStore(this, widgetKey(it)) }
    }
}
