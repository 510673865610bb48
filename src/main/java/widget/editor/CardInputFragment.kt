/*
 * Shows an editable card preview above a sectioned list of input rows, one row per input group of
 * the widget data held in a view model shared with the activity. On view creation it starts
 * coroutines that collect the full UI state, goods-image updates, the preview view flow and one
 * flow per input type. A full state emission rebuilds the resource manager, renders a new preview
 * root and rebuilds the whole list. Each per-type emission diffs only its own row, then refreshes
 * the preview or rebinds the card host, and sets the modify flags. Taps on rows arrive through the
 * adapter listener interfaces and go to view-model update methods, and the confirm menu item saves
 * or switches depending on the mode. Preview views travel through a replaying shared flow to a
 * collector that swaps them into the container, so an old render root is destroyed only at swap
 * time.
 */
package widget.editor

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.datastore.PresentType
import app.datastore.toValuesJson
import app.widget.editor.DateItemDiffCallback
import app.widget.editor.GridDiffCallback
import app.widget.editor.ImageDiffCallback
import app.widget.editor.MultiValueDiffCallback
import app.widget.editor.WidgetDiffCallback
import androidx.leanback.widget.ArrayObjectAdapter
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import app.widget.editor.WidgetImageAdapter
import app.widget.editor.InputTextAdapter
import app.widget.editor.InputSelectorAdapter
import app.datastore.NamedValue
import widget.editor.WidgetInputFragment.Companion.pickSelectorValue
import widget.editor.WidgetInputFragment.Companion.pickStartDate
import widget.editor.WidgetInputFragment.Companion.pickEndDate
import widget.editor.WidgetInputFragment.Companion.setupMultiPhotoLaunchers
import app.widget.editor.MultiInputImgPresenter2
import app.widget.editor.ImgInputData
import launcher.ImageInputLauncher
import app.widget.editor.DateInputAdapterDelegate
import app.widget.editor.DateInputPresenter
import app.datastore.DateInput
import androidx.appcompat.app.AlertDialog
import com.garberex.appcompat.dialog.b_2
import com.heytap.widgetengine.home.view.WidgetInputView
import app.widget.editor.WidgetItemDiffCallback
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.ToastUtil
import app.datastore.RenderContext
import app.datastore.ResString
import kotlinx.coroutines.CoroutineScope
import app.res2.ResourceManager
import statistics.TrackItem
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.activityViewModels
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.datastore.IdRes
import app.datastore.R
import app.list.DefaultItemPresenter
import app.list.SectionPresenter
import app.widget.card.createPreview
import app.widget.editor.CardEditorViewModel
import app.widget.editor.ItemDiffCallback
import app.widget.editor.WidgetViewModelFactory2
import card.CardHost
import com.heytap.widgetengine.ScreenElementRoot
import kotlinx.coroutines.flow.MutableSharedFlow

class CardInputFragment : Fragment(), MenuItem.OnMenuItemClickListener, WidgetImageAdapter.ImageAction,
    InputTextAdapter.TextInputListener, InputSelectorAdapter.SelectorHandler,
    DateInputAdapterDelegate.DateActionListener, MultiInputImgPresenter2.Listener {

    /**
     * Handles each later selector-flow value: it diffs the selector row with DateItemDiffCallback,
     * binds every input's value as JSON to the card host under masterId, and marks the fragment
     * modified.
     */
    class SelectorPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleSelectorPresent(value)
        }

        private suspend fun handleSelectorPresent(data: WidgetData) {
            WeLog.debug("CardInputFragment", "selectorPresentFlow = ${data.groupedInputs[PresentType.SELECTOR]}")
            data.groupedInputs[PresentType.SELECTOR]?.let { selector ->
                val listRow = fragment.listRowMap[PresentType.SELECTOR]
                // If the row is absent or its content is not an ArrayObjectAdapter, the list update is
                // skipped without error.
                val rowAdapter = listRow?.adapter as? ArrayObjectAdapter
                rowAdapter?.setItems(selector, DateItemDiffCallback())
            }
            // All inputs are serialized, not just the selector group, so the host gets the full
            // value set on every change.
            fragment.cardHost.bind(fragment.masterId, data.inputs.toValuesJson())
            // The flag is set even when the emission has no selector group and the row is left
            // untouched.
            fragment.isModify = true
        }
    }

    /**
     * Follows the same steps as the selector collector for the text group, but diffs with
     * WidgetDiffCallback.
     */
    class TextPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleTextPresent(value)
        }

        private suspend fun handleTextPresent(data: WidgetData) {
            WeLog.debug("CardInputFragment", "textPresentFlow = ${data.groupedInputs[PresentType.TEXT]}")
            data.groupedInputs[PresentType.TEXT]?.let { text ->
                val listRow = fragment.listRowMap[PresentType.TEXT]
                val rowAdapter = listRow?.adapter as? ArrayObjectAdapter
                rowAdapter?.setItems(text, WidgetDiffCallback())
            }
            fragment.cardHost.bind(fragment.masterId, data.inputs.toValuesJson())
            fragment.isModify = true
        }
    }

    /**
     * Follows the same steps as the selector collector for the date group, but diffs with
     * GridDiffCallback.
     */
    class DatePresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleDatePresent(value)
        }

        private suspend fun handleDatePresent(data: WidgetData) {
            WeLog.debug("CardInputFragment", "datePresentFlow = ${data.groupedInputs[PresentType.DATE]}")
            data.groupedInputs[PresentType.DATE]?.let { date ->
                val listRow = fragment.listRowMap[PresentType.DATE]
                val rowAdapter = listRow?.adapter as? ArrayObjectAdapter
                rowAdapter?.setItems(date, GridDiffCallback())
            }
            fragment.cardHost.bind(fragment.masterId, data.inputs.toValuesJson())
            fragment.isModify = true
        }
    }

    /**
     * Unlike the text, selector and date collectors, it does not bind the card host. It pushes the
     * inputs straight into the current preview root and also raises isPicModify.
     */
    class ImgPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleImgPresent(value)
        }

        private suspend fun handleImgPresent(data: WidgetData) {
            WeLog.debug("CardInputFragment", "imgPresentFlow = ${data.groupedInputs[PresentType.IMG]}")
            data.groupedInputs[PresentType.IMG]?.let { img ->
                val listRow = fragment.listRowMap[PresentType.IMG]
                val rowAdapter = listRow?.adapter as? ArrayObjectAdapter
                rowAdapter?.setItems(img, ImageDiffCallback())
            }
            // updatePreview does nothing until initPreview has set a preview root.
            fragment.updatePreview(data)
            fragment.isModify = true
            fragment.isPicModify = true
        }
    }

    /**
     * Works like the image collector for the multi-image group, using MultiValueDiffCallback for
     * the row.
     */
    class MultiImgPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleMultiImgPresent(value)
        }

        private suspend fun handleMultiImgPresent(data: WidgetData) {
            WeLog.debug("CardInputFragment", "multiImgPresentFlow = ${data.groupedInputs[PresentType.MULTIIMG]}")
            data.groupedInputs[PresentType.MULTIIMG]?.let { img ->
                val listRow = fragment.listRowMap[PresentType.MULTIIMG]
                val rowAdapter = listRow?.adapter as? ArrayObjectAdapter
                rowAdapter?.setItems(img, MultiValueDiffCallback())
            }
            fragment.updatePreview(data)
            fragment.isModify = true
            fragment.isPicModify = true
        }
    }

    /**
     * Decides which id keys the view model and what the confirm item does. When the argument is
     * missing it is 0.
     */
    private val mode by lazy { requireArguments().getInt("MODE", 0) }
    /**
     * Bundle.getInt returns 0 when the key is absent.
     */
    private val appWidgetId by lazy { requireArguments().getInt("appWidgetId") }
    private val requestId by lazy { requireArguments().getInt("requestId", 0) }
    /**
     * When the key is absent, "{}" is used. The same value goes to the factory and to
     * switchSelectorData on confirm.
     */
    private val themeStore by lazy { requireArguments().getString("extra_data_for_start_theme_store", "{}") }

    /** Modes 1 and 4 edit the card a request switches to; the others the card itself, as the activity builds it. */
    internal val viewModel: CardEditorViewModel by activityViewModels {
        // activityViewModels shares one instance with the host activity, so this factory runs only
        // when the activity has none yet, and later fragments reuse that view model with its
        // original arguments.
        val args = requireArguments()
        WidgetViewModelFactory2(
            widgetId = when (mode) {
                // For example, mode 2 keys by appWidgetId and mode 4 by requestId. Any mode
                // outside 0 to 4 falls to id 0.
                0, 2, 3 -> appWidgetId
                1, 4 -> requestId
                else -> 0
            },
            filePath = args.getString("res_file_path") ?: "",
            widgetZipEntryName = args.getString("widgetZipEntryName") ?: "",
            widgetKey = args.getString("apply_unique_key") ?: "",
            resId = args.getLong("res_id", 0).toString(),
            resUuid = args.getString("res_packagename") ?: "",
            resType = args.getInt("res_type", -1),
            resTypeName = args.getString("res_type_name") ?: "",
            imgId = args.getString("cardImgID") ?: "",
            title = args.getString("cardTitle") ?: "",
            extraDataForStartThemeStore = themeStore,
            isThemeStoreEntry = true,
            isEditable = args.getBoolean("in_server_database", true),
            selectUrl = args.getString("goods_select_url") ?: ""
        )
    }

    /** The launcher card the inputs are bound to; each binding redraws the preview. */
    internal val cardHost = CardHost { _, _ -> lifecycleScope.launch { updatePreview(viewModel.getUiState().value) } }
    /**
     * This is appWidgetId in every mode, including modes 1 and 4, where the view model is keyed by
     * requestId.
     */
    internal val masterId: Int get() = appWidgetId
    /**
     * Replaced on each bindWidgetData. Per-type collectors look up their row here, so an emission
     * that comes before the first bind finds no row and skips the list update.
     */
    internal var listRowMap: Map<PresentType, ListRow> = emptyMap()
    internal var isModify = false
    internal var isPicModify = false
    /**
     * Filled in onViewCreated and keyed by input index. onItemAdded looks launchers up by the
     * row's index.
     */
    private var launchers: Map<Int?, ImageInputLauncher<out ImgInputData>> = emptyMap()
    internal var resourceManager: ResourceManager? = null
    internal var selectUrl: String? = null
    internal var previewContainer: FrameLayout? = null
    /**
     * Holds the destroy of the previous render root. It runs when the preview collector swaps
     * views or when the view is destroyed.
     */
    internal var delayDestroyTask: Runnable? = null
    private var previewRoot: ScreenElementRoot? = null
    private var recyclerView: RecyclerView? = null
    /**
     * replay = 1 hands the latest emitted view to a collector that subscribes after the emission.
     */
    internal val previewViewFlow = MutableSharedFlow<View?>(replay = 1)
    internal val previewState get() = previewViewFlow

    /**
     * Lets the nested private collector and lambda classes reach the view model.
     */
    internal fun viewModelOf() = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.widget_edit_content, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views are looked up before any collector starts, because the collectors read
        // previewContainer and recyclerView and silently skip their work while these are null.
        previewContainer = view.findViewById(R.id.card_preview_container)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)?.apply { layoutManager = LinearLayoutManager(context) }
        // lifecycleScope runs on the main-immediate dispatcher, so each launch starts collecting
        // at once, before loadWidgetData below is called.
        viewLifecycleOwner.lifecycleScope.launch(block = WidgetDataLambda(this))
        viewLifecycleOwner.lifecycleScope.launch(block = GoodsImgLambda(this))
        viewLifecycleOwner.lifecycleScope.launch(block = PreviewLambda(this))
        initInputItemView()
        // The data loaded here also configures the multi-photo launchers in card mode. The
        // returned map replaces any launchers from an earlier view.
        launchers = setupMultiPhotoLaunchers(viewModel.loadWidgetData(RenderContext(requireContext(), requireContext()), mode), cardMode = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // First finishes any pending destroy of a replaced root, then destroys the current root
        // and releases the resource manager.
        delayDestroyTask?.run()
        delayDestroyTask = null
        previewRoot?.destroy()
        resourceManager?.release()
    }

    /** Renders the card from its data and hands the view to the preview flow. */
    internal fun initPreview(value: WidgetData) {
        // If the registry or createPreview yields null, the method returns early and the current
        // preview and root stay as they are.
        val root = ScreenElementRoot.RootRegistry.create(RenderContext(requireContext(), requireContext()), value) ?: return
        val view = root.createPreview(requireContext()) ?: return
        // The old root is captured before it is replaced, so the deferred task destroys the old
        // root and not the new one.
        val old = previewRoot
        previewRoot = root
        // The old root is destroyed only when its view leaves the container.
        delayDestroyTask = old?.let { Runnable { it.destroy() } }
        // The view is not added here. It goes through previewViewFlow to the preview collector,
        // which performs the swap.
        onPreviewCall(view)
    }

    /**
     * Only the input values are pushed into the existing root. No new view is created.
     */
    internal suspend fun updatePreview(value: WidgetData) {
        previewRoot?.updatePreView(value.inputs)
    }

    /** One section per input group; goods images are edited in their grid, texts, selectors, dates and images through the view model. */
    internal fun bindWidgetData(value: WidgetData) {
        // mapValues keeps the key order of groupedInputs, so the sections appear in that order.
        val rows = value.groupedInputs.mapValues { entry ->
            val adapter = ArrayObjectAdapter(object : PresenterSelector() {
                // The goods presenter is built at once through CardViewFactoryLambda, with this
                // row's widget data.
                private val goodsPresenter: Presenter = CardViewFactoryLambda(this@CardInputFragment, value).invoke()
                private val textPresenter: Presenter = InputTextAdapter(this@CardInputFragment, viewModel)
                private val selectorPresenter: Presenter = InputSelectorAdapter(this@CardInputFragment, viewModel)
                private val datePresenter: Presenter = DateInputPresenter(this@CardInputFragment, viewModel)
                private val dateDelegate: Presenter = DateInputAdapterDelegate(this@CardInputFragment, viewModel)
                private val imgPresenter: Presenter = MultiInputImgPresenter2(
                    lifecycleScope, value.filePath, value.widgetZipEntryName, this@CardInputFragment, viewModel.imageCache
                )
                private val defaultPresenter: Presenter = DefaultItemPresenter()
                // The row's group key picks the presenter. Only DATE rows also look at the item
                // itself.
                override fun getPresenter(item: Any?): Presenter = when (entry.key) {
                    PresentType.GOODSIMG -> goodsPresenter
                    PresentType.TEXT -> textPresenter
                    PresentType.SELECTOR -> selectorPresenter
                    // Date-only patterns pick a day, the others a day and a time, as for an app widget.
                    PresentType.DATE -> when ((item as? DateInput)?.pattern) {
                        "yyyy-MM-dd", "yyyy-M-d" -> datePresenter
                        else -> dateDelegate
                    }
                    PresentType.IMG, PresentType.MULTIIMG -> imgPresenter
                    else -> defaultPresenter
                }
            })
            // A null diff callback fills the new adapter without diffing.
            adapter.setItems(entry.value, null)
            // The header shows the enum name, for example "TEXT".
            ListRow(HeaderItem(entry.key.name), adapter)
        }
        // Published before the list adapter is attached, so later per-type emissions find the new
        // rows.
        listRowMap = rows
        val sections = ArrayObjectAdapter(SectionPresenter())
        sections.setItems(rows.values.toList(), ItemDiffCallback())
        // A new bridge adapter is set each time, so every full data emission rebuilds the list and
        // drops its scroll and item state.
        recyclerView?.adapter = ItemBridgeAdapter(sections)
    }

    /**
     * Changes from the goods grid's menu are forwarded to the view model by menu index.
     */
    override fun onOptionsUpdated(currentMenuIndex: Int, list: List<Pair<String, String>?>) {
        viewModel.updateGoodsImgList(currentMenuIndex, list)
    }

    /** A tap on a goods slot: the slot's goods are chosen on the select url's page, which this device has no store for. */
    override fun onValueChanged(currentMenuIndex: Int, oldValueIndex: Int, img: String) {
        WeLog.debug(TAG, "onValueChanged index=$currentMenuIndex slot=$oldValueIndex url=$selectUrl")
    }

    override fun onTextChanged(name: String, max: Int, hint: String, supportShareResources: Int) {
    }

    /** A tap on a text row: its value is edited in a dialog and reaches the view model on OK. */
    override fun onTitleClicked(name: String, max: Int, title: CharSequence, hint: String, supportShareResources: Int) {
        // The text is read from the dialog's input view only when OK is pressed. If the dialog is
        // not an AlertDialog, or the view or its text is missing, nothing is sent.
        b_2(requireContext()).setView(R.layout.dialog_input).setTitle(title)
            .setPositiveButton(R.string.input_ok) { dialog, _ ->
                (dialog as? AlertDialog)?.findViewById<WidgetInputView>(R.id.input_view)?.editText?.text?.toString()
                    ?.let { viewModel.updateText(it, supportShareResources) }
            }
            .setNegativeButton(R.string.input_cancel) { dialog, _ -> dialog.dismiss() }
            .show().findViewById<WidgetInputView>(R.id.input_view)?.apply {
                // These run on the input view after show(). The hint is placed as the initial
                // text, and max bounds its length.
                setMaxCount(max)
                setText(hint)
            }
    }

    /** A tap on a selector row: the option chosen in the wheel dialog reaches the view model on OK. */
    override fun onSelect(name: String?, selectedIndex: Int, values: List<NamedValue>, supportShareResources: Int) =
        pickSelectorValue(name, selectedIndex, values) { viewModel.updateSelector(it, supportShareResources) }

    /**
     * Start-date picks go to the helper shared with WidgetInputFragment, which gets the view
     * model, the end title and the pattern but not the start title.
     */
    override fun onStartDateSelected(
        alias: String?, startTimestamp: Long, startTitle: String, endTitle: String, pattern: String, inputId: Int
    ) = pickStartDate(viewModel, alias, startTimestamp, endTitle, pattern, inputId)

    /**
     * End-date picks pass only the start timestamp and input id along with the alias, and no
     * pattern or titles.
     */
    override fun onEndDateSelected(alias: String?, startTimestamp: Long, startTitle: String, endTitle: String, inputId: Int) =
        pickEndDate(viewModel, alias, startTimestamp, inputId)

    /** A tap on an image row: its photo launcher picks or previews the pictures, which reach the view model. */
    override fun onItemAdded(index: Int, content: Bundle) {
        // An index without a launcher is ignored.
        launchers[index]?.onBundleReceived(content)
    }

    /**
     * Paths come from the "pathList" entry of the bundle. When it is absent, an empty list is sent
     * for that index.
     */
    override fun onItemRemoved(index: Int, content: Bundle) =
        viewModel.updateImgPaths(requireContext(), content.getStringArrayList("pathList") ?: emptyList(), index)

    /**
     * Returning false for cancel and for unknown items leaves the click unconsumed, so other
     * handlers can act on it.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            IdRes.cancel -> false
            IdRes.confirm -> {
                // This uses the fragment's scope, not the view's, so the save or switch is not
                // cancelled when only the view is destroyed.
                lifecycleScope.launch {
                    // Modes 1 and 4 switch the card for the request, and every other mode saves
                    // the current data.
                    if (mode == 1 || mode == 4) {
                        viewModel.switchSelectorData(requireContext(), requestId, themeStore, mode)
                    } else {
                        viewModel.saveCurrentData(requireContext())
                    }
                }
                true
            }
            else -> false
        }
    }

    /**
     * 监听各类型输入的变化（跳过首个值）并刷新对应列表
     */
    private fun initInputItemView() {
        // Each flow gets its own coroutine because collect suspends until cancelled, so a second
        // collect in the same launch would never start. Collection stops when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // All five collectors run in the view's scope, and each starts a fresh collector
            // object bound to this fragment.
            viewModel.selectorFlow.drop(1).collect(SelectorPresentCollector(this@CardInputFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.textFlow.drop(1).collect(TextPresentCollector(this@CardInputFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.dateFlow.drop(1).collect(DatePresentCollector(this@CardInputFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.imgFlow.drop(1).collect(ImgPresentCollector(this@CardInputFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.multiImgFlow.drop(1).collect(MultiImgPresentCollector(this@CardInputFragment))
        }
    }

    /**
     * 预览回调：把生成的视图发送到预览流
     */
    private fun onPreviewCall(view: View) {
        // The emit is launched because initPreview is not a suspend function, so the view reaches
        // the container only after this coroutine runs.
        lifecycleScope.launch {
            previewViewFlow.emit(view)
        }
    }


    companion object {
        /**
         * Shared log tag of the fragment and its nested collectors.
         */
        private const val TAG = "CardInputFragment"
    }

    /**
     * Serves as the launch block for full UI-state collection. The first value is dropped, so only
     * later states rebuild the preview and the list.
     */
    private class WidgetDataLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.viewModelOf().apply {
                getUiState().drop(1).collect(WidgetDataCollector(fragment))
            }
        }
    }

    private class WidgetDataCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {

        override suspend fun emit(value: WidgetData) {
            collectWidgetData(value)
        }

        /**
         * For each state, the order is resource manager, then preview, then list, then select url.
         * The preview swap itself happens later, through previewViewFlow.
         */
        private suspend fun collectWidgetData(value: WidgetData) {
            WeLog.debug(TAG, "widgetDataFlow = $value")
            // The resource manager is rebuilt on every widget data emission and replaces the
            // previous one.
            fragment.resourceManager?.release()
            // It is built from the data's file path and zip entry, with a tracking item derived
            // from the same data.
            fragment.resourceManager = ResourceManager.create(
                RenderContext(fragment.requireContext(), fragment.requireContext()), value.filePath, value.widgetZipEntryName, TrackItem.fromWidget(value)
            )
            // The preview is requested before the list is rebuilt.
            fragment.initPreview(value)
            fragment.bindWidgetData(value)
            fragment.selectUrl = value.selectUrl
            // A goods image input needs a select url to work with
            if (fragment.selectUrl.isNullOrEmpty() && value.inputs.any { it.present == PresentType.GOODSIMG }) {
                ToastUtil.showToast(fragment.requireContext(), fragment.getString(ResString.select_url_empty))
                WeLog.warn(TAG, "initView: select url is empty. ${value.summary()}")
            }
        }
    }

    /**
     * Launched from onViewCreated next to the UI-state collector rather than from
     * initInputItemView. It also drops the first value.
     */
    private class GoodsImgLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.viewModelOf().apply {
                goodsImgFlow.drop(1).collect(GoodsImgCollector(fragment))
            }
        }
    }

    /**
     * Like the image collector, it diffs its own row, here with WidgetItemDiffCallback, pushes
     * inputs into the current preview root and raises both modify flags.
     */
    private class GoodsImgCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {

        override suspend fun emit(value: WidgetData) {
            collectGoodsImg(value)
        }

        private suspend fun collectGoodsImg(value: WidgetData) {
            WeLog.debug(TAG, "goodsImgPresentFlow: ${value.groupedInputs[PresentType.GOODSIMG]}")
            value.groupedInputs[PresentType.GOODSIMG]?.apply {
                // If there is no GOODSIMG row, or its adapter is not an ArrayObjectAdapter, the list
                // update is skipped silently.
                val adapter = fragment.listRowMap[PresentType.GOODSIMG]?.adapter as? ArrayObjectAdapter
                adapter?.setItems(this, WidgetItemDiffCallback())
            }
            fragment.updatePreview(value)
            fragment.isModify = true
            fragment.isPicModify = true
        }

    }

    /**
     * It does not drop the first value, so a view already held in the replay slot is attached as
     * soon as collection starts.
     */
    private class PreviewLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.previewState.collect(PreviewCollector(fragment))
        }
    }

    private class PreviewCollector(private val fragment: CardInputFragment) : FlowCollector<View?> {

        override suspend fun emit(value: View?) {
            collectPreview(value)
        }

        private suspend fun collectPreview(value: View?) {
            WeLog.debug(TAG, "previewFlow")
            // A null view is ignored. So is a view that arrives while the container is null, and
            // in that case the pending destroy task is kept.
            if (value == null) return
            val container = fragment.previewContainer ?: return
            // Run the pending destroy task before the new preview replaces the old one
            fragment.delayDestroyTask?.run()
            fragment.delayDestroyTask = null
            // Clearing the container first means it holds exactly one preview.
            container.removeAllViews()
            WeLog.debug(TAG, "attach preview view.")
            container.addView(value)
            // The view is attached to the card host only when the review check passes. Otherwise
            // it is shown but not attached.
            if (AppUtils.isThemeStoreReviewPassed()) {
                fragment.cardHost.attachPreview(value)
            }
        }
    }

    /**
     * Builds the goods-image presenter for a row. It shares the view model's image cache and uses
     * the fragment as the image action listener.
     */
    private class CardViewFactoryLambda(
        private val fragment: CardInputFragment,
        private val widgetData: WidgetData
    ) : () -> WidgetImageAdapter {

        override fun invoke(): WidgetImageAdapter = WidgetImageAdapter(
            fragment.lifecycleScope,
            widgetData.filePath,
            widgetData.widgetZipEntryName,
            fragment.viewModelOf().imageCache,
            fragment
        )
    }
}
