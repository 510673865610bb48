/*
 * Sets up the live-photo wallpaper editor for a mode that renders both the unlock and desktop
 * matrices, in portrait and landscape, with matrix animation on. Every matrix is measured against
 * the screen size fetched with isAppScreen = false. The overridden properties give this mode its
 * own cache folder, preferences file and log tag. initLateEditor must run before buildVideoParams,
 * because it fills the two desktop matrices that buildVideoParams copies into the render config
 * next to the inherited unlock matrices.
 */
package livephoto

import android.app.Application
import android.content.Context
import app.common.ScreenUtil
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import livephoto.editor.WallpaperEditorViewModel
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2

class AllFoldVideoViewModel(private val application: Application) : WallpaperEditorViewModel(application) {
    override val cacheRootPath: String
        get() = "live_photo_wallpaper/live_photo_wallpaper_all_fold"

    override val preferencesName: String
        get() = "sp_live_photo_process_type_all_fold"

    override val logTag: String
        get() = "AllVideoFoldViewModel"

    /**
     * Passes true to the shared thumbnail helper, as the desktop and all modes do, while the
     * unlock modes pass false.
     */
    override val thumbnailDirPath: String
        get() = getShareThumbnailPath(true)

    override fun createMatrix(
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        landscape: Boolean
    ): WallpaperMatrixParam2 {
        // isAppScreen = false here matches isSmallScreen = false in buildVideoParams.
        val screenSize = ScreenUtil.getScreenSize(
            application, ScreenUtil.isCouiFoldedTablet(application), isAppScreen = false
        )
        return computeMatrix(screenSize, wallpaperMatrix, matrixContentInfo, landscape)
    }

    override fun initLateEditor(context: Context): WallpaperEditorViewModel {
        // The base setup runs first; this class then resolves one content info and derives both
        // desktop matrices from it. It returns this, so the call can be chained.
        super.initLateEditor(context)
        // 初始化 Matrix 相关
        val contentInfo = resolveContentInfo(
            matrixContentInfo.value, videoRetrieverInfo.value
        )
        // A null stored matrix string becomes "", so createMatrix still runs and a matrix is still
        // assigned; false here and true below select portrait and landscape.
        desktopMatrixValue =
            createMatrix(desktopWallpaperMatrix.value ?: "", contentInfo, false)
        landDesktopMatrixValue =
            createMatrix(landDesktopMatrix.value ?: "", contentInfo, true)
        return this
    }

    override fun buildVideoParams(): VideoRenderConfig {
        val params = super.buildVideoParams()
        params.enableMatrixAnim = true
        // wallpaperMatrixValue and landMatrixValue are not assigned in this class and come from
        // the base, while the desktop pair is assigned in initLateEditor.
        params.unlockMatrixParam = wallpaperMatrixValue
        params.desktopMatrixParam = desktopMatrixValue
        params.landUnlockMatrixParam = landMatrixValue
        params.landDesktopMatrixParam = landDesktopMatrixValue
        params.isSmallScreen = false
        return params
    }
}
