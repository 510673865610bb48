/*
 * Panel fragment built on l_2 that shows WidgetPreviewFragment as its content, passing its own
 * arguments through. It also sets up a centred toolbar with cancel and back actions. setPanel and
 * setDismissListener need to be called before a2 runs, because a2 reads both once and the cancel
 * action dismisses the stored panel. Back asks the hosting WidgetSelectActivity to show the card
 * select dialog with the same arguments.
 */
package widget.editor

import android.content.DialogInterface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.datastore.IdRes
import app.datastore.MenuResources
import app.resourceids.AttrResources
import com.garberex.appcompat.panel.e_2
import com.garberex.appcompat.panel.l_2
import com.garberex.appcompat.toolbar.COUIToolbar
import com.heytap.widgetengine.home.WidgetSelectActivity
import com.heytap.widgetengine.home.view.dpToPx

class WidgetSelectPanel : l_2() {

    private var panel: e_2? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null

    override fun a2(view: View) {
        V1().visibility = View.INVISIBLE
        n2()
        initToolbar()
        // consume all touch events
        g2 { _, _ -> true }

        //内容
        val contentFragment: Fragment = WidgetPreviewFragment()
        // The same bundle is shared, so the title and any other extras reach the content fragment
        // too.
        contentFragment.arguments = arguments
        // replace swaps out any content fragment already in the S1() container.
        childFragmentManager.beginTransaction()
            .replace(S1(), contentFragment)
            .commit()

        panel?.let {
            // Attached only if a non-null panel was set before this runs.
            it.dialog?.setOnDismissListener(dismissListener)
        }
    }

    private fun initToolbar() {
        val toolbar: COUIToolbar = Z1()
        toolbar.visibility = View.VISIBLE

        toolbar.title = arguments?.getString("title")

        val titleView: View? = toolbar.titleView
        // The title view may not be a TextView; in that case the safe cast skips the padding step.
        val titleTextView: TextView? = titleView as? TextView
        titleTextView?.let {
            it.setSingleLine()
            // Adds 12dp of end padding beside the single-line title.
            it.setPadding(
                it.paddingStart,
                it.paddingTop,
                it.paddingEnd + dpToPx(12f).toInt(),
                it.paddingBottom
            )
        }

        toolbar.setIsTitleCenterStyle(true)

        toolbar.inflateMenu(MenuResources.widget_select_panel)

        // This is the cancel item. Clicking it dismisses the stored panel, which does nothing when
        // none was set, and returns true to mark the click as handled.
        var searchItem = toolbar.menu.findItem(IdRes.cancel)
        tintMenuItemTitle(searchItem)
        searchItem.setOnMenuItemClickListener {
            panel?.dismiss()
            true
        }

        val backItem = toolbar.menu.findItem(IdRes.back)
        tintMenuItemTitle(backItem)
        backItem.setOnMenuItemClickListener {
            // The isAdded check keeps the activity call from running on a detached fragment.
            if (isAdded) {
                (activity as? WidgetSelectActivity)?.showCardSelectDialog(0, arguments)
            }
            return@setOnMenuItemClickListener true
        }

        j2(toolbar)
    }

    /**
     * Colours the whole title with the theme's couiColorPrimaryText. Empty titles are skipped. A
     * resolved colour of 0 is also skipped, because 0 is the default getColor returns when the
     * attribute is not found.
     */
    private fun tintMenuItemTitle(item: MenuItem) {
        val title = item.title
        if (title == null || title.isEmpty()) {
            return
        }
        val array = requireContext().obtainStyledAttributes(intArrayOf(AttrResources.couiColorPrimaryText))
        val toolbarTextColorPrimary = array.getColor(0, 0)
        array.recycle()
        if (toolbarTextColorPrimary == 0) {
            return
        }
        val span = SpannableString(item.title)
        span.setSpan(
            ForegroundColorSpan(toolbarTextColorPrimary),
            0,
            item.title.toString().length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        item.title = span
    }

    /**
     * Sets the V1() view to 6dp high and keeps it invisible, so it still takes up that space in
     * the layout.
     */
    override fun n2() {
        V1()?.let {
            val layoutParams = it.layoutParams
            layoutParams.height = dpToPx(6f).toInt()
            it.visibility = View.INVISIBLE
            it.layoutParams = layoutParams
        }
    }

    fun setPanel(panel: e_2?) {
        this.panel = panel
    }

    fun setDismissListener(dismissListener: DialogInterface.OnDismissListener?) {
        this.dismissListener = dismissListener
    }

}
