/*
 * Adds a right-hand gap of 8 dp after every item, including the last. The gap is rounded to whole
 * pixels once, at construction.
 */
package app.editor.preview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.heytap.widgetengine.home.view.dpToPx
import kotlin.math.roundToInt

class SpacingItemDecoration : RecyclerView.ItemDecoration() {

    private val spacing = dpToPx(8f).roundToInt()

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.right = spacing
    }
}
