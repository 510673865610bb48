/*
 * Positions ViewPager2 pages so that neighbours are pulled toward the current card as a stack and
 * fade with distance. Each page is shifted by a per-card offset times its scroll position. That
 * offset depends on the card's cellSize and the screen width. updateTranslations applies the same
 * shifts directly to the first two attached children. Both need the pager's inner RecyclerView to
 * use a LinearLayoutManager; without one they do nothing.
 */
package app.widget.editor

import android.content.res.Configuration
import android.view.View
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.datastore.DimenRes
import app.datastore.IdRes
import app.datastore.WidgetCard
import com.garberex.appcompat.viewpager.COUIViewPager2
import com.heytap.widgetengine.util.AppUtils
import kotlin.math.abs
import kotlin.math.min

/**
 * 堆叠翻页动画偏移
 */
class StackPageTransformer(
    private val viewPager: COUIViewPager2,
    private val pageSpacing: Float,
    private val data: List<WidgetCard>,
    private val toDataPos: (Int) -> Int
) : ViewPager2.PageTransformer {

    private val dataCount = data.size
    private val context = viewPager.context
    private val layoutManager = run {
        val recyclerView = viewPager[0] as? RecyclerView
        recyclerView?.layoutManager as? LinearLayoutManager
    }

    // 是否是从右向左排版
    private val isRtl = viewPager.layoutDirection == View.LAYOUT_DIRECTION_RTL

    private val sidePadding = context.resources.getDimension(DimenRes.stack_side_padding)
    private val sidePaddingLarge = context.resources.getDimension(DimenRes.stack_side_padding_large)

    private fun getScreenWidth(): Float {
        // Tablets outside portrait use a fixed window width instead of the display width.
        return if (AppUtils.isTablet() && AppUtils.getOrientation(context) != Configuration.ORIENTATION_PORTRAIT) {
            context.resources.getDimension(DimenRes.tablet_window_width)
        } else {
            context.resources.displayMetrics.widthPixels.toFloat()
        }
    }
    /**
     * Each offset is half the usable width plus pageSpacing capped at a quarter of that width. For
     * example, width 1080 and padding 120 give 480 + min(240, pageSpacing).
     */
    private val midOffset = (getScreenWidth() - sidePadding) / 2.0f + min((getScreenWidth() - sidePadding) / 4.0f, pageSpacing)
    private val halfOffset = (getScreenWidth() - sidePaddingLarge) / 2.0f + min((getScreenWidth() - sidePaddingLarge) / 4.0f, pageSpacing)

    private fun getOffsetForPosition(position: Int): Float {
        // Cards with cellSize "w2_h2" use midOffset, and every other size uses halfOffset.
        // toDataPos must map the adapter position to a valid index of data.
        val offset = when (data[toDataPos(position)].cellSize) {
            "w2_h2" -> midOffset
            else -> halfOffset
        }
        // The offset is negative in left-to-right layouts, so a page at position 1 moves left
        // toward the centre; RTL mirrors this.
        return offset * (if (isRtl) 1 else -1)
    }

    override fun transformPage(page: View, position: Float) {
        val layoutManager = layoutManager ?: return

        // 左右滑动位移偏移
        page.translationX = getOffsetForPosition(layoutManager.getPosition(page)) * position

        // position 在 -1~1 范围内时调整透明度
        if (position in -1f..1f) {
            // The fade is linear: position 0.25 gives alpha 0.75. Pages beyond ±1 keep their last
            // alpha.
            val opacity = 1 - abs(position)
            page.findViewById<View>(IdRes.page_content)?.alpha = opacity
            page.findViewById<View>(IdRes.page_caption)?.alpha = opacity
        }
    }

    fun updateTranslations(position: Int) {
        val dataPosition = toDataPos(position)
        val layoutManager = layoutManager ?: return
        layoutManager.getChildAt(0)?.apply {
            // At data position 0, the first child stays put and the second is shifted as if at
            // position 1. Otherwise, the first child is shifted as if at -1 and the second stays
            // put. Children after these two are left alone.
            translationX = (if (dataPosition == 0) 0f else -1f) * getOffsetForPosition(layoutManager.getPosition(this))
        }
        layoutManager.getChildAt(1)?.apply {
            translationX = (if (dataPosition == 0) 1f else 0f) * getOffsetForPosition(layoutManager.getPosition(this))
        }
    }
}
