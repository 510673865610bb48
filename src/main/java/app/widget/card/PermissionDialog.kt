/*
 * Dialog builder that shows a list of permission titles with their descriptions. show() fills in a
 * default title and message only when the caller has not already set non-empty ones; the setTitle
 * and setMessage overrides track this. It then builds an adapter from the permission map, shows
 * the dialog, and styles the list view that now exists with inset dividers and a bottom spacer.
 * setPermissions has to be called before show() for its rows to appear.
 */
package app.widget.card

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import app.datastore.R

class PermissionDialog(context: Context) : com.garberex.appcompat.dialog.b_2(context) {
    /**
     * Rows appear in the map's iteration order, and a null map gives an empty list.
     */
    private var permissions: Map<CharSequence, CharSequence>? = null
    private var titleSet = false
    private var descSet = false

    fun setPermissions(permissions: Map<CharSequence, CharSequence>): PermissionDialog {
        this.permissions = permissions
        return this
    }

    /**
     * Converts dp to pixels and truncates, so small values can become 0: 0.33dp at density 3 gives
     * 0.99, which truncates to 0.
     */
    private fun getDp(dp: Float) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()

    private fun getDp(dp: Int) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()

    /**
     * Draws the divider color as a rectangle shrunk by inset on the left and right, so dividers
     * stop short of the list edges.
     */
    private class DividerDrawable(color: Int, private val inset: Int) : ColorDrawable(color) {
        private val paint = Paint()

        init {
            paint.setColor(color)
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            canvas.drawRect(
                (bounds.left + inset).toFloat(),
                bounds.top.toFloat(),
                (bounds.right - inset).toFloat(),
                bounds.bottom.toFloat(),
                paint
            )
        }
    }

    override fun show(): AlertDialog {
        if (!titleSet) {
            setTitle(context.getString(R.string.widget_permission_title))
        }
        if (!descSet) {
            // Looking up the app's own label can throw; in that case a fixed fallback label is
            // used.
            val title = runCatching {
                context.packageManager.getApplicationLabel(
                    context.packageManager.getApplicationInfo(context.packageName, 0)
                )
            }.getOrDefault("多彩引擎")
            val permissionList = context.getString(R.string.widgetengine_widget_card)
            // The message is formatted with the app label and the card string as its two
            // arguments.
            setMessage(
                context.getString(
                    R.string.widget_permission_message,
                    title,
                    permissionList
                )
            )
        }
        val adapter = PermissionAdapter(context)
        val list = ArrayList<RejectPermissionItem>()
        permissions?.forEach {
            list.add(RejectPermissionItem(it.key, it.value))
        }
        adapter.setData(list)
        setAdapter(adapter, null)
        // The list view only exists once the dialog is shown, so divider and footer styling must
        // come after super.show().
        val dialog = super.show()
        dialog.listView?.also { listView ->
            listView.setDivider(
                DividerDrawable(
                    ResourcesCompat.getColor(
                        dialog.context.resources, R.color.color_divider_line_horizontal_light, null
                    ),
                    getDp(24)
                )
            )
            // Stops a sub-pixel divider from truncating to 0 and disappearing; with the example
            // above, the height becomes 1px.
            listView.setDividerHeight(getDp(0.33f).coerceAtLeast(1))
            // Empty 8dp spacer below the last row.
            listView.addFooterView(View(dialog.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getDp(8)
                )
            })
        }
        return dialog
    }

    override fun setTitle(resId: Int): com.garberex.appcompat.dialog.b_2 {
        // An empty string counts as not set, so show() still applies its default title.
        titleSet = context.getString(resId).isNotEmpty()
        return super.setTitle(resId)
    }

    override fun setTitle(title: CharSequence?): com.garberex.appcompat.dialog.b_2 {
        titleSet = !title.isNullOrEmpty()
        return super.setTitle(title)
    }

    override fun setMessage(messageId: Int): AlertDialog.Builder {
        descSet = context.getString(messageId).isNotEmpty()
        return super.setMessage(messageId)
    }

    override fun setMessage(message: CharSequence?): com.garberex.appcompat.dialog.COUIAlertDialogBuilder {
        // A null or empty message leaves descSet false, and show() then replaces it with the
        // default message.
        descSet = !message.isNullOrEmpty()
        return super.setMessage(message)
    }

    data class RejectPermissionItem(val permissionTitle: CharSequence, val permissionDescribe:CharSequence)
    inner class PermissionViewHolder(val permissionTextView: TextView, val permissionDescribeTextView:TextView)
    inner class PermissionAdapter(private val context: Context) : BaseAdapter() {
        /**
         * The list is created on first access and never reassigned. setData replaces its contents.
         */
        val mDataList by lazy { ArrayList<RejectPermissionItem>() }

        override fun getCount(): Int = mDataList?.size ?: 0

        /**
         * position must be within 0 until getCount().
         */
        override fun getItem(position: Int): RejectPermissionItem {
            return mDataList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        fun setData(data: List<RejectPermissionItem>) {
            mDataList.clear()
            mDataList.addAll(data)
        }

        /**
         * Every row gets 24dp horizontal and 10dp vertical padding. The first row gets 18dp on top
         * instead, to set it apart from the message above.
         */
        private fun adjustItemPadding(position: Int, itemView: View) {
            val paddingStartPx = getDp(24)
            val paddingVerticalPx = getDp(10)
            if (position == 0) {
                // 添加默认距离顶部间距
                val paddingTopPx = getDp(18)
                itemView.setPadding(
                    paddingStartPx,
                    paddingTopPx,
                    paddingStartPx,
                    paddingVerticalPx
                )
            } else {
                itemView.setPadding(
                    paddingStartPx,
                    paddingVerticalPx,
                    paddingStartPx,
                    paddingVerticalPx
                )
            }
        }

        /**
         * 纯数据填充 不做设置
         */
        private fun bindItemView(
            position: Int, convertView: View?, parent: ViewGroup?
        ): View {
            var view: View
            val viewHolder: PermissionViewHolder
            // The holder is stored in the view's tag, so recycled views skip the findViewById
            // lookups.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_widget_permission, parent, false)
                viewHolder = PermissionViewHolder(
                    view.findViewById<TextView>(R.id.tv_permission_title)!!,
                    view.findViewById<TextView>(R.id.tv_permission_desc)!!
                )
                view.tag = viewHolder
            } else {
                view = convertView
                // Assumes convertView was inflated by this adapter, so its tag is a
                // PermissionViewHolder.
                viewHolder = view.tag as PermissionViewHolder
            }
            val data = getItem(position)
            viewHolder.permissionTextView.text = data.permissionTitle
            viewHolder.permissionDescribeTextView.text = data.permissionDescribe
            return view
        }

        override fun getView(
            position: Int, convertView: View?, parent: ViewGroup?
        ): View? {
            val itemView = bindItemView(position, convertView, parent)
            // Padding is set again on every bind because a recycled view may have been row 0
            // earlier, or a different row.
            adjustItemPadding(position, itemView)
            return itemView
        }
    }
}
