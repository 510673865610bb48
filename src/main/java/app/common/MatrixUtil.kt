/*
 * Turns a stored lock-wallpaper matrix string into per-wallpaper matrix values and a version, then
 * builds an android.graphics.Matrix from one of those values, scaled to a render size.
 * parseWallpaperMatrix supplies the wallpaper string and version that buildScaleMatrix consumes,
 * and the version decides which scaling rule applies.
 */
package app.common

import android.graphics.Matrix

object MatrixUtil {
    data class WallpaperMatrix(
        val wallpaper1: String? = null,
        val wallpaper2: String? = null,
        val version: Long = -1L
    )

    @JvmStatic
    fun parseWallpaperMatrix(lockWallpaperImageMatrix: String): WallpaperMatrix {
        if (lockWallpaperImageMatrix.isEmpty()) {
            LogUtils.debug("MatrixUtil", "parseMatrixFromString no parameters")
            return WallpaperMatrix()
        }

        /**
         * A string with no ';' is one matrix for both wallpapers, tagged 15050014 so
         * buildScaleMatrix takes the render-size branch.
         */
        return if (!lockWallpaperImageMatrix.contains(";")) {
            WallpaperMatrix(lockWallpaperImageMatrix, lockWallpaperImageMatrix, 15050014)
        } else {
            // Parts that don't split into exactly two pieces on '=' are dropped, and a repeated
            // key keeps its last value; e.g. "wallpaper1=a;version=3" gives ("a", null, 3). A
            // non-numeric version throws NumberFormatException.
            val paramMap =
                lockWallpaperImageMatrix.split(";").map { it.split("=") }.filter { it.size == 2 }
                    .map { it[0] to it[1] }.toMap()
            WallpaperMatrix(
                paramMap["wallpaper1"],
                paramMap["wallpaper2"],
                paramMap["version"]?.toLong() ?: -1
            )
        }
    }

    @JvmStatic
    fun buildScaleMatrix(
        wallpaper: String?,
        scalePortraitSize: Int,
        renderWidth: Int,
        renderHeight: Int,
        version: Long?
    ): Matrix? {
        val matrix = Matrix()
        val size = wallpaper?.split(",")
        // Exactly nine comma-separated floats are needed, filling the 3x3 matrix row by row; a
        // null string or any other count returns null.
        if (size?.size == 9) {
            matrix.setValues(size.map { it.toFloat() }.toFloatArray())
            // Newer versions scale each axis by its render size over 480, counting non-positive
            // sizes as 480; e.g. 1080x2400 gives 2.25 x 5. A null or older version scales both
            // axes by scalePortraitSize/480. postScale applies after the stored values.
            if (version != null && version >= 15050014) {
                val scaleWidth = (if (renderWidth <= 0) 480 else renderWidth) / 480.toFloat()
                val scaleHeight = (if (renderHeight <= 0) 480 else renderHeight) / 480.toFloat()
                matrix.postScale(scaleWidth, scaleHeight)
            } else {
                val scaleWidth =
                    (if (scalePortraitSize > 0) scalePortraitSize else 480) / 480.toFloat()
                val scaleHeight =
                    (if (scalePortraitSize <= 0) 480 else scalePortraitSize) / 480.toFloat()
                matrix.postScale(scaleWidth, scaleHeight)
            }
            return matrix
        }
        return null
    }
}
