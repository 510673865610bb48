/*
 * Sets up the live-photo wallpaper editor for a desktop mode. The screen size is fetched with
 * isAppScreen = true, and buildVideoParams sets isSmallScreen to match. Only the inherited
 * portrait and landscape wallpaper matrices are passed on, as the default matrices. No desktop
 * pair is built, and matrix animation is left as the base sets it. Cache, preferences and log tag
 * get their own names.
 */
package livephoto

import android.app.Application
import app.common.ScreenUtil
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import livephoto.editor.WallpaperEditorViewModel
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2

class DesktopVideoViewModel(private val application: Application) : WallpaperEditorViewModel(application) {

    override val cacheRootPath: String
        get() = "live_photo_wallpaper/live_photo_wallpaper_desktop"

    override val preferencesName: String
        get() = "sp_live_photo_process_type_desktop"

    override val logTag: String
        get() = "DesktopVideoViewModel"

    /**
     * true is shared with the other desktop and all modes; the unlock modes pass false.
     */
    override val thumbnailDirPath: String
        get() = getShareThumbnailPath(true)

    override fun createMatrix(
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        landscape: Boolean
    ): WallpaperMatrixParam2 {
        // isAppScreen = true is paired with isSmallScreen = true in buildVideoParams.
        val screenSize = ScreenUtil.getScreenSize(
            application,
            ScreenUtil.isCouiFoldedTablet(application),
            isAppScreen = true
        )
        // The landscape flag is passed through unchanged, so one override covers both
        // orientations.
        return computeMatrix(screenSize, wallpaperMatrix, matrixContentInfo, landscape)
    }

    override fun buildVideoParams(): VideoRenderConfig {
        val params = super.buildVideoParams()
        params.isSmallScreen = true
        // Both values come from the base class; this class only decides which config fields
        // receive them.
        params.defaultMatrixParam = wallpaperMatrixValue
        params.landDefaultMatrixParam = landMatrixValue
        return params
    }
}
