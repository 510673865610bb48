/*
 * Sets up the live-photo wallpaper editor for an unlock mode. The screen size is fetched with
 * isAppScreen = true, and buildVideoParams sets isSmallScreen to match. No extra matrices are
 * built, and initLateEditor is not overridden. Its thumbnail path uses false, unlike the desktop
 * and all modes, and its cache folder, preferences file and log tag are its own.
 */
package livephoto

import android.app.Application
import app.common.ScreenUtil
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import livephoto.editor.WallpaperEditorViewModel
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2

class UnlockVideoViewModel(private val application: Application) : WallpaperEditorViewModel(application) {
    override val cacheRootPath: String
        get() = "live_photo_wallpaper/live_photo_wallpaper_unlock"

    override val preferencesName: String
        get() = "sp_live_photo_process_type_unlock"

    override val logTag: String
        get() = "UnlockVideoViewModel"

    /**
     * false sets the unlock modes apart from the desktop and all modes, which pass true.
     */
    override val thumbnailDirPath: String
        get() = getShareThumbnailPath(false)

    override fun createMatrix(
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        landscape: Boolean
    ): WallpaperMatrixParam2 {
        // If isAppScreen is changed here, isSmallScreen in buildVideoParams must change with it to
        // keep the pairing.
        val screenSize = ScreenUtil.getScreenSize(
            application, ScreenUtil.isCouiFoldedTablet(application), isAppScreen = true
        )
        // The landscape flag is passed straight through, so one override covers both orientations.
        return computeMatrix(screenSize, wallpaperMatrix, matrixContentInfo, landscape)
    }

    override fun buildVideoParams(): VideoRenderConfig {
        val params = super.buildVideoParams()
        // isSmallScreen = true matches isAppScreen = true in createMatrix. Only the
        // default matrices are set.
        params.isSmallScreen = true
        // Both matrices are produced by the base class; this class only routes them.
        params.defaultMatrixParam = wallpaperMatrixValue
        params.landDefaultMatrixParam = landMatrixValue
        return params
    }

}
