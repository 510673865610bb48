/*
 * Keeps the thumbnail strip and save button in step with the pager. When a different page is
 * selected, the adapter's selection moves, and the old and new items are redrawn with a payload.
 * The strip then scrolls to the page, and the button colors are recomputed from that page's URI.
 */
package app.editor.preview

import androidx.recyclerview.widget.COUIRecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garberex.appcompat.button.COUIButton

class PageChangeListener(
    private val imageAdapter: TabAdapter,
    private val fragment: PrimaryFragment,
    private val recyclerView: COUIRecyclerView,
    private val saveBtn: COUIButton
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        val previousSelectedPosition = imageAdapter.selectedPosition

        // Update selected position and notify adapter changes
        if (position != previousSelectedPosition) {
            imageAdapter.selectedPosition = position
            // The payload is false for the item losing selection and true for the item gaining it.
            imageAdapter.notifyItemChanged(previousSelectedPosition, false)
            imageAdapter.notifyItemChanged(position, true)

            // Scroll to the selected position in RecyclerView
            recyclerView.scrollToPosition(position)

            // Refresh the save button for the newly selected image
            val list = PrimaryFragment.getResultFlow(fragment).value.first
            // getOrNull skips the button update when the page has no matching URI in the published
            // list.
            list.getOrNull(position)
                ?.let {
                    PrimaryFragment.applyButtonColors(
                        it.isNotEmpty(fragment.requireContext()),
                        saveBtn,
                        fragment
                    )
                }
        }
    }
}
