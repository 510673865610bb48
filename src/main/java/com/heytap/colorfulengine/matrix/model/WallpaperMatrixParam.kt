/*
 * Holds a mutable scale and translation that setValue overwrites in place from another instance.
 */
package com.heytap.colorfulengine.matrix.model

import androidx.annotation.Keep

@Keep
data class WallpaperMatrixParam(var scale: Float, var transX: Float, var transY: Float) {
    /**
     * A null source resets this to identity: scale 1 with no translation.
     */
    fun setValue(wallpaperWallpaperMatrixParam: WallpaperMatrixParam?) {
        scale = wallpaperWallpaperMatrixParam?.scale ?: 1.0f
        transX = wallpaperWallpaperMatrixParam?.transX ?: 0.0f
        transY = wallpaperWallpaperMatrixParam?.transY ?: 0.0f
    }
}
