/*
 * Presents a text input as a row item with a title and a display-only WidgetInputView whose
 * character counter is capped at the input's limit. Full binds come from a TextInput, and partial
 * binds come from a Bundle payload carrying just the new text. Both paths go through showValue, so
 * the holder's currentValue always matches what the field shows. Tapping the item reports the
 * input's type, limit, current text and id to the TextInputListener.
 */
package app.widget.editor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.ResString
import app.datastore.TextInput
import app.resourceids.WallpaperConfigs
import com.heytap.widgetengine.home.view.WidgetInputView
import com.heytap.widgetengine.util.WeLog
import androidx.leanback.widget.Presenter

class InputTextAdapter(
    private val handler2: TextInputListener,
    private val handler: TextHandler
) : Presenter() {
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Items that are not TextInput are skipped, so the holder keeps its previous content.
        val textItem = item as? TextInput ?: return
        (viewHolder as InputTextViewHolder).bind(textItem, viewHolder.view.context)
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any, payloads: MutableList<Any>) {
        // A non-empty payload list carries only new text, so the field is updated in place; with
        // no payloads the item is rebound in full.
        if (payloads.isNotEmpty()) {
            WeLog.debug(TAG, "payloads = $payloads")
            (holder as InputTextViewHolder).applyPayloads(payloads)
        } else {
            WeLog.debug(TAG, "no payloads, item = $item")
            onBindViewHolder(holder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(LayoutIds.input_text_item, parent, false)
        return InputTextViewHolder(handler2, handler, itemView)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
    }

    class InputTextViewHolder(
        private val handler2: TextInputListener,
        private val handler: TextHandler,
        private val itemView: View
    ) : Presenter.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(IdRes.title_view)!!
        private val inputView = itemView.findViewById<WidgetInputView>(IdRes.input_view)!!
        /**
         * Text last placed in inputView; it is sent on click, so it also reflects payload updates.
         */
        private var currentValue = ""

        @SuppressLint("ClickableViewAccessibility")
        fun bind(data: TextInput, context: Context) {
            // Fall back to a numbered default title when no alias is set.
            val title: CharSequence = if (!data.alias.isNullOrEmpty()) {
                data.alias
            } else {
                // innerIndex fills the format argument of the default title string.
                context.getString(ResString.default_input_title, data.innerIndex)
            }
            titleView.text = title

            with(inputView) {
                // The field is display-only, so the only interaction wired here is the item click.
                editable = false
                setEnableInputCount(true)
                editText?.setBoxBackgroundMode(0)
                setMaxCount(data.limitNum)
                // With the error color set to the normal count color, the counter is drawn in one
                // color whether or not the count is in error.
                countTextErrorColor = countTextColor
                editText?.setHintTextColor(context.resources.getColor(WallpaperConfigs.hint_text_color, null))
            }

            // The value goes through toString, so it is shown as text whatever its type.
            showValue(data.value.toString())
            // The title captured here, including the default fallback, is what the listener
            // receives on click.
            itemView.setOnClickListener { onItemClick(data, title, it) }
        }

        fun applyPayloads(payloads: List<Any>) {
            // Only the first payload is read; if it is not a Bundle or has no string under the
            // key, the field keeps its text.
            val bundle = payloads.first() as? Bundle
            bundle?.getString("stringMemberOne")?.let {
                showValue(it)
            }
        }

        private fun showValue(value: String) {
            WeLog.debug(TAG, "value = $value")
            inputView.setText(value)
            // currentValue is kept in step with the field, so a click reports the text on screen.
            currentValue = value
        }

        private fun onItemClick(data: TextInput, title: CharSequence, view: View) {
            // Both callbacks fire on each click, in this order, with the current text as hint and
            // data.id as supportShareResources.
            handler2.onTextChanged(data.type, data.limitNum, currentValue, data.id)
            handler2.onTitleClicked(data.type, data.limitNum, title, currentValue, data.id)
        }
    }

    interface TextHandler {
        fun updateText(text: String, index: Int)
    }
    interface TextInputListener {
        fun onTitleClicked(name: String, max: Int, title: CharSequence, hint: String, supportShareResources: Int)
        fun onTextChanged(name: String, max: Int, hint: String, supportShareResources: Int)
    }

    companion object {
        private const val TAG = "InputTextPresenter"
    }
}
