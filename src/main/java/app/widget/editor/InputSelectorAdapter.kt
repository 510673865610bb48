/*
 * Presents a selector input as a card in a leanback row. Each card shows the input's alias and the
 * alias of its chosen option, and a tap hands the choice to the SelectorHandler. Creating a holder
 * inflates the card shell and nests the value layout inside its card_view. Binding fills the
 * holder from a SelectorInput, while a partial update arrives as a Bundle payload that changes
 * only the shown index. The holder keeps the current index and option list between binds, so a
 * click reports what is on screen.
 */
package app.widget.editor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.NamedValue
import app.datastore.SelectorInput
import com.heytap.widgetengine.util.WeLog
import androidx.leanback.widget.Presenter

class InputSelectorAdapter(
    private val handler: SelectorHandler,
    private val repository: SelectorRepository
) : Presenter() {
    override fun onBindViewHolder(holder: Presenter.ViewHolder, data: Any?) {
        // Items of any other type are skipped, which leaves the holder showing its previous
        // content.
        val item = data as? SelectorInput ?: return
        (holder as InputSelectorViewHolder).bind(item)
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any, payloads: MutableList<Any>) {
        // A non-empty payload list means only the selected index changed, so the value text is
        // updated in place; with no payloads the item is rebound in full.
        if (payloads.isNotEmpty()) {
            WeLog.debug(TAG, "payloads = $payloads")
            (holder as InputSelectorViewHolder).applyPayloads(payloads)
        } else {
            WeLog.debug(TAG, "no payloads, item = $item")
            onBindViewHolder(holder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val container = inflater.inflate(LayoutIds.input_selector_card, parent, false) as ViewGroup
        // The value layout is inflated against the container to get its layout params, then
        // attached to card_view; the !! throws if the card layout lacks that id.
        val contentLayout = inflater.inflate(LayoutIds.input_selector_value, container, false)
        container.findViewById<ViewGroup>(IdRes.card_view)!!.addView(contentLayout)
        return InputSelectorViewHolder(handler, repository, container)
    }

    override fun onUnbindViewHolder(holder: Presenter.ViewHolder) {
    }

    class InputSelectorViewHolder(
        private val handler: SelectorHandler,
        private val repository: SelectorRepository,
        private val itemView: View
    ) : Presenter.ViewHolder(itemView) {
        private val context: Context = itemView.context
        /**
         * Index into options of the value shown; both bind and payloads update it, and the click
         * reads it.
         */
        private var valueIndex = 0
        private var options: List<NamedValue> = emptyList()

        private val headerView = itemView.findViewById<TextView>(IdRes.row_header)!!
        private val keyNameView = itemView.findViewById<TextView>(IdRes.key_name)!!
        private val valueView = itemView.findViewById<TextView>(IdRes.tv_value)!!
        private val cardView = itemView.findViewById<View>(IdRes.card_view) as ViewGroup

        fun bind(data: SelectorInput) {
            headerView.visibility = View.GONE
            // options must be set before showValue runs, because showValue looks up the alias in
            // it.
            this.valueIndex = data.valueIndex
            this.options = data.items
            keyNameView.text = data.alias
            showValue(data.valueIndex)
            cardView.setOnClickListener { onCardClick(data, it) }
        }

        private fun showValue(index: Int) {
            WeLog.debug(TAG, "valueIndex = $index")
            valueIndex = index
            // An index outside the list, for example 3 with two options, gives null through
            // getOrNull and clears the text instead of throwing.
            valueView.text = options.getOrNull(index)?.alias
        }

        fun applyPayloads(payloads: List<Any>) {
            // Only the first payload is read, and a non-Bundle is ignored; getInt returns 0 for a
            // missing key, so such a Bundle selects the first option.
            val bundle = payloads.first() as? Bundle
            bundle?.let {
                showValue(it.getInt("stringMemberOne"))
            }
        }

        private fun onCardClick(data: SelectorInput, view: View) {
            // Reports the index last shown, which may have come from a payload rather than the
            // bound data; data.id is passed as supportShareResources.
            handler.onSelect(data.alias, valueIndex, options, data.id)
        }
    }

    companion object {
        private const val TAG = "InputSelectorPresenter"
    }

    interface SelectorRepository
    interface SelectorHandler {
        fun onSelect(
            name: String?,
            selectedIndex: Int,
            values: List<NamedValue>,
            supportShareResources: Int
        )
    }
}
