/*
 * A leanback Presenter that shows each SelectorInput as a card holding a labelled switch and
 * reports switch changes to an optional listener. onCreateViewHolder inflates the card and nests
 * the switch row inside its card_content container. Binding sets the alias as the label, passes
 * the item's id as the position reported back, and passes whether valueIndex is nonzero.
 */
package app.widget.editor

import androidx.leanback.widget.Presenter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import app.datastore.R
import app.datastore.SelectorInput
import app.res2.ResourceManager
import com.garberex.appcompat.couiswitch.COUISwitch

class SwitchAdapter(private val cellSize: String, private val resManager: ResourceManager, private val listener: OnSwitchToggleListener?) : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val cardView = inflater.inflate(R.layout.item_card, parent, false)
        val contentView = inflater.inflate(R.layout.item_switch_row, cardView as ViewGroup, false)
        cardView.findViewById<ViewGroup>(R.id.card_content)!!.addView(contentView)
        return SwitchViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Holders of another type, and items that are not a SelectorInput, are left untouched; a
        // null alias shows as empty text.
        if (viewHolder !is SwitchViewHolder) return
        (item as? SelectorInput)?.apply {
            viewHolder.bindItem(alias ?: "", id, this.valueIndex.toString().toInt())
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
    }

    interface OnSwitchToggleListener {
        /**
         * 开关状态改变回调
         * @param isChecked 开关当前状态
         */
        fun onToggled(isChecked: Boolean, position: Int)
    }

    private inner class SwitchViewHolder(itemView: View) : Presenter.ViewHolder(itemView) {
        val keyName: TextView = itemView.findViewById<TextView>(R.id.key_name)!!
        val btnSwitch: COUISwitch = itemView.findViewById<COUISwitch>(R.id.btn_switch)!!

        val rowHeader: TextView = itemView.findViewById<TextView>(R.id.row_header)!!

        fun bindItem(key: String, position: Int, state: Int) {
            rowHeader.visibility = View.GONE

            keyName.text = key
            btnSwitch.apply {
                // The listener is cleared around the T call and attached again afterwards, so
                // changes made while binding are not reported as toggles to the listener.
                setOnCheckedChangeListener(null)
                T(state != 0, true)
                setOnCheckedChangeListener { _, isChecked ->
                    this@SwitchAdapter.onSwitchChanged( this@SwitchAdapter, position, this@apply, isChecked)
                }
            }
        }
    }

    private fun onSwitchChanged(adapter: SwitchAdapter, position: Int, view: CompoundButton, isChecked: Boolean) {
        adapter.listener?.onToggled(isChecked, position)
    }

}
