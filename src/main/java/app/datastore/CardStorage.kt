/*
 * Maps a card id and an optional size to a named DataStore and wraps it in a WidgetDataRepository.
 * Every lookup, load and delete builds its key the same way, so the keys stay consistent.
 */
package app.datastore

import android.content.Context
import com.heytap.widgetengine.WidgetDataRepository

object CardStorage {
    // <editor-fold desc="核心逻辑">
    /**
     * 获取实际存储键
     * - 有大小：Card＿卡片id_大小
     * - 无大小：Card＿卡片id
     */
    private fun Int.cardKey(size: String?): String {
        // Example: id 7 with size w2_h2 gives Card＿7_w2_h2, and with a null size gives Card＿7; an
        // empty size still adds the trailing underscore.
        return "Card＿$this${if(size==null) "" else "_$size"}"
    }

    /*
    @param cardId 卡片 ID
    @param size 卡片大小，允许为空
    有大小的情况，优先返回 id 和 size 都与传入的参数相同的卡片
    否则返回只按 id 存储的卡片，都不存在时返回 null
     */
    fun Context.getCard(cardId: Int, size: String? = null): WidgetDataRepository? {
        // An empty size is treated like a missing one, and a missing sized store falls back to the
        // id-only store.
        if (size?.isNotEmpty() == true && DataStoreManager.storeExists(this, cardId.cardKey(size))) {
            return WidgetDataRepository(DataStoreManager.getStore(this, cardId.cardKey(size)))
        } else if (DataStoreManager.storeExists(this, cardId.cardKey(null))) {
            return WidgetDataRepository(DataStoreManager.getStore(this, cardId.cardKey(null)))
        }
        return null
    }

    // 获取卡片数据仓库
    fun Context.loadCard(cardId: Int, size: String? = null): WidgetDataRepository {
        // Unlike getCard, this makes no existence check and no fallback to the id-only key.
        return WidgetDataRepository(DataStoreManager.getStore(this, cardId.cardKey(size)))
    }

    // 检查卡片是否存在
    fun Context.hasCard(cardId: Int, size: String? = null): Boolean {
        return DataStoreManager.storeExists(this, cardId.cardKey(size))
    }

    // 删除指定卡片，未指定大小时删除该 id 的所有大小
    fun Context.removeCard(cardId: Int, size: String? = null) {
        // Without a size, only the id-only key and the three listed sizes are removed; a card
        // stored under any other size is kept.
        if (size == null) {
            if (DataStoreManager.storeExists(this, cardId.cardKey(null))) {
                DataStoreManager.deleteStore(this, cardId.cardKey(null))
            }
            if (DataStoreManager.storeExists(this, cardId.cardKey("w2_h2"))) {
                DataStoreManager.deleteStore(this, cardId.cardKey("w2_h2"))
            }
            if (DataStoreManager.storeExists(this, cardId.cardKey("w4_h2"))) {
                DataStoreManager.deleteStore(this, cardId.cardKey("w4_h2"))
            }
            if (DataStoreManager.storeExists(this, cardId.cardKey("w4_h4"))) {
                DataStoreManager.deleteStore(this, cardId.cardKey("w4_h4"))
            }
        } else {
            DataStoreManager.deleteStore(this, cardId.cardKey(size))
        }
    }
    // </editor-fold>
}
