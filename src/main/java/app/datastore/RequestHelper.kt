/*
 * Maps a request id to a named store and wraps it in a WidgetDataRepository. All three functions
 * build the same key, so they act on one store.
 */
package app.datastore

import android.content.Context
import com.heytap.widgetengine.WidgetDataRepository

object RequestHelper {

    /**
     * Example: id 42 gives "Request/42".
     */
    private fun formatKey(requestId: Int) = "Request/$requestId"

    fun newRequest(context: Context, requestId: Int): WidgetDataRepository {
        return WidgetDataRepository(DataStoreManager.getStore(context, formatKey(requestId)))
    }

    fun hasRequest(context: Context, requestId: Int): Boolean {
        return DataStoreManager.storeExists(context, formatKey(requestId))
    }

    fun removeRequest(context: Context, requestId: Int) {
        DataStoreManager.deleteStore(context, formatKey(requestId))
    }
}
