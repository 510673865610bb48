/*
 * Gives the base photo-graffiti view model the values for the lock-screen-only target: its own
 * preferences file, wallpaper folder and log tag, a wallpaper matrix from the screen size, and a
 * share thumbnail from the engine wallpaper info.
 */
package viewmodel

import android.app.Application
import app.common.ScreenUtil
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import sylalia.viewmodel.AbsSylaLiaViewModel

/**
 * Flags 2 and 34: the lock screen of the main screen.
 */
class UnlockViewModel(private val application: Application) : AbsSylaLiaViewModel(application) {
    override val preferencesName: String
        get() = "sp_photo_graffiti_process_type_unlock"

    /**
     * A sibling of StaticViewModel's folder under the same photo_graffiti_wallpaper parent.
     */
    override val wallpaperDir: String
        get() = "photo_graffiti_wallpaper/photo_graffiti_wallpaper_unlock"

    override val logTag: String
        get() = "UnlockViewModel"

    override fun calcWallpaperMatrix(
        wallpaperMatrix: String, matrixContentInfo: MatrixContentInfo, isLandScreen: Boolean
    ): WallpaperMatrixParam {
        // Measured the same way as in StaticViewModel, on every call.
        val point = ScreenUtil.getScreenSize(application, ScreenUtil.isCouiFoldedTablet(application), true)
        return buildWallpaperMatrix(point, wallpaperMatrix, matrixContentInfo, isLandScreen)
    }

    /**
     * Empty string, never null, while no wallpaper info is set.
     */
    override fun getShareThumbnailPath(): String = getEngineWallpaperInfo().value?.wallpaperImagePath ?: ""
}
