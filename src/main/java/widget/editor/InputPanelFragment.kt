/*
 * Shows an input panel whose child fragment receives every cancel, confirm and back-key action
 * through MenuItem.OnMenuItemClickListener. The child is WidgetInputFragment when the
 * "isAppWidget" argument is true and CardInputFragment otherwise. a2 picks or reuses that child,
 * then wires the header menu, touch interception, back key, and the panel's drawable and color, in
 * that order, since the header needs the child as its listener. Menu clicks pass through a
 * debounce whose timestamp lives in the companion object, so it is shared by every instance. The
 * panel and dismiss listener are set from outside and must be in place before a2 runs.
 */
package widget.editor

import android.content.DialogInterface
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.datastore.ColorIds
import app.datastore.DrawableIds
import app.datastore.IdRes
import app.datastore.MenuResources
import app.datastore.ResString
import com.garberex.appcompat.panel.e_2
import com.garberex.appcompat.panel.l_2
import com.heytap.widgetengine.home.view.spToPx
import com.heytap.widgetengine.util.WeLog
import org.json.JSONObject

class InputPanelFragment : l_2() {
    /** 底部面板实例 */
    var panel: e_2? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null

    //region 生命周期
    /** 绑定点击防抖逻辑 */
    private fun MenuItem.bindClickAction(action: () -> Unit) {
        setOnMenuItemClickListener {
            val elapsedTime = System.currentTimeMillis() - lastClickTime
            // If the clock moved backwards the gap is negative: the stamp is reset to now and this
            // click is dropped, since a negative gap is never above the interval.
            if (elapsedTime < 0) {
                lastClickTime = System.currentTimeMillis()
            }
            WeLog.debug("InputPanelFragment", " lastClickTime, SPACE_TIME = $clickIntervalMs")
            // Example: with the last accepted click at 10,000 ms, a click at 10,600 ms is dropped
            // (600 < 1000) and one at 11,200 ms runs (1200 > 1000); a dropped click does not move
            // the stamp.
            if (elapsedTime > clickIntervalMs) {
                lastClickTime = System.currentTimeMillis()
                action.invoke()
            }
            true
        }
    }

    /** 初始化toolbar，设置点击事件 */
    private fun initToolbar(listener: MenuItem.OnMenuItemClickListener) {
        with(Z1()) {
            setVisibility(View.VISIBLE)
            setTitle(getString(ResString.input_panel_title))
            (getTitleView())?.let { (it as? TextView)?.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                (it as? TextView)?.setSingleLine()
            }
            setIsTitleCenterStyle(true)
            inflateMenu(MenuResources.input_panel)

            // 检查arguments中是否有商店跳转
            val extraStoreDataTag = arguments?.getString("extra_data_for_start_theme_store")
            val itemData: String? = extraStoreDataTag
            menu.findItem(IdRes.cancel).apply {
                bindClickAction {
                    // The child returns true when it handled cancel itself; false lets the panel
                    // close here.
                    if (!listener.onMenuItemClick(this)) {
                        panel?.dismiss()
                    }
                }
            }
            menu.findItem(IdRes.confirm).apply {
                // 根据 MODE 和 isForEdit 动态设置 menu title
                val isIntoFromEdit: Int? =
                    if (!itemData.isNullOrEmpty()) {
                        val bundle = arguments
                        bundle?.getInt("MODE", 0)
                    } else {
                        null
                    }
                val isForEdit: Boolean = if (!itemData.isNullOrEmpty()) {
                    try {
                        // Invalid JSON falls back to true, while a missing "isForEdit" key gives
                        // false through optBoolean and so leads to add.
                        val json = JSONObject(itemData)
                        json.optBoolean("isForEdit")
                    } catch (e: Exception) {
                        true
                    }
                } else {
                    true
                }
                when {
                    isIntoFromEdit == 1 || isIntoFromEdit == 4 -> {
                        setTitle(ResString.replace)
                        // The chosen label is also written into arguments under "menu_text_cn" for
                        // whoever reads that bundle later.
                        arguments?.putString("menu_text_cn", "更换")
                    }
                    itemData.isNullOrEmpty() || !isForEdit -> {
                        setTitle(ResString.add)
                        arguments?.putString("menu_text_cn", "添加")
                    }
                    else -> {
                        setTitle(ResString.done)
                        arguments?.putString("menu_text_cn", "完成")
                    }
                }
                bindClickAction {
                    // A debounced click that arrives after the fragment is removed is ignored
                    // instead of reaching the child.
                    if (isAdded) {
                        listener.onMenuItemClick(this)
                    }
                }
            }
            j2(this)
        }
    }

    /** 消费触摸事件 */
    private fun consumeTouch(view: View, event: MotionEvent): Boolean = true

    /** 返回键处理 */
    private fun onBackKeyPressed(
        childFragment: Fragment?,
        di: DialogInterface,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        WeLog.debug("InputPanelFragment", "initView: dialog on key listener. keyCode=$keyCode, event=$event")
        // Only the release of the back key is handled, forwarded to the child as a cancel click;
        // the child's result decides whether the event is consumed, and every other key returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            val item = Z1().menu.findItem(IdRes.cancel)
            return (childFragment as MenuItem.OnMenuItemClickListener).onMenuItemClick(item)
        }
        return false
    }

    override fun a2(view: View) {
        hideContentView()
        val isAppWidget = arguments?.getBoolean("isAppWidget") ?: false

        // An existing child in the container that already handles menu clicks is kept, so it is
        // not replaced a second time.
        var childFragment = childFragmentManager.findFragmentById(S1())
        val resultMessage: String
        if (childFragment != null && childFragment is MenuItem.OnMenuItemClickListener) {
            resultMessage = "initView: reusing existing child fragment after configuration change"
        } else {
            childFragment = if (isAppWidget) {
                WidgetInputFragment()
            } else {
                CardInputFragment()
            }.apply {
                // The new child receives this fragment's arguments, including "isAppWidget" and
                // any store data.
                arguments = this@InputPanelFragment.arguments
            }
            childFragmentManager.beginTransaction().replace(S1(), childFragment).commit()
            resultMessage = "initView: created new child fragment"
        }
        WeLog.debug("InputPanelFragment", resultMessage)
        // Must come after the child is chosen, because the header menu forwards its clicks to it.
        initToolbar(childFragment as MenuItem.OnMenuItemClickListener)
        // Attached only if setPanel and setDismissListener were called before this runs; otherwise
        // nothing is attached here.
        panel?.dialog?.setOnDismissListener(dismissListener)
        // 拦截默认点击事件
        g2 { view, event -> consumeTouch(view, event) }
        e2 { di, keyCode, event -> onBackKeyPressed(childFragment, di, keyCode, event) }
        panel?.v2()?.Q2(view.context.getDrawable(DrawableIds.panel_drawable))
        panel?.v2()?.J2(view.context.getColor(ColorIds.panel_color))
    }
    //endregion

    /** 隐藏内容视图 */
    fun hideContentView() {
        V1()?.apply {
            val params = layoutParams
            params.height = 6f.spToPx().toInt()
            setVisibility(View.INVISIBLE)
            layoutParams = params
        }
    }


    // 设置关闭监听器
    fun setDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    //region 菜单点击防抖状态
    companion object {
        /** 上次点击时间戳 */
        private var lastClickTime: Long = 0L

        /** 点击防抖间隔（毫秒） */
        private var clickIntervalMs: Long = 1000L
    }
    //endregion
}
