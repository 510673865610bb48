/*
 * Shows an ordered list of image URIs as a horizontal thumbnail strip paired with a full-size
 * pager, and lets the user add, replace, remove and reorder images before saving. The state lives
 * in the activity-scoped PhotoSaveViewModel: diffFlow holds the current list paired with the last
 * Action, and origin is a parallel mutable list that moves keep aligned. Edits never touch the
 * adapters directly. They emit a new list and Action pair into diffFlow, and ListUpdateCollector
 * then applies that action to both adapters, the pager, the action bar texts and the button
 * states. Picked images reach the list either as child fragment results or by direct replacement,
 * and both back and the done button run the save coroutine.
 */
package app.editor.preview

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.transition.ChangeImageTransform
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.clearFragmentResult
import androidx.fragment.app.commit
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.heytap.widgetengine.home.editor.preview.CustomCOUIRecyclerView
import app.datastore.IdRes
import app.datastore.ResString
import com.garberex.appcompat.button.COUIButton
import com.garberex.appcompat.viewpager.COUIViewPager2
import com.heytap.widgetengine.home.view.dpToPx
import com.heytap.widgetengine.util.ToastUtil
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The fragment is its own LoadingController. The loading flag that the base class reads and writes
 * is therefore kept in the activity-scoped view model, not in the fragment.
 */
@Suppress("UNCHECKED_CAST")
class PrimaryFragment : LoadingFragment<ImageProOpener9ImpreBinding>(), LoadingController {

    /**
     * The owner is the activity, so fragments of the same activity share this instance. The
     * factory runs only when the activity's store has no such view model yet; after that, the
     * arguments of later instances are not read for it.
     */
    private val viewModel: PhotoSaveViewModel by viewModels({requireActivity()}) { factory }

    /** Builds the view model from the screen's arguments, the first time the activity asks for it. */
    private val factory get() = requireArguments().run {
        // A missing int argument reads as 0 and a missing URI array as an empty array. The listIn
        // and listOrigin arrays are converted by getUris.
        PhotoSaveViewModelFactory(
            getInt("outputX"), getInt("outputY"), 1,
            getUris("listIn"), getUris("listOrigin"), getString("saveDir", ""), getInt("selectPos")
        )
    }

    /**
     * The launcher is registered while the fragment is being constructed, since result launchers
     * have to be registered before the fragment is created.
     */
    private val pickImageLauncher = createPickImageLauncher()

    override val bindingInflater: ((LayoutInflater, ViewGroup?, Boolean) -> ImageProOpener9ImpreBinding) = ImageProOpener9ImpreBinding::inflate

    override fun getLoadingController(): LoadingController = this

    /**
     * Reads the current value of the view model's loading state. Views recreated later still see
     * whatever value was last set.
     */
    override fun isLoading() = requireViewModel().loading.value

    override fun setLoading(loading: Boolean) { requireViewModel().setLoading(loading) }

    override fun getLoadingProxy() = binding.root

    private fun requireViewModel() = viewModel

    /**
     * The callback is enabled from construction, so while it is registered it takes every back
     * press in place of the default behaviour.
     */
    private val onBackPress = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            saveAndFinish()
        }
    }

    /** Copies the listed images, hands them back in their order and closes the screen. */
    private fun saveAndFinish() {
        // Runs in the fragment's lifecycle scope rather than the view's. It receives the progress
        // bar, the origin list and the screen width in pixels.
        lifecycleScope.launch {
            selectionResultCoroutine(binding.progressBar, this@PrimaryFragment, requireViewModel().origin, resources.displayMetrics.widthPixels)
        }
    }

    /**
     * Picks up to [count] more images; they come back as the "newImagesIn" result that onCreate
     * listens for, and join the list only if all of them fit.
     */
    private fun loadImages(start: Int, count: Int, fm: FragmentManager) {
        // The count becomes the picker's item limit through pickImagesLauncher.
        pickImagesLauncher.launch(count)
    }

    private val pickImagesLauncher = registerForActivityResult(object : ActivityResultContract<Int, List<Uri>>() {
        // The limit is raised to at least 2 before the intent is built. A count of 1 opens the
        // picker with a limit of 2, while a count of 5 stays 5.
        override fun createIntent(context: Context, input: Int): Intent =
            GalleryPickContract(input.coerceAtLeast(2)).createIntent(context, PickVisualMediaRequest(PickVisualMedia.ImageOnly))

        // An empty list only clears the loading flag that addImage set. Otherwise the URIs are
        // copied into an ArrayList and sent as the "newImagesIn" child result under "bundleKey".
        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> = GalleryPickContract(2).parseResult(resultCode, intent)
    }) { uris ->
        if (uris.isEmpty()) setLoading(false)
        else childFragmentManager.setFragmentResult("newImagesIn", bundleOf("bundleKey" to ArrayList(uris)))
    }

    /**
     * This is 0 when the host is not PhotoPreviewHost, which blocks every add.
     */
    private fun getMaxItems() = (activity as? PhotoPreviewHost)?.maxItems ?: 0

    /**
     * The images as listed now.
     */
    private val list get() = getResultFlow(this).value.first
    /**
     * A pick starts only while the list is below the host maximum. With a maximum of 9 and 4
     * images listed, it asks for up to 5 more. The toast appears only for an empty list that is
     * not already loading. Loading is set before the launch so that the result handlers can clear
     * it.
     */
    private fun addImage(){
        val max = getMaxItems()
        if (getResultFlow(this@PrimaryFragment).value.first.size < max){
            if (list.isEmpty() && !isLoading()){
                ToastUtil.showToast(requireContext(), getString(ResString.photoChoose))
            }
            setLoading(true)
            loadImages(list.size, max - list.size, childFragmentManager)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the back callback so that a recreated view can add the same object again in
        // onViewCreated.
        onBackPress.remove()
    }

    /**
     * The result listeners are set here with the fragment as owner. They therefore outlive the
     * view, and they deliver results only while the fragment is at least STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops any stale "newListIn" result held for this fragment. Without this, the listener
        // that ListUpdateCollector sets on an empty list could fire with an old list.
        clearFragmentResult("newListIn")
        // A single image is appended at the end, and an add action for one item at the old size is
        // emitted. For example, 3 images plus one emits index 3 with a count of 1. A null URI only
        // clears loading.
        childFragmentManager.setFragmentResultListener(
            "newImageIn",
            this
        ) { _: String, bundle: Bundle ->

            setLoading(false)

            val uri = BundleCompat.getParcelable(bundle, "bundleKey", Uri::class.java)

            if (uri != null) {
                addImagesJob(this, list.toMutableList().apply { add(uri) }, list.size)
                requireActivity().invalidateOptionsMenu()
            }
        }
        // If the key holds no list, the result is dropped before loading is cleared.
        childFragmentManager.setFragmentResultListener(
            "newImagesIn",
            this
        ) { _, bundle ->

            val newUris = BundleCompat.getParcelableArrayList(bundle, "bundleKey", Uri::class.java) ?: return@setFragmentResultListener

            setLoading(false)

            val maxItems = getMaxItems()

            // The whole batch is accepted or rejected together. With a maximum of 9, 6 images
            // listed and 4 new, the total of 10 exceeds 9, so only the toast appears.
            if (getResultFlow(this@PrimaryFragment).value.first.size + newUris.size <= maxItems) {
                val updatedList = list.toMutableList().apply { addAll(newUris) }
                // The add action starts at the old size and counts every new URI, so the collector
                // inserts exactly that range.
                addBatchJob(this, updatedList, list.size, newUris)
            } else {
                ToastUtil.showToast(requireContext(), getString(ResString.photoTooMany))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Image changes inside the card view during the next frame animate their bounds and scale
        // instead of jumping.
        TransitionManager.beginDelayedTransition(binding.cardView, ChangeImageTransform())
        // The back key saves like the done button; the callback lives as long as the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPress)
        binding.toolbarLayout.title = getString(ResString.photoTitle)
        binding.toolbarLayout.setExpandedTitleColor(Color.WHITE)
        binding.toolbarLayout.subtitle = " "
        // Both adapters start from the current list and share the view model's bitmap cache. The
        // strip starts with the host's position selected, and 56 dp is passed as whole pixels.
        val tabAdapter = TabAdapter(list, host.selectedPosition, requireContext(), dpToPx(56f).roundToInt(), viewLifecycleOwner.lifecycleScope, requireViewModel().bitmapCache)
        val photoAdapter = PhotoAdapter(list, requireContext(), viewLifecycleOwner.lifecycleScope, requireViewModel().bitmapCache, getOutputX(this), getOutputY(this))
        val thumbnailSelectListener = ThumbnailSelectListener(tabAdapter, this, binding.viewPager, binding.createButton)
        binding.recyclerView.run {
            // With no item animator, the notify calls made by ListUpdateCollector update rows
            // without animation.
            itemAnimator = null
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(SpacingItemDecoration())
            adapter = tabAdapter
            // A tap on a thumbnail selects its image.
            addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                // A click listener is set on every attach, so recycled views get one too. The
                // position is read at click time, so it reflects any moves made after binding.
                override fun onChildViewAttachedToWindow(view: View) {
                    view.setOnClickListener {
                        val holder = getChildViewHolder(view)
                        thumbnailSelectListener.onItemSelected(holder, holder.bindingAdapterPosition)
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {}
            })
            // A dragged thumbnail moves its image; the origin list moves with it.
            ItemTouchHelper(MoveCallback(this@PrimaryFragment, this)).attachToRecyclerView(this)
        }
        binding.viewPager.adapter = photoAdapter
        binding.viewPager.registerOnPageChangeCallback(PageChangeListener(tabAdapter, this, binding.recyclerView, binding.createButton))
        // A clickable root consumes touches, so they do not fall through to views below this
        // fragment.
        view.isClickable = true
        binding.run {
            ViewCompat.setNestedScrollingEnabled(recyclerView, true)
            createButton.setOnClickListener {
                saveAndFinish()
            }
            val removeImageAction = RemoveImageAction(this@PrimaryFragment, tabAdapter, requireViewModel().origin)
            removeImage.setOnClickListener {
                removeImageAction()
            }
            selectImage.setOnClickListener {
                addImage()
            }
        }
        // Collection runs only while the view is STARTED and restarts when the view returns.
        // Because diffFlow is a StateFlow, each restart first receives the current value, and the
        // collector applies that last action again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.diffFlow.collect(ListUpdateCollector(this@PrimaryFragment, tabAdapter, photoAdapter, requireViewModel().origin, binding.recyclerView, binding.viewPager, binding.createButton, binding.selectIcon, binding.selectText))
            }
        }
    }

    /**
     * ceil(p1 / p2) is 0 only when p1 is 0. With p1 = 0, the title alpha is 0 and the bottom
     * margin is 4 dp. With p1 = 3 and p2 = 10, ceil(0.3) = 1, giving alpha 255 and a margin of 0.
     * The function always returns false.
     */
    private val updateToolbar = object : Function4<Int, Int, Int, Int, Boolean>{
        override fun invoke(p1: Int, p2: Int, p3: Int, p4: Int): Boolean {
            binding.toolbarLayout.run {
                setExpandedTitleColor(ColorUtils.setAlphaComponent(Color.WHITE, (255 * ceil(p1 / p2.toFloat())).roundToInt()))
                setExpandedTitleMarginBottom(dpToPx(4 * (1 - (ceil(p1 / p2.toFloat()).toFloat()))).roundToInt())
            }
            return false
        }
    }

    /**
     * Casts without a fallback, so a host of another type throws ClassCastException. getMaxItems
     * falls back to 0 instead.
     */
    private val host get() = requireActivity() as PhotoPreviewHost

    /**
     * MutableStateFlow.emit does not suspend. The list and the one-item add action are therefore
     * published first, and loading is set after that in the same run.
     */
    private fun addImagesJob(fragment: PrimaryFragment, updatedList: List<Uri>, newIndex: Int){
        fragment.lifecycleScope.launch {
            getResultFlow(fragment).emit(updatedList to Action(ChangeType.TYPE_ADD, newIndex, 1))
            fragment.setLoading(true)
        }
    }

    /**
     * Same as addImagesJob, except that the action counts every new URI, so the collector inserts
     * the whole batch as one range.
     */
    private fun addBatchJob(fragment: PrimaryFragment, updatedList: List<Uri>, newIndex: Int, newUris: List<Uri>){
        fragment.lifecycleScope.launch {
            getResultFlow(fragment).emit(updatedList to Action(ChangeType.TYPE_ADD, newIndex, newUris.size))
            fragment.setLoading(true)
        }
    }

    /**
     * A change action carries only the position. The collector rebinds that page and the strip
     * rows between the old and the new selection.
     */
    private fun changeImageJob(fragment: PrimaryFragment, updatedList: List<Uri>, position: Int){
        fragment.lifecycleScope.launch {
            getResultFlow(fragment).emit(updatedList to Action(ChangeType.TYPE_CHANGE, position))
            fragment.setLoading(true)
        }
    }

    class ThumbnailSelectListener(private val adapter: TabAdapter, private val fragment: PrimaryFragment, private val pager: COUIViewPager2, private val button: COUIButton) {

        fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
        }

        /**
         * Nothing happens when the tapped row is already selected. Otherwise the old row is
         * rebound with payload false and the new row with true. The done button follows isNotEmpty
         * of the new image, and the pager jumps there without smooth scrolling.
         */
        fun onItemSelected(holder: RecyclerView.ViewHolder, position: Int) {
            adapter.run {
                if (position != selectedPosition){
                    val previous = selectedPosition
                    selectedPosition = position
                    notifyItemChanged(previous, false)
                    notifyItemChanged(position, true)
                    getResultFlow(fragment).value.first.getOrNull(position)?.run {
                        applyButtonColors(isNotEmpty(this@ThumbnailSelectListener.fragment.requireContext()), button, this@ThumbnailSelectListener.fragment)
                    }
                    pager.setCurrentItem(position, false)
                }
            }
        }
    }

    inner class ListUpdateCollector(private val fragment: PrimaryFragment, private val adapter: TabAdapter, private val photoAdapter: PhotoAdapter, private val imageUris: MutableList<Uri>, private val recyclerView: COUIRecyclerView, private val pager: COUIViewPager2, private val button: COUIButton, private val icon: ImageView, private val textView: TextView) : FlowCollector<Pair<List<@JvmSuppressWildcards Uri>, Action>> {

        /**
         * Every emission first refreshes the action bar title and the count against the host
         * maximum and rebuilds the options menu. It then applies the action by type, using the
         * selection the strip held before this emission.
         */
        override suspend fun emit(value: Pair<List<@JvmSuppressWildcards Uri>, Action>) {
            val (uris, action) = value
            this.fragment.run {
                (requireActivity() as? AppCompatActivity)?.supportActionBar?.title = getString(ResString.photoTitle)
                (requireActivity() as? AppCompatActivity)?.supportActionBar?.subtitle = getString(ResString.photoCount, uris.size , getMaxItems())
                requireActivity().invalidateOptionsMenu()
                // The tag lookup keeps repeated empty emissions from stacking pickers. The
                // "newListIn" listener is attached on each empty emission, and ResultListener
                // receives the origin list.
                if (uris.isEmpty()){
                    // No images left: show the picker in place of the preview
                    if (parentFragmentManager.findFragmentByTag("picker") == null) parentFragmentManager.commit {
                        setReorderingAllowed(true)
                        add(
                            IdRes.photoFragmentContainer,
                            PickerFragment::class.java,
                            bundleOf(
                                "maxItems" to getMaxItems()
                            ),
                            "picker"
                        )
                    }
                    setFragmentResultListener("newListIn", ResultListener(imageUris, this))
                }
                // Captured before any branch changes the selection, since the ranges rebound below
                // run from this old position to the new one.
                val previousPosition = adapter.selectedPosition
                when (action.changeType){
                    ChangeType.TYPE_INIT, ChangeType.TYPE_ADD -> {
                        adapter.run {
                            items = uris
                            selectedPosition = action.toIndex
                            // A list size equal to insertCount means every item is new, as on
                            // first load, so both adapters reset completely. Only an init action
                            // scrolls the strip in that case.
                            if (uris.size == action.insertCount){
                                notifyDataSetChanged()
                                if (action.changeType == ChangeType.TYPE_INIT) recyclerView.scrollToPosition(action.toIndex)
                            } else {
                                // Example: 5 images listed, 2 added at index 5, with index 1
                                // selected. Rows 5 to 6 are inserted, and rows 1 to 5 are rebound
                                // (start 1, count 5).
                                notifyItemRangeInserted(action.toIndex, action.insertCount)
                                // Refresh everything between the old and the new selection
                                notifyItemRangeChanged(previousPosition.coerceAtMost(action.toIndex), previousPosition.coerceAtLeast(action.toIndex) - previousPosition.coerceAtMost(action.toIndex) + 1)
                                recyclerView.scrollToPosition(action.toIndex)
                            }
                        }
                        photoAdapter.run {
                            items = uris
                            if (uris.size == action.insertCount){
                                notifyDataSetChanged()
                            } else {
                                notifyItemRangeInserted(action.toIndex, action.insertCount)
                            }
                        }
                        // The pager lands on the first added or initial index, and the done button
                        // follows that image.
                        pager.setCurrentItem(action.toIndex, false)
                        uris.getOrNull(action.toIndex)?.run {
                            applyButtonColors(isNotEmpty(this@ListUpdateCollector.fragment.requireContext()), button, this@ListUpdateCollector.fragment)
                        }
                        // Adding stays possible only while the list is below the maximum. With 8
                        // of 9 it stays on; with 9 of 9 it turns off.
                        fragment.applyIconAndText(uris.size < getMaxItems(), icon, fragment, textView)
                    }
                    ChangeType.TYPE_REMOVE -> {
                        if (uris.isNotEmpty()) {
                            // toIndex is the removed position. When it was the last index, the
                            // selection falls back by one: removing index 4 leaves 4 images and
                            // selects 3. Removing index 1 selects 1, which now holds the next
                            // image.
                            val requirePosition = if (action.toIndex == uris.size) action.toIndex - 1 else action.toIndex
                            adapter.run {
                                items = uris
                                selectedPosition = requirePosition
                                notifyItemRemoved(action.toIndex)
                                notifyItemChanged(requirePosition, true)
                                recyclerView.scrollToPosition(requirePosition)
                            }
                            photoAdapter.run {
                                items = uris
                                notifyItemRemoved(action.toIndex)
                            }
                            pager.setCurrentItem(requirePosition, false)
                            uris.getOrNull(requirePosition)?.run {
                                applyButtonColors(isNotEmpty(this@ListUpdateCollector.fragment.requireContext()), button, this@ListUpdateCollector.fragment)
                            }
                        } else {
                            // After the last image is removed, the selection resets to 0 and only
                            // the row removal is announced. The picker added above takes over the
                            // screen.
                            adapter.run {
                                items = uris
                                selectedPosition = 0
                                notifyItemRemoved(action.toIndex)
                            }
                            photoAdapter.run {
                                items = uris
                                notifyItemRemoved(action.toIndex)
                            }
                        }
                        fragment.applyIconAndText(uris.size < getMaxItems(), icon, fragment, textView)
                    }
                    ChangeType.TYPE_CHANGE -> {
                        adapter.run {
                            items = uris
                            selectedPosition = action.toIndex
                            // The strip rebinds the rows between the old selection and the
                            // replaced index. For example, with 4 selected and a change at 2, rows
                            // 2 to 4 are rebound.
                            notifyItemRangeChanged(previousPosition.coerceAtMost(action.toIndex), previousPosition.coerceAtLeast(action.toIndex) - previousPosition.coerceAtMost(action.toIndex) + 1)
                            recyclerView.scrollToPosition(action.toIndex)
                        }
                        photoAdapter.run {
                            items = uris
                            notifyItemChanged(action.toIndex)
                        }
                        pager.setCurrentItem(action.toIndex, false)
                        uris.getOrNull(action.toIndex)?.run {
                            applyButtonColors(isNotEmpty(this@ListUpdateCollector.fragment.requireContext()), button, this@ListUpdateCollector.fragment)
                        }
                    }
                    // For moves, toIndex is the source and insertCount is the destination, which
                    // becomes the new selection.
                    ChangeType.TYPE_MOVE -> {
                        adapter.run {
                            items = uris
                            selectedPosition = action.insertCount
                            notifyItemMoved(action.toIndex, action.insertCount)
                            // The rebound range spans the old selection and both ends of the move.
                            // With previous 0 and a move from 2 to 5, rows 0 to 5 are rebound.
                            notifyItemRangeChanged(minOf(previousPosition, action.toIndex, action.insertCount), maxOf(previousPosition, action.toIndex, action.insertCount) - minOf(previousPosition, action.toIndex, action.insertCount) + 1)
                            recyclerView.scrollToPosition(action.insertCount)
                        }
                        photoAdapter.run {
                            items = uris
                            // Every page from one endpoint to the other is rebound.
                            notifyItemRangeChanged(minOf(action.toIndex, action.insertCount), maxOf(action.toIndex, action.insertCount) - minOf(action.toIndex, action.insertCount) + 1)
                        }
                        pager.setCurrentItem(action.insertCount, false)
                        uris.getOrNull(action.insertCount)?.run {
                            applyButtonColors(isNotEmpty(this@ListUpdateCollector.fragment.requireContext()), button, this@ListUpdateCollector.fragment)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun createPickImageLauncher(): ActivityResultLauncher<Unit> {
        return registerForActivityResult(object : ActivityResultContract<Unit, Uri?>() {
            override fun createIntent(context: Context, input: Unit): Intent {
                return Intent(Intent.ACTION_PICK).setType("image/*")
            }

            override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
                return intent?.data
            }
        }) { uri ->
            uri?.let { newUri ->
                binding.selectImage.isEnabled = false
                val updatedList = list.toMutableList().run {
                    // The toIndex of the latest action is the target position. A valid index is
                    // replaced, and anything else appends the picked image.
                    val selectedPosition = getResultFlow(this@PrimaryFragment).value.second.toIndex
                    if (selectedPosition in indices) {
                        set(selectedPosition, newUri)
                    } else {
                        add(newUri)
                    }
                    this
                }
                requireViewModel().run {
                    // The change action names the same toIndex that was read for the replacement,
                    // so the collector rebinds that page.
                    changeImageJob(this@PrimaryFragment, updatedList, getResultFlow(this@PrimaryFragment).value.second.toIndex)
                }
            }
        }
    }

    /** The add button and its words show whether another image still fits. */
    private fun applyIconAndText(canAdd: Boolean, icon: ImageView, fragment: PrimaryFragment, textView: TextView) {
        fragment.binding.selectImage.isEnabled = canAdd
        icon.isEnabled = canAdd
        textView.isEnabled = canAdd
        // The disabled state is shown at 40% opacity, and the text copies the icon's alpha.
        icon.alpha = if (canAdd) 1f else 0.4f
        textView.alpha = icon.alpha
    }

    /** Moves a dragged thumbnail's image, and its origin beside it, to where it is dropped. */
    class MoveCallback(private val fragment: PrimaryFragment, private val recyclerView: CustomCOUIRecyclerView) :
        ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {

        /**
         * Dragging is horizontal only and the swipe directions are 0, so there is no swipe
         * gesture. The adapters learn of a move from the collector, not from this method.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            val uris = getResultFlow(fragment).value.first.toMutableList()
            // A position outside the list, such as the -1 reported for a row being removed,
            // refuses the move.
            if (from !in uris.indices || to !in uris.indices) return false
            // Example: [A, B, C, D] moved from 1 to 3. Removing B gives [A, C, D], and inserting
            // at 3 gives [A, C, D, B].
            uris.add(to, uris.removeAt(from))
            // The origin list is moved the same way, but only when both positions exist in it, so
            // each image keeps its original beside it.
            getViewModel(fragment).origin.run { if (from in indices && to in indices) add(to, removeAt(from)) }
            // The new list is emitted in a coroutine as a move action, so the strip and pager
            // follow once the collector runs.
            fragment.lifecycleScope.launch { moveImageCoroutine(fragment, uris, from, to) }
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            recyclerView.actionState = actionState
        }
    }

    companion object {
        /**
         * Exposes the private activity-scoped view model to the nested classes and helpers that
         * take only the fragment.
         */
        fun getViewModel(fragment: PrimaryFragment): PhotoSaveViewModel = fragment.viewModel

        /** The listed images and the last change made to them. */
        fun getResultFlow(fragment: PrimaryFragment): MutableStateFlow<Pair<List<Uri>, Action>> = getViewModel(fragment).diffFlow

        fun getSaveDir(fragment: PrimaryFragment): String = fragment.requireArguments().getString("saveDir", "")

        fun getOutputX(fragment: PrimaryFragment): Int = fragment.requireArguments().getInt("outputX")

        fun getOutputY(fragment: PrimaryFragment): Int = fragment.requireArguments().getInt("outputY")

        /** Done is offered only while the shown image holds something. */
        fun applyButtonColors(enabled: Boolean, button: COUIButton, fragment: PrimaryFragment) {
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else 0.4f
        }

        /**
         * Each element is cast to Uri, so a parcelable of another type throws ClassCastException.
         * A missing key gives an empty array.
         */
        private fun Bundle.getUris(key: String): Array<Uri> =
            getParcelableArray(key)?.map { it as Uri }?.toTypedArray() ?: emptyArray()
    }
}
