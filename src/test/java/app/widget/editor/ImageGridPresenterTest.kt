/*
 * Loads resources from a widget zip written for the test and builds an ImageGridPresenter on them.
 * It binds one selector input holding two items, then creates and binds a cell for each position
 * of the inner grid's adapter and collects the visibility of each cell's mark.
 */
package app.widget.editor

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.datastore.IdRes
import app.datastore.NamedValue
import app.datastore.RenderContext
import app.datastore.SelectorInput
import app.res2.ResourceManager
import com.heytap.widgetengine.WidgetZips
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageGridPresenterTest {
    /** Of the bound cells only the selected one shows the selection mark. */
    @Test
    fun onlyTheSelectedCellShowsTheMark() {
        val context = RuntimeEnvironment.getApplication()
        val resources = ResourceManager.create(RenderContext(context, context), WidgetZips.write(context).path, WidgetZips.ENTRY, null)
        val presenter = ImageGridPresenter("w2_h2", resources, null)
        val holder = presenter.onCreateViewHolder(FrameLayout(context))
        // Both items share the value bg.png, so the expected marks hold only if selection follows
        // valueIndex 1 rather than matching the value.
        val items = listOf(NamedValue("a", "bg.png", "A"), NamedValue("b", "bg.png", "B"))
        presenter.onBindViewHolder(holder, SelectorInput(id = 1, alias = "Style", type = "string", name = "style",
            value = "bg.png", valueIndex = 1, items = items, uiStyle = "viewpager"))

        val grid = holder.view.findViewById<RecyclerView>(IdRes.imageGrid)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = grid.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // View type 0 is used at every position, and each new holder is bound at once, as a
        // RecyclerView would do.
        val marks = (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(grid, 0).also { adapter.bindViewHolder(it, position) }
                .itemView.findViewById<View>(IdRes.cellMark)!!.visibility
        }
        // An unselected cell keeps its mark INVISIBLE, not GONE.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), marks)
    }
}
