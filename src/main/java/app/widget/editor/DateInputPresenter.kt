/*
 * Binds DateInput items into a date row whose title comes from the item's alias and whose date
 * text is formatted from its stored long value with the "yyyy-M-d" pattern. A full bind goes
 * through bind, which also attaches the click handler, while a partial bind with a Bundle payload
 * only refreshes the shown date. lastValue links the two paths: showValue records whatever value
 * it last displayed, and a later click reports that value to the DateActionListener along with the
 * item's alias and id.
 */
package app.widget.editor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.datastore.DateInput
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.formatDateParts
import androidx.leanback.widget.Presenter
import com.heytap.widgetengine.util.WeLog

class DateInputPresenter(
    private val handler2: DateInputAdapterDelegate.DateActionListener,
    private val handler: DateInputAdapterDelegate.DateInputHandler
) : Presenter() {
    companion object

    class DateViewHolder(
        private val handler2: DateInputAdapterDelegate.DateActionListener,
        private val handler: DateInputAdapterDelegate.DateInputHandler,
        itemView: View
    ) : Presenter.ViewHolder(itemView) {
        private val context: Context = itemView.context
        private val container = itemView
        /**
         * Both lookups use !!, so the inflated layout must contain these ids or constructing the
         * holder throws.
         */
        private val dateView: TextView = itemView.findViewById(IdRes.dateView)!!
        private val titleView: TextView = itemView.findViewById(IdRes.titleView)!!
        /**
         * Stays 0 until the first showValue call, which is the value a click would report before
         * any bind.
         */
        private var lastValue: Long = 0

        fun bind(data: DateInput) {
            titleView.text = data.alias
            showValue(data.value, data.select)
            // The lambda captures this bind's item, so after payload updates a click still sends
            // the alias and id from the last full bind but the value from lastValue.
            this.container.setOnClickListener { onDateClick(this,data,it) }
        }

        fun bindPayloads(payloads: MutableList<Any>) {
            // Only the first payload is read, and a non-Bundle payload leaves the view unchanged.
            val payload = payloads.firstOrNull()
            if (payload is Bundle) {
                // Bundle getters return 0 for a missing key, so an incomplete payload shows value
                // 0 with select 0.
                val value = payload.getLong("stringMemberOne")
                val select = payload.getInt("stringMemberTwo")

                showValue(value, select)
            }
        }

        private fun onDateClick(dateViewHolder: DateViewHolder, dateInput: DateInput, view: View) {
            // The current date text is passed for both string arguments, together with the same
            // pattern used to format it.
            handler2.onStartDateSelected(dateInput.alias, dateViewHolder.lastValue, dateViewHolder.dateView.text.toString(),
                dateViewHolder.dateView.text.toString(), "yyyy-M-d", dateInput.id)
        }

        private fun showValue(value: Long, select: Int) {
            WeLog.debug("InputDatePresenter2", "value = $value, select = $select")
            val formatDateParts =
                formatDateParts(
                    context,
                    value,
                    "yyyy-M-d"
                )

            // Only the first element of the formatted parts is shown.
            dateView.text = formatDateParts[0]

            lastValue = value

            PickerDialog().apply {
                setSelectedIndex(select)

                setColumnCount(1)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Items of any other type leave the holder's previous content in place.
        if (item !is DateInput) return

        val dateViewHolder = viewHolder as DateViewHolder
        dateViewHolder.bind(item)
    }

    override fun onBindViewHolder(
        viewHolder: Presenter.ViewHolder,
        item: Any,
        payloads: MutableList<Any>
    ) {
        // With no payloads this falls back to the full bind, which reattaches the click listener.
        if(payloads.isNotEmpty()) {
            WeLog.debug("InputDatePresenter2", "payloads = $payloads")

            val dateViewHolder = viewHolder as DateViewHolder
            dateViewHolder.bindPayloads(payloads)
        } else {
            WeLog.debug("InputDatePresenter2", "no payloads, item = $item")

            onBindViewHolder(viewHolder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.layout_date, parent, false)

        return DateViewHolder(handler2, handler, view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        return
    }
}
