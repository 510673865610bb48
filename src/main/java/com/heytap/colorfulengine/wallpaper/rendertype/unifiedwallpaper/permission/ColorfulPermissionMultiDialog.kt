/*
 * Shows a dialog that lists permissions as rows, each pairing a title with a description. The
 * caller hands a map to setPermissions before calling show(). show() fills in a default title and
 * message, turns each map entry into a RejectPermissionItem for PermissionListAdapter, and only
 * then calls the base show(). Once the dialog exists, it styles the dialog's list view with an
 * inset divider and an 8dp footer gap. The getDp helpers convert dp to whole pixels for both the
 * dialog and the adapter's row padding.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.permission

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

import com.heytap.colorfulengine.R

/**
 * A permission dialog for reject multi permission items.
 */
class ColorfulPermissionMultiDialog(context: Context) : com.garberex.appcompat.dialog.b_2(context) {

    /**
     * Paints the divider as one rectangle, inset from both side edges by inset pixels but spanning
     * the full bounds vertically. For example, bounds from 0 to 1080 with an inset of 72 give a
     * bar from x=72 to x=1008.
     */
    private class DividerDrawable(
        color: Int,
        private val inset: Int
    ) : ColorDrawable(color) {

        /**
         * A separate Paint is kept because draw is overridden, so only this paint's color is used
         * when the divider is drawn.
         */
        private val paint = Paint().apply {
            this.color = color
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            // Draw only horizontal divider with inset on both sides (left and right)
            canvas.drawRect(
                (b.left + inset).toFloat(),
                b.top.toFloat(),
                (b.right - inset).toFloat(),
                b.bottom.toFloat(),
                paint
            )
        }
    }

    /**
     * Records whether the caller supplied a non-empty title, so that show() does not replace it
     * with the default.
     */
    private var hasTitle : Boolean = false
    private var hasMessage : Boolean = false
    /**
     * While this is null, show() builds an empty list.
     */
    private var permissions : Map<CharSequence, CharSequence>? = null

    /**
     * toInt() truncates, so small values can round down to zero. For example, 0.33dp at density
     * 3.0 gives 0.99 and becomes 0.
     */
    private fun getDp(value: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics
        ).toInt()
    }
    data class RejectPermissionViewHolder(
        val permissionTextView: TextView,
        val permissionDescribeTextView: TextView
    )
    data class RejectPermissionItem(
        val permissionTitle: CharSequence,
        val permissionDescribe: CharSequence
    )
    private fun getDp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
        ).toInt()
    }

    override fun setTitle(titleId: Int): com.garberex.appcompat.dialog.b_2 {
        // A title resource that resolves to an empty string counts as no title, so show() will
        // still apply the default.
        this.hasTitle = context.getString(titleId).isNotEmpty()
        return super.setTitle(titleId)
    }

    override fun setTitle(title: CharSequence?): com.garberex.appcompat.dialog.b_2 {
        this.hasTitle = !title.isNullOrEmpty()
        return super.setTitle(title)
    }

    fun setPermissions(permissions: Map<CharSequence, CharSequence>) : ColorfulPermissionMultiDialog {
        this.permissions = permissions
        return this
    }

    override fun show(): AlertDialog {
        if (!hasTitle) {
            // This goes through the override above, which sets hasTitle to true.
            setTitle(context.getString(R.string.widgetengine_permission_dialog_multi_title))
        }
        if (!hasMessage) {
            val appName = context.getString(R.string.app_name)
            val wallpaper = context.getString(R.string.widgetengine_wallpaper)
            setMessage(context.getString(R.string.widgetengine_permission_dialog_multi_msg1, appName, wallpaper))
        }

        val adapter = PermissionListAdapter(context)
        val data = ArrayList<RejectPermissionItem>()
        // Each map entry becomes one row, in the map's own iteration order.
        permissions?.forEach { (title, desc) ->
            data.add(RejectPermissionItem(title, desc))
        }
        adapter.setData(data)
        setAdapter(adapter, null)
        // listView is read from the dialog that super.show() returns, and the styling below is
        // applied only after that call.
        val dialog = super.show()
        val list = dialog.listView
        if (list != null) {
            val dividerColor = ResourcesCompat.getColor(dialog.context.resources, R.color.widgetengine_permission_dialog_divider_color, null)
            val inset24dp = getDp(24)
            list.divider = DividerDrawable(dividerColor, inset24dp)
            // Guards the truncation in getDp. A 0.33dp line on a low-density screen would
            // otherwise get a height of 0 and vanish.
            list.dividerHeight = getDp(0.33f).coerceAtLeast(1)
            // An empty 8dp footer row adds space below the last permission row.
            val footer = View(dialog.context)
            footer.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getDp(8)
            )
            list.addFooterView(footer)
        }
        return dialog
    }

    private inner class PermissionListAdapter(private val context: Context) : BaseAdapter() {
        /**
         * Created on first access and refilled by setData, which replaces rather than appends, so
         * calling setData again leaves no stale rows.
         */
        val dataList: ArrayList<RejectPermissionItem> by lazy { ArrayList() }

        fun setData(data: List<RejectPermissionItem>) {
            dataList.clear()
            dataList.addAll(data)
        }

        override fun getCount(): Int {
            return dataList?.size ?: 0
        }

        override fun getItem(position: Int): RejectPermissionItem {
            return dataList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val resultView = bindItemView(position, convertView, parent)
            applyItemPadding(position, resultView)
            return resultView
        }

        /**
         * Padding is set on every getView call because a recycled view may have last shown the
         * first row. The first row gets 18dp of top padding; every other row gets 10dp.
         */
        private fun applyItemPadding(position: Int, view: View) {
            val horizontalPadding = getDp(24)
            val verticalPadding = getDp(10)
            val firstItemTopPadding = getDp(18)
            if (position == 0) {
                view.setPadding(
                    horizontalPadding,
                    firstItemTopPadding,
                    horizontalPadding,
                    verticalPadding
                )
            } else {
                view.setPadding(
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding
                )
            }
        }

        /**
         * A newly inflated row stores its RejectPermissionViewHolder in the view tag. A recycled
         * convertView reuses that holder, which avoids looking up the two TextViews again.
         * requireViewById throws if the layout lacks either id.
         */
        private fun bindItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val rootView: View
            val viewHolder: RejectPermissionViewHolder
            if (convertView == null) {
                rootView = LayoutInflater.from(context).inflate(
                    R.layout.widgetengine_dialog_item_permission_guide,
                    parent,
                    false
                )
                viewHolder = RejectPermissionViewHolder(
                    rootView.requireViewById(R.id.tv_permission_title),
                    rootView.requireViewById(R.id.tv_permission_desc)
                )
                rootView.tag = viewHolder
            } else {
                rootView = convertView
                viewHolder = rootView.tag as RejectPermissionViewHolder
            }
            val data = getItem(position)
            viewHolder.permissionTextView.text = data.permissionTitle
            viewHolder.permissionDescribeTextView.text = data.permissionDescribe
            return rootView
        }
    }
}
