/*
 * Mutable data class that bundles the image, video, depth-field and thumbnail paths, matrix
 * strings and effect settings for one video wallpaper; every property has a default, so an
 * instance can be built empty and filled later.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.model

import androidx.annotation.Keep
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo

@Keep
data class VideoEngineWallpaperInfo(
    var imagePath: String? = "",
    var videoPath: String? = "",
    var wallpaperMatrix: String? = "",
    var desktopWallpaperMatrix: String? = "",
    var landWallpaperMatrix: String? = "",
    var landDesktopWallpaperMatrix: String? = "",
    var matrixContentInfo: MatrixContentInfo = MatrixContentInfo(),
    var eisInfo: String? = "",
    var shouldFovEffect: Boolean = true,
    var fovEffectType: String? = "0",
    var depthField: Boolean = false,
    var depthFieldImagePath: String? = "",
    var thumbnailPath: String? = "",
)
