/*
 * Holds the editable state of one widget card as a single WidgetData in a MutableStateFlow and
 * applies the editor's input changes to it. loadWidgetData builds the first WidgetData from a
 * stored card or a widget file and replaces the state with it. After that, each update method
 * copies groupedInputs, uses a small updater function to rewrite the entry whose id matches inside
 * one PresentType group, flattens all groups back into inputs and stores a copy. Per-type flows
 * let each editor section observe only its own group. saveCurrentData and switchSelectorData pass
 * the latest snapshot to the launcher-side helpers, so they see every update that finished before
 * the call.
 */
package app.widget.editor

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.ViewModel
import app.datastore.BaseInput
import app.datastore.CardStorage
import app.datastore.DateInput
import app.datastore.RenderContext
import app.datastore.GoodsImageInput
import app.datastore.ImageInput
import app.datastore.MultiImageInput
import app.datastore.PresentType
import app.datastore.SelectorInput
import app.datastore.TextInput
import app.datastore.toWidgetSize
import app.widget.card.addToLauncher
import app.widget.card.dealSwitchCard
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.io.File

/**
 * Serves as the repository and callback target for the selector, date, text and image-grid
 * adapters, so those UI parts write straight into stateFlow. The resource constructor values are
 * read by createWidgetData when loading; widgetKey and isNew are read by the save and switch
 * calls.
 */
class CardEditorViewModel(
    private val widgetType: Int = 0,
    private val filePath: String = "",
    private val widgetZipEntryName: String = "",
    /** 卡片key */
    private val widgetKey: String,
    /** 资源ID */
    private val resId: String = "",
    /** 资源UUID */
    private val resUuid: String = "",
    private val resTypeId: Int = -1,
    private val resTypeName: String = "",
    private var resIndex: Int = 0,
    /** 图形ID */
    private var imgId: String = "",
    /** 资源标题 */
    private var title: String = "",
    /** 扩展参数 */
    private val extraDataForStartThemeStore: String = "{}",
    private val isNew: Boolean = false,
    private var isEnabled: Boolean = true,
    private var isCustom: Boolean = true,
    private var selectUrl: String = ""
) : ViewModel(),
    InputSelectorAdapter.SelectorRepository,
    DateInputAdapterDelegate.DateInputHandler,
    InputTextAdapter.TextHandler,
    ImageGridPresenter.OnCellSelectListener {
    /**
     * Built on first access, so no loader exists unless a caller reads imageCache;
     * TextCacheFactory supplies the instance.
     */
    val imageCache: ImageLoader<String> by lazy { TextCacheFactory.invoke() }
    /**
     * Single source of truth for the card being edited. It starts as WidgetData.getEmpty() until
     * loadWidgetData replaces it. All writes go through this private mutable flow, and readers get
     * the read-only view below.
     */
    private val stateFlow = MutableStateFlow(WidgetData.getEmpty())
    private val uiState = stateFlow.asStateFlow()

    /**
     * Hands out the read-only flow, so callers can only change state through the methods of this
     * class.
     */
    fun getUiState() = uiState

    /**
     * distinctUntilChangedBy compares the group list a getter returns with the previous one.
     * Typing into a text input, for example, changes only the TEXT group, so textFlow re-emits
     * while the image and selector flows stay quiet. A type missing from groupedInputs yields
     * null, and consecutive nulls do not re-emit.
     */
    val multiImgFlow = uiState.distinctUntilChangedBy(MultiImgListGetter)
    val selectorFlow = uiState.distinctUntilChangedBy(SelectorListGetter)
    val textFlow = uiState.distinctUntilChangedBy(TextListGetter)
    val dateFlow = uiState.distinctUntilChangedBy(DateListGetter)
    val imgFlow = uiState.distinctUntilChangedBy(ImgListGetter)
    val goodsImgFlow = uiState.distinctUntilChangedBy(GoodsImgListGetter)

    /**
     * Writes the color string into the value of the TEXT input whose id equals index, the same
     * field updateText sets. If there is no TEXT group, computeIfPresent does nothing and the new
     * copy carries the same inputs.
     */
    fun updateTextColor(index: Int, color: String) {
        stateFlow.update {
            // The map is copied because groupedInputs belongs to the current state.
            // computeIfPresent calls the updater only when the group exists, then stores the list
            // the updater returns.
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.TEXT, TextColorUpdater(index, color))
            }
            // Rebuilds the flat inputs list by concatenating every group in the map's iteration
            // order, so input order in the new state follows that order. Anything not reachable
            // through groupedInputs is not carried over. Every other update method repeats this
            // step.
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Stores the size as text via Float.toString, so 14f becomes "14.0".
     */
    fun updateTextSize(index: Int, size: Float) {
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.TEXT, TextSizeUpdater(index, size))
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Maps the flag to an item position: true selects position 1 and false selects position 0,
     * using the same lookup as SelectorValueUpdater.
     */
    fun updateSelectorState(enable: Boolean, index: Int) {
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.SELECTOR, SelectorStateUpdater(index, if (enable) 1 else 0))
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Reads the state as it is at this moment, so an update that lands after this read is not
     * saved. The entry name comes from the loaded WidgetData, not from the constructor's
     * widgetZipEntryName, and isNew goes out as openRuntime.
     */
    suspend fun saveCurrentData(context: Context): Boolean {

        val currentData = uiState.value
        WeLog.debug("CardEditorVM","currentData = $currentData")

        return addToLauncher(
            context = context,
            entryName = currentData.widgetZipEntryName,
            uniqueKey = widgetKey,
            widgetData = currentData,
            openRuntime = isNew)
    }

    /**
     * index is forwarded as the result mode of the switch (1 to 4 send the result broadcast).
     */
    suspend fun switchSelectorData(context: Context, cardId: Int, paramsAssetsZipPath: String, index: Int): Boolean {

        // Uses the same snapshot rule as saveCurrentData; cardId goes out as requestId and
        // paramsAssetsZipPath as switchInfo.
        val currentData = uiState.value
        WeLog.debug("CardEditorVM","switch currentData = $currentData")

        return context.dealSwitchCard(
            requestId = cardId,
            switchInfo = paramsAssetsZipPath,
            uniqueKey = widgetKey,
            widgetData = currentData,
            openRuntime = isNew,
            result = index)
    }

    /**
     * DateUpdater receives the arguments as (inputIndex, time, index): its index, matched against
     * input.id, is this method's inputIndex, and its inputIndex, stored as innerIndex, is this
     * method's index. For example, updateDate(t, 2, 7) sets value t and innerIndex 2 on the DATE
     * input with id 7.
     */
    override fun updateDate(time: Long, index: Int, inputIndex: Int) {
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.DATE, DateUpdater(inputIndex, time, index))
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Hands the change for slot goodIndex to GoodsImageInput.setValueAt, for the GOODSIMG input
     * whose id equals index.
     */
    @SuppressLint("NewApi")
    fun updateGoodsImg(index: Int, goodIndex: Int, goodsId: String, imgPath: String) {
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.GOODSIMG, GoodsImgUpdater(index, goodIndex, goodsId, imgPath))
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Replaces the whole value list of the matched GOODSIMG input; null entries in data are kept
     * as they are.
     */
    @SuppressLint("NewApi")
    fun updateGoodsImgList(
        index: Int,
        data: List<Pair<String, String>?>
    ) {
        stateFlow.update {
            val updatedMap =
                it.groupedInputs.toMutableMap().apply {
                    computeIfPresent(PresentType.GOODSIMG, GoodsImgListUpdater(index, data))
                }
            val updatedInputs =
                buildList {
                    updatedMap.values.forEach { list ->
                        addAll(list)
                    }
                }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Both the MULTIIMG and the IMG group get the same id, so whichever group holds the input with
     * that id is changed. The temp image directory is resolved once, outside update, and the
     * updaters use it to decide which dropped files may be deleted.
     */
    fun updateImgPaths(context: Context, newPaths: List<String>, index: Int) {
        val editTmpImpDir = ResFileUtil.getTempImageFile(context).absolutePath
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.MULTIIMG, MultiImgPathUpdater(index, newPaths, editTmpImpDir))
                computeIfPresent(PresentType.IMG, ImgPathUpdater(index, newPaths, editTmpImpDir))
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Unlike updateImgPaths, this stores the paths and their origin list exactly as given and
     * deletes no files.
     */
    fun updateMultiImgPaths(paths: List<String>, index: Int, uriList: List<String>) {
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.MULTIIMG, MultiImgUriUpdater(index, paths, uriList))
                computeIfPresent(PresentType.IMG, ImgUriUpdater(index, paths, uriList))
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Called by the text adapter; replaces the value of the TEXT input whose id equals index.
     */
    override fun updateText(text: String, index: Int) {
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(PresentType.TEXT, TextUpdater(index, text))
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * selectedIndex is a position in the selector's items; SelectorValueUpdater handles a position
     * outside that list.
     */
    fun updateSelector(selectedIndex: Int, index: Int) {
        stateFlow.update {
            val updatedMap = it.groupedInputs.toMutableMap().apply {
                computeIfPresent(
                    PresentType.SELECTOR,
                    SelectorValueUpdater(index, selectedIndex)
                )
            }
            val updatedInputs = buildList {
                updatedMap.values.forEach { list ->
                    addAll(list)
                }
            }
            it.copy(inputs = updatedInputs)
        }
    }

    /**
     * Takes sdkContext from the render context, builds the data and replaces the whole state with
     * it, dropping any earlier edits. The returned object is the same one stateFlow now holds.
     */
    fun loadWidgetData(engineContext: RenderContext, cardType: Int): WidgetData {
        val context = engineContext.sdkContext
        val cardData = createWidgetData(context, cardType)
        WeLog.debug("CardEditorVM","widgetData = $cardData")

        stateFlow.update {
            cardData
        }
        return cardData
    }


    /**
     * The cardType pairs decide the data source. Types 0 and 3 load from the file with isEditable
     * and selectUrl, types 1 and 4 load from the file without them, and types 2 and 5 first look
     * for a stored card. A RenderContext is built here with context as both of its arguments.
     */
    fun createWidgetData(context: Context, cardType: Int): WidgetData {
        val engineContext = RenderContext(context, context)
        return when (cardType) {
            0,3 -> {
                try {
                    WidgetData.createFromFile(
                        context = engineContext,
                        widgetId = widgetType,
                        filePath = filePath,
                        widgetZipEntryName = widgetZipEntryName,
                        resId = resId,
                        resUuid = resUuid,
                        resType = resTypeId,
                        resTypeName = resTypeName,
                        imgId = imgId,
                        title = title,
                        isEditable = isCustom,
                        selectUrl = selectUrl
                    )
                } catch (t: Exception) {
                    // A failed load yields WidgetData.getEmpty() rather than propagating. Only
                    // Exception is caught, so Errors still escape.
                    WidgetData.getEmpty()
                }
            }
            // Any cardType outside 0 to 5 falls through to WidgetData.getEmpty().
            1,4 -> {
                // Same file load as types 0 and 3, but isEditable and selectUrl are left to
                // createFromFile's own parameter defaults.
                try {
                    WidgetData.createFromFile(
                        context = engineContext,
                        widgetId = widgetType,
                        filePath = filePath,
                        widgetZipEntryName = widgetZipEntryName,
                        resId = resId,
                        resUuid = resUuid,
                        resType = resTypeId,
                        resTypeName = resTypeName,
                        imgId = imgId,
                        title = title
                    )
                } catch (t: Exception) {
                    WidgetData.getEmpty()
                }
            }
            2,5 -> {
                    // spanSize is read from extraDataForStartThemeStore. Malformed JSON makes
                    // runCatching yield null, and a missing key gives optString's empty string,
                    // which is then passed to toWidgetSize.
                    val spanSize =
                        runCatching {
                            JSONObject(extraDataForStartThemeStore).optString("spanSize").toWidgetSize()
                        }.getOrNull()
                    // A card that CardStorage returns for widgetType and spanSize takes
                    // precedence. The file is read only when there is no stored card or that card
                    // has no widgetData.
                    with(CardStorage) { context.getCard(widgetType, spanSize) }
                        ?.widgetData
                        ?: try {
                            WidgetData.createFromFile(
                                context = engineContext,
                                widgetId = widgetType,
                                filePath = filePath,
                                widgetZipEntryName = widgetZipEntryName,
                                resId = resId,
                                resUuid = resUuid,
                                resType = resTypeId,
                                        resTypeName = resTypeName,
                                imgId = imgId,
                                title = title
                            )
                        } catch (t: Exception) {
                            WidgetData.getEmpty()
                        }
                }
            else -> WidgetData.getEmpty()
        }
    }

    /**
     * Each of these getter objects is the key selector for the flow of the same type. It returns
     * that PresentType's group, or null when the card has none.
     */
    private object DateListGetter : (WidgetData) -> List<BaseInput>? {
        override fun invoke(data: WidgetData): List<BaseInput>? {
            return data.groupedInputs[PresentType.DATE]
        }
    }

    private object GoodsImgListGetter : (WidgetData) -> List<BaseInput>? {
        override fun invoke(data: WidgetData): List<BaseInput>? {
            return data.groupedInputs[PresentType.GOODSIMG]
        }
    }

    private object ImgListGetter : (WidgetData) -> List<BaseInput>? {
        override fun invoke(data: WidgetData): List<BaseInput>? {
            return data.groupedInputs[PresentType.IMG]
        }
    }

    private object MultiImgListGetter : (WidgetData) -> List<BaseInput>? {
        override fun invoke(data: WidgetData): List<BaseInput>? {
            return data.groupedInputs[PresentType.MULTIIMG]
        }
    }

    private object SelectorListGetter : (WidgetData) -> List<BaseInput>? {
        override fun invoke(data: WidgetData): List<BaseInput>? {
            return data.groupedInputs[PresentType.SELECTOR]
        }
    }

    /**
     * Passes 20 * 1024 * 1024 = 20,971,520 to ImageLoader each time it is invoked; imageCache
     * invokes it once through lazy.
     */
    private object TextCacheFactory : () -> ImageLoader<String> {
        override fun invoke(): ImageLoader<String> {
            return ImageLoader(20 * 1024 * 1024)
        }
    }

    private object TextListGetter : (WidgetData) -> List<BaseInput>? {
        override fun invoke(data: WidgetData): List<BaseInput>? {
            return data.groupedInputs[PresentType.TEXT]
        }
    }

    /**
     * Matches on input.id and sets the date value and innerIndex. A matched input that is not a
     * DateInput makes the cast throw ClassCastException out of stateFlow.update.
     */
    private class DateUpdater(
        private val index: Int,
        private val time: Long,
        private val inputIndex: Int
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {
        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as DateInput).copy(
                        value = time,
                        innerIndex = inputIndex
                    )
                } else input
            }
        }
    }

    /**
     * Only the matched input goes through setValueAt; every other input is returned as the same
     * object.
     */
    private class GoodsImgUpdater(
        private val index: Int,
        private val goodIndex: Int,
        private val goodsId: String,
        private val path: String
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {
        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as GoodsImageInput).setValueAt(goodIndex, goodsId, path)
                } else input
            }
        }
    }

    /**
     * data is copied into a new mutable list, so later changes to the caller's list do not reach
     * the state.
     */
    private class GoodsImgListUpdater(
        private val index: Int,
        private val data: List<Pair<String, String>?>,
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {

        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as GoodsImageInput).copy(
                        value = data.toMutableList()
                    )
                } else input
            }
        }
    }

    /**
     * Keeps values (the current image paths) and origin (the source file for each path, by
     * position) in step. A dropped file is deleted only when its path starts with editTmpImpDir;
     * any other dropped file is just logged.
     */
    private class ImgPathUpdater(
        private val index: Int,
        private val paths: List<String>,
        private val editTmpImpDir: String,
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {

        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {

            return inputs.map { input ->
                if (index == input.id) {
                    // Non-empty case: delete what was removed, and carry the origin over for what
                    // stayed.
                    if (paths.isNotEmpty()) {
                        val oldPaths = (input as ImageInput).values
                        // 获取旧的路径和对应的源文件（无旧的源文件时，使用旧的路径）
                        val oldOrg = input.origin
                        val newOrg = mutableListOf<String>()
                        // 删除不存在的图片
                        val delPaths = oldPaths.filter { !paths.contains(it) }
                        for (i in delPaths.indices) {
                            // File.delete() runs inside the log message, so the deletion happens
                            // only because this message is built. Removing or changing the log
                            // call would stop the file from being deleted.
                            WeLog.debug(
                                "CardEditorVM", if (delPaths[i].startsWith(editTmpImpDir)) {
                                    "img updateImgPathsById del ${File(delPaths[i]).delete()} oldPath: ${delPaths[i]}"
                                } else {
                                    "img updateImgPathsById del oldPath: ${delPaths[i]}, not tmpImg, ignore"
                                }
                            )
                            // The origin at the same position as the dropped path is handled too;
                            // the bound check skips it when origin is shorter than values.
                            val indexOfPaths = oldPaths.indexOf(delPaths[i])
                            if (indexOfPaths > -1 && indexOfPaths < oldOrg.size) {
                                WeLog.debug(
                                    "CardEditorVM",
                                    if (oldOrg[indexOfPaths].startsWith(editTmpImpDir)) {
                                        "img updateImgPathsById del ${File(oldOrg[indexOfPaths]).delete()} oldOrg: ${oldOrg[indexOfPaths]}"
                                    } else {
                                        "img updateImgPathsById del oldOrg: ${oldOrg[indexOfPaths]}, not tmpImg, ignore"
                                    }
                                )
                            }
                        }
                        // A kept path reuses its old origin by position, and a new path becomes
                        // its own origin, so the example above gives newOrg [B, c]. indexOf finds
                        // the first match, so a repeated path reuses the origin of its first
                        // occurrence.
                        for (i in paths.indices) {
                            val indexOfPaths = oldPaths.indexOf(paths[i])
                            newOrg.add(
                                if (indexOfPaths > -1 && indexOfPaths < input.origin.size) {
                                    oldOrg[indexOfPaths]
                                } else {
                                    paths[i]
                                }
                            )
                        }
                        input.copy(
                            values = paths,
                            origin = newOrg
                        )
                    } else {
                        // An empty path list clears the image. Every old path and origin under
                        // editTmpImpDir is deleted, values becomes empty and origin is reset,
                        // while valueInXml keeps its old value.
                        val oldPaths = (input as ImageInput).values
                        val oldOrg = input.origin
                        // 删除不存在的图片
                        for (i in oldPaths.indices) {
                            WeLog.debug(
                                "CardEditorVM", if (oldPaths[i].startsWith(editTmpImpDir)) {
                                    "img updateImgPathsById del ${File(oldPaths[i]).delete()} oldPath: ${oldPaths[i]}"
                                } else {
                                    "img updateImgPathsById del oldPath: ${oldPaths[i]}, not tmpImg, ignore"
                                }
                            )
                        }
                        for (i in oldOrg.indices) {
                            WeLog.debug(
                                "CardEditorVM", if (oldOrg[i].startsWith(editTmpImpDir)) {
                                    "img updateImgPathsById del ${File(oldOrg[i]).delete()} oldOrg: ${oldOrg[i]}"
                                } else {
                                    "img updateImgPathsById del oldOrg: ${oldOrg[i]}, not tmpImg, ignore"
                                }
                            )
                        }
                        input.copy(
                            valueInXml = input.valueInXml,
                            values = paths,
                            origin = listOf()
                        )
                    }
                } else input
            }
        }
    }

    /**
     * Sets values and origin straight from the picker results with no file cleanup. valueInXml
     * follows the first new path, or keeps its old value when paths is empty. Inputs that are not
     * an ImageInput are left unchanged instead of failing a cast.
     */
    private class ImgUriUpdater(
        private val index: Int,
        private val paths: List<String>,
        private val uriList: List<String>,
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {
        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    if (input is ImageInput) {
                        val currentValue = paths.firstOrNull() ?: input.valueInXml
                        input.copy(
                            valueInXml = currentValue,
                            values = paths,
                            origin = uriList
                        )
                    } else input
                } else input
            }
        }
    }

    /**
     * Same cleanup and origin pairing as ImgPathUpdater, but applied to MultiImageInput.value;
     * valueInXml is left untouched and the empty-list case is tested first.
     */
    private class MultiImgPathUpdater(
        private val index: Int,
        private val paths: List<String>,
        private val editTmpImpDir: String,
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {
        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {

            return inputs.map { input ->
                if (index == input.id) {
                    // Empty list: delete every temp file behind the old paths and origins, then
                    // store no paths and an empty origin.
                    if (paths.isEmpty()) {
                        val base = input as MultiImageInput
                        val oldPaths = input.value
                        val oldOrg = input.origin
                        // 删除不存在的图片
                        for (i in oldPaths.indices) {
                            WeLog.debug(
                                "CardEditorVM", if (oldPaths[i].startsWith(editTmpImpDir)) {
                                    "multi updateImgPathsById del ${File(oldPaths[i]).delete()} oldPath: ${oldPaths[i]}"
                                } else {
                                    "multi updateImgPathsById del oldPath: ${oldPaths[i]}, not tmpImg, ignore"
                                }
                            )
                        }
                        for (i in oldOrg.indices) {
                            WeLog.debug(
                                "CardEditorVM", if (oldOrg[i].startsWith(editTmpImpDir)) {
                                    "multi updateImgPathsById del ${File(oldOrg[i]).delete()} oldOrg: ${oldOrg[i]}"
                                } else {
                                    "multi updateImgPathsById del ${oldOrg[i]}, not tmpImg, ignore"
                                }
                            )
                        }
                        base.copy(
                            value = paths,
                            origin = listOf()
                        )
                    } else {
                        val base = input as MultiImageInput
                        val oldPaths = input.value
                        val oldOrg = input.origin
                        val newOrg = mutableListOf<String>()
                        // 删除不存在的图片
                        val delPaths = oldPaths.filter { !paths.contains(it) }
                        for (i in delPaths.indices) {
                            // As in ImgPathUpdater, File.delete() is called only while this log
                            // message is built.
                            WeLog.debug(
                                "CardEditorVM", if (delPaths[i].startsWith(editTmpImpDir)) {
                                    "multi updateImgPathsById del ${File(delPaths[i]).delete()} oldPath: ${delPaths[i]}"
                                } else {
                                    "multi updateImgPathsById del oldPath: ${delPaths[i]}, not tmpImg, ignore"
                                }
                            )
                            val indexOfPaths = oldPaths.indexOf(delPaths[i])
                            if (indexOfPaths > -1 && indexOfPaths < oldOrg.size) {
                                WeLog.debug(
                                    "CardEditorVM",
                                    if (oldOrg[indexOfPaths].startsWith(editTmpImpDir)) {
                                        "multi updateImgPathsById del ${File(oldOrg[indexOfPaths]).delete()} oldOrg: ${oldOrg[indexOfPaths]}"
                                    } else {
                                        "multi updateImgPathsById del oldOrg: ${oldOrg[indexOfPaths]}, not tmpImg, ignore"
                                    }
                                )
                            }
                        }
                        // For old [a, b] with origin [A, B] and new [b, c], a and A were deleted
                        // above if they are under editTmpImpDir, and newOrg becomes [B, c].
                        for (i in paths.indices) {
                            val indexOfPaths = oldPaths.indexOf(paths[i])
                            newOrg.add(
                                if (indexOfPaths > -1 && indexOfPaths < input.origin.size) {
                                    oldOrg[indexOfPaths]
                                } else {
                                    paths[i]
                                }
                            )
                        }
                        base.copy(
                            value = paths,
                            origin = newOrg
                        )
                    }
                } else input
            }
        }
    }

    /**
     * Overwrites value and origin of a matched MultiImageInput exactly as given; other input types
     * pass through.
     */
    private class MultiImgUriUpdater(
        private val index: Int,
        private val paths: List<String>,
        private val uriList: List<String>,
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {
        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    if (input is MultiImageInput) {
                        input.copy(
                            value = paths,
                            origin = uriList
                        )
                    } else input
                } else input
            }
        }
    }

    /**
     * selectedIndex picks items[selectedIndex].value. A position outside items, such as 3 in a
     * three-item list, falls back to 0.0 when the selector type is "number" and to "" otherwise,
     * while valueIndex still records 3.
     */
    private class SelectorStateUpdater(
        private val index: Int,
        private val selectedIndex: Int
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {

        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as SelectorInput).let {
                        val selectorValue = input.items.getOrNull(selectedIndex)
                        val currentValue = selectorValue?.value ?: if ("number" == input.type) 0.0 else ""
                        input.copy(
                            value = currentValue,
                            valueIndex = selectedIndex
                        )
                    }
                } else input
            }
        }
    }

    /**
     * Follows the same rule as SelectorStateUpdater; here updateSelector passes the chosen
     * position directly.
     */
    private class SelectorValueUpdater(
        private val index: Int,
        private val selectedIndex: Int
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {

        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as SelectorInput).let {
                        val selectorValue = input.items.getOrNull(selectedIndex)
                        val currentValue = selectorValue?.value ?: if ("number" == input.type) 0.0 else ""
                        input.copy(
                            value = currentValue,
                            valueIndex = selectedIndex
                        )
                    }
                } else input
            }
        }
    }

    /**
     * Puts color into the value of the matched TextInput; a matched input of another type throws
     * ClassCastException.
     */
    private class TextColorUpdater(
        private val index: Int,
        private val color: String
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {

        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as TextInput).copy(
                        value = color
                    )
                } else input
            }
        }
    }

    /**
     * Replaces the value with the size's text form, so a later updateText on the same id
     * overwrites it.
     */
    private class TextSizeUpdater(
        private val index: Int,
        private val size: Float
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {

        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as TextInput).copy(
                        value = size.toString()
                    )
                } else input
            }
        }
    }

    /**
     * Replaces the text value of the matched TextInput and returns every other input unchanged.
     */
    private class TextUpdater(
        private val index: Int,
        private val newText: String
    ) : (PresentType, List<BaseInput>) -> List<BaseInput> {
        override fun invoke(type: PresentType, inputs: List<BaseInput>): List<BaseInput> {
            return inputs.map { input ->
                if (index == input.id) {
                    (input as TextInput).copy(
                        value = newText
                    )
                } else input
            }
        }
    }

    /**
     * Handles a cell pick from the image grid by writing value and currentIndex as given, without
     * looking them up in items. The write happens only when a SELECTOR input with id selectorIndex
     * exists, is a SelectorInput and has uiStyle "viewpager" in any letter case; otherwise the
     * method returns without touching the state.
     */
    override fun onCellSelected(
        selectorIndex: Int,
        currentIndex: Int,
        value: String
    ) {
        // Reads the current value once and later assigns stateFlow.value, instead of using update
        // like the other writers, so the whole change is built from this single snapshot.
        val current = stateFlow.value
        val typeList = current.groupedInputs[PresentType.SELECTOR]
        typeList ?: return
        val newTypeList = typeList.toMutableList()
        val index = newTypeList.indexOfFirst { it.id == selectorIndex }
        if (index == -1) return
        val current1 = newTypeList.getOrNull(index) ?: return
        if (current1 !is SelectorInput) return
        if (!"viewpager".equals(current1.uiStyle, true)) return
        newTypeList[index] = current1.copy(
            value = value,
            valueIndex = currentIndex
        )

        // 构建新的 groupedInputs 映射
        val updatedMap = current.groupedInputs.toMutableMap().apply {
            // put replaces the selector group with the edited copy; the flattening below works the
            // same way as in the other update methods.
            put(PresentType.SELECTOR, newTypeList)
        }

        // 合并所有列表生成新的 inputs 列表
        val updatedInputs = buildList {
            updatedMap.values.forEach { list ->
                addAll(list)
            }
        }

        // 创建新的 WidgetData 并更新 StateFlow
        stateFlow.value = current.copy(inputs = updatedInputs)
    }

    companion object
}
