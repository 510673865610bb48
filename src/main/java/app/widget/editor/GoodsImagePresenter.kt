/*
 * Shows a three-column grid of goods images and switches it between a view state (0) and an edit
 * state (1), in which images can be dragged to reorder them. Tapping either edit label flips
 * editMode. It fades one pair of header labels in and the other pair out, and passes the mode to
 * the adapter as its selectedIndex. While a drag is active, selectedIndex is 2. Each move reorders
 * the adapter's list, and once the finger lifts the new order is sent to action after a 400 ms
 * delay. bindData must run before refresh or any touch, because both use the lateinit adapter.
 */
package app.widget.editor

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.datastore.DimenRes
import app.datastore.GoodsImageInput
import app.datastore.IdRes
import app.datastore.ResString
import androidx.leanback.widget.Presenter
import com.heytap.widgetengine.home.editor.preview.CustomCOUIRecyclerView
import com.heytap.widgetengine.util.WeLog

internal class GoodsImagePresenter(
    itemView: View,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val filePath: String,
    private val widgetZipEntryName: String,
    private val action: WidgetImageAdapter.ImageAction,
    private val imageLoader: ImageLoader<String>
) : Presenter.ViewHolder(itemView) {

    private val container: ViewGroup = itemView.findViewById(IdRes.container)!!
    private lateinit var recyclerAdapter: EditableWidgetAdapter
    /**
     * Only 0 or 1: set by toggleEditMode, and reset to 0 by updateSelectedCount when nothing is
     * selected.
     */
    private var editMode = 0
    private val context: Context = itemView.context
    private val recyclerView: CustomCOUIRecyclerView = container.findViewById(IdRes.recycler_view)!!
    private val tvEdit: TextView = container.findViewById(IdRes.tv_edit)!!
    private val tvExitEdit: TextView = container.findViewById(IdRes.tv_exit_edit)!!
    private val tvKeyNameEditing: TextView = container.findViewById(IdRes.tv_key_name_editing)!!
    private val tvKeyName: TextView = container.findViewById(IdRes.tv_key_name)!!
    private val margin: Int = context.resources.getDimensionPixelSize(DimenRes.page_margin)
    /**
     * Three columns share what is left after both margins, both side paddings and the two gaps.
     * For example, with a width of 1080 and values 24, 16 and 12: (1080 - 48 - 32 - 24) / 3 = 325,
     * and integer division drops the remainder.
     */
    private val itemWidth: Int =
        ((context.resources.displayMetrics.widthPixels
            - margin * 2
                - context.resources.getDimensionPixelSize(DimenRes.side_padding) * 2 // 2边
                - context.resources.getDimensionPixelSize(DimenRes.item_spacing) * 2) // 2个item Space
                / 3)
    /**
     * Kept so that applyEditMode can cancel a running fade before it starts a new one or sets the
     * labels directly.
     */
    private var primaryAnimator: ValueAnimator? = null
    private var secondaryAnimator: ValueAnimator? = null
    /**
     * Used only to delay the option update; it is cleared before each post, so only the newest
     * pending update survives.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 3)
        // 编辑模式下拖拽排序，不支持长按拖拽与滑动删除
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(15, 0) {
            // A non-idle action state means a drag is under way, so the adapter goes to index 2;
            // returning to idle restores edit index 1. The state is also forwarded to the recycler
            // view before the superclass handles it.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                recyclerView.setActionState(actionState)
                if (actionState != 0) {
                    WeLog.debug(
                        "GoodsImagePresenter",
                        "onSelectedChanged actionState=$actionState editMode=${recyclerAdapter.selectedIndex} setEditMode to Draging 2"
                    )
                    recyclerAdapter.setSelectedIndex(2, false, true)
                } else {
                    recyclerAdapter.setSelectedIndex(1, false, true)
                }
                WeLog.debug(
                    "GoodsImagePresenter",
                    "onSelectedChanged actionState=$actionState editMode=${recyclerAdapter.selectedIndex} super.onSelectedChanged"
                )
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // Returning 0 blocks dragging outside edit mode (selectedIndex 0) and for holders
            // whose image is hidden.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val holder = viewHolder as GoodsImageChildViewHolder
                if (recyclerAdapter.selectedIndex != 0 && !holder.isImageHidden) {
                    return super.getMovementFlags(recyclerView, viewHolder)
                }
                WeLog.debug("GoodsImagePresenter", "getMovementFlags editMode=${recyclerAdapter.selectedIndex} return 0")
                return 0
            }

            // A long press never starts a drag here.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Adapter-relative positions, so the move is applied to this adapter's own list.
                val fromPos = viewHolder.bindingAdapterPosition
                val toPos = target.bindingAdapterPosition
                val holder = viewHolder as GoodsImageChildViewHolder
                WeLog.debug(
                    "GoodsImagePresenter",
                    "onMove editMode=${recyclerAdapter.selectedIndex} fromPos=$fromPos toPos=$toPos notifyPicChange return true"
                )
                val list = recyclerAdapter.moveItem(fromPos, toPos)
                // The reordered list is not reported here; it waits until the touch ends, so
                // several moves in one drag lead to a single callback.
                scheduleDataUpdate(holder.parentPosition, list)
                return true
            }
        }).attachToRecyclerView(recyclerView)
    }

    companion object {
        private const val RUNNING_DELAY = 400L
    }

    fun bindData(inputData: GoodsImageInput) {
        // Each bind builds a new adapter and replaces the previous one, with its item width and
        // the input's id and values.
        EditableWidgetAdapter(context, lifecycleScope, filePath, widgetZipEntryName, imageLoader, itemWidth, inputData.id, action, inputData.value).also {
            recyclerAdapter = it
            recyclerView.adapter = it
        }
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        updateSelectedCount(inputData)
        // Both labels call the same toggle, so either one flips between the two modes.
        tvEdit.setOnClickListener {
            toggleEditMode(recyclerAdapter)
        }
        tvExitEdit.setOnClickListener {
            toggleEditMode(recyclerAdapter)
        }
    }

    fun getRecyclerView() = recyclerView

    fun refresh(inputData: GoodsImageInput) {
        updateSelectedCount(inputData)
        // This runs after updateSelectedCount, so a reset to 0 for an empty selection is applied
        // to the labels and the adapter at once, without animation.
        applyEditMode(editMode, recyclerAdapter, animate = false, notify = false)
        recyclerAdapter.replaceItems(inputData.value)
    }

    private fun scheduleDataUpdate(fromPos: Int, list: List<Pair<String, String>?>) {
        // The task runs when the touch lifts or is cancelled, which ends the drag.
        recyclerView.setTaskOnActionUpOrCancel {
            // 拖拽结束，恢复编辑模式
            recyclerAdapter.setSelectedIndex(1, false, true)
            // Drops any update still waiting from an earlier drag, so a quick second drag reports
            // only its final order.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                action.onOptionsUpdated(fromPos, list)
            }, RUNNING_DELAY)
        }
    }

    // 两组视图同时淡入或淡出，结束后设置可见性
    private fun createFadeAnimator(view1: View, view2: View, show: Boolean): ValueAnimator {
        // Both views always share one alpha value; fading in runs from 0 to 1, fading out from 1
        // to 0, over 400 ms.
        val animator = if (show) {
            ValueAnimator.ofFloat(0.0f, 1.0f)
        } else {
            ValueAnimator.ofFloat(1.0f, 0.0f)
        }
        animator.duration = 400L
        animator.interpolator = if (show) {
            PathInterpolator(0.3f, 0.0f, 1.0f, 1.0f)
        } else {
            PathInterpolator(0.0f, 0.0f, 0.1f, 1.0f)
        }
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            view1.alpha = value
            view2.alpha = value
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
            }

            // Android also calls this after cancel(), so a fade that is cut short still sets its
            // final visibility.
            override fun onAnimationEnd(animation: Animator) {
                val visibility = if (show) View.VISIBLE else View.INVISIBLE
                view1.visibility = visibility
                view2.visibility = visibility
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            // Both views become visible at the start, so a fade-in from alpha 0 can be seen.
            override fun onAnimationStart(animation: Animator) {
                view1.visibility = View.VISIBLE
                view2.visibility = View.VISIBLE
            }
        })
        animator.start()
        return animator
    }

    private fun toggleEditMode(adapter: EditableWidgetAdapter) {
        // 0 becomes 1 and 1 becomes 0; notify=true animates the labels and lets the adapter
        // refresh.
        editMode = if (editMode == 0) 1 else 0
        applyEditMode(editMode, adapter, notify = true)
    }

    private fun updateSelectedCount(inputData: GoodsImageInput) {
        // Counts entries that are non-null and have a non-null second. For example, [("a","x"),
        // null, ("b", null)] gives 1.
        val count = inputData.value.count { it?.second != null }
        tvKeyName.text = context.getString(ResString.selected_count, count, inputData.max)
        if (count == 0) {
            tvEdit.visibility = View.INVISIBLE
            // With nothing selected, the edit label is hidden and the mode falls back to view.
            editMode = 0
        } else {
            tvEdit.visibility = View.VISIBLE
        }
    }

    private fun applyEditMode(
        mode: Int,
        adapter: EditableWidgetAdapter,
        animate: Boolean = false,
        notify: Boolean = false
    ) {
        // Cancelling first makes the old fades finish their visibility changes before the new
        // state is applied, so they cannot overwrite it later.
        primaryAnimator?.cancel()
        secondaryAnimator?.cancel()
        if (notify) {
            if (mode == 0) {
                primaryAnimator = createFadeAnimator(tvEdit, tvKeyName, true)
                secondaryAnimator = createFadeAnimator(tvExitEdit, tvKeyNameEditing, false)
            } else {
                primaryAnimator = createFadeAnimator(tvEdit, tvKeyName, false)
                secondaryAnimator = createFadeAnimator(tvExitEdit, tvKeyNameEditing, true)
            }
        } else {
            // Alpha is reset because a cancelled fade may leave the labels partly transparent.
            tvEdit.alpha = 1.0f
            tvKeyName.alpha = 1.0f
            tvExitEdit.alpha = 1.0f
            tvKeyNameEditing.alpha = 1.0f
            if (mode != 0) {
                tvEdit.visibility = View.INVISIBLE
                tvExitEdit.visibility = View.VISIBLE
                tvKeyName.visibility = View.INVISIBLE
                tvKeyNameEditing.visibility = View.VISIBLE
            } else {
                tvEdit.visibility = View.VISIBLE
                tvExitEdit.visibility = View.INVISIBLE
                tvKeyName.visibility = View.VISIBLE
                tvKeyNameEditing.visibility = View.INVISIBLE
            }
        }
        // The adapter gets the same mode as its selectedIndex, with the caller's animate and
        // notify flags.
        adapter.setSelectedIndex(mode, animate, notify)
    }

}
