/*
 * Holds the per-wallpaper data that restore decodes from each incoming entry; every field has a
 * default, so a failed decode can fall back to an empty instance.
 */
package com.heytap.colorfulengine.wallpaper.clockframe.model

import androidx.annotation.Keep
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo

@Keep
data class EngineWallpaperInfo(
    val lockWallpaper: String? = "",
    val originWallpaper: String? = "",
    val coverPath: String? = "",
    val videoPath: String? = "",
    var matrixContentInfo: MatrixContentInfo = MatrixContentInfo(),
    val lockWallpaperMatrix: String? = "",
    val desktopWallpaperMatrix: String? = "",
    val landLockWallpaperMatrix: String? = "",
    val landDesktopWallpaperMatrix: String? = "",
    val startColor: String? = "",
    val endColor: String? = "",
    val zipUri:String? = "",
    val isVideo:Boolean = false,
    val hasComponent:Boolean = false
)
