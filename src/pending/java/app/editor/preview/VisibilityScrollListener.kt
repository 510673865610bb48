/*
 * Shows the up arrow once the list has scrolled past its first item and holds more URIs than the
 * span count. Otherwise the arrow is made invisible but still takes up space.
 */
package app.editor.preview

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class VisibilityScrollListener(
    private val upImageView: ImageView,
    private val fragment: PrimaryFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val firstVisibleItemPos =
            (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
        upImageView.visibility =
            if (firstVisibleItemPos != null && firstVisibleItemPos > 0 && PrimaryFragment.getResultFlow(
                    fragment
                ).value.first.size > PrimaryFragment.getSpanCount(
                    fragment
                )
            ) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
    }
}
