/*
 * Holds one wallpaper's image paths and matrix strings, with separate landscape fields. Every
 * field is mutable and defaults to an empty string or false.
 */
package com.heytap.colorfulengine.wallpaper.sylalia.model

import androidx.annotation.Keep

@Keep
data class EngineWallpaperInfo(
    var wallpaperImagePath: String = "",

    var frontImagePath: String = "",
    var depthImagePath: String = "",

    var unlockMatrix: String = "",
    var desktopMatrix: String = "",

    var landFrontImagePath: String = "",
    var landUnlockMatrix: String = "",
    var landDesktopMatrix: String = "",

    //标记是否有组件资源
    var hasComponent: Boolean = false
)
