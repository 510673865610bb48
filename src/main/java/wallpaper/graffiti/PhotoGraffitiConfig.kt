/*
 * Gathers every input of one photo-graffiti render into an immutable data class whose parameters
 * all have defaults, so a caller passes only what it has and copy can change single values.
 * Portrait and landscape come as separate matrix and content-info pairs. The getters in the body
 * expose some constructor values under second names and store nothing of their own, and several of
 * them share one source value.
 */
package wallpaper.graffiti

import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam

/**
 * What one photo-graffiti render needs, built by AbsSylaLiaViewModel.createSylaLiaParams. The
 * view and renderer read some of the values under the names in the class body.
 */
data class PhotoGraffitiConfig(
    val sylaLiaFlags: Int = 3,
    val taskFilePath: String = "",
    val backImagePath: String = "",
    val frontImagePath: String = "",
    val landFrontImagePath: String = "",
    val depthImagePath: String = "",
    val topOffset: Float = 0f,
    val leftMargin: Float = 0f,
    val wallpaperMatrixParam: WallpaperMatrixParam = WallpaperMatrixParam(1f, 0f, 0f),
    val desktopWallpaperMatrixParam: WallpaperMatrixParam = WallpaperMatrixParam(1f, 0f, 0f),
    val matrixContentInfo: MatrixContentInfo = MatrixContentInfo(),
    val matrixFrontContentInfo: MatrixContentInfo = MatrixContentInfo(),
    val bottomOffset: Float = 0f,
    val middleMargin: Float = 0f,
    val wallpaperMatrixParamLand: WallpaperMatrixParam = WallpaperMatrixParam(1f, 0f, 0f),
    val desktopWallpaperMatrixParamLand: WallpaperMatrixParam = WallpaperMatrixParam(1f, 0f, 0f),
    val matrixContentInfoLand: MatrixContentInfo = MatrixContentInfo(),
    val matrixFrontContentInfoLand: MatrixContentInfo = MatrixContentInfo(),
    val hasComponent: Boolean = false,
    val shadowOffset: Float = 0f,
    val isLandScreen: Boolean = false
) {
    /**
     * The default of 3 matches the flag that StaticViewModel's comment gives for the lock screen
     * and desktop.
     */
    val flag: Int get() = sylaLiaFlags
    val cozPath: String get() = taskFilePath
    val wallpaperImagePath: String get() = backImagePath
    val unlockMatrixParam: WallpaperMatrixParam get() = wallpaperMatrixParam
    val desktopMatrixParam: WallpaperMatrixParam get() = desktopWallpaperMatrixParam
    /**
     * Only the unlock landscape matrix gets an alias here; desktopWallpaperMatrixParamLand has
     * none.
     */
    val unlockMatrixParamLand: WallpaperMatrixParam get() = wallpaperMatrixParamLand
    val isLandScreenFlag: Boolean get() = isLandScreen
    /**
     * Portrait and landscape both read topOffset, so these two always match.
     */
    val frontAodTopPx: Float get() = topOffset
    val frontAodTopPxLand: Float get() = topOffset
    /**
     * Both read bottomOffset, so the unlock top values are equal in either orientation.
     */
    val frontUnlockTopPx: Float get() = bottomOffset
    val frontUnlockTopPxLand: Float get() = bottomOffset
    /**
     * Reads shadowOffset under a second name.
     */
    val componentOffset: Float get() = shadowOffset
}
