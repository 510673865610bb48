/*
 * Builds a row holding a section seek bar that shows and edits a fraction between 0 and 1 in ten
 * steps. onCreateViewHolder nests the seek-bar layout inside a generic row container.
 * onBindViewHolder parses and clamps the TextInput value. bindSeekBar then fills the label,
 * percent text and seek position and attaches a new change listener. Only user-driven changes
 * reach SeekBarProgressListener, reported as step/10 for the item's id.
 */
package app.widget.editor

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.TextInput
import app.resourceids.AttrResources
import app.res2.ResourceManager
import androidx.leanback.widget.Presenter
import com.garberex.appcompat.seekbar.COUISectionSeekBar
import com.garberex.appcompat.seekbar.c_2
import com.garberex.appcompat.theme.b_2

class SectionSeekBarAdapterDelegate(
    private val cellSize: String,
    private val resManager: ResourceManager,
    val listener: SeekBarProgressListener?
) : Presenter() {
    /**
     * Sets the number of seek-bar steps. Each step is 10 percent, which matches the *10 and /10f
     * conversions below.
     */
    private val max = 10

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val context = parent.context
        val rootView = LayoutInflater.from(context).inflate(LayoutIds.item_input_row, parent, false)
        // The seek bar is inflated against parent only for layout params. It is then added to
        // row_container inside rootView, and rootView becomes the holder's item view.
        val seekBarView = LayoutInflater.from(context).inflate(LayoutIds.item_section_seek_bar, parent, false)
        val container = rootView.findViewById<ViewGroup>(IdRes.row_container)!!
        container.addView(seekBarView)

        return SeekBarViewHolder(rootView)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {

    }

    override fun onBindViewHolder(
        viewHolder: Presenter.ViewHolder,
        item: Any?
    ) {
        // Holders of other types and items that are not TextInput are skipped silently.
        if (viewHolder !is SeekBarViewHolder) {
            return
        }
        if (item is TextInput) {
            val value = item.value.toString()
            // An empty value shows as full (1f). Values above 1 are clamped to 1 and lower values
            // pass through unchanged. Text that is not a number makes toFloat throw.
            val progress = if (TextUtils.isEmpty(value)) {
                1f
            } else {
                value.toFloat()
            }
            val finalProgress = when {
                progress > 1f -> 1f
                else -> progress
            }
            // A null alias shows as an empty label.
            bindSeekBar(viewHolder, finalProgress, item.alias ?: "", item.id)
        }
    }

    private fun bindSeekBar(holder: SeekBarViewHolder, progress: Float, label: String, inputId: Int) {
        holder.headerView.visibility = View.GONE

        holder.labelView.text = label
        holder.percentView.setTextColor(b_2.a(holder.percentView.context,
            AttrResources.percent_text_color))
        // The percent text keeps the exact value, but the seek position is truncated to a step.
        // For example, 0.25 shows "25%" yet sets progress 2 (20%) until the user drags.
        holder.percentView.text = "${(100 * progress).toInt()}%"

        holder.seekBar.max = max
        holder.seekBar.progress = (progress * 10).toInt()
        holder.seekBar.setEnableAdaptiveVibrator(true)

        // Each bind creates a new listener that replaces the old one, so reports carry the inputId
        // of the item bound last.
        val listener = SeekBarChangeListener(holder, this, inputId)
        holder.seekBar.setOnSeekBarChangeListener(listener)

    }

    private class SeekBarChangeListener constructor(
        private val holder: SeekBarViewHolder,
        private val owner: SectionSeekBarAdapterDelegate,
        private val inputId: Int
    ) : c_2.k_2 {
        override fun b(seekBar: c_2?, progress: Int, fromUser: Boolean) {
            // Only user-driven changes are handled. For example, step 7 shows "70%" and reports
            // 0.7f.
            if (fromUser) {
                holder.percentView.text = "${progress * 10}%"
                owner.listener?.onProgressChanged(inputId, progress / 10f)
            }
        }

        override fun a(seekBar: c_2?) {

        }

        override fun c(seekBar: c_2?) {

        }
    }

    interface SeekBarProgressListener {
        fun onProgressChanged(inputId: Int, progress: Float)
    }

    /**
     * Views are looked up once. The layout must contain all four ids, or construction throws.
     */
    private class SeekBarViewHolder(itemView: View) : Presenter.ViewHolder(itemView) {
        val headerView: TextView = itemView.findViewById(IdRes.row_header)!!
        val labelView = itemView.findViewById<TextView>(IdRes.row_label)!!
        val percentView = itemView.findViewById<TextView>(IdRes.row_percent)!!
        val seekBar = itemView.findViewById<COUISectionSeekBar>(IdRes.section_seek_bar)!!

    }
}
