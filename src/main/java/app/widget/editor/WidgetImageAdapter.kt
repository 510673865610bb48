/*
 * Presents GoodsImageInput items through GoodsImagePresenter holders. Each holder is built with
 * the coroutine scope, file path, zip entry name, image loader and action given to this adapter.
 * Full binds call bindData. Partial binds expect a GoodsImageInput as the first payload and call
 * refresh on the holder.
 */
package app.widget.editor

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleCoroutineScope
import app.datastore.GoodsImageInput
import app.datastore.LayoutIds
import androidx.leanback.widget.Presenter

class WidgetImageAdapter(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val filePath: String,
    private val widgetZipEntryName: String,
    private val imageLoader: ImageLoader<String>,
    private val action: ImageAction
) : Presenter() {
    /**
     * Taken from the first parent seen in onCreateViewHolder and kept afterwards.
     */
    private var context: Context? = null

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any?) {
        val presenter = holder as GoodsImagePresenter
        val item2 = item as? GoodsImageInput ?: return
        presenter.bindData(item2)
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, item)
            return
        }
        // If the child adapter exists but the first payload is not a GoodsImageInput, refresh is
        // skipped and the holder stays unchanged.
        val data = payloads.first() as? GoodsImageInput
        val presenter = holder as GoodsImagePresenter
        // Without the child adapter there is nothing to refresh, so rebind fully.
        val adapterChild = presenter.getRecyclerView().adapter as? EditableWidgetAdapter
        if (adapterChild == null) {
            onBindViewHolder(holder, item)
        } else {
            data?.let { presenter.refresh(it) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        if (context == null) {
            context = parent.context
        }
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(LayoutIds.widget_image_item, parent, false)
        return GoodsImagePresenter(
            itemView,
            lifecycleScope,
            filePath,
            widgetZipEntryName,
            action,
            imageLoader
        )
    }

    override fun onUnbindViewHolder(holder: Presenter.ViewHolder) {
    }

    /**
     * Callbacks passed into every holder this adapter creates.
     */
    public interface ImageAction {
        fun onOptionsUpdated(currentMenuIndex: Int, list: List<Pair<String, String>?>)
        fun onValueChanged(currentMenuIndex: Int, oldValueIndex: Int, img: String)
    }
}
