/*
 * Sets how the system bars look for a window. One routine makes both bars transparent and lets
 * content draw behind them. The other sets a navigation bar colour and picks status bar icon flags
 * from the dark argument and the night-mode resource.
 */
package com.heytap.widgetengine.home.view

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.ColorRes
import datastore.GlObjectPool

object StatusBarUtil {
    private fun shouldApply(): Boolean {
        return true
    }

    fun setTransparentStatusBar(window: Window?) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val decorView = window?.decorView
        decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        window?.statusBarColor = Color.TRANSPARENT
        window?.navigationBarColor = Color.TRANSPARENT
        // Contrast enforcement exists only from Android Q; turning it off stops the system adding
        // a scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window?.isNavigationBarContrastEnforced = false
        }
    }

    /**
     * 设置状态栏样式
     *
     * @param mActivity 当前页面
     * @param colorRes  导航栏颜色资源id
     * @param dark      是否深色
     */
    fun applyStatusBarStyle(mActivity: Activity, @ColorRes colorRes: Int, dark: Boolean) {
        val window = mActivity.window
        val decor = mActivity.window.decorView
        // This replaces every earlier visibility flag, so the value read back below starts from
        // this flag alone.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = mActivity.resources.getColor(colorRes, mActivity.theme)
        var systemUi = decor.systemUiVisibility
        val isNight = mActivity.resources.getBoolean(GlObjectPool.nightMode)
        if (shouldApply()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // When dark is set, both light-bar flags are cleared. Otherwise day mode sets the
            // light status bar flag and night mode only adds LAYOUT_STABLE. shouldApply returns
            // true, so this branch always runs.
            systemUi = if (dark) {
                systemUi and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
            } else if (!isNight) {
                systemUi or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                systemUi or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            decor.systemUiVisibility = systemUi
        }
    }
}
