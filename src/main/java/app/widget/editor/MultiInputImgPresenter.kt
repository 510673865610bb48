/*
 * Shows one row of a leanback list as a header plus an editable grid of image paths.
 * MultiInputImgPresenter2 inflates the row, wraps it in MultiInputImgPresenter, and on bind turns
 * MultiImageInput or ImageInput items into ImgInputData. It hands that data to the holder with an
 * ImgInputConfig kept per item id. The holder fills GridRecycleAdapter, allows drag reordering
 * only when editMode is not 0, and reports add, click, delete and reorder events through Listener.
 * Delete and reorder reports go through one delayed main-thread queue. bindData must run before
 * updateValue, because it sets maxCount and requestCode.
 */
package app.widget.editor

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.leanback.widget.Presenter
import com.heytap.widgetengine.home.editor.preview.CustomCOUIRecyclerView
import com.heytap.widgetengine.util.WeLog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.datastore.MultiImageInput
import app.datastore.ImageInput
import app.datastore.R
import kotlinx.coroutines.launch

/**
 * 多图输入Presenter
 */
class MultiInputImgPresenter(
        private val lifecycleScope: LifecycleCoroutineScope,
        private val filePath: String,
        private val widgetZipEntryName: String,
        private val handler: MultiInputImgPresenter2.Listener,
        itemView: View,
        private val imageLoader: ImageLoader<String> // 图片加载接口
) : Presenter.ViewHolder(itemView) {

    /**
     * Gives 4 columns on tablets and 3 otherwise. The same value feeds the width formula, the
     * GridLayoutManager span count and the adapter, so all three must agree.
     */
    private fun getColumnCount(): Int = if (com.heytap.widgetengine.util.AppUtils.isTablet()) 4 else 3

    private val itemView: View = itemView
    private val context: Context = itemView.context
    private val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.dimen_8)
    /**
     * Worked once at construction from the full display width, less the gaps between columns and
     * the two side paddings of each kind. For example, with widthPixels 1080, spacing 24, dimen_16
     * 48 and dimen_12 36 in 3 columns: (1080 - 2*24 - 96 - 72) / 3 = 288 px.
     */
    private val itemWidth =
            (context.resources.displayMetrics.widthPixels -
                    (getColumnCount() - 1) * itemSpacing -
                    context.resources.getDimensionPixelSize(R.dimen.dimen_16) * 2 -
                    context.resources.getDimensionPixelSize(R.dimen.dimen_12) * 2) / getColumnCount()
    /**
     * The `!!` makes construction throw if the inflated layout lacks any of these ids.
     */
    private val headerView: TextView = itemView.findViewById(R.id.row_header)!!
    private val keyName: TextView = itemView.findViewById(R.id.keyName)!!
    private val keyNameEditing: TextView = itemView.findViewById(R.id.keyNameEditing)!!
    private val editTv: TextView = itemView.findViewById<TextView>(R.id.tv_edit)!!.apply {
        applyPrimaryTextColor()
    }

    private val editTvEditing: TextView = itemView.findViewById<TextView>(R.id.tv_editing)!!.apply {
        applyPrimaryTextColor()
    }

    /**
     * Declared before recyclerView because the touch callbacks below read its config and call into
     * it. It is not attached to the list until the first updateValue.
     */
    private val adapter: GridRecycleAdapter = GridRecycleAdapter(
            context,
            lifecycleScope,
            filePath,
            widgetZipEntryName,
            imageLoader,
            itemWidth,
            getColumnCount()
    )

    /**
     * Change animations are turned off so rebinding a cell does not crossfade it. The grid uses
     * the same column count as the width formula. The touch helper only starts a movement when
     * getMovementFlags returns nonzero flags.
     */
    private val recyclerView: CustomCOUIRecyclerView = itemView.findViewById<CustomCOUIRecyclerView>(R.id.graphic_list)!!.apply {
        (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        layoutManager = GridLayoutManager(context, getColumnCount())
        // drag in all four directions, swipe left and right
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(15, 12) {
            // Copies the gesture state onto the list view. A nonzero state means a gesture is
            // active and the footer goes to state 2. The return to 0 on release puts the footer
            // back to state 1.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                this@apply.actionState = actionState
                if (actionState != 0) {
                    WeLog.debug(TAG, "onSelectedChanged actionState=$actionState editMode=${this@MultiInputImgPresenter.adapter.config.editMode} setEditMode to Draging 2")
                    this@MultiInputImgPresenter.adapter.updateFooterState(2, this@apply, true)
                } else {
                    this@MultiInputImgPresenter.adapter.updateFooterState(1, this@apply, true)
                }
                WeLog.debug(TAG, "onSelectedChanged actionState=$actionState editMode=${this@MultiInputImgPresenter.adapter.config.editMode} super.onSelectedChanged")
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }

            override fun isLongPressDragEnabled(): Boolean {
                // disable long press drag.
                return false
            }

            override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Returning 0 stops any drag or swipe while editMode is 0 and for the add cell at
                // any time. Otherwise the flags given to the SimpleCallback constructor apply.
                return if (this@MultiInputImgPresenter.adapter.config.editMode == 0 || viewHolder is GridRecycleAdapter.AddHolder) {
                    WeLog.debug(TAG, "getMovementFlags editMode=${this@MultiInputImgPresenter.adapter.config.editMode} return 0")
                    0
                } else {
                    super.getMovementFlags(recyclerView, viewHolder)
                }
            }

            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPos = viewHolder.bindingAdapterPosition
                val toPos = target.bindingAdapterPosition
                // The move is refused when either position has view type 1, so such cells neither
                // move nor get displaced. Each accepted move passes the adapter's reordered path
                // list to setupDragCompletion.
                return if (this@MultiInputImgPresenter.adapter.getItemViewType(fromPos) != 1 && this@MultiInputImgPresenter.adapter.getItemViewType(toPos) != 1) {
                    WeLog.debug(TAG, "onMove editMode=${this@MultiInputImgPresenter.adapter.config.editMode} fromPos=$fromPos toPos=$toPos notifyPicChange return true")
                    setupDragCompletion(this@MultiInputImgPresenter.adapter.moveItem(fromPos, toPos))
                    true
                } else {
                    WeLog.debug(TAG, "onMove editMode=${this@MultiInputImgPresenter.adapter.config.editMode} fromPos=$fromPos toPos=$toPos return false")
                    false
                }
            }


        }).attachToRecyclerView(this)
    }

    /**
     * Shared by the delete and drag-completion paths. Each of them clears every pending message
     * before posting, so a burst of actions yields one report carrying the latest list.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private var selectedCount: Int = 0
    private var maxCount: Int = 0
    /**
     * Stays -1 until bindData copies the input id, which is then sent with every removal or
     * reorder report.
     */
    private var requestCode: Int = -1

    /**
     * Registers a task on the list view that resets the footer to state 1. After 400 ms it sends
     * the reordered list as "pathList" through onItemRemoved, replacing any report still waiting.
     */
    private fun setupDragCompletion(list: List<String>) {
        recyclerView.setTaskOnActionUpOrCancel {
            adapter.updateFooterState(1, recyclerView, true)
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed({
                handler.onItemRemoved(requestCode, bundleOf("pathList" to list))
            }, 400)
        }
    }


    /**
     * Kept so resetEditModeUI can cancel a crossfade that is still running before it starts the
     * next one.
     */
    private var editAnimator: ValueAnimator? = null
    private var editingAnimator: ValueAnimator? = null
    /**
     * Fades both views together, 0 to 1 when showing and 1 to 0 when hiding, over 400 ms with a
     * different curve for each direction. It starts immediately and returns the animator so the
     * caller can cancel it.
     */
    private fun animateCrossfade(firstView: View, secondView: View, visible: Boolean): ValueAnimator =
            when {
                visible -> ValueAnimator.ofFloat(0f, 1f)
                else -> ValueAnimator.ofFloat(1f, 0f)
            }.apply {
                duration = 400
                interpolator = when {
                    visible -> PathInterpolator(0.30f, 0.00f, 1.00f, 1.00f)
                    else -> PathInterpolator(0.00f, 0.00f, 0.10f, 1.00f)
                }
                addUpdateListener {
                    firstView.alpha = (it.animatedValue as Float)
                    secondView.alpha = (it.animatedValue as Float)
                }
                addListener(VisibilityAnimatorListener(firstView, secondView, visible))
                start()
            }

    /**
     * Makes both views visible at start so a fade-in can be seen. At the end it applies the target
     * visibility, using INVISIBLE rather than GONE so the views keep their layout space. Android
     * also calls onAnimationEnd after a cancel, so a cancelled fade still settles the final
     * visibility.
     */
    private class VisibilityAnimatorListener(
            private val firstView: View,
            private val secondView: View,
            private val visible: Boolean,
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            firstView.visibility = View.VISIBLE
            secondView.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animator: Animator) {
            val visibility = when {
                visible -> View.VISIBLE
                else -> View.INVISIBLE
            }
            firstView.visibility = visibility
            secondView.visibility = visibility
        }

        override fun onAnimationCancel(animator: Animator) {}

        override fun onAnimationRepeat(animator: Animator) {}
    }

    /**
     * One click listener is shared by both edit labels. It sets footer state 1 when editMode is 0
     * and state 0 otherwise, then animates the labels from whatever editMode the adapter holds
     * afterwards.
     */
    fun bindData(data: ImgInputData, config: ImgInputConfig) {
        headerView.visibility = View.GONE
        this.maxCount = data.max
        requestCode = data.inputId
        View.OnClickListener { view ->
            if (adapter.config.editMode == 0) {
                adapter.updateFooterState(1, recyclerView, true)
            } else {
                adapter.updateFooterState(0, recyclerView, true)
            }
            resetEditModeUI(true)
        }.let {
            editTv.setOnClickListener(it)
            editTvEditing.setOnClickListener(it)
        }

        // Dispatches cell clicks by the tag_item_type tag, and tags that match no case are
        // ignored. "add" asks for at most maxCount minus the current item count, e.g. max 9 with 4
        // items requests 5. "img" sends the clicked path. Both of these use onItemAdded.
        adapter.setConfigAndListener(config) { view ->
            when (view.getTag(R.id.tag_item_type)) {
                "add" -> {
                    // 点击+按钮，添加图片
                    handler.onItemAdded(data.inputId, bundleOf(
                        "pickPicRightNow" to true,
                        "pickPicMaxCount" to maxCount - adapter.items.size
                    ))
                }

                "img" -> {
                    // 点击图片项，处理图片
                    val path = view.getTag(R.id.tag_pic_path)
                    WeLog.debug(TAG, "click img pos= ${view.getTag(R.id.tag_pic_position)} path：$path")
                    handler.onItemAdded(data.inputId, bundleOf("clickPicPath" to path))
                }

                "del" -> {
                    // 点击删除按钮，删除图片
                    val path = view.getTag(R.id.tag_pic_path)
                    WeLog.debug(TAG, "click del pos= ${view.getTag(R.id.tag_pic_position)} path：$path")
                    // A null path tag becomes an empty string. If removeItem returns null, nothing
                    // is reported. An empty result sets footer state 0 without animation. The
                    // report is delayed 250 ms and cancels any pending drag report.
                    adapter.removeItem((path ?: "").toString())?.let { picPathList ->
                        if (picPathList.size < 1) {
                            adapter.updateFooterState(0, recyclerView, false)
                        }
                        mainHandler.removeCallbacksAndMessages(null)
                        mainHandler.postDelayed({
                            handler.onItemRemoved(requestCode, bundleOf("pathList" to picPathList))
                        }, 250)
                    }
                }
            }
        }

        // Fills the grid and header text from the bound data, using the maxCount set above.
        updateValue(data.value)
    }

    /**
     * selectedCount counts only non-empty entries, e.g. ["a", "", "b"] gives 2. The full list,
     * with blanks, still goes to the adapter, capped by maxCount.
     */
    fun updateValue(value: List<String>) {
        WeLog.debug(TAG, "onUpdateValue begin value = $value editState=${adapter.config.editMode} addMore=${adapter.config.addMoreVisibility}")
        selectedCount = value.filter { it.isNotEmpty() }.size
        adapter.setItemsWithLimit(value, maxCount)

        // 重置recyclerview的adapter
        if (recyclerView.adapter != adapter) {
            // Assigned only once, because setting an adapter again makes RecyclerView drop and
            // recreate every item view.
            recyclerView.adapter = adapter
        }

        resetEditModeUI()
        WeLog.debug(TAG, "onUpdateValue finish editState=${adapter.config.editMode} addMore=${adapter.config.addMoreVisibility}")
    }


    /**
     * Refreshes both count labels. With animate set, it crossfades so the editTv/keyName pair
     * shows when editMode is 0 and the editing pair shows otherwise. Without animation, alpha is
     * reset to 1, since an earlier fade may have left views at 0.
     */
    private fun resetEditModeUI(animate: Boolean = false) {
        keyName.text = context.getString(R.string.multi_img_key_name, selectedCount, maxCount)
        keyNameEditing.text = context.getString(R.string.multi_img_key_name_editing, selectedCount, maxCount)
        editAnimator?.cancel()
        editingAnimator?.cancel()
        if (animate) {
            editAnimator = when {
                adapter.config.editMode == 0 -> animateCrossfade(editTv, keyName, true)
                else -> animateCrossfade(editTv, keyName, false)
            }
            editingAnimator = when {
                adapter.config.editMode == 0 -> animateCrossfade(editTvEditing, keyNameEditing, false)
                else -> animateCrossfade(editTvEditing, keyNameEditing, true)
            }
        } else {
            editTv.alpha = 1f
            keyName.alpha = 1f
            editTvEditing.alpha = 1f
            keyNameEditing.alpha = 1f
            if (adapter.config.editMode == 0) {
                editTv.visibility = View.VISIBLE
                keyName.visibility = View.VISIBLE
                editTvEditing.visibility = View.INVISIBLE
                keyNameEditing.visibility = View.INVISIBLE
            } else {
                editTv.visibility = View.INVISIBLE
                keyName.visibility = View.INVISIBLE
                editTvEditing.visibility = View.VISIBLE
                keyNameEditing.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val TAG = "MultiInputImgPresenter"

    }
}

/**
 * Keeps an ImgInputConfig for each item id for the life of the presenter. Edit state therefore
 * survives rebinding and view recycling, and any holder bound to the same id shares that config
 * object.
 */
class MultiInputImgPresenter2(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val filePath: String,
    private val widgetZipEntryName: String,
    private val handler: Listener,
    private val imageLoader: ImageLoader<String>
) : Presenter() {

    /**
     * onItemAdded carries both add requests and image clicks, told apart by their bundle keys.
     * onItemRemoved carries both deletions and reorders as "pathList".
     */
    interface Listener {
        fun onItemAdded(index: Int, content: Bundle)
        fun onItemRemoved(index: Int, content: Bundle)
    }

    private val itemStates = mutableMapOf<Int, ImgInputConfig>()

    /**
     * The two branches differ only in the converter used. Binding runs in a coroutine on
     * lifecycleScope, so nothing is bound once that scope is cancelled. The unchecked cast throws
     * if the holder did not come from onCreateViewHolder.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        if (item is MultiImageInput) {
            lifecycleScope.launch {
                if (itemStates[item.id] == null) {
                    itemStates[item.id] = ImgInputConfig(0)
                }
                viewHolder as MultiInputImgPresenter
                val state = item.toListItemFromCard()
                viewHolder.bindData(state, itemStates[item.id]!!)
            }
        }

        if (item is ImageInput) {
            lifecycleScope.launch {
                if (itemStates[item.id] == null) {
                    itemStates[item.id] = ImgInputConfig(0)
                }
                viewHolder as MultiInputImgPresenter
                val state = item.toListItemFromWidget()
                viewHolder.bindData(state, itemStates[item.id]!!)
            }
        }
    }

    /**
     * Only the first payload is read, and only as a Bundle. The "multi_stringMemberOne" list wins
     * over "img_stringMemberOne". A payload updates the values alone, leaving the listeners and
     * config as they were. An empty payload list falls back to a full bind.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            WeLog.debug(TAG, "payloads = $payloads")
            lifecycleScope.launch {
                val payload = payloads.first() as? Bundle
                payload?.getStringArrayList("multi_stringMemberOne")?.apply {
                    (viewHolder as MultiInputImgPresenter).updateValue(this)
                } ?: payload?.getStringArrayList("img_stringMemberOne")?.apply {
                    (viewHolder as MultiInputImgPresenter).updateValue(this)
                }
            }
        } else {
            WeLog.debug(TAG, "no payloads, item = $item")
            onBindViewHolder(viewHolder, item)
        }
    }

    /**
     * The item layout is inflated into the container's item_container, and the whole container
     * becomes the holder's view.
     */
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val containerView = inflater.inflate(R.layout.widget_multi_input_container, parent, false)
        val childView = inflater.inflate(R.layout.widget_multi_input_item, containerView as ViewGroup, false)
        containerView.findViewById<ViewGroup>(R.id.item_container)!!.addView(childView)
        return MultiInputImgPresenter(lifecycleScope, filePath, widgetZipEntryName, handler, containerView, imageLoader)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
    }

    companion object {
        private const val TAG = "MultiInputImgPresenter"
    }

}
