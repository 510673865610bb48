/*
 * Holds the editable state of one widget as a single WidgetData in a MutableStateFlow and turns
 * user edits into new copies of it. loadWidgetData seeds the state through buildWidgetData
 * according to saveMode, so it is expected to run before the edit and save methods; until then
 * they act on WidgetData.getEmpty(). Each edit method reads groupedInputs, rewrites the list for
 * one PresentType by replacing the input whose id matches with a copy, and flattens the groups
 * back into inputs. Views observe per-type flows derived from dataFlow, and updateAppWidget,
 * saveWidget and switchWidget hand the current snapshot to the card helpers that apply it.
 */
package app.widget.editor

import android.content.Context
import androidx.lifecycle.ViewModel
import app.datastore.DateInput
import app.datastore.ImageInput
import app.datastore.MultiImageInput
import app.datastore.PresentType
import app.datastore.RenderContext
import app.datastore.SelectorInput
import app.datastore.TextInput
import app.datastore.WidgetKeys
import app.display2.IntentExtraUtil
import app.widget.card.dealSwitch
import app.widget.card.dealUpdate
import app.widget.card.pin
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import statistics.StatisticsUtils
import statistics.TrackItem
import java.io.File

/**
 * 管理组件编辑器的数据状态。
 *
 * 职责：
 * 持有所有组件属性数据（文本、图片、日期、选择器）
 * 提供修改数据的业务操作方法（用户编辑、图片选择、组件创建/更新）
 */
class EditorViewModel(
    private val widgetId: Int,
    val filePath: String,
    val widgetZipEntryName: String,
    private val widgetKey: String,
    private val resId: String,
    private val resUuid: String,
    private val groupPosition: Int,
    private val resTypeName: String,
    private var inputPosition: Int,
    private var imgId: String
) : ViewModel(), InputSelectorAdapter.SelectorRepository,
    DateInputAdapterDelegate.DateInputHandler,
    InputTextAdapter.TextHandler,
    ImageGridPresenter.OnCellSelectListener {
    /**
     * Starts as the empty WidgetData until loadWidgetData replaces it; all writes go through this
     * private flow while readers only get the read-only dataFlow.
     */
    private val _dataFlow = MutableStateFlow(WidgetData.getEmpty())
    val dataFlow = _dataFlow.asStateFlow()
    /**
     * Each per-type flow re-emits only when the list for its PresentType differs by equality from
     * the previous one, so an edit to a text input does not wake the image, date or selector
     * observers.
     */
    val imgFlow = dataFlow.distinctUntilChangedBy { it.groupedInputs[PresentType.IMG] }
    val multiImgFlow = dataFlow.distinctUntilChangedBy { it.groupedInputs[PresentType.MULTIIMG] }
    val selectorFlow = dataFlow.distinctUntilChangedBy { it.groupedInputs[PresentType.SELECTOR] }
    val dateFlow = dataFlow.distinctUntilChangedBy { it.groupedInputs[PresentType.DATE] }
    val textFlow = dataFlow.distinctUntilChangedBy { it.groupedInputs[PresentType.TEXT] }
    /**
     * Built on first access; the capacity passed is 20 * 1024 * 1024 = 20,971,520, in whatever
     * unit ImageLoader uses for sizing.
     */
    val lruCache by lazy { ImageLoader<String>(20 * 1024 * 1024) }

    /**
     * Builds the data synchronously on the caller's thread, publishes it as the new state and
     * returns that same instance, so the caller does not need to wait for a flow emission.
     */
    fun loadWidgetData(context: RenderContext, saveMode: Int): WidgetData {
        val data = buildWidgetData(context.sdkContext, saveMode)
        WeLog.debug(TAG, "widgetData = $data")
        _dataFlow.update { data }
        return data
    }

    suspend fun updateAppWidget(context: Context): Boolean {
        return try {
            // The snapshot is stamped with this editor's widgetId before it goes to dealUpdate,
            // whose result becomes the return value.
            val copy = WidgetData.copyWithWidgetId(dataFlow.value, widgetId)
            dealUpdate(context, widgetZipEntryName, widgetKey, copy)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and reported as a widget_update_error warning event that
            // carries widgetId and widgetKey. It then maps to false instead of propagating.
            WeLog.warn(TAG, "EditorVM updateAppWidget fail! catch e = $e")
            val message =
                "update widget failed! widgetId: $widgetId, key: $widgetKey, error: ${e.message}"
            StatisticsUtils.sendWarningEvent(
                context,
                TrackItem.fromWidget(dataFlow.value),
                "widget_update_error",
                message
            )
            false
        }
    }

    suspend fun saveWidget(context: Context): Boolean {
        val data = dataFlow.value
        WeLog.debug(TAG, "currentData = $data")
        // The broadcast intent is built from the same snapshot that is passed to pin, so both see
        // identical data. The zip entry name here comes from the data, not from the constructor
        // field.
        val intent = IntentExtraUtil.createPinnedBroadcast(context, widgetKey, data)
        // Exceptions from pin are not caught here and reach the caller, unlike in updateAppWidget.
        return pin(context, data.widgetZipEntryName, widgetKey, data, intent)
    }

    /**
     * The widgetId parameter shadows the constructor property, so the switch targets the id passed
     * by the caller.
     */
    suspend fun switchWidget(context: Context, widgetId: Int, appCardName: String): Boolean {
        val data = dataFlow.value
        WeLog.debug(TAG, "switch currentData = $data")

        // Returns whatever dealSwitch reports, and exceptions propagate as they do in saveWidget.
        return dealSwitch(
            context,
            widgetId,
            appCardName,
            data.widgetZipEntryName,
            widgetKey,
            data
        )
    }

    /**
     * Only selector inputs whose uiStyle equals viewpager, ignoring case, accept a cell pick. Any
     * other style, an unknown inputId or a missing SELECTOR group returns with the state
     * unchanged.
     */
    override fun onCellSelected(inputId: Int, index: Int, value: String) {
        val currentById = _dataFlow.value.groupedInputs

        val selector = currentById[PresentType.SELECTOR] ?: return
        val mySelector = selector.toMutableList()
        val pos = mySelector.indexOfFirst { it.id == inputId }
        if (pos == -1) return
        val entry = mySelector.getOrNull(pos) ?: return
        if (entry is SelectorInput && "viewpager".equals(entry.uiStyle, ignoreCase = true)) {
            // Stores both the picked value and its cell index; for example, picking cell 2
            // labelled red gives value red and valueIndex 2.
            mySelector[pos] = entry.copy(value = value, valueIndex = index)
            // Unlike the other edit methods, this writes into the map returned by groupedInputs
            // directly and then assigns the flow value, rather than going through update on a
            // copied map.
            currentById[PresentType.SELECTOR] = mySelector
            _dataFlow.value = _dataFlow.value.copy(inputs = currentById.values.flatten())
        }
    }

    /**
     * The DATE group is rewritten so that the entry whose id matches gets the new timestamp and
     * innerIndex, while the other entries pass through as they are.
     */
    override fun updateDate(message: Long, innerIndex: Int, inputId: Int) {
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()
            groups.computeIfPresent(PresentType.DATE) { _, copy ->
                copy.toMutableList().map {
                    if (inputId == it.id) {
                        // A matching entry that is not a DateInput throws ClassCastException here,
                        // inside the update block.
                        it as DateInput
                        return@map it.copy(value = message, innerIndex = innerIndex)
                    }
                    it
                }
            }
            // inputs is rebuilt by concatenating the groups in the map's iteration order. If the
            // DATE group is absent, computeIfPresent leaves the map as it was.
            current.copy(inputs = groups.values.flatten())
        }
    }

    /**
     * Replaces the paths of one image input, whether it sits in the MULTIIMG or the IMG group, and
     * deletes the files that the new list drops. Only files whose path starts with the temp image
     * directory are removed; the others are only logged. Each input keeps origin paired by index
     * with its paths, and that pairing is rebuilt for the new list.
     */
    fun updateImagePaths(context: Context, newPaths: List<String>, inputId: Int) {
        // Resolved once outside the update block, so every branch compares against the same
        // directory prefix.
        val tmpDirectoryPath = ResFileUtil.getTempImageFile(context).absolutePath
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()

            groups.computeIfPresent(PresentType.MULTIIMG) { _, myMultiImgEntries ->
                myMultiImgEntries.toMutableList().map { entry ->

                    if (inputId == entry.id) {
                        // An empty list clears the input: every current path and every origin path
                        // under the temp directory is deleted, and then both lists become empty.
                        if (newPaths.isEmpty()) {
                            //delete item
                            val myEntry = entry as MultiImageInput
                            val myImgPaths = myEntry.value
                            val myOriPaths = myEntry.origin

                            //del path
                            myImgPaths.forEach { oldPath ->
                                val isTmpImage = oldPath.startsWith(tmpDirectoryPath)
                                val del = if (isTmpImage) {
                                    val del = File(oldPath).delete()
                                    "multi updateImgPathsById del $del oldPath: $oldPath"
                                } else {
                                    "multi updateImgPathsById del oldPath: $oldPath" + ", not tmpImg, ignore"
                                }
                                WeLog.debug(TAG, del)
                            }
                            //del origin
                            myOriPaths.forEach { oriPath ->
                                val isTmpImage = oriPath.startsWith(tmpDirectoryPath)
                                val del = if (isTmpImage) {
                                    val del = File(oriPath).delete()
                                    "multi updateImgPathsById del $del oldOrg: $oriPath"
                                } else {
                                    "multi updateImgPathsById del $oriPath, not tmpImg, ignore"
                                }
                                WeLog.debug(TAG, del)
                            }
                            // newPaths is empty on this branch, so value becomes an empty list
                            // alongside the cleared origin.
                            myEntry.copy(origin = emptyList(), value = newPaths)

                        } else {
                            val myEntry = entry as MultiImageInput
                            val myImgPaths = myEntry.value
                            val myOriPaths = myEntry.origin
                            // For a non-empty list, the paths no longer present are collected and
                            // deleted if temporary, and the origin at the same index is deleted as
                            // well.
                            val myNewOriPaths = mutableListOf<String>()
                            //ui item collection to del
                            val pathsToDel = mutableListOf<String>().let { toDelCollection ->
                                myImgPaths.forEach { imgPaths ->
                                    if (!newPaths.contains(imgPaths)) {
                                        toDelCollection.add(imgPaths)
                                    }
                                }
                                toDelCollection
                            }
                            //del to delete, ignore delete if not tmpImg
                            pathsToDel.indices.forEach { index ->
                                val oldPath = pathsToDel[index]
                                val isTmpImage = oldPath.startsWith(tmpDirectoryPath)
                                val del = if (isTmpImage) {
                                    val del = File(oldPath).delete()
                                    "multi updateImgPathsById del $del oldPath: $oldPath"
                                } else {
                                    "multi updateImgPathsById del oldPath: $oldPath" + ", not tmpImg, ignore"
                                }
                                WeLog.debug(TAG, del)

                                // The origin is found by the dropped path's index in the old list.
                                // The bound check skips origin deletion when origin is shorter
                                // than value.
                                val myImgPathsIndexer = myImgPaths.indexOf(pathsToDel[index])
                                if (myImgPathsIndexer > -1 && myImgPathsIndexer < myOriPaths.size) {
                                    //del the origin at the same index
                                    val oldOr = myOriPaths[myImgPathsIndexer]
                                    val isTmpImage = oldOr.startsWith(tmpDirectoryPath)
                                    val del = if (isTmpImage) {
                                        val del = File(myOriPaths[myImgPathsIndexer]).delete()
                                        "multi updateImgPathsById del $del oldOrg: $oldOr"
                                    } else {
                                        "multi updateImgPathsById del oldOrg: $oldOr" + ", not tmpImg, ignore"
                                    }
                                    WeLog.debug(TAG, del)
                                }
                            }
                            // Kept paths reuse their old origin, and new paths use themselves as
                            // origin. For example, value [a, b], origin [oa, ob] and newPaths [b,
                            // c] delete a and oa when they are temporary and yield origin [ob, c].
                            newPaths.indices.forEach { index ->
                                val myIndex = myImgPaths.indexOf(newPaths[index])
                                val originPath = if (myIndex > -1 && myIndex < myEntry.origin.size) {
                                    myOriPaths[myIndex]
                                } else {
                                    newPaths[index]
                                }
                                myNewOriPaths.add(originPath)
                            }
                            myEntry.copy(origin = myNewOriPaths, value = newPaths)
                        }
                    } else {
                        entry
                    }
                }
            }

            // The IMG branch mirrors the MULTIIMG one but uses values instead of value. Both
            // groups are checked in turn for the same inputId.
            groups.computeIfPresent(PresentType.IMG) { _, imgEntries ->
                imgEntries.toMutableList().map { entry ->
                    if (inputId == entry.id) {
                        if (newPaths.isNotEmpty()) {
                            val myEntry = entry as ImageInput
                            val myImgPaths = myEntry.values
                            val myOriPaths = myEntry.origin
                            val myNewOriPaths = mutableListOf<String>()

                            //ui item collection to del
                            val pathsToDel = mutableListOf<String>().let { toDelCollection ->
                                myImgPaths.forEach { imgPaths ->
                                    if (!newPaths.contains(imgPaths)) {
                                        toDelCollection.add(imgPaths)
                                    }
                                }
                                toDelCollection
                            }
                            //del to delete, ignore delete if not tmpImg
                            pathsToDel.indices.forEach { index ->
                                val oldPath = pathsToDel[index]
                                val isTmpImage = oldPath.startsWith(tmpDirectoryPath)
                                val del = if (isTmpImage) {
                                    val del = File(oldPath).delete()
                                    "img updateImgPathsById del $del oldPath: $oldPath"
                                } else {
                                    "img updateImgPathsById del oldPath: $oldPath" + ", not tmpImg, ignore"
                                }
                                WeLog.debug(TAG, del)

                                val myImgPathsIndexer = myImgPaths.indexOf(pathsToDel[index])
                                if (myImgPathsIndexer > -1 && myImgPathsIndexer < myOriPaths.size) {
                                    //del the origin at the same index
                                    val oldOr = myOriPaths[myImgPathsIndexer]
                                    val isTmpImage = oldOr.startsWith(tmpDirectoryPath)
                                    val del = if (isTmpImage) {
                                        val del = File(oldOr).delete()
                                        "img updateImgPathsById del $del oldOrg: $oldOr"
                                    } else {
                                        "img updateImgPathsById del oldOrg: $oldOr" + ", not tmpImg, ignore"
                                    }
                                    WeLog.debug(TAG, del)
                                }
                            }
                            newPaths.indices.forEach { index ->
                                val myIndex = myImgPaths.indexOf(newPaths[index])
                                val originPath = if (myIndex > -1 && myIndex < myEntry.origin.size) {
                                    myOriPaths[myIndex]
                                } else {
                                    newPaths[index]
                                }
                                myNewOriPaths.add(originPath)
                            }
                            // valueInXml is left as it was here, unlike updateMultiImagePaths,
                            // which sets it to the first path.
                            myEntry.copy(values = newPaths, origin = myNewOriPaths)

                        } else {
                            //delete origin and value
                            val myEntry = entry as ImageInput
                            val myImgPaths = myEntry.values
                            val myOriPaths = myEntry.origin
                            //del path
                            myImgPaths.forEach { oldPath ->
                                val isTmpImage = oldPath.startsWith(tmpDirectoryPath)
                                val del = if (isTmpImage) {
                                    val del = File(oldPath).delete()
                                    "img updateImgPathsById del $del oldPath: $oldPath"
                                } else {
                                    "img updateImgPathsById del oldPath: $oldPath" + ", not tmpImg, ignore"
                                }
                                WeLog.debug(TAG, del)
                            }
                            //del origin
                            myOriPaths.forEach { oriPath ->
                                val isTmpImage = oriPath.startsWith(tmpDirectoryPath)
                                val del = if (isTmpImage) {
                                    val del = File(oriPath).delete()
                                    "img updateImgPathsById del $del oldOrg: $oriPath"
                                } else {
                                    "img updateImgPathsById del oldOrg: $oriPath, not tmpImg, ignore"
                                }
                                WeLog.debug(TAG, del)
                            }
                            // newPaths is empty on this branch, so values ends up empty while
                            // valueInXml keeps its previous content.
                            myEntry.copy(
                                valueInXml = myEntry.valueInXml, values = newPaths,
                                origin = emptyList()
                            )
                        }
                    } else {
                        entry
                    }
                }
            }
            // Both groups are flattened back together, and a group absent from the map stays
            // untouched.
            current.copy(inputs = groups.values.flatten())
        }
    }

    /**
     * Sets the paths and their origins exactly as given and deletes no files. uriList becomes
     * origin, so it is expected to line up with paths by index.
     */
    fun updateMultiImagePaths(paths: List<String>, inputId: Int, uriList: List<String>) {
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()
            groups.computeIfPresent(PresentType.MULTIIMG) { _, multi ->
                multi.toMutableList().map { entry ->
                    if (inputId == entry.id && entry is MultiImageInput) {
                        entry.copy(value = paths, origin = uriList)
                    } else {
                        entry
                    }
                }
            }

            groups.computeIfPresent(PresentType.IMG) { _, img ->
                img.toMutableList().map { entry ->
                    if (inputId == entry.id && entry is ImageInput) {
                        // For an IMG input the first path also becomes valueInXml, and with an
                        // empty list the old valueInXml stays. For example, paths [] keeps it
                        // while paths [p1, p2] sets it to p1.
                        val itemPath = paths.firstOrNull()
                        val newPath = itemPath ?: entry.valueInXml
                        entry.copy(
                            valueInXml = newPath,
                            values = paths,
                            origin = uriList
                        )
                    } else {
                        entry
                    }
                }
            }

            current.copy(inputs = groups.values.flatten())
        }
    }

    /**
     * Selects item number index of the matching selector and copies that item's value into the
     * input.
     */
    fun updateSelectorValue(index: Int, inputId: Int) {
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()
            groups.computeIfPresent(PresentType.SELECTOR) { _, selector ->
                selector.toMutableList().map {
                    if (inputId == it.id) {
                        it as SelectorInput
                        val item = it.items.getOrNull(index)
                        // When index is outside items, value falls back to 0.0 for type number and
                        // to an empty string otherwise, yet valueIndex still records index. For
                        // example, items of size 2 and index 5 give an empty value and valueIndex
                        // 5 for a non-number type.
                        val value = item?.value ?: when (it.type) {
                            "number" -> 0.0
                            else -> ""
                        }
                        val newValue = value
                        return@map it.copy(value = newValue, valueIndex = index)
                    }
                    it
                }
            }

            current.copy(inputs = groups.values.flatten())
        }
    }

    fun updateSelectorIndex(isNightMode: Boolean, inputId: Int) {
        // Night mode picks item 1 and day mode picks item 0 of the selector's items.
        val index = if (isNightMode) 1 else 0
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()
            groups.computeIfPresent(PresentType.SELECTOR) { _, selector ->
                selector.toMutableList().map {
                    if (inputId == it.id) {
                        it as SelectorInput
                        val valueOrNull = it.items.getOrNull(index)?.value
                        // A selector with fewer items than the chosen index gets the same
                        // type-based fallback as in updateSelectorValue.
                        val value = valueOrNull ?: when (it.type) {
                            "number" -> 0.0
                            else -> ""
                        }
                        return@map it.copy(value = value, valueIndex = index)
                    }
                    it
                }
            }

            current.copy(inputs = groups.values.flatten())
        }
    }

    /**
     * The size is stored as the Float's string form in value, so 14f becomes 14.0.
     */
    fun updateTextSize(inputId: Int, message: Float) {
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()
            groups.computeIfPresent(PresentType.TEXT) { _, text ->
                text.toMutableList().map {
                    if (inputId == it.id) {
                        return@map (it as TextInput).copy(value = message.toString())
                    }
                    return@map it
                }
            }

            current.copy(inputs = groups.values.flatten())
        }
    }

    /**
     * The color string overwrites value as given, with no format check.
     */
    fun updateTextColor(inputId: Int, color: String) {
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()
            groups.computeIfPresent(PresentType.TEXT) { _, text ->
                text.toMutableList().map {
                    if (inputId == it.id) {
                        return@map (it as TextInput).copy(value = color)
                    }
                    return@map it
                }
            }

            current.copy(inputs = groups.values.flatten())
        }
    }

    /**
     * 更新文本值并同步到 _dataFlow。
     */
    override fun updateText(text: String, inputId: Int) {
        // A matching entry that is not a TextInput throws ClassCastException inside the update
        // block. Text size, color and plain text all write the same value field.
        _dataFlow.update { current ->
            val groups = current.groupedInputs.toMutableMap()
            groups.computeIfPresent(PresentType.TEXT) { _, mySiblings ->
                mySiblings.toMutableList().map {
                    if (inputId == it.id) {
                        return@map (it as TextInput).copy(value = text)
                    }
                    return@map it
                }
            }
            current.copy(
                inputs = groups.values.flatten()
            )
        }
    }

    /**
     * 按 saveMode 构建初始 WidgetData：
     *
     * 0、3：组件已存在时读取其数据，否则从文件构建；
     * 1、4：从文件构建；
     * 2、5：读取数据后改用负的 widgetId；
     * 其他：返回空数据。
     *
     * 从文件构建失败时返回空数据。
     */
    private fun buildWidgetData(context: Context, saveMode: Int): WidgetData {
        // The same Context is passed for both arguments of RenderContext.
        val engineContext = RenderContext(context, context)
        return when (saveMode) {
            // For example, widgetId 7 loads the data for id 7 and returns a copy stamped with -7.
            // Failures from loadDefault are not caught on this branch.
            2, 5 -> {
                val fromFile = WidgetData.loadDefault(engineContext, widgetId)
                WidgetData.copyWithWidgetId(fromFile, -widgetId)
            }

            0, 3 -> {
                // An id of 0 skips the existence check and always builds from the file.
                if (widgetId != 0 && WidgetKeys.hasWidget(context, widgetId)) {
                    WidgetData.loadDefault(engineContext, widgetId)
                } else {
                    try {
                        WidgetData.createFromFile(
                            engineContext, widgetId,
                            filePath, widgetZipEntryName, resId,
                            resUuid, groupPosition, inputPosition,
                            resTypeName, imgId = imgId
                        )
                    } catch (e: Exception) {
                        // Any exception from createFromFile yields empty data instead of reaching
                        // the caller of loadWidgetData.
                        WidgetData.getEmpty()
                    }
                }
            }

            1, 4 -> {
                try {
                    WidgetData.createFromFile(
                        engineContext, widgetId, filePath,
                        widgetZipEntryName, resId, resUuid, groupPosition,
                        inputPosition, resTypeName, imgId = imgId
                    )
                } catch (e: Exception) {
                    WidgetData.getEmpty()
                }
            }

            else -> WidgetData.getEmpty()
        }
    }

    companion object {
        /**
         * Log tag shared by every WeLog call in this class.
         */
        private const val TAG = "EditorVM"
    }

}
