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
import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.clearFragmentResult
import androidx.fragment.app.commit
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import app.datastore.IdRes
import app.datastore.ResString
import com.garberex.appcompat.button.COUIButton
import com.garberex.appcompat.viewpager.COUIViewPager2
import input.ImageInput
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.roundToInt

@Suppress("UNCHECKED_CAST")
class PrimaryFragment : LoadingFragment<ImageProOpener9ImpreBinding>(), LoadingController {

    /**
     * The view model is scoped to the activity, so it is shared with other fragments of the same
     * activity.
     */
    private val v8: Vm8 by viewModels({requireActivity()}) { factory }

    private val pickImageLauncher = createPickImageLauncher()

    override val bindingInflater: ((LayoutInflater, ViewGroup?, Boolean) -> ImageProOpener9ImpreBinding) = ImageProOpener9ImpreBinding::inflate

    override fun getLoadingController(): LoadingController = this

    override fun isLoading() = requireVm8().loading.value

    override fun setLoading(loading: Boolean) { requireVm8().setLoading(loading) }

    override fun getLoadingProxy() = binding.root

    private fun requireVm8() = v8

    private val onBackPress = onBackPressed {
        updateResultFlow(requireVm8(), createResult(getResultFlow(requireVm8()).value.first))
    }

    /**
     * This is 0 when the host is not Editor9, which blocks every add.
     */
    private fun getMaxItems() = (activity as? Editor9)?.getMaxItems() ?: 0

    /**
     * This falls back to an empty list when the key has no saved value.
     */
    private val list get() = requireVm8().stateHandle.get<List<Uri>>(requireVm8().list) ?: persistentListOf()
    private fun addImage(){
        val max = getMaxItems()
        // Adding is allowed only while the count is below the limit. It asks for at most max -
        // list.size images, placed from the current end of the list.
        if (getResultFlow(requireVm8()).value.first.size < max){
            if (list.isEmpty() && !isLoading()){
                showToast(ResString.v0)
            }
            setLoading(true)
            loadImages(list.size, max - list.size, childFragmentManager)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The back callback is detached together with the view so that it does not outlive it.
        onBackPress.remove()
        onBackPressedCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This drops any pending "newListIn" result before ListUpdateCollector registers a
        // listener for that key.
        clearFragmentResult("newListIn")
        childFragmentManager.setFragmentResultListener(
            "newImageIn",
            this
        ) { _: String, bundle: Bundle ->

            setLoading(false)

            val uri = bundle.getSafelyParcelable<Uri>("bundleKey")

            if (uri != null) {
                // The new uri is appended, so list.size before the append is its index.
                addImagesJob(this, list.toMutableList().apply { add(uri) }, list.size)
                requireActivity().invalidateOptionsMenu()
            }
        }
        childFragmentManager.setFragmentResultListener(
            "newImagesIn",
            this
        ) { _, bundle ->

            val newUris = bundle.getSafelyParcelableArrayList<Uri>("bundleKey") ?: return@setFragmentResultListener

            setLoading(false)

            val maxItems = getMaxItems()

            // Either the whole batch fits under the limit or none of it is added and a toast is
            // shown instead. A partial batch is never merged.
            if (getResultFlow(requireVm8()).value.first.size + newUris.size <= maxItems) {
                val updatedList = list.toMutableList().apply { addAll(newUris) }
                addBatchJob(this, updatedList, list.size, newUris)
            } else {
                showToast(ResString.t0)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateRotateEnabled(false)
        updateCloseInputTransition(true)
        updateRotateEnabled(true)
        TransitionManager.beginDelayedTransition(binding.cardView, ChangeImageTransform())
        // This runs only once for the "init" key on the activity-scoped view model, so the
        // callbacks are not added again each time the view is recreated.
        requireVm8().runOnceOnly("init"){
            val requireActivity = requireActivity()
            requireActivity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object :
                OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    updateResultFlow(requireVm8(), createResult(getResultFlow(requireVm8()).value.first))
                }
            })
            requireActivity.addOnBackRunnable(updateToolbar)
        }
        binding.toolbarLayout.title = getString(ResString.g0)
        binding.toolbarLayout.setExpandedTitleColor(Color.WHITE)
        binding.toolbarLayout.subtitle = " "
        binding.recyclerView.run {
            // With no item animator, the notify calls in ListUpdateCollector take effect without
            // change animations.
            itemAnimator = null
            setHasFixedSize(true)
            if (list.isEmpty()){
                hasImage = false
                setSelectedPosition(editor.selectedPosition)
                adapter = TabAdapter(
                    ThumbnailSelectListener(
                        adapter as TabAdapter,
                        this@PrimaryFragment,
                        binding.viewPager,
                        binding.createButton
                    ), Util::concatThumbnail
                )
            } else {
                setSelectedPosition(editor.selectedPosition)
                hasImage = true
                adapter = TabAdapter(
                    ThumbnailSelectListener(
                        adapter as TabAdapter,
                        this@PrimaryFragment,
                        binding.viewPager,
                        binding.createButton
                    ), ImageInput::handleThumbnailSet
                )
                setItems(list, selectedPosition)
                binding.viewPager.adapter = PhotoAdapter(this@PrimaryFragment)
                // The entrance animation runs only on first creation, not on restore. The enabled
                // state is set on before it starts and set off again in finish.
                if (!isInitOnce(savedInstanceState)) {
                    updateEnableState(this@PrimaryFragment, true)
                    binding.recyclerView.doOnPreDraw {
                        // This waits for both the list and the window to be laid out before
                        // animating the children.
                        requireActivity().window.decorView.doOnPreDraw {
                            listItemAnimation(
                                binding.recyclerView,
                                prepareShowAnimation(Animations.listItem),
                                finish = {
                                    updateEnableState(
                                        this@PrimaryFragment,
                                        false
                                    )
                                })
                        }
                    }
                }
            }
        }
        isClickable = true
        binding.run {
            repeat(2) {
                // This assumes the first two children of recyclerView are RecyclerViews. A missing
                // child or a view of another type fails the cast.
                ViewCompat.setNestedScrollingEnabled(recyclerView.getChildAt(it) as RecyclerView, true)
            }
            ViewCompat.setNestedScrollingEnabled(recyclerView, true)
            createButton.setOnClickListener {
                updateResultFlow(requireVm8(), createResult(getResultFlow(requireVm8()).value.first))
            }
            selectImage.setOnClickListener {
                addImage()
            }
        }
        // Collection restarts on every start, and each emitted value redraws the list, pager,
        // button and toolbar.
        launchAndRepeatOnStart {
            v8.resultFlow.collect(getListUpdateCollector(v8, binding))
        }
    }

    private val updateToolbar = object : Function4<Int, Int, Int, Int, Boolean>{
        override fun invoke(p1: Int, p2: Int, p3: Int, p4: Int): Boolean {
            binding.toolbarLayout.run {
                // For p1 between 0 and p2, ceil(p1 / p2) is 0 only when p1 is 0 and 1 otherwise,
                // so the title is either fully transparent or fully opaque with no fade. For
                // example, p1 = 30 and p2 = 120 gives ceil(0.25) = 1, so alpha is 1.
                setExpandedTitleColor(Color.WHITE.withAlpha(ceil(p1 / p2.toFloat()).toFloat()))
                // This uses the same 0-or-1 factor, so the bottom margin is 4 dp when p1 is 0 and
                // 0 dp otherwise.
                setExpandedTitleMarginBottom(dpToPx(4 * (1 - (ceil(p1 / p2.toFloat()).toFloat()))).roundToInt())
            }
            return false
        }
    }

    private val editor get() = requireActivity() as Editor9

    /**
     * The updated list is emitted before loading is turned on. Both steps run on the fragment's
     * lifecycle scope.
     */
    private fun addImagesJob(fragment: PrimaryFragment, updatedList: List<Uri>, newIndex: Int){
        fragment.lifecycleScope.launch {
            getResultFlow(fragment).emit(updatedList to Action(ChangeType.TYPE_ADD, newIndex, 1))
            fragment.setLoading(true)
        }
    }

    private fun addBatchJob(fragment: PrimaryFragment, updatedList: List<Uri>, newIndex: Int, newUris: List<Uri>){
        fragment.lifecycleScope.launch {
            getResultFlow(fragment).emit(updatedList to Action(ChangeType.TYPE_ADD, newIndex, newUris.size))
            fragment.setLoading(true)
        }
    }

    private fun changeImageJob(fragment: PrimaryFragment, updatedList: List<Uri>, position: Int){
        fragment.lifecycleScope.launch {
            getResultFlow(fragment).emit(updatedList to Action(ChangeType.TYPE_CHANGE, position))
            fragment.setLoading(true)
        }
    }

    class ThumbnailSelectListener(private val adapter: TabAdapter, private val fragment: PrimaryFragment, private val pager: COUIViewPager2, private val button: COUIButton) : ImageInput.Listener {

        override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
        }

        override fun onItemSelected(holder: RecyclerView.ViewHolder, position: Int) {
            adapter.run {
                // Selecting the current item again does nothing. The true and false payloads tell
                // the two rows which one becomes selected.
                if (position != selectedPosition){
                    val previous = selectedPosition
                    setSelectedPosition(position)
                    notifyItemChanged(previous, false)
                    notifyItemChanged(position, true)
                    getResultFlow(fragment).value.first.getOrNull(position)?.run {
                        fragment.applyButtonColors(isNotEmpty(this, fragment.requireContext()), button, fragment)
                    }
                    pager.setCurrentItem(position, false)
                }
            }
        }
    }

    inner class ListUpdateCollector(private val fragment: PrimaryFragment, private val adapter: TabAdapter, private val photoAdapter: PhotoAdapter, private val imageUris: List<@JvmSuppressWildcards Uri?>, private val recyclerView: COUIRecyclerView, private val pager: COUIViewPager2, private val button: COUIButton, private val icon: ImageView, private val textView: TextView) : FlowCollector<Pair<List<@JvmSuppressWildcards Uri?>, Action>> {

        override suspend fun emit(value: Pair<List<@JvmSuppressWildcards Uri?>, Action>) {
            val (uris, action) = value
            this.fragment.run {
                (requireActivity() as? AppCompatActivity)?.supportActionBar?.title = getString(ResString.g0)
                (requireActivity() as? AppCompatActivity)?.supportActionBar?.subtitle = getString(ResString.e0, uris.size , getMaxItems())
                requireActivity().invalidateOptionsMenu()
                // When the last image is gone, the picker is added on top and a listener waits for
                // its new list. The when block below still runs.
                if (uris.isEmpty()){
                    // No images left: show the picker in place of the preview
                    parentFragmentManager.commit {
                        setReorderingAllowed(true)
                        add(
                            IdRes.E,
                            PickerFragment::class.java,
                            bundleOf(
                                "maxItems" to getMaxItems()
                            )
                        )
                    }
                    setFragmentResultListener("newListIn", ImageInput.ResultListener(imageUris, this))
                }
                val previousPosition = adapter.selectedPosition
                when (action.event){
                    ChangeType.TYPE_INIT, ChangeType.TYPE_ADD -> {
                        adapter.run {
                            setItems(uris)
                            setSelectedPosition(action.firstArg)
                            // A size equal to the inserted count means the list was empty before,
                            // so a full refresh replaces the range insert.
                            if (uris.size == action.secondArg){
                                notifyDataSetChanged()
                                if (action.event == ChangeType.TYPE_INIT) recyclerView.scrollToPosition(action.firstArg)
                            } else {
                                notifyItemRangeInserted(action.firstArg, action.secondArg)
                                // Refresh everything between the old and the new selection
                                notifyItemRangeChanged(previousPosition.coerceAtMost(action.firstArg), previousPosition.coerceAtLeast(action.firstArg) - previousPosition.coerceAtMost(action.firstArg) + 1)
                                recyclerView.scrollToPosition(action.firstArg)
                            }
                        }
                        photoAdapter.run {
                            setItems(uris)
                            if (uris.size == action.secondArg){
                                notifyDataSetChanged()
                            } else {
                                notifyItemRangeInserted(action.firstArg, action.secondArg)
                            }
                        }
                        pager.setCurrentItem(action.firstArg, false)
                        uris.getOrNull(action.firstArg)?.run {
                            fragment.applyButtonColors(isNotEmpty(this, fragment.requireContext()), button, fragment)
                        }
                        // The icon and text reflect whether another image can still be added.
                        fragment.applyIconAndText(uris.size < getMaxItems(), icon, fragment, textView)
                    }
                    ChangeType.TYPE_REMOVE -> {
                        if (uris.isNotEmpty()) {
                            // If the removed index was the last one, it now equals uris.size, so
                            // the selection steps back one. For example, removing index 3 from
                            // four items leaves three and selects 2.
                            val requirePosition = if (action.firstArg == uris.size) action.firstArg - 1 else action.firstArg
                            adapter.run {
                                setItems(uris)
                                setSelectedPosition(requirePosition)
                                notifyItemRemoved(action.firstArg)
                                notifyItemChanged(requirePosition, true)
                                recyclerView.scrollToPosition(requirePosition)
                            }
                            photoAdapter.run {
                                setItems(uris)
                                notifyItemRemoved(action.firstArg)
                            }
                            pager.setCurrentItem(requirePosition, false)
                            uris.getOrNull(requirePosition)?.run {
                                fragment.applyButtonColors(isNotEmpty(this, fragment.requireContext()), button, fragment)
                            }
                        } else {
                            adapter.run {
                                setItems(uris)
                                // With the list empty, the selection resets to 0.
                                setSelectedPosition(0)
                                notifyItemRemoved(action.firstArg)
                            }
                            photoAdapter.run {
                                setItems(uris)
                                notifyItemRemoved(action.firstArg)
                            }
                        }
                        fragment.applyIconAndText(uris.size < getMaxItems(), icon, fragment, textView)
                    }
                    ChangeType.TYPE_CHANGE -> {
                        adapter.run {
                            setItems(uris)
                            setSelectedPosition(action.firstArg)
                            notifyItemRangeChanged(previousPosition.coerceAtMost(action.firstArg), previousPosition.coerceAtLeast(action.firstArg) - previousPosition.coerceAtMost(action.firstArg) + 1)
                            recyclerView.scrollToPosition(action.firstArg)
                        }
                        photoAdapter.run {
                            setItems(uris)
                            notifyItemChanged(action.firstArg)
                        }
                        pager.setCurrentItem(action.firstArg, false)
                        uris.getOrNull(action.firstArg)?.run {
                            fragment.applyButtonColors(isNotEmpty(this, fragment.requireContext()), button, fragment)
                        }
                    }
                    ChangeType.TYPE_MOVE -> {
                        adapter.run {
                            setItems(uris)
                            setSelectedPosition(action.secondArg)
                            notifyItemMoved(action.firstArg, action.secondArg)
                            // The refreshed range spans the old selection and both move endpoints.
                            // For example, previous 1, from 4 and to 2 gives start 1 and count 4,
                            // which covers rows 1 through 4.
                            notifyItemRangeChanged(minOf(previousPosition, action.firstArg, action.secondArg), maxOf(previousPosition, action.firstArg, action.secondArg) - minOf(previousPosition, action.firstArg, action.secondArg) + 1)
                            recyclerView.scrollToPosition(action.secondArg)
                        }
                        photoAdapter.run {
                            setItems(uris)
                            // Only the two endpoints are rebound here; pages between them are not
                            // notified.
                            notifyItemChanged(action.firstArg)
                            notifyItemChanged(action.secondArg)
                        }
                        pager.setCurrentItem(action.secondArg, false)
                        uris.getOrNull(action.secondArg)?.run {
                            fragment.applyButtonColors(isNotEmpty(this, fragment.requireContext()), button, fragment)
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

            // The data uri is returned whatever the result code is. A null uri leaves the list
            // unchanged.
            override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
                return intent?.data
            }
        }) { uri ->
            uri?.let { newUri ->
                binding.selectImage.isEnabled = false
                val updatedList = list.toMutableList().run {
                    // The firstArg of the latest action is the target position. A valid index is
                    // replaced, and anything else appends the picked image.
                    val selectedPosition = getResultFlow(requireVm8()).value.second.firstArg
                    if (selectedPosition in indices) {
                        set(selectedPosition, newUri)
                    } else {
                        add(newUri)
                    }
                    this
                }
                requireVm8().run {
                    loadImage(updatedList = updatedList, selected = getResultFlow(requireVm8()).value.second.firstArg, positionStart = null, positionEnd = null)
                    changeImageJob(this@PrimaryFragment, updatedList, getResultFlow(requireVm8()).value.second.firstArg)
                }
            }
        }
    }
}
