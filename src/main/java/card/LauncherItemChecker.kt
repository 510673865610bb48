package card

import android.content.Context
import android.net.Uri
import com.heytap.widgetengine.util.WeLog

/** Asks the launcher's favorites provider whether an item (a card or widget it placed) still exists. */
object LauncherItemChecker {
    private val FAVORITES = Uri.parse("content://com.android.launcher.OplusFavoritesProvider")

    fun exists(context: Context, itemInfoId: Int): Boolean =
        count(context, "_id=?", arrayOf(itemInfoId.toString())) > 0

    /** spanSize is a size tag such as "w4_h2"; an empty one checks the id alone. */
    fun existsWithSpanSize(context: Context, itemInfoId: Int, spanSize: String): Boolean {
        val span = Regex("w(\\d+)_h(\\d+)").find(spanSize)?.groupValues ?: return exists(context, itemInfoId)
        return count(context, "_id=? AND spanX=? AND spanY=?", arrayOf(itemInfoId.toString(), span[1], span[2])) > 0
    }

    private fun count(context: Context, selection: String, args: Array<String>): Int = try {
        context.contentResolver.query(FAVORITES, arrayOf("_id"), selection, args, null)?.use { it.count } ?: 0
    } catch (e: Exception) {
        WeLog.warn("LauncherItemChecker", "query launcher item failed: ${e.message}")
        0
    }
}
