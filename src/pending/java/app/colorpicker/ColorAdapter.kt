/*
 * Binds a list of WidgetColorEntity to RecyclerView swatches. itemType picks the layout, and
 * isChosen decides whether a visible stroke is drawn. colorType and itemType decide whether the
 * inner circle gets a solid colour, a fixed colour or an oval gradient background. Clicks on
 * unchosen swatches report their position through itemClick. The adapter itself never changes
 * isChosen.
 */
package app.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.datastore.DimenRes
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.resourceids.AttrResources
import app.resourceids.ColorResources
import com.garberex.appcompat.theme.b_2
import com.heytap.widgetengine.home.editor.colorpicker.ColorPickCircleView

class ColorAdapter(
    private val context: Context,
    private val itemList: List<WidgetColorEntity>,
    private val itemClick: (position: Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    /**
     * 统一设置色块的描边
     */
    private fun applyCircleStyle(view: View, strokeColor: Int, strokeWidth: Int) {
        // Padding is (item width - circle width) / 2. For example, a 60px item and a 40px circle
        // give 10px on each side.
        val insetCircleWidth = view.findViewById<ColorPickCircleView>(IdRes.circle_view).layoutParams.width
        // 根据ColorPickCircleView的大小，计算出居中所需的padding
        val padding = (view.width - insetCircleWidth) / 2
        (view.foreground as? InsetDrawable)?.let {
            (it.drawable as? GradientDrawable)?.apply {
                // 修改内部gradientDrawable的属性
                setStroke(strokeWidth, strokeColor)
            }
        }

        // 修改view的padding，使得内部ColorPickCircleView的大小变化
        view.setPadding(padding, padding, padding, padding)
    }

    override fun getItemCount(): Int = itemList.size

    override fun getItemViewType(position: Int): Int {
        return itemList[position].itemType
    }

    @SuppressLint("ResourceAsColor")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ColorViewHolder) {
            val item = itemList[position]

            // 选中时显示描边
            if (item.isChosen) {
                // Chosen items stroke with the chosen_stroke_color attribute. Unchosen items keep
                // the same width but use colour 0, which is fully transparent, so padding and
                // stroke width match in both states.
                applyCircleStyle(holder.itemView, b_2.a(context,
                    AttrResources.chosen_stroke_color
                ), context.resources.getDimensionPixelOffset(
                    DimenRes.chosen_stroke_width
                ))
            } else {
                // 去掉描边颜色
                applyCircleStyle(holder.itemView, 0, context.resources.getDimensionPixelOffset(
                    DimenRes.chosen_stroke_width
                ))
            }

            // 单色时：内部小色块为定色属性
            // 渐变时：内部小色块为渐变色
            val changeType = itemList[position].colorType
            // Cleared on every bind because holders are recycled. Without this, a gradient from an
            // earlier item could stay behind a solid one.
            holder.circleView.background = null
            // itemType 2 is checked before colorType, so such an item never shows its own colour
            // or gradient.
            if (item.itemType == 2) {
                // itemType 为 2 时使用固定的内部颜色
                val whiteColor = ContextCompat.getColor(holder.itemView.context, ColorResources
                        .line_blank_inner_color)
                holder.circleView.setInnerColor(whiteColor)
            } else if (changeType == 2) {
                // The inner colour is cleared so the gradient background shows through. The
                // gradient background is only assigned in this branch.
                holder.circleView.setInnerColor(0)
                // Special entries use only startColor, lightened in steps; the others blend
                // startColor into endColor. Both builders get 70 pixels as their size.
                val drawable = if (item.isSpecial) {
                    createShadedOvalDrawable(item.startColor, 70)
                } else {
                    createOvalGradientDrawable(item.startColor, item.endColor, 70)
                }
                holder.circleView.background = drawable
            } else {
                holder.circleView.setInnerColor(item.color)
            }

            // 设置外圈颜色和宽度
            holder.circleView.setOuterColor(b_2.a(context, AttrResources.outer_color))
            holder.circleView.setOuterWidth(context.resources.getDimension(DimenRes.outer_width))
            // Captures this bind's position and item; clicks on the chosen swatch are ignored.
            holder.circleView.setOnClickListener {
                if (!item.isChosen) {
                    itemClick(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types 0, 1 and 2 share the colour layout. Any other itemType gets the divider layout,
        // which onBindViewHolder leaves untouched.
        return when (viewType) {
            0,
            1,
            2->{
                val layoutView =
                    LayoutInflater.from(parent.context).inflate(LayoutIds.color_item, parent, false)
                ColorViewHolder(layoutView)
            }

            else -> {
                val layoutView =
                    LayoutInflater.from(parent.context).inflate(LayoutIds.divider_item, parent, false)
                DividerViewHolder(layoutView)
            }
        }
    }

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val circleView: ColorPickCircleView = itemView.findViewById<ColorPickCircleView>(IdRes.circle_view)
    }

    inner class DividerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val divider: View = itemView.findViewById(IdRes.divider)
    }


}
