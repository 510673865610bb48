/*
 * Sets up the live-photo wallpaper editor for a desktop mode. The screen size is fetched with
 * isAppScreen = false, and buildVideoParams sets isSmallScreen to the same value. Only the
 * inherited portrait and landscape wallpaper matrices reach the render config, as its default
 * matrices. No desktop-specific matrices are built, and matrix animation is not turned on here.
 * Cache, preferences and log tag get their own names.
 */
package livephoto

import android.app.Application
import app.common.ScreenUtil
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import livephoto.editor.WallpaperEditorViewModel
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2

class DesktopFoldVideoViewModel(private val application: Application) : WallpaperEditorViewModel(application) {

    override val cacheRootPath: String
        get() = "live_photo_wallpaper/live_photo_wallpaper_desktop_fold"

    override val preferencesName: String
        get() = "sp_live_photo_process_type_desktop_fold"

    override val logTag: String
        get() = "DesktopVideoFoldViewModel"

    /**
     * true is the value shared by the desktop and all modes; the unlock modes pass false.
     */
    override val thumbnailDirPath: String
        get() = getShareThumbnailPath(true)

    override fun createMatrix(
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        landscape: Boolean
    ): WallpaperMatrixParam2 {
        // isAppScreen = false is paired with isSmallScreen = false in buildVideoParams.
        val screenSize = ScreenUtil.getScreenSize(
            application,
            ScreenUtil.isCouiFoldedTablet(application),
            isAppScreen = false
        )
        // The landscape flag is passed straight through, so a single override serves both
        // orientations.
        return computeMatrix(screenSize, wallpaperMatrix, matrixContentInfo, landscape)
    }

    override fun buildVideoParams(): VideoRenderConfig {
        val params = super.buildVideoParams()
        params.isSmallScreen = false
        // wallpaperMatrixValue and landMatrixValue are produced by the base class; this class only
        // routes them.
        params.defaultMatrixParam = wallpaperMatrixValue
        params.landDefaultMatrixParam = landMatrixValue
        return params
    }
}
