package app.widget.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleCoroutineScope
import app.datastore.ImageElement
import app.datastore.ImageInput
import app.datastore.R
import app.widget.presenter.ItemPresenter
import app.widget.presenter.ItemPresenter.BasePresenter
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.launch

class MultiInputImgPresenter(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val filePath: String,
    private val widgetZipEntryName: String,
    private val handler: Listener,
    private val imageLoader: ImageLoader<String>
) : ItemPresenter() {

    interface Listener {
        fun onItemAdded(index: Int, content: Bundle)
        fun onItemRemoved(index: Int, content: Bundle)
    }

    /**
     * Per-item config keyed by element id. One ImgInputConfig is created on the first bind, and
     * that same instance is passed to every later bind of the id, so holder state survives
     * rebinds.
     */
    private val itemStates = mutableMapOf<Int, ImgInputConfig>()

    override fun bindViewHolder(viewHolder: BasePresenter, item: Any) {
        if (item is ImageElement) {
            // Binding runs as a coroutine on the lifecycle scope. The holder is filled after this
            // method returns, and the work is cancelled with that lifecycle.
            lifecycleScope.launch {
                if (itemStates[item.id] == null) {
                    itemStates[item.id] = ImgInputConfig(0)
                }
                // Throws ClassCastException if the holder did not come from createViewHolder here.
                viewHolder as InputImageItemHolder
                val state = toListItemFromCard(item)
                viewHolder.bindData(state, itemStates[item.id]!!)
            }
        }

        if (item is ImageInput) {
            lifecycleScope.launch {
                if (itemStates[item.id] == null) {
                    itemStates[item.id] = ImgInputConfig(0)
                }
                viewHolder as InputImageItemHolder
                val state = toListItemFromWidget(item)
                viewHolder.bindData(state, itemStates[item.id]!!)
            }
        }
    }

    override fun bindViewHolderWithPayloads(viewHolder: BasePresenter, item: Any, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            WeLog.debug(TAG, "payloads = $payloads")
            lifecycleScope.launch {
                // Only the first payload is read; a payload that is not a Bundle makes this a
                // no-op.
                val payload = payloads.first() as? Bundle
                // The "multi_" list takes precedence. The "img_" list is read only when the first
                // key is absent, since apply returns its non-null receiver.
                payload?.getStringArrayList("multi_stringMemberOne")?.apply {
                    (viewHolder as InputImageItemHolder).updateValue(this)
                } ?: payload?.getStringArrayList("img_stringMemberOne")?.apply {
                    (viewHolder as InputImageItemHolder).updateValue(this)
                }
            }
        } else {
            // An empty payload list means a full rebind.
            WeLog.debug(TAG, "no payloads, item = $item")
            bindViewHolder(viewHolder, item)
        }
    }

    override fun createViewHolder(parent: ViewGroup): BasePresenter {
        val inflater = LayoutInflater.from(parent.context)
        val containerView = inflater.inflate(R.layout.widget_multi_input_container, parent, false)
        // Inflated without attaching, then added to item_container inside the container view.
        val childView = inflater.inflate(R.layout.widget_multi_input_item, containerView as ViewGroup, false)
        containerView.findViewById<ViewGroup>(R.id.item_container).addView(childView)
        return InputImageItemHolder(lifecycleScope, filePath, widgetZipEntryName, handler, containerView, imageLoader)
    }

    override fun recycleViewHolder(viewHolder: BasePresenter) {
    }

    companion object {
        private const val TAG = "MultiInputImgPresenter"
    }

}
