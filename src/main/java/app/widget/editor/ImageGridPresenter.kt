/*
 * Shows a SelectorInput with the "viewpager" style as a titled grid of image cells whose bitmaps
 * come from the ResourceManager. Each bind runs bindCells: it derives the column count from
 * cellSize and whether the device is a tablet, builds ItemData for every entry that yields a
 * bitmap, and installs a fresh GridLayoutManager and CellAdapter on the reused grid. CellAdapter
 * keeps a single selected position, showing the checked background and mark on that cell only.
 * Clicking a different cell moves the selection and reports the input id, position and source
 * string to the optional listener.
 */
package app.widget.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.datastore.DrawableIds
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.NamedValue
import app.datastore.SelectorInput
import androidx.leanback.widget.Presenter
import app.res2.ResourceManager
import com.heytap.widgetengine.home.view.GridSpacingItemDecoration
import com.heytap.widgetengine.home.view.dpToPx
import com.heytap.widgetengine.util.AppUtils
import kotlin.math.roundToInt

class ImageGridPresenter(private val cellSize: String, private val resManager: ResourceManager, val listener: OnCellSelectListener?) : Presenter() {
    interface OnCellSelectListener {
        fun onCellSelected(dataId: Int, position: Int, src: String)
    }

    private inner class CellAdapter(
        private val cellSize: String,
        private val items: List<ItemData>,
        private val initialSelection: Int
    ) : RecyclerView.Adapter<CellViewHolder>() {
        /**
         * A value matching no position leaves every cell unmarked.
         */
        private var selectedPosition: Int = initialSelection
        private var checkedBackground: Drawable? = null

        private fun getCheckedBackground(context: Context): Drawable? {
            // Loaded on first use and reused for later selected cells; since each bind builds a
            // new adapter, the cache lasts only for that bind.
            return checkedBackground ?: ResourcesCompat.getDrawable(
                context.resources,
                DrawableIds.bg_cell_checked,
                context.theme
            ).also { checkedBackground = it }
        }

        override fun onBindViewHolder(holder: CellViewHolder, position: Int) {
            val context = holder.itemView.context
            val item = items[position]
            holder.imageView.setImageBitmap(item.bitmap)
            holder.imageView.contentDescription = item.desc
            // The null checks skip setting a background the view already has, whether it is
            // selected or not.
            if (selectedPosition == position) {
                if (holder.itemView.background == null) {
                    holder.itemView.setBackground(getCheckedBackground(context))
                }
                holder.selectedMark.visibility = View.VISIBLE
            } else {
                if (holder.itemView.background != null) {
                    holder.itemView.setBackground(null)
                }
                // INVISIBLE rather than GONE, so the mark keeps its space and cells stay the same
                // size.
                holder.selectedMark.visibility = View.INVISIBLE
            }
            // The position captured here stays valid because the adapter's item list never changes
            // after construction.
            holder.itemView.setOnClickListener { view ->
                this@CellAdapter.onItemClick(position, item, view)
            }
        }

        private fun onItemClick(position: Int, item: ItemData, view: View) {
            var index = selectedPosition
            // Clicking the already selected cell changes nothing and does not call the listener.
            if (index != position) {
                setSelectedPosition(position)
                listener?.onCellSelected(item.inputDataId, position, item.src)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
            // Only the "w4_h2" size uses the wide cell layout; every other size uses the standard
            // cell.
            val layoutId = if ("w4_h2" == cellSize) LayoutIds.layout_image_cell_wide else LayoutIds.layout_image_cell
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return CellViewHolder(view)
        }

        override fun getItemCount() = items.size

        /**
         * Both rows are notified so the old cell loses its mark and the new one gains it; with 1
         * selected, clicking 3 rebinds rows 1 and 3.
         */
        fun setSelectedPosition(position: Int) {
            val oldPos = selectedPosition
            selectedPosition = position
            notifyItemChanged(oldPos)
            notifyItemChanged(position)
        }
    }

    private inner class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView
        val selectedMark: View

        init {
            this.imageView = itemView.findViewById<ImageView>(IdRes.cellImage)!!
            this.selectedMark = itemView.findViewById<View>(IdRes.cellMark)!!
        }
    }

    /**
     * Carries the selector's id into every cell so the callback can name which input changed.
     */
    private data class ItemData(
        val inputDataId: Int,
        val src: String,
        val bitmap: Bitmap,
        val desc: String
    )

    private inner class GridViewHolder(view: View) : Presenter.ViewHolder(view) {
        val gridView: COUIRecyclerView
        val titleView: TextView

        init {
            this.titleView = view.findViewById<TextView>(IdRes.gridTitle)!!
            this.gridView = view.findViewById<COUIRecyclerView>(IdRes.imageGrid)!!
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Check if source is not an instance of GridViewHolder
        if (viewHolder !is GridViewHolder) return

        if (item is SelectorInput) {
            // Check if uiStyle is equal to "viewpager" (case-insensitive)
            if ("viewpager".equals(item.uiStyle, ignoreCase = true)) {
                // A null alias gives an empty title rather than skipping the bind.
                bindCells(viewHolder, item.id, item.items, item.alias?: "", item.valueIndex)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            LayoutIds.layout_image_grid, parent, false
        )
        return GridViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
    }

    private fun bindCells(gridViewHolder: GridViewHolder, dataId: Int, imagePaths: List<NamedValue>, title: String, valueIndex: Int) {
        val context = gridViewHolder.view.context

        val tablet = AppUtils.isTablet()

        // Span count depends on the widget cell size, with one more column on tablets
        val columns = when (cellSize) {
            "w2_h2" -> if (tablet) 4 else 3
            "w4_h2" -> if (tablet) 3 else 2
            "w4_h4" -> if (tablet) 4 else 3
            else -> 0
        }

        val list = mutableListOf<ItemData>()
        for (item in imagePaths) {
            // Entries whose value is not a String, or whose bitmap cannot be loaded, are dropped,
            // so the grid may have fewer cells than the input has items.
            val src = item.value as? String ?: continue
            val bitmap = resManager.getBitmap(src, null) ?: continue

            list.add(ItemData(dataId, src, bitmap, item.alias))
        }

        val gridView = gridViewHolder.gridView
        gridView.setLayoutManager(GridLayoutManager(context, columns))
        gridView.setAdapter(CellAdapter(cellSize, list, valueIndex))

        // The grid view is reused across binds, so the decoration is added only once and keeps the
        // column count from the first bind.
        if (gridView.itemDecorationCount == 0) {
            // A 2 dp gap, converted to pixels and rounded to whole pixels.
            val space = dpToPx(2.0f).roundToInt()
            val decoration = GridSpacingItemDecoration(columns, space)
            gridView.addItemDecoration(decoration)
        }

        gridViewHolder.titleView.text = title
    }
}
