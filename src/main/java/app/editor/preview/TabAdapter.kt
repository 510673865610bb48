/*
 * Shows a strip of square thumbnails, one per Uri, and marks the entry at selectedPosition with
 * its own background, stroke color and stroke width. These styles are resolved once at
 * construction. A full bind applies them and loads a downsized bitmap, dropping results whose key
 * no longer matches the view's tag. A Boolean payload restyles the card without reloading the
 * image.
 */
package app.editor.preview

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import app.datastore.ColorIds
import app.datastore.DrawableIds
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.widget.editor.ImageLoader
import com.google.android.material.card.MaterialCardView
import com.heytap.widgetengine.home.view.dpToPx
import com.heytap.widgetengine.home.view.toPx
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class TabAdapter(
    currentList: List<Uri> = emptyList(),
    var selectedPosition: Int = 0,
    private val context: Context,
    private val itemSize: Int,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val imageLoader: ImageLoader<Uri>
) : RecyclerView.Adapter<TabAdapter.TabViewHolder>() {
    class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: MaterialCardView = itemView.findViewById(IdRes.tabCard)!!
        val imageView: ImageView = itemView.findViewById(IdRes.tabImage)!!
    }
    /**
     * Replacing items or selectedPosition redraws nothing by itself; rows change only when the
     * adapter is notified.
     */
    var items = currentList

    // 预加载并缓存资源配置
    private val normalBackground = ContextCompat.getDrawable(context, DrawableIds.tabBackgroundNormal)
    private val selectedBackground = ContextCompat.getDrawable(context, DrawableIds.tabBackgroundSelected)
    private val normalStrokeColor = ContextCompat.getColor(context, ColorIds.tabStrokeNormal)
    private val selectedStrokeColor = context.getPrimaryTextColor(ContextCompat.getColor(context, ColorIds.tabStrokeSelected))
    private val normalStrokeWidth = context.run { toPx(1f).roundToInt() }
    private val selectedStrokeWidth = dpToPx(2f).roundToInt()

    /**
     * Equals itemSize, which onCreateViewHolder also uses as the image's width and height, so the
     * decode bound matches the drawn size.
     */
    private val imageSize = itemSize

    // 只更新选中状态的背景和描边
    private fun updateSelection(holder: TabViewHolder, isSelected: Boolean) {
        holder.cardView.apply {
            background = if (isSelected) selectedBackground else normalBackground
            strokeColor = if (isSelected) selectedStrokeColor else normalStrokeColor
            strokeWidth = if (isSelected) selectedStrokeWidth else normalStrokeWidth
        }
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val isSelected = position == selectedPosition
        val uri = items[position]

        // 一次性设置卡片样式
        holder.cardView.apply {
            background = if (isSelected) selectedBackground else normalBackground
            strokeColor = if (isSelected) selectedStrokeColor else normalStrokeColor
            strokeWidth = if (isSelected) selectedStrokeWidth else normalStrokeWidth
        }

        // The cache key and tag are the small form of the Uri, while the decoder gets the Uri back
        // through toOriginalUri. This keeps a thumbnail entry apart from one stored under the
        // plain Uri.
        val smallUri = uri.toSmallUri()
        holder.imageView.tag = smallUri
        lifecycleScope.launch {
            imageLoader.enqueue(smallUri, {}, { BitmapLoader.decode(it.toOriginalUri(), context, imageSize, Rect(), true) }, { it }
            ) { key, bitmap ->
                if (bitmap != null && holder.imageView.tag == key) {
                    holder.imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only the first payload is read. A Boolean restyles the card and keeps the current image, any
     * other non-empty payload changes nothing, and an empty list means a full bind. For example,
     * notifying the old position with false and the new one with true moves the highlight.
     * selectedPosition must also be updated, or the next full bind restores the old highlight.
     */
    override fun onBindViewHolder(holder: TabViewHolder, position: Int, payloads: MutableList<Any>) {
        // 处理局部更新
        if (payloads.isNotEmpty()) {
            when (payloads.first()) {
                is Boolean -> updateSelection(holder, payloads.first() as Boolean)
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.itemPhotoTab, parent, false)
        itemView.findViewById<ImageView>(IdRes.tabImage)!!.apply {
            layoutParams = layoutParams.apply {
                // Sizes are in pixels, so every thumbnail is an itemSize square.
                height = itemSize
                width = itemSize
            }
        }
        return TabViewHolder(itemView)
    }

    companion object
}
