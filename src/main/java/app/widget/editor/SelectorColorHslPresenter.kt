/*
 * Binds TextInput items in a Leanback list to rows that hold a title and a color picker group, and
 * reports picked colors back by item id. onCreateViewHolder inflates the row, and onBindViewHolder
 * passes the item's id, value, valueInXml and alias to bindColors. bindColors always sets the
 * title, but resets the picker only when the holder or its values changed.
 */
package app.widget.editor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.colorpicker.WidgetColorEntity
import app.colorpicker.toHexString
import app.datastore.R
import app.datastore.TextInput
import app.res2.ResourceManager
import androidx.leanback.widget.Presenter
import com.garberex.appcompat.textview.COUITextView
import com.heytap.widgetengine.home.editor.colorpicker.ColorPickGroupView
import com.heytap.widgetengine.util.WeLog

class SelectorColorHslPresenter(
    private val cellSize : String,
    private val resManager: ResourceManager,
    val listener: ColorChangeListener?
) : Presenter() {
    interface ColorChangeListener {
        fun onColorChanged(index: Int, color: String)
    }

    /**
     * Hash of the holder bound most recently, shared by the whole presenter, so binding rows in
     * turn makes each bind count as changed.
     */
    private var lastHolderHash: Int = 0

    private inner class ColorViewHolder(view: View) : Presenter.ViewHolder(view) {
        val titleView: COUITextView = view.findViewById(R.id.title_tv)!!
        val colorGroup: ColorPickGroupView = view.findViewById(R.id.color_group_pure)!!
        /**
         * List of index, chosen color and preset color from this holder's last full setup,
         * compared by list equality.
         */
        var boundKey: Any? = null
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        if (viewHolder !is ColorViewHolder) return

        when (item) {
            is TextInput -> {
                val index = item.id
                val chosenColor = item.value
                val presetColor = item.valueInXml
                val title = item.alias ?: ""
                bindColors(viewHolder, index, chosenColor.toString(), presetColor, title)
            }
        }
    }

    private fun bindColors(
        viewHolder: ColorViewHolder,
        index: Int,
        chosenColor: String,
        presetColor: String,
        title: String,
    ) {
        viewHolder.titleView.text = title
        // Listener and colors are set up again when the holder or its bound item changes
        val key = listOf(index, chosenColor, presetColor)
        // For example, rebinding the same holder with index 2 and unchanged colors skips this
        // block, but binding another holder in between changes lastHolderHash and forces a full
        // setup.
        if (viewHolder.hashCode() != lastHolderHash || viewHolder.boundKey != key) {
            lastHolderHash = viewHolder.hashCode()
            viewHolder.boundKey = key

            viewHolder.colorGroup.setCallBackListener(object : ColorPickGroupView.OnColorSelectedListener {
                override fun onColorSelected(x: Int, y: Int, colorEntity: WidgetColorEntity) {
                    // The lambda captures this bind's index, so a pick reports under the id that
                    // was current when the callback was set.
                    listener?.onColorChanged(index, colorEntity.color.toHexString())
                }
            })

            val defColor = try {
                android.graphics.Color.parseColor(presetColor)
            } catch (e: Throwable) {
                WeLog.error("SelectorColorHSLPresenter", e.message)
                // An unparsable preset falls back to 0, the color int for fully transparent black.
                0
            }

            val curColor = try {
                android.graphics.Color.parseColor(chosenColor)
            } catch (e: Throwable) {
                WeLog.error("SelectorColorHSLPresenter", e.message)
                0
            }

            val entity = viewHolder.colorGroup.createEntity(defColor)
            viewHolder.colorGroup.setColor(entity, curColor, true)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_selector_color_hsl, parent, false)
        return ColorViewHolder(view)
    }

    /**
     * Nothing is released here, so a reused holder keeps its callback and boundKey until its next
     * bind.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
    }

}
