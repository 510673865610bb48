/*
 * Holds one wallpaper's settings as an immutable value, with parallel desktop and lock-screen
 * groups for media paths, matrix data, EIS info and FOV effect, plus a shared scale factor and
 * type. Only the two FOV flags can change after construction.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.model

import androidx.annotation.Keep

import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo

@Keep
data class EngineWallpaperInfo(
    val desktopImagePath: String? = "",
    val desktopVideoPath: String? = "",
    val desktopWallpaperMatrix: String? = "",
    val desktopMatrixContentInfo: MatrixContentInfo = MatrixContentInfo(),
    val desktopEisInfo: String? = "",
    var shouldDesktopFovEffect: Boolean = true,
    val desktopFovEffectType: String? = "0",

    val lockImagePath: String? = "",
    val lockVideoPath: String? = "",
    val lockWallpaperMatrix: String? = "",
    val lockMatrixContentInfo: MatrixContentInfo = MatrixContentInfo(),
    val lockEisInfo: String? = "",
    var shouldLockFovEffect: Boolean = true,
    val lockFovEffectType: String? = "0",
    val scaleFactor: Float = 1.0f,
    val type: String? = "",
)
