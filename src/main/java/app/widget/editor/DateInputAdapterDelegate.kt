/*
 * Binds a date item into a row with a title and two chips, shows the two formatted parts of its
 * timestamp with their checked state, and passes chip taps to DateActionListener. A full bind goes
 * through bindData, which also installs the click handlers. A bind with payloads only calls
 * onPartialBind, which keeps those handlers and reads new values from a Bundle. Both paths end in
 * bindDate, which also stores the timestamp that the handlers later report.
 */
package app.widget.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.datastore.DateInput
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.formatDateParts
import app.datastore.getDateTimePattern
import androidx.leanback.widget.Presenter
import com.garberex.appcompat.chip.COUIChip
import com.heytap.widgetengine.util.WeLog

class DateInputAdapterDelegate(
    private val listener: DateActionListener,
    private val itemHandler: DateInputHandler
) : Presenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Items that are not DateInput are ignored, so the row keeps showing what it last bound.
        if (item is DateInput) {
            (viewHolder as DateViewHolder).bindData(item)
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any, payloads: MutableList<Any>) {
        // Only the first payload is used (see onPartialBind). An empty list falls back to a full
        // bind, which also reinstalls the click handlers.
        if (payloads.isNotEmpty()) {
            WeLog.debug(TAG, "payloads = $payloads")
            (viewHolder as DateViewHolder).onPartialBind(payloads)
        } else {
            WeLog.debug(TAG, "no payloads, item = $item")
            onBindViewHolder(viewHolder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(LayoutIds.item_input_date, parent, false)
        return DateViewHolder(listener, itemHandler, view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {

    }

    interface DateInputHandler {
        fun updateDate(time: Long, index: Int, inputIndex: Int)
    }

    interface DateActionListener {

        fun onStartDateSelected(
            alias: String?,
            startTimestamp: Long,
            startTitle: String,
            endTitle: String,
            pattern: String,
            inputId: Int
        )

        fun onEndDateSelected(
            alias: String?,
            startTimestamp: Long,
            startTitle: String,
            endTitle: String,
            inputId: Int
        )
    }

    class DateViewHolder(
        private val listener: DateActionListener,
        private val handler: DateInputHandler,
        itemView: View
    ) : Presenter.ViewHolder(itemView) {

        private val context = itemView.context

        private val titleView = itemView.findViewById<TextView>(IdRes.date_title)!!
        private val startChip = itemView.findViewById<COUIChip>(IdRes.start_chip)!!
        private val endChip = itemView.findViewById<COUIChip>(IdRes.end_chip)!!

        /**
         * Holds the last bound timestamp and is 0 until the first bind. Both click handlers send
         * it, so a partial bind changes what the next tap reports.
         */
        private var timestamp = 0L

        /**
         * Only the start callback receives the context's date-time pattern. Both callbacks send
         * the chips' current texts as shown, not reformatted values.
         */
        private fun onStartClicked(dateInput: DateInput) {
            listener.onStartDateSelected(
                dateInput.alias,
                timestamp,
                startChip.text.toString(),
                endChip.text.toString(),
                context.getDateTimePattern(),
                dateInput.id
            )
        }

        private fun onEndClicked(dateInput: DateInput) {
            listener.onEndDateSelected(
                dateInput.alias,
                timestamp,
                startChip.text.toString(),
                endChip.text.toString(),
                dateInput.id
            )
        }

        private fun bindDate(value: Long, select: Int) {
            WeLog.debug(TAG, "value = $value, select = $select")
            // formatDateParts must return at least two parts: index 0 goes to the start chip and
            // index 1 to the end chip.
            val dateStr = formatDateParts(context, value)
            startChip.text = dateStr[0]
            endChip.text = dateStr[1]

            timestamp = value

            // A new PickerDialog is used only to read the select mask: its isChecked results for 1
            // and 2 set the checked states of the start and end chips.
            val dialog = PickerDialog()
            dialog.setSelectMask(select)
            val start = dialog.isChecked(1)
            val end = dialog.isChecked(2)
            startChip.isChecked = start
            endChip.isChecked = end
        }

        fun bindData(dateInput: DateInput) {
            titleView.text = dateInput.alias
            bindDate(dateInput.value, dateInput.select)

            // Each full bind replaces both listeners, and they capture this dateInput. As a
            // result, the alias and id in callbacks come from the last full bind, even after
            // partial updates.
            startChip.setOnClickListener {
                onStartClicked(dateInput)
            }
            endChip.setOnClickListener {
                onEndClicked(dateInput)
            }
        }

        fun onPartialBind(payloads: List<Any>) {
            // Only the first payload is read, and a payload that is not a Bundle leaves the row
            // unchanged.
            val payload = payloads.first()

            if (payload !is Bundle) {
                return
            }

            // Reads the timestamp as a Long under "stringMemberOne" and the select mask as an Int
            // under "stringMemberTwo". A missing key yields 0 from the Bundle.
            bindDate(payload.getLong("stringMemberOne"), payload.getInt("stringMemberTwo"))
        }
    }

    companion object {
        private const val TAG = "InputDatePresenter"
    }
}
