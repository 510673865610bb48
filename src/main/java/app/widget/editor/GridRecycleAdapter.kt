/*
 * Backs a RecyclerView grid of image paths, optionally followed by one "add" cell whose visibility
 * lives in config.addMoreVisibility. The grid holds at most maxItems paths (never more than 9).
 * Each holder tags its views with a type, position and path and sends clicks through the adapter
 * to the listener given to setConfigAndListener. Thumbnails load through imageLoader inside
 * lifecycleScope, either from a file under the app's external files directory or from an entry in
 * the zip at filePath, downsampled toward itemSize. updateFooterState recomputes the add cell for
 * an edit mode, updates the visible holders and then reports the add cell's insertion or removal.
 */
package app.widget.editor

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.PathInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import app.datastore.DimenRes
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.display2.SampleSizeCalculator
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.zip.ZipFile

class GridRecycleAdapter(
    private val context: Context,
    val lifecycleScope: LifecycleCoroutineScope,
    val filePath: String,
    val widgetZipEntryName: String,
    private val imageLoader: ImageLoader<String>,
    private val width: Int,
    private val columns: Int
) : RecyclerView.Adapter<GridRecycleAdapter.BaseHolder>(), View.OnClickListener {


    /**
     * onBind is called from onBindViewHolder with config applied without animation, while
     * updateVisibility is also driven for on-screen holders by updateChildHolders.
     */
    abstract class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onBind(adapter: GridRecycleAdapter, pos: Int)
        abstract fun updateVisibility(editMode: Int, addMoreVisibility: Int, animate: Boolean)
    }

    class AddHolder(itemView: View) : BaseHolder(itemView) {

        override fun onBind(adapter: GridRecycleAdapter, pos: Int) {
            itemView.setOnClickListener(adapter)
            // The "add" type tag lets the shared click listener tell this cell from the image and
            // delete views.
            itemView.setTag(IdRes.tag_type, "add")
            itemView.setTag(IdRes.tag_position, pos)
            itemView.setOnClickListener(adapter)
            updateVisibility(adapter.config.editMode, adapter.config.addMoreVisibility, false)
        }

        override fun updateVisibility(
            editMode: Int,
            addMoreVisibility: Int,
            animate: Boolean
        ) {
            // Stops any running fade before a new state is applied.
            itemView.clearAnimation()
            if (animate) {
                // Animates only on a real change, so repeated calls with the same visibility leave
                // the view alone.
                if (itemView.visibility != addMoreVisibility) {
                    animateAlpha(addMoreVisibility)
                }
            } else {
                itemView.visibility = addMoreVisibility
            }
        }

        /**
         * Fades 0→1 when showing and 1→0 otherwise over 400 ms. The view is forced VISIBLE at the
         * start so the fade can be seen, and the requested visibility is applied when it ends.
         */
        private fun animateAlpha(addMoreVisibility: Int) {
            val show = addMoreVisibility == View.VISIBLE
            val startAlpha = if (show) 0f else 1f
            val targetAlpha = if (show) 1f else 0f
            val alphaAnimation = AlphaAnimation(startAlpha, targetAlpha)
            alphaAnimation.duration = 400
            val interpolator = PathInterpolator(0.3F, 1F, 0F, 0.1F)
            alphaAnimation.interpolator = interpolator
            alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    itemView.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    itemView.visibility = addMoreVisibility
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

            })
            itemView.startAnimation(alphaAnimation)
        }
    }

    class ImageHolder(itemView: View) : BaseHolder(itemView) {
        /**
         * The item layout must contain both ids, or creating the holder throws.
         */
        val imageView: ImageView = itemView.findViewById<ImageView>(IdRes.image)!!
        val deleteView: ImageView = itemView.findViewById<ImageView>(IdRes.delete)!!

        override fun onBind(adapter: GridRecycleAdapter, pos: Int) {
            itemView.isVisible = true
            // getItem yields null for a position past the paths, and that null clears the image
            // below.
            val path = adapter.getItem(pos)
            // Path, position and type are tagged on both views so the listener can tell an image
            // tap ("img") from a delete tap ("del") and knows which path it refers to.
            imageView.setTag(IdRes.tag_path, path)
            imageView.setTag(IdRes.tag_position, pos)
            imageView.setTag(IdRes.tag_type, "img")
            deleteView.setTag(IdRes.tag_path, path)
            deleteView.setTag(IdRes.tag_position, pos)
            deleteView.setTag(IdRes.tag_type, "del")
            if (path != null) {
                // The load runs in the lifecycle scope, so it is cancelled along with that
                // lifecycle.
                adapter.lifecycleScope.launch {
                    adapter.loadThumbnail(imageView, path)
                }
            } else {
                // A recycled holder could still show the previous item's bitmap, so it is cleared.
                imageView.setImageBitmap(null)
            }
            imageView.setOnClickListener(adapter)
            deleteView.setOnClickListener(adapter)
            updateVisibility(adapter.config.editMode, adapter.config.addMoreVisibility, false)
        }

        // editMode 1 shows the delete button, any other value hides it
        override fun updateVisibility(editMode: Int, addMoreVisibility: Int, animate: Boolean) {
            deleteView.clearAnimation()
            if (animate) {
                // Unlike the add cell, this runs the scale even when the button is already in the
                // target state.
                animateScale(editMode == 1)
            } else {
                deleteView.visibility =
                    if (editMode == 1) View.VISIBLE else View.INVISIBLE
            }
        }

        /**
         * Scales the delete button about its centre, 0→1 to show or 1→0 to hide, over 400 ms. It
         * is made visible for the run and left VISIBLE or INVISIBLE at the end.
         */
        private fun animateScale(show: Boolean) {
            val startScale = if (show) 0f else 1f
            val endScale = if (show) 1f else 0f

            val scaleAnimation = ScaleAnimation(
                startScale, endScale, // X 轴的起始和结束缩放比例
                startScale, endScale, // Y 轴的起始和结束缩放比例
                Animation.RELATIVE_TO_SELF, 0.5f, // 中心点相对于 X 轴的位置
                Animation.RELATIVE_TO_SELF, 0.5f  // 中心点相对于 Y 轴的位置
            )

            scaleAnimation.duration = 400
            // 设置 PathInterpolator
            val interpolator = PathInterpolator(0.3F, 0F, 0.1F, 1F)
            scaleAnimation.interpolator = interpolator

            scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    deleteView.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    deleteView.visibility = if (show) View.VISIBLE else View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            deleteView.startAnimation(scaleAnimation)
        }

    }

    /**
     * Paths in display order; their index equals the adapter position.
     */
    val items = arrayListOf<String>()
    /**
     * Shared edit state read by every holder on bind; updateFooterState and setItemsWithLimit
     * change it in place.
     */
    var config: ImgInputConfig = ImgInputConfig()

    private var clickListener: View.OnClickListener? = null
    /**
     * Decode target for both thumbnail sides, for example width 300 with a margin of 10 gives 280.
     */
    private val itemSize: Int =
        width - context.resources.getDimensionPixelSize(DimenRes.grid_item_margin) * 2
    /**
     * Set only by setItemsWithLimit, capped at 9.
     */
    private var maxItems = 1

    companion object

    fun requireConfig(): ImgInputConfig {
        return config
    }

    /**
     * With maxItems 9, four paths and the add cell not GONE, the count is 5. At nine paths the
     * count is 9 and there is no add cell. An INVISIBLE add cell is still counted and keeps its
     * slot.
     */
    override fun getItemCount(): Int {
        return if (items.size < maxItems) {
            items.size + (if (config.addMoreVisibility != View.GONE) 1 else 0)
        } else {
            maxItems
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Positions from items.size on are the add cell (type 1), which matches the branch in
        // onCreateViewHolder.
        return if (position >= items.size) {
            1
        } else {
            0
        }
    }

    /**
     * Paths under this directory are decoded as files; any other path is looked up as a zip entry.
     */
    private fun isInExternalDir(path: String) =
        path.startsWith(context.getExternalFilesDir("")?.path ?: "")

    // Visibility of the trailing "add" item; any editMode other than 0 hides it
    private fun computeFooterVisibility(list: List<String>, editMode: Int): Int {
        // Worked case with 3 columns: an empty list gives VISIBLE and a full list gives GONE. Four
        // paths give VISIBLE in editMode 0 and INVISIBLE otherwise, keeping the partial row's
        // slot. Six paths outside editMode 0 give GONE, because the cell would start a new row.
        if (list.isNotEmpty()) {
            if (list.size >= maxItems) {
                return View.GONE
            }
            if (list.size % columns > 0) {
                return if (editMode != 0) View.INVISIBLE else View.VISIBLE
            }
            return if (editMode != 0) View.GONE else View.VISIBLE
        }
        return View.VISIBLE
    }

    private fun updateChildHolders(
        rv: RecyclerView,
        editMode: Int,
        visibility: Int,
        animate: Boolean
    ) {
        // Only attached children are updated; holders bound later read config in onBind.
        for (index in 0 until rv.childCount) {
            val child = rv.getChildAt(index) ?: continue
            val holder = rv.getChildViewHolder(child)
            if (holder is BaseHolder) {
                holder.updateVisibility(editMode, visibility, animate)
            }
        }
    }

    fun getItems(): List<String> {
        // A copy, so callers can't change the adapter's list.
        return items.toList()
    }

    fun getItem(pos: Int): String? {
        return if (pos < items.size && pos > -1) {
            items[pos]
        } else {
            null
        }
    }

    /**
     * Removes only the first matching path and returns a snapshot, or null when the path is
     * absent.
     */
    fun removeItem(path: String): List<String>? {
        for (index in 0 until items.size) {
            if (items[index] == path) {
                items.removeAt(index)
                notifyItemRemoved(index)
                return getItems()
            }
        }
        return null
    }

    fun setConfigAndListener(config: ImgInputConfig, listener: View.OnClickListener) {
        // The object is kept by reference, so later changes to editMode and addMoreVisibility are
        // seen by the caller's config as well.
        this.config = config
        this.clickListener = listener
    }

    override fun onClick(view: View?) {
        // Without a listener, clicks are dropped.
        clickListener?.onClick(view)
    }

    suspend fun loadThumbnail(view: ImageView, path: String) {
        // The callback below applies a bitmap only when its dt equals this tag, so a view rebound
        // to another path ignores an older load.
        view.tag = path
        imageLoader.enqueue(
            key = path,
            onStart = {
            },
            loader = { data ->
                val option = BitmapFactory.Options()
                option.inMutable = true
                if (isInExternalDir(data)) {
                    // Two passes: the bounds-only decode supplies dimensions for
                    // calculateInSampleSize, then the real decode uses that sample size.
                    option.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(data, option)
                    option.inSampleSize =
                        SampleSizeCalculator.calculateInSampleSize(
                            option,
                            itemSize,
                            itemSize
                        )
                    option.inJustDecodeBounds = false
                    BitmapFactory.decodeFile(data, option)
                } else {
                    // Any failure while opening the zip or decoding, and a missing entry, both
                    // give a null bitmap instead of an exception.
                    runCatching {
                        ZipFile(filePath).use {
                            // The entry name is widgetZipEntryName with the path appended
                            // directly.
                            val zipEntry = it.getEntry(widgetZipEntryName + data)
                                ?: return@runCatching null
                            it.getInputStream(zipEntry).use { imput ->
                                option.inJustDecodeBounds = true
                                BitmapFactory.decodeStream(imput, null, option)
                            }
                            option.inSampleSize =
                                SampleSizeCalculator.calculateInSampleSize(
                                    option,
                                    itemSize,
                                    itemSize
                                )
                            option.inJustDecodeBounds = false
                            // the bounds pass consumed the stream, so the entry is read again
                            it.getInputStream(zipEntry).use { imput ->
                                BitmapFactory.decodeStream(imput, null, option)
                            }

                        }
                    }.getOrNull()
                }
            },
            transformer = {
                it
            },
            callback = { dt, bitmap ->
                if (bitmap != null && (view.tag) == dt) {
                    // Null bitmaps are skipped, so a failed load leaves the view as it was.
                    view.setImageBitmap(bitmap)
                }
            }
        )
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        // Type 0 builds an image cell; any other type builds the add cell.
        return if (viewType == 0) {
            ImageHolder(
                LayoutInflater.from(parent.context)
                    .inflate((LayoutIds.item_grid_image), parent, false)
            )
        } else {
            AddHolder(
                LayoutInflater.from(parent.context)
                    .inflate((LayoutIds.item_grid_add), parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        (holder).onBind(this, position)
    }

    /**
     * Visible holders are updated before config is written, and animation is used only when there
     * are paths. A move between VISIBLE and INVISIBLE leaves the count unchanged. GONE to shown
     * notifies an insert at items.size, and shown to GONE notifies a removal there.
     */
    fun updateFooterState(editMode: Int, rv: RecyclerView, animate: Boolean) {
        val firstFooterPosition = items.size
        val oldVisibility = config.addMoreVisibility
        val newAddVisibility = computeFooterVisibility(items, editMode)
        updateChildHolders(rv, editMode, newAddVisibility, animate && items.isNotEmpty())
        config.editMode = editMode
        config.addMoreVisibility = newAddVisibility

        if (oldVisibility != newAddVisibility) {
            // The add cell stays counted in both states, so its holder has already been updated
            // and there is nothing to notify.
            if (oldVisibility != View.GONE && newAddVisibility != View.GONE) {
                return
            }
            if (oldVisibility == View.GONE) {
                notifyItemInserted(firstFooterPosition)
            } else {
                notifyItemRemoved(firstFooterPosition)
            }
        }
    }


    /**
     * 移动 item
     * @param fromPosition 拖动 item 的索引
     * @param toPosition 目标位置的索引
     */
    fun moveItem(fromPosition: Int, toPosition: Int): List<String> {
        // An out-of-range index returns the list unchanged, and the add cell can't be a source or
        // target.
        if (fromPosition < 0 || fromPosition >= items.size || toPosition < 0 || toPosition >= items.size) {
            return getItems()
        }

        // Adjacent swaps keep each step a single move. For example, moving 0 to 2 turns [a,b,c]
        // into [b,a,c] and then [b,c,a].
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(items, i, i + 1) // 交换两个位置的数据
                notifyItemMoved(i, i + 1) // 通知适配器进行位置更新
            }
        } else if (fromPosition > toPosition) {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(items, i, i - 1)
                notifyItemMoved(i, i - 1)
            }
        }
        return getItems()
    }


    fun setItemsWithLimit(list: List<String>?, limit: Int) {
        // Paths beyond the capped limit are dropped; a limit of 12 keeps only the first 9.
        maxItems = limit.coerceAtMost(9)
        if (list.isNullOrEmpty()) {
            items.clear()
            // An empty list leaves edit mode so that the add cell shows.
            config.editMode = 0
        } else {
            if (list.size > maxItems) {
                this.items.clear()
                this.items.addAll(list.subList(0, maxItems))
            } else {
                this.items.clear()
                this.items.addAll(list)
            }
        }
        // The footer state must be set before the full refresh, because getItemCount and onBind
        // read it.
        config.addMoreVisibility = computeFooterVisibility(items, config.editMode)
        notifyDataSetChanged()
    }
}
