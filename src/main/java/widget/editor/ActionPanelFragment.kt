/*
 * Hosts a WidgetSelectContentFragment inside a panel, builds a centered-title header whose cancel
 * item dismisses the panel, and shrinks the view from V1() to an invisible 6sp strip. The panel
 * and dismiss listener come in through setters and are only read in a2, so both must be set before
 * a2 runs for the listener to be attached there.
 */
package widget.editor

import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import app.datastore.IdRes
import app.datastore.MenuResources
import app.datastore.ResString
import app.resourceids.AttrResources
import com.garberex.appcompat.panel.e_2
import com.garberex.appcompat.panel.l_2
import com.heytap.widgetengine.home.view.spToPx

class ActionPanelFragment : l_2() {
    private var panel: e_2? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Read once on first use; a missing arguments bundle or "case" key gives 0, which selects the
     * action_panel menu, while any other value selects action_panel_case.
     */
    private val caseType: Int by lazy {
        arguments?.getInt("case") ?: 0
    }

    //region 生命周期
    /** 初始化toolbar，设置点击事件 */
    private fun initToolbar() {
        with(Z1()) {
            setVisibility(View.VISIBLE)
            setTitle(getString(ResString.action_panel_title))
            setIsTitleCenterStyle(true)
            inflateMenu(if (caseType == 0) MenuResources.action_panel else MenuResources.action_panel_case)
            menu.findItem(IdRes.cancel).apply {
                // Tints the cancel title with the theme's primary text color before the click
                // handler is attached.
                applyTitleColor(this)

                // Returning true marks the click as handled; until setPanel is called, panel is
                // null and the click closes nothing.
                setOnMenuItemClickListener { e ->
                    // 关闭 panel
                    panel?.dismiss()
                    true
                }
            }
            j2(this)
        }
    }

    override fun a2(view: View) {
        V1().setVisibility(View.INVISIBLE)
        hideContentView()
        initToolbar()
        // 拦截默认点击事件
        g2 { _, _ -> true/* 拦截点击事件 */ }

        childFragmentManager.beginTransaction().replace(S1(), WidgetSelectContentFragment().apply {
            // The child gets this fragment's own arguments, so it sees the same "case" value that
            // chose the menu.
            arguments = this@ActionPanelFragment.arguments
        }).commit()

        // Only attaches when both setPanel and setDismissListener were called before this point.
        panel?.dialog?.setOnDismissListener(dismissListener)
    }
    //endregion
    /** 隐藏内容视图 */
    fun hideContentView() {
        V1()?.apply {
            val params = layoutParams
            // Keeps the area laid out but tiny; layoutParams is reassigned afterwards so the
            // changed height takes effect.
            params.height = 6f.spToPx().toInt()
            setVisibility(View.INVISIBLE)
            layoutParams = params
        }
    }



    fun setDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    /** 为菜单项应用主题色 */
    private fun applyTitleColor(item: MenuItem) {
        if (!item.title.isNullOrEmpty()) {
            // Reads couiColorPrimaryText from the theme with 0 as the fallback, and a result of 0
            // leaves the title unchanged.
            val attrs = requireContext().obtainStyledAttributes(intArrayOf(AttrResources.couiColorPrimaryText))
            val color = attrs.getColor(0, 0)
            attrs.recycle()
            if (color == 0) return
            val spannable = SpannableString(item.title)
            val span = ForegroundColorSpan(color)
            // The span runs from 0 to the title's length, so the whole title is colored.
            spannable.setSpan(span, 0, item.title.toString().length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            item.title = spannable
        }
    }

    /** 设置Panel实例 */
    fun setPanel(panel: e_2?) {
        this.panel = panel
    }
}
