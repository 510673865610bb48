/*
 * Supplies the clock-frame wallpaper editor's settings for the lock-screen non-fold variant. It
 * marks the screen as small. Only on separate-soft devices does it replace digit size, spacing,
 * top offset, background offset and AOD content height, each a constant times density and
 * identical for both orientations. Matrix sharing uses a screen size computed with isAppScreen =
 * true, and the cache path and preference name belong to this variant alone.
 */
package app.clockframe

import android.app.Application
import app.clockframe.render.ClockFrameRenderConfig
import app.common.ScreenUtil
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import wallpaper.editor.WallpaperEditorViewModel

/**
 * 锁屏表盘非折叠屏
 */
class LockClockFrameViewModel(
    private val application: Application
) : WallpaperEditorViewModel(application) {

    override fun getCacheRootPath(): String {
        return "clock_frame_wallpaper/clock_frame_wallpaper_lock"
    }

    /**
     * 初始化渲染器配置
     */
    override fun createRenderConfig(): ClockFrameRenderConfig = super.createRenderConfig().apply {
        // enableMatrixAnim is left at the parent's value, unlike in the full-bar non-fold variant.
        isSmallScreen = true

        if (ScreenUtil.isSeparateSoftDevice()) {
            numberSpace = 4f * density
            numberWidth = 152f * density
            numberHeight = 190f * density
            numberTop = 42f * density
            // Only the background offsets are set here; compOffset stays at the parent's value.
            backgroundCompOffset = 40f * density

            numberAodContentHeight = 192f * density

            landNumberSpace = 4f * density
            landNumberWidth = 152f * density
            landNumberHeight = 190f * density
            landNumberTop = 42f * density
            landBackgroundCompOffset = 40f * density

            landNumberAodContentHeight = 192f * density
        }
    }

    /**
     * 矩阵分享
     */
    override fun createMatrixParam(
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        enableMatrix: Boolean
    ): WallpaperMatrixParam {
        // isAppScreen = true matches isSmallScreen in createRenderConfig.
        return buildMatrixParam(
            ScreenUtil.getScreenSize(
                application,
                ScreenUtil.isCouiFoldedTablet(application),
                isAppScreen = true
            ),
            wallpaperMatrix,
            matrixContentInfo,
            enableMatrix
        )
    }

    override fun getShareThumbnailDir(): String {
        return createShareThumbnail()
    }

    override fun getPreferencesName(): String {
        return "sp_clock_frame_process_type_lock"
    }

    override fun getLogTag(): String {
        return LockClockFrameViewModel::class.java.simpleName
    }

}
