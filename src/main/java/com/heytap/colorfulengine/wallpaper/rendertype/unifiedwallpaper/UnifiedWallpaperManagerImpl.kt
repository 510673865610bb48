/*
 * Overrides configuration handling so that tablets relayout when the display size changes, while
 * phones keep the base behaviour. On a tablet, the configuration is always sent to the view first.
 * A relayout happens only when a size was already stored, the view and host exist, and the current
 * display size differs. For example, a stored 1600x2560 that rotates to 2560x1600 updates width
 * and height and calls relayout(2560, 1600).
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper

import android.content.Context
import android.content.res.Configuration
import android.service.wallpaper.WallpaperService

import com.heytap.unified.wallpaper.UnifiedWallpaperManager

import app.common.ScreenUtil
import util.DisplayUtil
import util.LogUtil

class UnifiedWallpaperManagerImpl(context: Context, engine: WallpaperService.Engine) :
    UnifiedWallpaperManager(context, engine) {
    companion object {
        const val TAG = "OrientationUnifiedWallpaperManager"
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // 手机下维持原来的逻辑
        if (!ScreenUtil.isTablet()) {
            super.onConfigurationChanged(newConfig)
            return
        }
        mView?.dispatchConfigurationChanged(newConfig)
        // No relayout happens before a positive size is stored or while the view or its host is
        // missing.
        if (width <= 0 || height <= 0 || mView == null || mViewHost == null) {
            return
        }
        val displaySize = DisplayUtil.getDisplaySize(context)
        val currentWidth = displaySize.x
        val currentHeight = displaySize.y
        // An unchanged display size needs no relayout.
        if (width == currentWidth && height == currentHeight) {
            return
        }
        LogUtil.log(
            TAG,
            "onConfigurationChanged size changed! width=$width height=$height w=$currentWidth h=$currentHeight"
        )
        width = currentWidth
        height = currentHeight
        relayout(currentWidth, currentHeight)
    }
}
