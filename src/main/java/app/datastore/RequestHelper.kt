package app.datastore

import android.content.Context
import com.heytap.widgetengine.WidgetDataRepository

object RequestHelper {

    /**
     * newRequest, hasRequest and removeRequest all build their key here, so they always refer to
     * the same store for a given requestId.
     */
    private fun formatKey(requestId: Int) = "Request/$requestId"

    fun Context.newRequest(requestId: Int): WidgetDataRepository {
        return WidgetDataRepository(DataStoreManager.getStore(this, formatKey(requestId)))
    }

    fun Context.hasRequest(requestId: Int): Boolean {
        return DataStoreManager.storeExists(this, formatKey(requestId))
    }

    fun Context.removeRequest(requestId: Int) {
        DataStoreManager.deleteStore(this, formatKey(requestId))
    }
}
