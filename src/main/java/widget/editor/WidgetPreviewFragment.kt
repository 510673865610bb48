/*
 * Shows a swipeable, stacked preview of widget cards loaded by a WidgetDateViewModel shared with
 * the host activity, and lets the user apply the current card or open it in WidgetEditActivity.
 * Launch arguments are read lazily and go both to the view model factory and to the editor intent.
 * onViewCreated collects the view model's card flow, and each completed, non-empty list drives
 * bindPages. bindPages ties the pager, page indicator, optional size chips and buttons together
 * through the adapter's index mappers. Apply results arrive as WidgetActionResult events on
 * EventBus, which is registered from onCreate to onDestroy, and reset the apply button.
 */
package widget.editor

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garberex.appcompat.button.COUIButton
import com.garberex.appcompat.button.COUILoadingButton
import com.garberex.appcompat.indicator.COUIPageIndicator
import com.garberex.appcompat.viewpager.COUIViewPager2
import com.heytap.widgetengine.home.WidgetEditActivity
import com.heytap.widgetengine.home.WidgetSelectActivity
import com.heytap.widgetengine.home.view.dpToPx
import com.heytap.widgetengine.home.view.showSnackBar
import com.heytap.widgetengine.util.WeLog
import com.heytap.widgetengine.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.widget.editor.ChipFilterAdapter
import app.widget.editor.WidgetDateViewModel
import app.widget.editor.WidgetDateViewModelFactory
import app.widget.editor.PreviewAdapter
import app.widget.editor.StackPageTransformer
import statistics.StatisticsRepository
import statistics.UserWidgetTrack
import statistics.StatisticsUtils
import app.datastore.R
import app.datastore.WidgetCard
import app.widget2.WidgetActionResult
import app.display2.IntentExtraUtil
import app.display2.setDebouncedClickListener
import anim.EaseInterpolator

class WidgetPreviewFragment : Fragment() {

    companion object {
        private const val TAG = "WidgetPreviewFragment"
    }

    /**
     * requireArguments throws when the fragment has no arguments, so these lazies must not be read
     * before arguments are set. Bundle.getInt yields 0 for a missing key, and 0 is the value that
     * makes the apply handler pin a new widget.
     */
    private val appWidgetIdLazy by lazy {
        requireArguments().getInt("appWidgetId")
    }
    private val primaryCardsLazy by lazy {
        requireArguments().getString("primary_cards") ?: "[]"
    }
    private val resFilePathLazy by lazy {
        requireArguments().getString("res_file_path") ?: ""
    }
    private val applyUniqueKeyLazy by lazy {
        requireArguments().getString("apply_unique_key") ?: ""
    }
    /**
     * May be null. statMapDataLazy turns null into an empty map, while openEditor forwards the raw
     * bundle, null included.
     */
    private val statMapLazy by lazy {
        requireArguments().getBundle("stat_map")
    }

    private val resIdLazy by lazy { requireArguments().getLong("res_id") }
    private val resPackageNameLazy by lazy {
        requireArguments().getString("res_packagename") ?: ""
    }
    private val resTypeLazy by lazy {
        requireArguments().getInt("res_type", -1)
    }
    private val resTypeNameLazy by lazy {
        requireArguments().getString("res_type_name", "")
    }

    private val forceDefaultLazy by lazy {
        requireArguments().getInt("forceDefault", 0)
    }

    private val cardMorphSupportedLazy by lazy {
        requireArguments().getBoolean("card_morph_supported", false)
    }

    /**
     * Converted once and cached. Each statistics report adds the current card id to it through
     * withImgId.
     */
    private val statMapDataLazy by lazy {
        statMapLazy?.let {
            IntentExtraUtil.run { it.toExtrasMap() }
        } ?: emptyMap()
    }

    private val statsHelperLazy by lazy {
        StatisticsRepository.getInstance(requireContext())
    }
    private var loadingButton: COUILoadingButton? = null
    /**
     * Scoped to the host activity, so the factory and these arguments only take effect when the
     * activity has no instance yet. Otherwise the existing view model is reused as it is.
     */
    private val viewModel: WidgetDateViewModel by activityViewModels {
        WidgetDateViewModelFactory(
            path = resFilePathLazy,
            appWidgetId = appWidgetIdLazy,
            primaryCards = primaryCardsLazy,
            widgetKey = widgetKey,
            resId = resIdLazy.toString(),
            resUuid = resPackageNameLazy,
            resType = resTypeLazy,
            forceDefault = forceDefaultLazy,
            resTypeName = resTypeNameLazy,
            forcePin = cardMorphSupportedLazy
        )
    }

    /**
     * Evaluated on every read, but it only returns the cached apply key.
     */
    private val widgetKey get() = applyUniqueKeyLazy

    /**
     * Data index of the shown card, not an adapter position. It stays -1 until the first non-empty
     * list arrives, and while it is -1 reportSelectedCard does nothing.
     */
    private var selectedIndex = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_widget_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        WeLog.debug(TAG, "viewModel.hashCode = ${viewModel.hashCode()}")
        loadingButton = view.findViewById(R.id.loading_button)

        setupViews()

        // 监听卡片状态变化
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is tied to the view lifecycle, so it stops when the view is destroyed and
            // starts again for a new view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.cardFlow.collect { cardData ->
                    WeLog.debug(TAG, "cardDataFlow = $cardData")
                    // Each emission pairs a load state with the card list. States other than
                    // LOADING and COMPLETED are ignored.
                    when (cardData.first) {
                        // Disables the button while loading so no second apply can start.
                        WidgetDateViewModel.LoadState.LOADING -> {
                            loadingButton?.apply {
                                setText(R.string.widgetengine_applying)
                                isEnabled = false
                                K()
                            }
                        }

                        WidgetDateViewModel.LoadState.COMPLETED -> {
                            val list = cardData.second
                            // An empty list posts a failure result and skips binding. This
                            // fragment subscribes to that event too, so onMessageEvent also resets
                            // the button. return@collect ends only this emission, and later ones
                            // are still handled.
                            if (list.isEmpty()) {
                                WeLog.warn(TAG, "viewModel widget list is empty!")
                                val widgetActionResult = WidgetActionResult().apply {
                                    appWidgetId = appWidgetIdLazy
                                    this.uniqueKey =
                                        this@WidgetPreviewFragment.applyUniqueKeyLazy
                                    result = false
                                    failReason = "-10045"
                                    needFinishAllActivity = true
                                    msg = "widget list is empty!"
                                    filePath = this@WidgetPreviewFragment.resFilePathLazy
                                }
                                EventBus.getDefault().post(widgetActionResult)
                                return@collect
                            }
                            resetButtonState()
                            // 尺寸从小到大的顺序，用于找出最大的卡片尺寸
                            val sizeOrder = "w2_h2|w4_h1|w4_h2|w4_h4".split("|")
                            val sizeTypes = list.map { it.cellSize }.distinct()
                            val hasMultipleSizes = sizeTypes.size > 1
                            val hasTitle = list.any { it.title.isNotBlank() || it.title.isNotEmpty() }
                            // indexOf gives -1 for a size that is not in sizeOrder, so such a size
                            // ranks below every listed one. Example: sizes w2_h2 and w4_h1 give
                            // indices 0 and 1, so w4_h1 is the largest.
                            val largestSize = sizeTypes.maxByOrNull { sizeOrder.indexOf(it) }
                            // Continuing the example, w4_h1 gives level 1. bindPages turns level 1
                            // into 197dp, level 2 into 337dp and anything else into 419dp of pager
                            // height. Null would need an empty list, which the early return rules
                            // out.
                            val sizeLevel = largestSize?.let {
                                when (it) {
                                    "w4_h1" -> 1
                                    "w2_h2", "w4_h2" -> 2
                                    else -> 4
                                }
                            }
                            // Always true at this point, so each completed list resets the
                            // selection to the first card.
                            if (list.isNotEmpty()) {
                                selectedIndex = 0
                            }
                            val hasEditable = list.any { it.isEditable }
                            // 绑定加载完成后的视图
                            bindPages(view, list, hasMultipleSizes, hasTitle, sizeLevel, hasEditable)
                            // showWarning suspends inside collect, so the next emission waits
                            // until its IO check finishes.
                            showWarning(view)
                            reportSelectedCard()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    private fun setupViews() {
    }

    /**
     * Rebuilds the pager adapter, animators and listeners on every call. The listeners capture
     * pages, so every later index must be valid for that list.
     */
    private fun bindPages(
        view: View, pages: List<WidgetCard>, isEdit: Boolean,
        isCompact: Boolean, forceDefault: Int?, withLabel: Boolean
    ) {
        val viewPager = view.findViewById<COUIViewPager2>(R.id.view_pager)!!
        val pagerIndicator = view.findViewById<COUIPageIndicator>(R.id.page_indicator)!!
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_chip_filter)!!
        val btnAddWidget = view.findViewById<COUIButton>(R.id.btnAddWidget)!!
        val previewAdapter = PreviewAdapter(
            context = requireContext(),
            lifecycleScope = viewLifecycleOwner.lifecycleScope,
            widgetZipPath = viewModel.widgetZipPath,
            dataList = pages, resId = resIdLazy.toString(),
            resUuid = resPackageNameLazy,
            resVersion = resTypeLazy,
            showLabel = isCompact,
            showSubtitle = withLabel
        )
        // The adapter offsets positions for looping. indexMapper turns an adapter position into a
        // data index. offsetMapper is called with a data index and the current adapter position,
        // and its result is used as the adapter position to move to.
        val initialPosition = previewAdapter.loopOffset
        val indexMapper = previewAdapter.indexMapper
        val offsetMapper = previewAdapter.offsetMapper

        val interpolator = EaseInterpolator()
        // Fades the pager from opaque to transparent over 200 ms. Its end listener jumps to
        // nextIndex without smooth scrolling, then fadeOutAnim brings the alpha back to 1 over 300
        // ms, so the jump happens while the pager is invisible.
        val fadeInAnim =
            ObjectAnimator.ofFloat(viewPager, View.ALPHA, 1f, 0f).apply {
                this.duration = 200
                this.interpolator = interpolator
            }
        val fadeOutAnim =
            ObjectAnimator.ofFloat(viewPager, View.ALPHA, 0f, 1f).apply {
                this.duration = 300
                this.interpolator = interpolator
            }

        // scrolling is set to 1 by a chip tap and cleared by the next onPageSelected. nextIndex is
        // the adapter position used when the fade ends.
        var scrolling = 0
        var nextIndex = -1
        // Stays null when the chip row is hidden, so the scrollToWidget calls below then do
        // nothing.
        var chipFilterAdapter: ChipFilterAdapter? = null
        fadeInAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            // Android also calls onAnimationEnd when cancel() stops a running animator. Cutting
            // the fade short in the chip handler still jumps to the nextIndex set by the previous
            // tap.
            override fun onAnimationEnd(animator: Animator) {
                viewPager.setCurrentItem(nextIndex, false)
                fadeOutAnim.start()
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })

        // Chips are shown only when the cards come in more than one size.
        if (isEdit) {
            recyclerView.visibility = View.VISIBLE

            // 初始化适配器
            val chipAdapter = ChipFilterAdapter(pages) { data ->
                // 切换前初始化状态，先停掉正在的动画
                if (fadeInAnim.isRunning) fadeInAnim.cancel()
                if (fadeOutAnim.isRunning) fadeOutAnim.cancel()

                // Starting the fade before nextIndex is updated is harmless, because nextIndex is
                // read only when the fade ends.
                fadeInAnim.start()
                scrolling = 1

                val viewType = data // 卡片类型
                // 按卡片尺寸类型匹配，找不到时为 -1
                val dataIndex = pages.indexOfFirst { it.cellSize == viewType }
                // 如果没有找到匹配的卡片索引，则使用默认位置 -1
                val targetIndex = if (dataIndex >= 0) dataIndex else -1
                nextIndex = offsetMapper(targetIndex, viewPager.currentItem)
                // 使用ChipFilterAdapter的scrollToWidget方法来滚动到指定位置
                chipFilterAdapter?.scrollToWidget(recyclerView, targetIndex)
            }

            chipFilterAdapter = chipAdapter
            recyclerView.adapter = chipAdapter
        } else {
            recyclerView.visibility = View.GONE
        }

        // maxIndex is used to recognise the last card. isTwoPages decides whether a chip jump
        // refreshes the transformer's translations.
        val maxIndex = pages.size - 1
        val isTwoPages = pages.size == 2

        viewPager.layoutParams = viewPager.layoutParams.apply {
            // Example: cards with a title and sizeLevel 2 give 82 + 337 + 10 = 429dp, which
            // AppUtils.dpToPx converts for the layout height.
            val height = if (isCompact) 82f else 0f
            val resHeight = when (forceDefault) {
                1 -> 197f
                2 -> 337f
                else -> 419f
            }
            val totalHeight = AppUtils.dpToPx(
                viewPager.context,
                height + resHeight + 10f,
                false,
                0
            )

            this.height = totalHeight
        }
        viewPager.adapter = previewAdapter
        // Keeps one page on each side laid out, so the stacked neighbours are visible.
        viewPager.offscreenPageLimit = 1
        // 层叠模式
        val pageTransformer = StackPageTransformer(
            viewPager,
            dpToPx(12f),
            pages,
            indexMapper
        )
        viewPager.setPageTransformer(pageTransformer)

        // 设置指示器点数量（根据实际数据量）
        pagerIndicator.setDotsCount(if (pages.size <= 1) 0 else pages.size)

        // 手动设置初始位置
        viewPager.setCurrentItem(initialPosition, false)
        // Uses INVISIBLE rather than GONE, so the button keeps its space and the layout does not
        // shift between editable and non-editable cards.
        btnAddWidget.visibility = if (pages[indexMapper(initialPosition)].isEditable) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // While the reported position is ahead of the current item: the first data card
                // snaps the indicator when the pixel offset is 0 and otherwise forwards the offset
                // to w, the last card is left alone, and any other card forwards the offset.
                if (position - viewPager.currentItem > 0) {
                    val pagerPosition = indexMapper(position)

                    if (pagerPosition != 0) {
                        if (pagerPosition == maxIndex)
                            return
                        pagerIndicator.w(
                            indexMapper(position),
                            positionOffset,
                            positionOffsetPixels
                        )
                        return
                    }

                    if (positionOffsetPixels == 0) {
                        pagerIndicator.setCurrentPosition(indexMapper(position))
                    } else {
                        pagerIndicator.w(
                            indexMapper(position),
                            positionOffset,
                            positionOffsetPixels
                        )
                    }
                    return
                }

                // Otherwise only the last data card is special. It snaps the indicator once the
                // offset reaches 0 and never forwards a partial offset.
                val pagerPosition = indexMapper(position)

                if (pagerPosition != 0 && pagerPosition == maxIndex) {
                    if (positionOffsetPixels == 0) {
                        pagerIndicator.setCurrentPosition(indexMapper(position))
                    }
                    return
                }

                pagerIndicator.w(
                    indexMapper(position),
                    positionOffset,
                    positionOffsetPixels
                )
            }

            // Stores the data index for reportSelectedCard. The first and last dots are set
            // directly, and other dots go through x.
            override fun onPageSelected(position: Int) {
                val actualIndex = indexMapper(position)
                selectedIndex = actualIndex
                if (actualIndex == 0 || actualIndex == maxIndex) {
                    pagerIndicator.setCurrentPosition(actualIndex)
                } else {
                    pagerIndicator.x(actualIndex)
                }

                btnAddWidget.visibility =
                    if (pages[actualIndex].isEditable) View.VISIBLE else View.INVISIBLE

                chipFilterAdapter?.scrollToWidget(recyclerView, actualIndex)

                // Only a selection caused by a chip tap, and only with exactly two pages, makes
                // the transformer recompute its translations.
                if (scrolling == 1) {
                    if (isTwoPages)
                        pageTransformer.updateTranslations(actualIndex)
                    scrolling = 0
                }
            }
        })
        // 设置指示器点击事件
        pagerIndicator.setOnDotClickListener { index ->
            val actualIndex = offsetMapper(index, viewPager.currentItem)
            viewPager.setCurrentItem(actualIndex)
        }
        btnAddWidget.setOnClickListener {
            openEditor(pages, indexMapper, viewPager, fragment = this, it)
        }
        // Launched in the fragment's lifecycleScope rather than the view's, so the work can
        // outlive the view. That is why attachment is checked before the button or context is
        // touched again.
        loadingButton?.setDebouncedClickListener {
            lifecycleScope.launch {
                // The card is read from the current pager item when the button is clicked.
                val cardData = pages[indexMapper(viewPager.currentItem)]
                statsHelperLazy.recordWidgetTrack(resIdLazy.toString(), cardData.script)
                if (!isAdded || isDetached) {
                    return@launch
                }
                loadingButton?.apply {
                    val loadingText = R.string.widgetengine_applying
                    setText(loadingText)
                    isEnabled = false
                    K()
                    setShowLoadingText(true)
                    setLoadingText(this.context.resources.getString(loadingText))
                }
                // An appWidgetId of 0, which is also what an absent argument gives, pins a new
                // widget. Only a false result resets the button here. After a true result the
                // button stays in loading state until a WidgetActionResult reaches onMessageEvent.
                if (appWidgetIdLazy == 0) {
                    val added = viewModel.pinWidget(requireContext(), cardData)
                    if (!added && isAdded && !isDetached) {
                        resetButtonState()
                    }
                } else {
                    // A result code of 0 means success, and any other code becomes the failure
                    // reason. The posted event also reaches this fragment's own subscriber, which
                    // resets the button.
                    val resultCode = viewModel.updateAppWidget(requireContext(), cardData)
                    val widgetActionResult = WidgetActionResult().apply {
                        appWidgetId = appWidgetIdLazy
                        uniqueKey = widgetKey
                        result = resultCode == 0
                        if (resultCode != 0) {
                            failReason = resultCode.toString()
                        }
                        needFinishAllActivity = true
                        msg = TAG
                        entryName = cardData.script
                        imgId = cardData.id
                    }
                    postEvent(widgetActionResult)
                }
                // The apply event is reported with the card id only while the fragment is still
                // attached.
                if (isAdded && !isDetached) {
                    StatisticsUtils.reportCommonEvent(
                        requireContext(),
                        "1275",
                        IntentExtraUtil.run { statMapDataLazy.withImgId(cardData.id) }
                    )
                }
            }
        }
    }

    /**
     * Sends the fragment's launch arguments under their original keys, together with the current
     * card's script, id, title and editable flag, to the editor activity.
     */
    private fun openEditor(
        dataList: List<WidgetCard>,
        indexMapper: (Int) -> Int,
        viewPager: COUIViewPager2,
        fragment: WidgetPreviewFragment,
        it: View
    ) {
        // Reads the card from the pager's current item at click time.
        val cardData = dataList[indexMapper(viewPager.currentItem)]
        // 检查 fragment 是否已添加到宿主
        if (fragment.isAdded) {
            // 获取上下文
            val context = fragment.requireActivity()
            // 初始化 Intent
            val intent = Intent(fragment.requireContext(), WidgetEditActivity::class.java).apply {
                putExtra("appWidgetId", fragment.appWidgetIdLazy)
                putExtra("primary_cards", fragment.primaryCardsLazy)
                putExtra("res_file_path", fragment.resFilePathLazy)
                putExtra("widgetZipEntryName", cardData.script)
                putExtra("cardImgID", cardData.id)
                putExtra("cardTitle", cardData.title)
                putExtra("cardIsEdit", cardData.isEditable)
                putExtra("apply_unique_key", fragment.applyUniqueKeyLazy)
                putExtra("res_id", fragment.resIdLazy)
                putExtra(
                    "res_packagename",
                    fragment.resPackageNameLazy
                )
                putExtra(
                    "res_type",
                    fragment.resTypeLazy
                )
                putExtra(
                    "res_type_name",
                    fragment.resTypeNameLazy
                )
                putExtra("card_morph_supported", fragment.cardMorphSupportedLazy)
                putExtra("stat_map", fragment.statMapLazy)
            }

            // 通过 context 启动 Activity
            context.startActivity(intent)
        }
        // Reported after the isAdded branch whatever that branch did, with the chosen card's id
        // added to the statistics map.
        StatisticsUtils.reportCommonEvent(
            fragment.requireContext(),
            "1276",
            IntentExtraUtil.run { fragment.statMapDataLazy.withImgId(cardData.id) }
        )
    }

    /**
     * Delivered on the main thread, where the button is touched. Any WidgetActionResult on the
     * default bus resets the button, including the results this fragment posts itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: WidgetActionResult) {
        WeLog.debug(TAG, "onMessageEvent event = $event")
        resetButtonState()
    }

    private fun postEvent(event: WidgetActionResult) = EventBus.getDefault().post(event)

    /**
     * Returns the button from its loading state to the enabled apply label.
     */
    private fun resetButtonState() {
        loadingButton?.apply {
            setText(R.string.widgetengine_apply)
            isEnabled = true
            J()
        }
    }

    /**
     * Matches the register call in onCreate, so events reach this fragment for its whole lifetime,
     * even while it has no view.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * Runs the track lookup on IO and shows the snackbar on Main. It is called from inside the
     * card flow collector.
     */
    private suspend fun showWarning(view: View) {
        withContext(Dispatchers.Main) {
            // 判断是否需要弹框，如果今天已经弹过也不用在弹了
            val (issueDialog, needWarning) = withContext(Dispatchers.IO) {
                var needWarning = false
                val userWidgetTrack = statsHelperLazy.userWidgetTrack
                val date = UserWidgetTrack.today()

                userWidgetTrack?.let { track ->
                    track.tracks?.let { tracks ->
                        if (tracks.isNotEmpty()) {
                            // Example: today's track holds an item with this fragment's resource
                            // id and a count of 3, so needWarning becomes true. Counts of 2 or
                            // less, or a track from another day, leave it false.
                            needWarning = tracks.any { trackItem ->
                                trackItem.uuid == resIdLazy.toString() &&
                                        track.date == date && trackItem.count >= 3
                            }
                        }
                    }
                }
                // True when today's track is already marked as displayed, which suppresses a
                // second snackbar on the same day.
                val issueDialog = userWidgetTrack != null &&
                        userWidgetTrack.date == date && userWidgetTrack.isDisplayed
                Pair(issueDialog, needWarning)
            }
            // 一天只显示一次
            if (needWarning && !issueDialog) {
                view.showSnackBar(
                    getString(R.string.widgetengine_qa_help),
                    getString(R.string.widgetengine_check),
                    { v -> showWarningAction(v) }
                )
                // Records the display time after showing the snackbar.
                statsHelperLazy.updateDisplayTime(System.currentTimeMillis())
            }
        }
    }

    /**
     * The check action works only when the host is a WidgetSelectActivity. It passes the
     * fragment's own arguments to that activity's dialog.
     */
    private fun showWarningAction(v: View) {
        if (isAdded) {
            val activity = activity
            if (activity is WidgetSelectActivity) {
                activity.showCardSelectDialog(1, arguments)
            }
        }
    }

    /**
     * Reports the selected card on every resume. Before the first list loads, selectedIndex is -1
     * and nothing is sent.
     */
    override fun onResume() {
        super.onResume()
        reportSelectedCard()
    }

    private fun reportSelectedCard() {
        if (selectedIndex == -1) {
            return
        }
        // getOrNull covers a list that has since shrunk below selectedIndex. A missing card falls
        // back to an empty id in the report.
        val card = viewModel.cardFlow.value.second.getOrNull(selectedIndex)
        StatisticsUtils.reportCommonEvent(
            requireContext(),
            "1277",
            IntentExtraUtil.run { statMapDataLazy.withImgId(card?.id ?: "") }
        )
    }
}
