/*
 * Builds the list of alternative card sizes for a widget, and returns an empty record when
 * morphing is turned off or the device does not support it. If the widget holds no stored variant
 * list, it opens the widget's zip and reads the configured scripts. It matches each script to a
 * theme card in the same directory, keeps one card per cell size and collects that card's inputs.
 * If a stored list exists, it reuses that list. Both paths encode the chosen cards as JSON, keyed
 * by cell size.
 */
package app.widget.card

import android.content.Context
import app.datastore.MutableWidgetData
import app.datastore.BaseInput
import app.datastore.WidgetZipResHelper
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.ResFileUtil
import org.json.JSONObject
import java.util.zip.ZipFile

/**
 * mutableCardsRootDirs and mutableWidgetDataList are filled in the same order, and
 * mutableInputData maps each of those scripts or entry names to its inputs.
 */
data class MutableCardInfo(
    val mutableCardsRootDirs: ArrayList<String>,
    val mutableInputData: Map<String, List<BaseInput>?>?,
    val mutableWidgetDataList: ArrayList<MutableWidgetData>,
    val newEntryName: String,
    val mutableJson: String?
) {
    companion object {
        fun fromWidgetData(
            context: Context, widgetData: WidgetData, morphEnabled: Boolean,
            reuse: Boolean = true
        ): MutableCardInfo {
            // The empty default is only built when an early return needs it, and NONE skips
            // locking because the value is local to one call.
            val info by lazy(LazyThreadSafetyMode.NONE) { MutableCardInfo(ArrayList(), null, ArrayList(), "advance/", null) }
            if (!morphEnabled || !AppUtils.isCardMorphSupported(context)) {
                return info
            }
            // No stored variants, so they are derived from the zip contents.
            if (widgetData.mutable == null) {
                // use closes the zip on every exit, including the early return for an empty config
                // and the normal return inside the block.
                ZipFile(widgetData.filePath).use { zipFile ->
                    var cardScriptList = ArrayList<String>()
                    var dataList = ArrayList<MutableWidgetData>()
                    WidgetZipResHelper.getMutableCardConfig(
                        zipFile,
                        widgetData.widgetZipEntryName,
                        widgetData.imgId
                    ).let {
                        if (it.isEmpty()) {
                            return info
                        }
                        // The theme cards are looked up in the entry's own directory: "a/b/main"
                        // gives "a/b/", and an entry with no slash falls back to "theme-widget/".
                        val themeWidgetDir =
                            widgetData.widgetZipEntryName.substringBeforeLast("/", "theme-widget") + '/'
                        val themeWidget =
                            WidgetZipResHelper
                                .getThemeCards(zipFile, themeWidgetDir, false)
                        for (script in it) {
                            // A configured script with no matching theme card is skipped silently.
                            val card = themeWidget.firstOrNull { card -> card.script == script }
                            if (card == null) {
                                continue
                            }
                            // 用于对比同一个模板不同的尺寸
                            if (null != dataList.firstOrNull { mutableCard -> mutableCard.cellSize == card.cellSize }) {
                                // 存在相同的尺寸的模板 跳过
                                continue
                            }
                            // The first card of each cell size wins, so config order decides which
                            // of two 2x2 templates is kept.
                            cardScriptList.add(script)
                            // When reuse is on and this card is the widget currently shown, its
                            // live inputs are kept instead of reloading the defaults from the zip.
                            dataList.add(
                                MutableWidgetData(
                                    card.id,
                                    card.cellSize,
                                    card.title,
                                    ResFileUtil.resolveRootDir(card.script),
                                    if (reuse && card.id == widgetData.imgId) widgetData.inputs
                                    else WidgetZipResHelper.getInputDataList(zipFile, card.script),
                                    card.isEditable
                                )
                            )
                        }
                        // The input map is built from the same script list that was just filtered,
                        // so it stays in step with dataList.
                        val inputs = WidgetZipResHelper.buildMutableCardMap(
                            zipFile,
                            widgetData.widgetZipEntryName,
                            widgetData.inputs,
                            cardScriptList
                        )
                        return MutableCardInfo(
                            cardScriptList,
                            inputs,
                            dataList,
                            ResFileUtil.resolveRootDir(widgetData.widgetZipEntryName),
                            dataList.toJson()
                        )
                    }
                }

            } else {
                val cardScriptList = ArrayList<String>()
                val dataList = ArrayList<MutableWidgetData>()
                val cardMap = HashMap<String, List<BaseInput>?>()
                // The stored variant matching the current entry gets the widget's live inputs,
                // which mutates the stored object in place. A duplicate entryName keeps both list
                // entries, but the later one overwrites the map value.
                widgetData.mutable?.forEach { mutableData ->
                    if (mutableData.entryName == widgetData.widgetZipEntryName) {
                        mutableData.inputs = widgetData.inputs
                    }
                    dataList.add(mutableData)
                    cardMap[mutableData.entryName] = mutableData.inputs
                    cardScriptList.add(mutableData.entryName)
                }
                return MutableCardInfo(
                    cardScriptList,
                    cardMap,
                    dataList,
                    widgetData.widgetZipEntryName,
                    dataList.toJson()
                )
            }
        }

        /**
         * Each card becomes cellSize → {"editable": 1 or 0, "title": …}. A repeated cellSize
         * overwrites the earlier key, which can only happen on the stored-list path.
         */
        private fun List<MutableWidgetData>.toJson(): String {
            val list = this
            val jsonObject = JSONObject()
            for (item in list) {
                val objItem = JSONObject()
                objItem.put("editable", if (item.isEditable) 1 else 0)
                objItem.put("title", item.title)
                jsonObject.put(item.cellSize, objItem)
            }
            return jsonObject.toString()
        }
    }
}
