/*
 * Keeps the wallpaper view's layout in step with the display size when the configuration changes.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.oneshotwallpaper

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.service.wallpaper.WallpaperService
import app.common.ScreenUtil
import util.DisplayUtil
import util.LogUtil
import com.heytap.unified.wallpaper.UnifiedWallpaperManager

class OneshotWallpaperManager(context: Context, engine: WallpaperService.Engine) : UnifiedWallpaperManager(context, engine) {

    companion object {
        const val TAG = "OneshotWallpaperManager"
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        mView?.dispatchConfigurationChanged(newConfig)

        // The configuration is dispatched first; resizing waits until a positive size, the view
        // and the host all exist.
        if (width <= 0 || height <= 0 || mView == null || mViewHost == null) {
            return
        }

        val displaySize: Point = DisplayUtil.getDisplaySize(context)
        var width: Int = displaySize.x
        var height: Int = displaySize.y
        // Small screens stay portrait: a 2400x1080 display gives width 1080 and height 2400, while
        // other screens keep the landscape size.
        if (width > height && ScreenUtil.isSmallScreen(context)) {
            width = displaySize.y
            height = displaySize.x
        }

        // The locals shadow the properties, hence this.; relayout runs only when the size differs.
        if (this.width != width || this.height != height) {
            LogUtil.info(TAG, "onConfigurationChanged size changed! width=${this.width} height=${this.height} w=$width h=$height")
            this.width = width
            this.height = height

            relayout(this.width, this.height)
        }
    }
}
