/*
 * Hosts the input panel of a widget editor. It reads its launch arguments, loads the widget's data
 * through an EditorViewModel shared with the activity, shows a scaled preview, and lists each
 * group of inputs as a row whose presenter is chosen by the input's kind and UI style. Each
 * non-empty emission of the view model's data flow rebuilds the preview root first and then
 * rebinds the rows, because several presenters need that root's widget file. Presenters call back
 * into the fragment, which opens text, selector, date and time dialogs or passes edits on to the
 * view model. The cancel and confirm menu items lead to a save prompt or to a mode-dependent save,
 * switch or update, shown behind a blocking dialog that an EventBus result message closes.
 */
package widget.editor

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.datastore.BaseInput
import app.datastore.DateInput
import app.datastore.ImageInput
import app.datastore.MultiImageInput
import app.datastore.NamedValue
import app.datastore.PresentType
import app.datastore.R
import app.datastore.RenderContext
import app.datastore.SelectorInput
import app.datastore.TextInput
import app.datastore.getDateTimePattern
import app.datastore.IdRes
import app.display2.IntentExtraUtil
import app.display2.ScrollPanelAnimator
import app.display2.WidgetUtil
import app.list.DefaultItemPresenter
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import app.list.SectionPresenter
import app.resource2.TimeUnitRes
import app.widget.card.createPreview
import app.widget.editor.DateInputAdapterDelegate
import app.widget.editor.DateInputPresenter
import app.widget.editor.EditorViewModel
import app.widget.editor.ImageGridPresenter
import app.widget.editor.ImgInputData
import app.widget.editor.InputSelectorAdapter
import app.widget.editor.InputTextAdapter
import app.widget.editor.ItemDiffCallback
import app.widget.editor.MultiInputImgPresenter2
import app.widget.editor.SectionSeekBarAdapterDelegate
import app.widget.editor.SelectorColorHslPresenter
import app.widget.editor.SwitchAdapter
import app.widget.editor.WidgetViewModelFactory
import app.widget.editor.parseJoinedTime
import app.widget.editor.toListItemFromCard
import app.widget.editor.toListItemFromWidget
import app.widget2.WidgetActionResult
import com.garberex.appcompat.dialog.b_2
import com.garberex.appcompat.dialog.e_2
import com.garberex.appcompat.picker.COUIDatePicker
import com.garberex.appcompat.picker.COUINumberPicker
import com.garberex.appcompat.picker.COUITimeLimitPicker
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.home.WidgetEditActivity
import com.heytap.widgetengine.home.editor.data.MultiplePhotoLauncher
import com.heytap.widgetengine.home.view.NestedTouchScrollingLayout
import com.heytap.widgetengine.home.view.WidgetInputView
import com.heytap.widgetengine.home.view.dpToPx
import com.heytap.widgetengine.home.view.showActionDialog
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.WeLog
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.launch
import launcher.ImageInputLauncher
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import statistics.StatisticsRepository
import statistics.StatisticsUtils

/**
 * The fragment implements every presenter listener itself, so all row callbacks arrive on one
 * instance. Launch arguments are read lazily through requireArguments, which throws if the
 * fragment was created without arguments.
 */
class WidgetInputFragment : Fragment(),
    InputTextAdapter.TextInputListener, DateInputAdapterDelegate.DateActionListener,
    InputSelectorAdapter.SelectorHandler, MultiInputImgPresenter2.Listener, ImageGridPresenter.OnCellSelectListener,
    MenuItem.OnMenuItemClickListener, SwitchAdapter.OnSwitchToggleListener, SectionSeekBarAdapterDelegate.SeekBarProgressListener,
    SelectorColorHslPresenter.ColorChangeListener {
    /**
     * getInt returns 0 for a missing key, so an absent appWidgetId or requestId reads as 0.
     */
    private val appWidgetId by lazy { requireArguments().getInt("appWidgetId") }

    /**
     * The missing-key fallback here is the empty string, so later code never sees null for these
     * paths and keys.
     */
    private val filePath by lazy {
        requireArguments().getString("res_file_path") ?: ""
    }

    private val widgetKey by lazy {
        requireArguments().getString("apply_unique_key") ?: ""
    }

    private val widgetZipEntryName by lazy {
        requireArguments().getString("widgetZipEntryName") ?: ""
    }

    private val cardImgId by lazy {
        requireArguments().getString("cardImgID") ?: ""
    }

    private val resId by lazy {
        requireArguments().getLong("res_id", 0)
    }

    private val resPackageName by lazy {
        requireArguments().getString("res_packagename", "")
    }

    /**
     * Defaults to -1 when absent and is passed to the view model factory as resVersion.
     */
    private val resType by lazy {
        requireArguments().getInt("res_type", -1)
    }

    private val requestId by lazy {
        requireArguments().getInt("requestId", 0)
    }

    /**
     * Falls back to "{}" when absent; it is passed to switchWidget in modes 1 and 4.
     */
    private val themeStore by lazy {
        requireArguments().getString("extra_data_for_start_theme_store", "{}")
    }

    /**
     * The mode chooses three things: which id keys the view model, which action confirm runs, and
     * whether saveWidget reports back to the activity.
     */
    private val mode by lazy {
        requireArguments().getInt("MODE", 0)
    }

    private val statBundle by lazy {
        requireArguments().getBundle("stat_map")
    }

    /**
     * The optional "stat_map" bundle is turned into a string map, or an empty map when absent.
     * buildStatParams merges every statistics event into it.
     */
    private val statParams by lazy {
        statBundle?.let { with(IntentExtraUtil) { it.toExtrasMap() } } ?: emptyMap()
    }

    /**
     * The view model is scoped to the activity, so this factory runs only when the activity holds
     * no EditorViewModel yet; a later fragment's arguments do not reconfigure an existing one. For
     * example, mode 4 keys it by requestId, mode 2 by appWidgetId, and an unlisted mode such as 7
     * by 0.
     */
    internal val widgetViewModel: EditorViewModel by activityViewModels {
        val widgetId = when (mode) {
            1, 4 -> {
                requestId
            }

            0, 2, 3, 5 -> {
                appWidgetId
            }

            else -> {
                0
            }
        }
        WidgetViewModelFactory(
            widgetId,
            filePath,
            widgetZipEntryName,
            widgetKey,
            resId = resId.toString(),
            resUuid = resPackageName,
            resVersion = resType,
            imgId = cardImgId
        )
    }

    private val statHelper by lazy {
        StatisticsRepository.getInstance(requireContext())
    }

    /**
     * These are set in initViews and stay null until then, so each use goes through a safe call.
     */
    private var recyclerView: RecyclerView? = null
    private var previewContainer: FrameLayout? = null
    private var scrollLayout: NestedTouchScrollingLayout? = null
    private var gestureHelper: ScrollPanelAnimator? = null

    /**
     * availableHeight is the panel height that compact previews are scaled to fit, and the scroll
     * sheet's starting offset is measured from it.
     */
    private val availableHeight by lazy {
        requireContext().resources.getDimensionPixelSize(R.dimen.hc_card_pre2)
    }
    private val compactPreviewHeight by lazy {
        requireContext().resources.getDimensionPixelSize(R.dimen.hc_card_pre2_compact)
    }
    private val defaultPreviewHeight by lazy {
        requireContext().resources.getDimensionPixelSize(R.dimen.hc_card_pre2_default)
    }
    private val previewWidth by lazy {
        requireContext().resources.getDimensionPixelSize(R.dimen.hc_card_pre_width)
    }

    /**
     * This is the root of the preview on screen. Each renderPreview destroys it before replacing
     * it, and onDestroyView destroys it again.
     */
    internal var widgetView: ScreenElementRoot? = null

    /**
     * This chooses the body text of the save prompt in onBackAction.
     */
    internal var saveNew = false

    /**
     * Assigned in bindWidgetRows inside recyclerView's apply block.
     */
    private lateinit var rowsAdapter: ArrayObjectAdapter

    /**
     * One ListRow per PresentType group, in the iteration order of groupedInputs; the collectors
     * read it through rowMapOf.
     */
    internal lateinit var listRowMap: Map<PresentType, ListRow>

    /**
     * Keyed by input id. onItemAdded looks up the receiving launcher here.
     */
    private lateinit var launchers: Map<Int?, ImageInputLauncher<out ImgInputData>>

    /**
     * These hold the most recent values reported through onTextChanged; until the first report
     * they keep these defaults.
     */
    private var pendingType: String = "none"
    private var pendingLevel: Int = 16
    private var pendingText: String? = null
    private var pendingIndex: Int = -1


    /**
     * The position of PresentType.DATE among the grouped input keys, or -1 when no date group
     * exists.
     */
    private var dateIndex = -1
    internal var hasChanges = false
    private var addingDialog: AlertDialog? = null
    /**
     * Limits configurePreviewScroll to one run per view; onDestroyView clears it so a recreated
     * view sets up its scroll sheet again.
     */
    private var previewScrollConfigured = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here pairs with the unregister in onDestroyView.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.widget_edit_content, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unregistering here stops result events from touching a destroyed view. onCreate does not
        // run again when only the view is rebuilt, so onViewCreated registers again.
        EventBus.getDefault().unregister(this)
        previewScrollConfigured = false
        dismissAddingDialog()
        // Releases the preview root; registered widget elements would otherwise outlive the view.
        widgetView?.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Each resume reports a "view" event, because openStat is false.
        StatisticsUtils.reportCommonEvent(requireContext(), "1277", buildStatParams(openStat = false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        WeLog.debug(TAG, "viewModel.hashCode = ${widgetViewModel.hashCode()}")
        // Re-registers after a view rebuild from the back stack, where onCreate was skipped but
        // onDestroyView had unregistered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        // The returned data is used here only to build the photo launchers. The preview and the
        // rows are driven by the dataFlow collector started in initViews.
        val widgetData = widgetViewModel.loadWidgetData(
            RenderContext(requireContext(), requireContext()),
            saveMode = mode
        )

        // The views must be found before the collectors start, because both the preview and the
        // rows write into them.
        initViews(view)
        observeViewModel()
        // The launchers are added as lifecycle observers on the fragment itself, so they follow
        // the fragment's lifecycle rather than the view's.
        launchers = setupMultiPhotoLaunchers(widgetData, cardMode = false)
    }

    /**
     * Builds a fresh top-level adapter and one child adapter per input group. Each group becomes a
     * ListRow headed by its PresentType name, and each input in the row gets a presenter chosen by
     * its type and uiStyle.
     */
    internal fun bindWidgetRows(widgetData: WidgetData) {
        // 绑定根级 RecyclerView
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(context)
            rowsAdapter = ArrayObjectAdapter(object : PresenterSelector() {
                private val sectionPresenter: Presenter = SectionPresenter()
                private val defaultPresenter: Presenter = DefaultItemPresenter()

                override fun getPresenter(item: Any?): Presenter? {
                    // Items that are not a ListRow, or that have no header name, get no presenter.
                    val title = (item as? ListRow)?.headerItem?.name ?: return null
                    return when (title) {
                        "MULTIIMG", "SELECTOR", "TEXT", "DATE", "IMG" -> sectionPresenter
                        else -> defaultPresenter
                    }
                }
            })

            adapter = ItemBridgeAdapter(rowsAdapter)
        }
        dateIndex = widgetData.groupedInputs.keys.indexOf(PresentType.DATE)
        // mapValues keeps the group order. Every group gets its own selector and its own presenter
        // instances, so presenters are never shared between rows.
        listRowMap = widgetData.groupedInputs.mapValues { entry ->
            val rowAdapter = ArrayObjectAdapter(object : PresenterSelector() {
                // These presenters get the fragment as listener and the shared view model, so
                // their edits come back here or go straight to the view model.
                private val selectorAdapter: Presenter = InputSelectorAdapter(this@WidgetInputFragment, widgetViewModel)
                private val textAdapter: Presenter = InputTextAdapter(this@WidgetInputFragment, widgetViewModel)
                private val dateDelegate: Presenter = DateInputAdapterDelegate(this@WidgetInputFragment, widgetViewModel)
                private val datePresenter: Presenter = DateInputPresenter(this@WidgetInputFragment, widgetViewModel)
                private val multiImgPresenter: Presenter = MultiInputImgPresenter2(
                    this@WidgetInputFragment.lifecycleScope,
                    widgetViewModel.filePath,
                    widgetViewModel.widgetZipEntryName,
                    this@WidgetInputFragment,
                    widgetViewModel.lruCache
                )

                // renderPreview must have set widgetView before this runs, as initViews orders it.
                // The presenters below that need the widget file are built on first use, which
                // getPresenter allows only when it is present.
                private val resManager = widgetView?.widgetFile
                private val imageGridPresenter: Presenter by lazy { ImageGridPresenter(
                    widgetData.cellSize,
                    resManager!!,
                    this@WidgetInputFragment
                ) }
                private val switchAdapter: Presenter by lazy { SwitchAdapter(
                    widgetData.cellSize,
                    resManager!!,
                    this@WidgetInputFragment
                ) }
                private val seekBarDelegate: Presenter by lazy { SectionSeekBarAdapterDelegate(
                    widgetData.cellSize,
                    resManager!!,
                    this@WidgetInputFragment
                ) }
                private val colorPresenter: Presenter by lazy { SelectorColorHslPresenter(
                    widgetData.cellSize,
                    resManager!!,
                    this@WidgetInputFragment
                ) }

                private val defaultPresenter: Presenter = DefaultItemPresenter()

                // Example: a SelectorInput whose uiStyle is "Switch" gets switchAdapter, because
                // matching ignores case. A TextInput styled "colorhsl" gets colorPresenter. Both
                // MultiImageInput and ImageInput go to the multi-image presenter.
                override fun getPresenter(item: Any?): Presenter? {
                    val input = item as? BaseInput ?: return null
                    return when (input) {
                        is MultiImageInput -> {
                            multiImgPresenter
                        }

                        is SelectorInput -> {
                            // With no widget file, selector and text inputs fall back to the
                            // default presenter, so the lazy presenters that need the file are
                            // never built.
                            if (resManager != null) {
                                when {
                                    input.uiStyle.equals("viewpager", ignoreCase = true) -> imageGridPresenter
                                    input.uiStyle.equals("switch", ignoreCase = true) -> switchAdapter
                                    else -> selectorAdapter
                                }
                            } else {
                                defaultPresenter
                            }
                        }

                        is TextInput -> {
                            if (resManager != null) {
                                when {
                                    input.uiStyle.equals("colorHSL", ignoreCase = true) -> colorPresenter
                                    input.uiStyle.equals("sectionSeekBar", ignoreCase = true) -> seekBarDelegate
                                    else -> textAdapter
                                }
                            } else {
                                defaultPresenter
                            }
                        }

                        is DateInput -> {
                            // Date-only patterns use DateInputPresenter. Any other pattern, such
                            // as one that also carries a time, uses the delegate with separate
                            // date and time callbacks.
                            when (input.pattern) {
                                "yyyy-MM-dd", "yyyy-M-d" -> datePresenter
                                else -> dateDelegate
                            }
                        }

                        is ImageInput -> {
                            multiImgPresenter
                        }

                        else -> {
                            defaultPresenter
                        }
                    }
                }
            }).apply {
                // Passing no diff callback replaces the row's items outright.
                setItems(entry.value, null)
            }
            ListRow(HeaderItem(entry.key.name), rowAdapter)
        }
        // The rows go in through ItemDiffCallback, so row changes are reported as item changes
        // rather than a full reset.
        rowsAdapter.setItems(listRowMap.values.toList(), ItemDiffCallback())
    }

    /**
     * Creates a new root for the data and builds its preview view. The preview container's height,
     * scale and offset are set by cell size before the view is added, centered.
     */
    internal fun renderPreview(widgetData: WidgetData) {
        // 渲染预览
        // The previous root is destroyed before the new one loads, as RootRegistry.getOrCreate
        // does, since destroy unregisters everything under the widget id both roots share.
        widgetView?.destroy()
        val root = ScreenElementRoot.RootRegistry.create(RenderContext(requireContext(), requireContext()), widgetData)
        // If no root can be created, the method returns before touching the container.
        root?.also { widgetView = it } ?: return
        // If the root yields no preview, the container keeps its previous children and size.
        val preview = root.createPreview(requireContext())
            ?: return
        // "w4_h4" is treated as compact. "w4_h2" gets width matching, and every other cell size
        // gets height capping.
        val isCompact = widgetData.cellSize == "w4_h4"
        val isW4H2 = widgetData.cellSize == "w4_h2"
        previewContainer?.apply {
            // 设置预览的default/compact高度
            val layoutParams = this.layoutParams
            // The container gets the compact or default preview height before its old preview is
            // removed.
            layoutParams.height = if (isCompact) compactPreviewHeight else defaultPreviewHeight
            this.layoutParams = layoutParams
            removeAllViews()
        }
        // Only the first render of a view decides the scroll behavior, so the cell size at that
        // point holds for the view's lifetime.
        configurePreviewScroll(isCompact)

        val w4h2MarginPx = dpToPx(32.0f)
        val scale = when {
            // Example with assumed sizes: compactPreviewHeight 400, availableHeight 600, margin 96
            // px. Then scaleH = (600 - 192) / 400 = 1.02 scales the container, and translationY =
            // 96 + 400 * 0.02 / 2 = 100. The shift keeps the top margin after scaling about the
            // center.
            isCompact -> {
                val originalHeight = preview.layoutParams?.height?.takeIf { it > 0 } ?: compactPreviewHeight
                val scaleW = 1.0f * compactPreviewHeight / originalHeight
                val scaleH = (availableHeight - w4h2MarginPx * 2) / compactPreviewHeight
                previewContainer?.scaleX = scaleH
                previewContainer?.scaleY = scaleH
                previewContainer?.translationY =
                    w4h2MarginPx + 1.0f * compactPreviewHeight * (scaleH - 1.0f) / 2
                // A preview that is 800 tall gives scaleW 0.5. Capping at 1 shrinks tall previews
                // but never enlarges short ones.
                min(1.0f, scaleW)
            }

            isW4H2 -> {
                val originalWidth = preview.layoutParams?.width ?: 0
                // Only a width gap of more than 10 px triggers rescaling. With previewWidth 330,
                // an original width of 300 scales by 1.1, while 325 stays at 1.
                if (originalWidth > 0 && Math.abs(previewWidth - originalWidth) > 10) {
                    1.0f * previewWidth / originalWidth
                } else {
                    1f
                }
            }

            else -> {
                val defaultScaleHeight = defaultPreviewHeight
                val originalHeight = preview.layoutParams?.height ?: defaultScaleHeight
                // Only previews taller than the default height shrink. With a default of 500, a
                // margin of 96 and an original height of 800, the scale is (500 - 192) / 800 =
                // 0.385.
                if (originalHeight > defaultScaleHeight) {
                    1.0f * (defaultScaleHeight - w4h2MarginPx * 2) / originalHeight
                } else {
                    1f
                }
            }
        }
        preview.scaleX = scale
        preview.scaleY = scale
        WeLog.debug(TAG, "initPreview scale=$scale, cellSize=${widgetData.cellSize}, container-scale=${previewContainer?.scaleX}, y=${previewContainer?.translationY}")

        // 预览添加到容器
        val params = preview.layoutParams
        // The preview's own width and height are copied into FrameLayout params. WRAP_CONTENT is
        // used when it has none, and the preview is centered in either case.
        previewContainer?.addView(
            preview,
            (if (params != null) {
                FrameLayout.LayoutParams(params.width, params.height)
            } else {
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            }).apply {
                this.gravity = Gravity.CENTER
            })
    }

    /**
     * Turns the container into a sheet on first call. Compact previews get a gesture-driven scale
     * and start scrolled down by the gap between the available and compact heights; other previews
     * stop the parent from dispatching touch events.
     */
    private fun configurePreviewScroll(isCompact: Boolean) {
        if (previewScrollConfigured) return
        previewScrollConfigured = true
        scrollLayout?.setSheetDirection(2)
        if (isCompact) {
            scrollLayout?.addScrollListener(object : NestedTouchScrollingLayout.ScrollListener {
                override fun onScroll(currentScrollY: Float, scrollY: Float) {
                    // Both views were set in initViews before any scroll can happen, so the
                    // non-null assertions rely on that ordering.
                    gestureHelper?.updatePreviewScale(currentScrollY, scrollY, scrollLayout!!, previewContainer!!)
                }

                override fun onScrollEnd(currentScrollY: Float, type: Int) {
                    gestureHelper?.onScrollRelease(currentScrollY, scrollLayout!!)
                }
                override fun onFling(currentScrollY: Float) {}
                override fun onStateChanged(type: Int) {}
            })
            scrollLayout?.setDampingUp(0.7f)
            // Example with assumed sizes: availableHeight 600 and compactPreviewHeight 400 start
            // the sheet at an offset of 200 with no animation callback.
            scrollLayout?.scrollToOffset(availableHeight - compactPreviewHeight, null, 0)
        } else {
            scrollLayout?.setParentDispatchTouchEvent(false)
        }
    }

    /**
     * All five collectors run in the view's lifecycle scope, so they are cancelled when the view
     * is destroyed and restarted by the next onViewCreated.
     */
    private fun observeViewModel() {
        // Each group's later values refresh its rows and the preview and mark the data changed.
        viewLifecycleOwner.lifecycleScope.launch { SelectorPresentCollector(this@WidgetInputFragment).collectSelectorPresent() }
        viewLifecycleOwner.lifecycleScope.launch { TextPresentCollector(this@WidgetInputFragment).collectTextPresent() }
        viewLifecycleOwner.lifecycleScope.launch { DatePresentCollector(this@WidgetInputFragment).collectDatePresent() }
        viewLifecycleOwner.lifecycleScope.launch { ImgPresentCollector(this@WidgetInputFragment).collectImgPresent() }
        viewLifecycleOwner.lifecycleScope.launch { multiImageCollectLaunch(this@WidgetInputFragment) }
    }

    /**
     * Besides finding the views, this starts the main data collector. Each non-empty emission
     * renders the preview and then binds the rows.
     */
    private fun initViews(view: View) {
        previewContainer = view.findViewById(R.id.card_preview_container)
        recyclerView = view.findViewById(R.id.recyclerView)
        scrollLayout = view.findViewById(R.id.fl)
        gestureHelper = ScrollPanelAnimator(resources)
        val owner = viewLifecycleOwner
        owner.lifecycleScope.launch {
            // With the CREATED state, collection runs from view creation until the view is
            // destroyed, including while the fragment is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                widgetViewModel.dataFlow.collect { widgetData ->
                    if (widgetData != WidgetData.getEmpty()) {
                        renderPreview(widgetData)
                        bindWidgetRows(widgetData)
                    }
                }
            }
        }
    }

    /**
     * Failures while dismissing, for example after the window has gone, are swallowed so that
     * teardown and result handling go on.
     */
    private fun dismissAddingDialog() {
        try {
            if (addingDialog?.isShowing == true) {
                WeLog.debug("CardInputFragment", "dismissAddingDialog")
                addingDialog?.dismiss()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The return value is the menu click result. It is true when a save prompt is shown; otherwise
     * saveWidget runs at once and false is returned.
     */
    private fun onBackAction(): Boolean {
        WeLog.debug(TAG, "onBackAction...")
        if (hasChanges) {
            activity?.apply {
                // The lambda runs on the prompt's action. Inside WidgetEditActivity it reports
                // through saveWidget and closes the input panel; in any other host it finishes the
                // activity.
                showActionDialog(R.string.hc_save_dialog_title, if (saveNew) R.string.hc_save_dialog_desc_new else R.string.hc_save_dialog_desc) {
                    WeLog.debug(TAG, "cancel save and finish")

                    if (this@WidgetInputFragment.activity is WidgetEditActivity) {
                        saveWidget()
                        val activity = this@WidgetInputFragment.activity as WidgetEditActivity
                        val panel = activity.getInputPanel()
                        panel?.dismiss()
                    } else {
                        this@WidgetInputFragment.activity?.finish()
                    }
                }
            }
            return true
        } else {
            saveWidget()
        }

        return false
    }

    private fun onApplyAction(): Boolean {
        statHelper.recordWidgetTrack(resId.toString(), widgetZipEntryName)
        // This runs in the fragment's scope, not the view's, so the save, switch or update is not
        // cancelled by a view rebuild. The adding dialog opens before each call and is closed by
        // the result event.
        lifecycleScope.launch {
            when (mode) {
                // Modes 0 and 3 save, modes 1 and 4 switch using requestId and the theme-store
                // extra, and modes 2 and 5 update the app widget. Any other mode only logs a
                // warning and shows no dialog.
                0, 3 -> {
                    showAddingDialog()
                    widgetViewModel.saveWidget(requireContext())
                }

                1, 4 -> {
                    showAddingDialog()
                    widgetViewModel.switchWidget(requireContext(), requestId, themeStore)
                }

                2, 5 -> {
                    showAddingDialog()
                    widgetViewModel.updateAppWidget(requireContext())
                }

                else -> {
                    WeLog.warn(TAG, "setAddBtnToDefault: branch-else, mode=${mode}")
                }
            }
        }
        // 点击应用按钮统计
        StatisticsUtils.reportCommonEvent(requireContext(), "1278", buildStatParams())
        // The click counts as consumed whatever the mode.
        return true
    }

    /**
     * Modes 0 and 5 report nothing. Every other mode sends the "-1002" result to a
     * WidgetEditActivity host, and nothing happens when the host is a different activity.
     */
    private fun saveWidget() {
        if (mode != 0 && mode != 5) {
            val activity = activity as? WidgetEditActivity ?: return
            activity.sendApplyResult(
                widgetKey,
                "-1002",
                "-1002",
                widgetZipEntryName
            )
        }
    }

    /**
     * Any earlier dialog is dismissed first, so at most one is held. The new dialog cannot be
     * cancelled, so the user waits until onMessageEvent closes it.
     */
    private fun showAddingDialog() {
        WeLog.debug("CardInputFragment", "showAddingDialog")
        dismissAddingDialog()
        try {
            addingDialog = e_2(requireActivity(), getString(R.string.hc_data_adding))
                .h()
            addingDialog?.setCancelable(false)
            addingDialog?.setCanceledOnTouchOutside(false)
            addingDialog?.show()
        } catch (e: Throwable) {
        }
    }

    /**
     * Builds a map of statistics parameters. A click event (openStat true) carries behavior=click
     * and btn_text from "menu_text_cn"; a view event carries behavior=view. Both carry type, image
     * id and, once data exists, resource id and function info, merged over statParams with
     * dialog_type.
     */
    private fun buildStatParams(openStat: Boolean = true): Map<String, String> {
        val params = HashSet<Pair<String, String>>().apply {
            val data = widgetViewModel.dataFlow.value
            // Before data loads, the image id comes from the launch argument "cardImgID".
            add("img_id" to if (data != WidgetData.getEmpty()) data.imgId else cardImgId)
            var labelKey = "behavior"
            val label: String
            if (openStat) {
                add("behavior" to "click")
                label = requireArguments().getString("menu_text_cn", "")
                labelKey = "btn_text"
            } else {
                label = "view"
            }
            add(labelKey to label)
            add("type" to "16")
            if (data != WidgetData.getEmpty()) {
                add("res_id" to data.resId)
                val stringBuilder = StringBuilder()
                // Labels of all inputs are joined with ";". A label is skipped when it is empty or
                // when its text already appears anywhere in the built string, so "A", "B", "A"
                // gives "A;B".
                data.groupedInputs.mapValues { entry ->
                    entry.value.forEach { input ->
                        val value = WidgetUtil.getInputTypeLabel(entry.key, input)
                        if (value.isNotEmpty() && !stringBuilder.contains(value)) {
                            if (stringBuilder.isNotEmpty()) stringBuilder.append(";")
                            stringBuilder.append(value)
                        }
                    }
                }
                if (stringBuilder.isNotEmpty()) {
                    add("function_info" to stringBuilder.toString())
                }
            }
        }
        // The statParams entries are merged with dialog_type and the collected pairs; a HashSet
        // leaves the order of the pairs unspecified.
        return with(IntentExtraUtil) { statParams.withExtras("dialog_type" to "58", *params.toTypedArray()) }
    }

    override fun onItemAdded(index: Int, bundle: Bundle) {
        // The index the presenter reports is used as the input-id key. When no launcher has that
        // key, the bundle is dropped.
        launchers[index]?.onBundleReceived(bundle)
    }

    override fun onItemRemoved(index: Int, bundle: Bundle) {
        // A missing "pathList" is treated as an empty list, so the view model still gets an update
        // for that index.
        widgetViewModel.updateImagePaths(requireContext(), bundle.getStringArrayList("pathList") ?: emptyList(), index)
    }

    /**
     * The view model is the preview controller for the date dialog; dateValue is not passed on.
     */
    override fun onStartDateSelected(
        title: String?, selectedTimestamp: Long, dateValue: String, timeValue: String, pattern: String, index: Int
    ) = pickStartDate(widgetViewModel, title, selectedTimestamp, timeValue, pattern, index)

    /**
     * Only the timestamp and index reach the time dialog; the date and time strings are not used.
     */
    override fun onEndDateSelected(title: String?, selectedTimestamp: Long, dateValue: String, timeValue: String, index: Int) =
        pickEndDate(widgetViewModel, title, selectedTimestamp, index)

    /**
     * Only records the latest edit; nothing here reaches the view model.
     */
    override fun onTextChanged(type: String, level: Int, text: String, index: Int) {
        pendingType = type
        pendingLevel = level
        pendingText = text
        pendingIndex = index
    }

    override fun onTitleClicked(
        type: String, level: Int, title: CharSequence,
        currentText: String, index: Int
    ) {
        // The title click opens the full-screen text dialog prefilled with the current text.
        showTextInputDialog(title.toString(), type, level, currentText, index)
    }

    private fun showTextInputDialog(
        title: String,
        type: String,
        level: Int,
        currentText: String,
        index: Int
    ) {
        // The view model is updated only on OK, and only when the dialog's input view and text are
        // found. Cancel or any other dismissal leaves the value unchanged.
        b_2(requireContext())
            .setView(R.layout.dialog_input)
            .setTitle(title)
            .setPositiveButton(R.string.input_ok) { dialog, _ ->
                (dialog as? AlertDialog)?.let {
                    it.findViewById<WidgetInputView>(R.id.input_view)?.apply {
                        editText.text?.toString()?.let { text ->
                            widgetViewModel.updateText(text, index)
                        }
                    }
                }
            }
            .setNegativeButton(R.string.input_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show().also { dialog ->
                dialog.findViewById<WidgetInputView>(R.id.input_view)?.apply {
                    // level caps the number of characters. A "number" type, in any letter case,
                    // gets a decimal numeric keyboard; every other type gets plain text input.
                    setMaxCount(level)
                    editText?.inputType =
                        if ("number".equals(type, ignoreCase = true)) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT
                    setText(currentText)
                    focusInputAndShowKeyboard(dialog, editText)
                }
            }
    }

    /**
     * Without an edit text there is nothing to focus, so no keyboard is forced.
     */
    private fun focusInputAndShowKeyboard(dialog: AlertDialog, editText: EditText?) {
        if (editText == null) {
            return
        }
        editText.isFocusable = true
        editText.requestFocus()
        // The always-visible soft input mode makes the keyboard open as soon as the dialog window
        // shows.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Only on OK does the chosen wheel index reach the view model, under the row's index.
     */
    override fun onSelect(title: String?, currentIndex: Int, items: List<NamedValue>, index: Int) =
        pickSelectorValue(title, currentIndex, items) { widgetViewModel.updateSelectorValue(it, index) }

    /**
     * Grid cell choices go straight to the view model, with no dialog.
     */
    override fun onCellSelected(groupIndex: Int, cellIndex: Int, value: String) {
        widgetViewModel.onCellSelected(groupIndex, cellIndex, value)
    }

    /**
     * A switch state is stored in the view model as the selector index of that row.
     */
    override fun onToggled(isChecked: Boolean, index: Int) {
        widgetViewModel.updateSelectorIndex(isChecked, index)
    }

    /**
     * Seek bar progress is passed on as the text size of the input at index.
     */
    override fun onProgressChanged(index: Int, progress: Float) {
        widgetViewModel.updateTextSize(index, progress)
    }

    /**
     * The color string from the HSL presenter is passed on unchanged as the text color.
     */
    override fun onColorChanged(index: Int, value: String) {
        widgetViewModel.updateTextColor(index, value)
    }

    /**
     * Items other than cancel and confirm are not consumed, so other handlers can take them.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            IdRes.cancel -> {
                onBackAction()
            }

            IdRes.confirm -> {
                onApplyAction()
            }

            else -> false
        }
    }

    /**
     * ThreadMode.MAIN delivers the result on the main thread, where the adding dialog can be
     * dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: WidgetActionResult) {
        WeLog.debug(TAG, "onMessageEvent event = $event")
        dismissAddingDialog()
    }

    companion object {
        private const val TAG = "WidgetInputFragment"

        /** One photo launcher per image input of an app widget's or (in [cardMode]) a card's editor, keyed by input id. */
        internal fun Fragment.setupMultiPhotoLaunchers(widgetData: WidgetData, cardMode: Boolean): Map<Int?, ImageInputLauncher<out ImgInputData>> {
            // Hosts other than WidgetEditActivity count as not in theme-store mode.
            val isThemeStore = (requireActivity() as? WidgetEditActivity)?.isThemeStoreMode ?: false
            // Only MULTIIMG and IMG groups produce launchers; every other group adds nothing. Each
            // launcher observes the fragment's lifecycle as soon as it is created.
            val inputList = widgetData.groupedInputs.flatMap { pair ->
                when (pair.key) {
                    PresentType.MULTIIMG -> pair.value.map { input ->
                        input.id to MultiplePhotoLauncher(
                            this,
                            (input as MultiImageInput).toListItemFromCard(),
                            cardMode = cardMode,
                            needSetBlueTheme = isThemeStore
                        ).also { observer -> lifecycle.addObserver(observer) }
                    }

                    PresentType.IMG -> pair.value.map { input ->
                        input.id to MultiplePhotoLauncher(
                            this,
                            (input as ImageInput).toListItemFromWidget(),
                            cardMode = cardMode,
                            needSetBlueTheme = isThemeStore
                        ).also { observer -> lifecycle.addObserver(observer) }
                    }

                    else -> {
                        emptyList()
                    }
                }
            }
            // If two inputs share an id, toMap keeps the launcher created last.
            return inputList.toMap()
        }

        /** The selector dialog of an app widget's or a card's row: [onPicked] gets the chosen index on OK. */
        internal fun Fragment.pickSelectorValue(title: String?, currentIndex: Int, items: List<NamedValue>, onPicked: (Int) -> Unit) {
            // Holds the wheel's latest position. It is read only when OK is pressed, so Cancel
            // returns nothing.
            var selectedIndex = currentIndex
            b_2(requireContext(), R.style.SelectorDialog).apply {
                setTitle(title)
                // The wheel the dialog looks up below.
                setView(R.layout.dialog_number_picker)
                setPositiveButton(getString(R.string.dialog_ok)) { dialog, _ ->
                    onPicked(selectedIndex)
                    dialog.dismiss()
                }
                setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
            }.show().findViewById<COUINumberPicker>(R.id.number_picker)?.apply {
                setHasBackground(true)
                minValue = 0
                // Example: with three items and currentIndex 1, the wheel spans 0 to 2 and starts
                // at 1. Scrolling to 2 and pressing OK calls onPicked(2).
                maxValue = items.size - 1
                value = currentIndex
                // The wheel shows each item's alias in place of its raw index.
                setFormatter { value -> items[value].alias }
                setWrapSelectorWheel(false) // false: 关闭循环
                setOnValueChangedListener { picker, oldVal, newVal ->
                    WeLog.debug(TAG, "选中了oldVal = $oldVal, newVal = $newVal")
                    selectedIndex = newVal
                }
            }
        }

        /** The date dialog of an app widget's or a card's date row; [previewController] is told each step. */
        internal fun Fragment.pickStartDate(
            previewController: DateInputAdapterDelegate.DateInputHandler,
            title: String?,
            selectedTimestamp: Long,
            timeValue: String,
            pattern: String,
            index: Int
        ) {
            // timestamp holds the committed value reported on dismiss. newTimestamp follows the
            // wheel and is committed only by OK.
            var timestamp = selectedTimestamp
            var newTimestamp = selectedTimestamp
            // The controller is told 1 with the original timestamp before the dialog opens, and 0
            // with the final value on dismiss.
            previewController.updateDate(timestamp, 1, index)
            b_2(requireContext(), R.style.DatePickerDialog).apply {
                setTitle(title)
                // The wheel the dialog looks up below.
                setView(R.layout.dialog_date_picker)
                setPositiveButton(getString(R.string.dialog_ok)) { dialog, _ ->
                    timestamp = newTimestamp
                    dialog.dismiss()
                }
                // Cancel restores the original. A dismissal without any button keeps the last
                // committed value, which is the original unless OK was pressed.
                setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                    timestamp = selectedTimestamp
                    dialog.dismiss()
                }
            }.show().also { alertDialog ->
                alertDialog.findViewById<COUIDatePicker>(R.id.date_picker)?.apply {
                    // 创建Calendar对象获取时间戳
                    val calendar = Calendar.getInstance()
                    // The wheel opens on the date of the timestamp passed in, in the device's time
                    // zone.
                    calendar.time = Date(timestamp)
                    WeLog.debug(TAG, "calendar = $calendar")

                    // 设置初始时间
                    y(
                        calendar[Calendar.YEAR],
                        calendar[Calendar.MONTH],
                        calendar[Calendar.DAY_OF_MONTH]
                    )

                    // 设置日期改变监听器
                    setOnDateChangedListener { _, year, monthOfYear, dayOfMonth ->
                        WeLog.debug(TAG, "选中了${year}年${monthOfYear + 1}月${dayOfMonth}日")
                        // Calendar months start at 0, so monthOfYear 5 is written as "6".
                        // Date-only patterns parse year, month and day with "yyyy-M-d".
                        newTimestamp = if (pattern == "yyyy-MM-dd" || pattern == "yyyy-M-d") {
                            listOf(year.toString(), (monthOfYear + 1).toString(), dayOfMonth.toString()).parseJoinedTime("yyyy-M-d")
                        } else {
                            // Other patterns keep the row's time. A timeValue of "08:30" adds "08"
                            // and "30", and the five parts are parsed with the context's date-time
                            // pattern.
                            val parts = timeValue.split(":")
                            listOf(
                                year.toString(),
                                (monthOfYear + 1).toString(),
                                dayOfMonth.toString(),
                                parts[0],
                                parts[1]
                            ).parseJoinedTime(requireContext().getDateTimePattern())
                        }
                    }
                }
                // The dismiss listener runs after the button handler, so it reports the value that
                // handler committed.
                alertDialog.setOnDismissListener { previewController.updateDate(timestamp, 0, index) }
            }
        }

        /** The time dialog of an app widget's or a card's date row; [previewController] is told each step. */
        internal fun Fragment.pickEndDate(
            previewController: DateInputAdapterDelegate.DateInputHandler,
            title: String?,
            selectedTimestamp: Long,
            index: Int
        ) {
            // endDateTimestamp is the committed value and newTimestamp follows the wheel, as in
            // pickStartDate.
            var endDateTimestamp = selectedTimestamp
            var newTimestamp = selectedTimestamp
            // 创建Calendar对象获取时间戳
            val timeInMillis = Calendar.getInstance()
            // The year, month and day come from the original timestamp; only the hour and minute
            // change.
            timeInMillis.time = Date(selectedTimestamp)
            // The controller is told 2 with the original timestamp before the time dialog opens.
            previewController.updateDate(endDateTimestamp, 2, index)
            b_2(requireContext(), R.style.TimePickerDialog).apply {
                setTitle(title)
                // The wheel the dialog looks up below.
                setView(R.layout.dialog_time_picker)
                setPositiveButton(getString(R.string.dialog_ok)) { dialog, _ ->
                    endDateTimestamp = newTimestamp
                    dialog.dismiss()
                }
                setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                    endDateTimestamp = selectedTimestamp
                    dialog.dismiss()
                }
            }.show().also { alertDialog ->
                alertDialog.findViewById<COUITimeLimitPicker>(R.id.time_picker)?.apply {
                    WeLog.debug(TAG, "calendar = $timeInMillis")
                    setupTimePicker(this)

                    // 设置初始时间
                    j(timeInMillis[Calendar.HOUR_OF_DAY], timeInMillis[Calendar.MINUTE])

                    // 设置时间改变监听器
                    setOnTimeChangedListener { _, hourOfDay, minute ->
                        WeLog.debug(
                            TAG,
                            "选中了${timeInMillis[Calendar.MONTH] + 1}月${timeInMillis[Calendar.DAY_OF_MONTH]}日$hourOfDay" +
                                    "时$minute" +
                                    "分"
                        )
                        // Example: picking 14 and 5 builds year, month + 1, day, "14" and "5",
                        // which are parsed with the context's date-time pattern.
                        newTimestamp = listOf(
                            timeInMillis[Calendar.YEAR].toString(),
                            (timeInMillis[Calendar.MONTH] + 1).toString(),
                            timeInMillis[Calendar.DAY_OF_MONTH].toString(),
                            hourOfDay.toString(),
                            minute.toString()
                        ).parseJoinedTime(requireContext().getDateTimePattern())
                    }
                }
                // The value reported on dismiss is the one OK committed, or the original after
                // Cancel or any other dismissal.
                alertDialog.setOnDismissListener { previewController.updateDate(endDateTimestamp, 0, index) }
            }
        }

        /**
         * Sets up the hour and minute wheels. The 24-hour setting follows the system, units come
         * from the locale, and both wheels get the same text style.
         */
        private fun Fragment.setupTimePicker(timePicker: COUITimeLimitPicker) {
            // 通过反射统一时分滚轮的字体、字号
            fun initCommonStyle(picker: COUINumberPicker) {
                try {
                    // Through reflection, the typeface of the Paint stored in one private field is
                    // set to the default, a text size from AppUtils.getTextSize goes into a second
                    // field, and 0 into a third. Any failure is logged, and the wheel keeps its
                    // own style.
                    val paintField = COUINumberPicker::class.java.getDeclaredField("l")
                    paintField.isAccessible = true
                    (paintField.get(picker) as Paint).typeface = Typeface.DEFAULT
                    val textSizeField = COUINumberPicker::class.java.getDeclaredField("y0")
                    textSizeField.isAccessible = true
                    textSizeField.set(picker, AppUtils.getTextSize(requireContext(), 12.0f, false, 0))
                    val offsetField = COUINumberPicker::class.java.getDeclaredField("z0")
                    offsetField.isAccessible = true
                    offsetField.set(picker, 0)
                } catch (e: Exception) {
                    WeLog.warn(TAG, "initCommonStyle: ${e.message}")
                    e.printStackTrace()
                }
            }

            timePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()))
            timePicker.setTextVisibility(false)
            val locale = Locale.getDefault()
            val minuteUnit: String
            // Only the zh-CN locale gets the literal Chinese units; every other locale gets the
            // unit strings from resources.
            if (locale.language == "zh" && locale.country == "CN") {
                timePicker.hourSpinner.setUnitText("时")
                minuteUnit = "分"
            } else {
                timePicker.hourSpinner.setUnitText(getString(TimeUnitRes.hour))
                minuteUnit = getString(TimeUnitRes.minute)
            }
            timePicker.minuteSpinner.setUnitText(minuteUnit)
            initCommonStyle(timePicker.hourSpinner)
            initCommonStyle(timePicker.minuteSpinner)
        }
    }
}

// The collectors and emitters of this package reach the fragment's state through these.
@JvmName("viewModelOfReceiver")
internal fun WidgetInputFragment.viewModelOf() = widgetViewModel

internal fun viewModelOf(owner: WidgetInputFragment) = owner.widgetViewModel

/**
 * Renamed for the JVM for the same reason: the receiver form would otherwise clash with
 * widgetViewOf(owner).
 */
@JvmName("widgetViewOfReceiver")
internal fun WidgetInputFragment.widgetViewOf() = widgetView

internal fun widgetViewOf(owner: WidgetInputFragment) = owner.widgetView

/**
 * Reading the map before the first bindWidgetRows throws, because listRowMap is lateinit.
 */
internal fun rowMapOf(owner: WidgetInputFragment) = owner.listRowMap

/**
 * Re-renders the preview without rebinding the rows.
 */
internal fun renderPreviewOf(owner: WidgetInputFragment, widgetData: WidgetData) = owner.renderPreview(widgetData)

/** The rows are bound once the preview of the loaded data exists. */
internal fun onWidgetDataLoaded(owner: WidgetInputFragment, widgetData: WidgetData) = owner.bindWidgetRows(widgetData)

/**
 * The flag decides whether back shows the save prompt or reports at once.
 */
internal fun setHasChanges(owner: WidgetInputFragment, value: Boolean) {
    owner.hasChanges = value
}

/**
 * The flag selects the "new" wording of the save prompt.
 */
internal fun setSaveNew(owner: WidgetInputFragment, value: Boolean) {
    owner.saveNew = value
}
