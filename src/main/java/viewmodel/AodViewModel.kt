/*
 * Gives the shared AbsSylaLiaViewModel its own preferences file, wallpaper folder and log tag, and
 * builds the wallpaper matrix from the screen size.
 */
package viewmodel

import android.app.Application
import app.common.ScreenUtil
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import sylalia.viewmodel.AbsSylaLiaViewModel

/**
 * Flag 17: the desktop of the fold screen.
 */
class AodViewModel(private val application: Application) : AbsSylaLiaViewModel(application) {
    override val preferencesName: String
        get() = "sp_photo_graffiti_process_type_desktop_fold"

    override val wallpaperDir: String
        get() = "photo_graffiti_wallpaper/photo_graffiti_wallpaper_desktop_fold"

    override val logTag: String
        get() = "AodViewModel"

    override fun calcWallpaperMatrix(
        wallpaperMatrix: String, matrixContentInfo: MatrixContentInfo, isLandScreen: Boolean
    ): WallpaperMatrixParam {
        // The screen size depends on whether this is a folded COUI tablet. This class passes false
        // as the last argument, where DesktopViewModel passes true.
        val point = ScreenUtil.getScreenSize(application, ScreenUtil.isCouiFoldedTablet(application), false)
        return buildWallpaperMatrix(point, wallpaperMatrix, matrixContentInfo, isLandScreen)
    }

    /**
     * Shares the current wallpaper image path, or an empty string when the info or its path is
     * null.
     */
    override fun getShareThumbnailPath(): String = getEngineWallpaperInfo().value?.wallpaperImagePath ?: ""
}
