/*
 * Derives WallpaperColors for a wallpaper image. computeWallpaperColors decodes the file at
 * reduced size, hands it to computeColors and then recycles the bitmap. computeColors takes the
 * platform-computed colors and rewrites the lowest color-hint bit with WallpaperUtil.isBright. An
 * empty path, a failed decode or a recycled bitmap yields null.
 */
package app.wallpaper

import android.app.WallpaperColors
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.common.LogUtils
import java.io.File

object ComputeColorsUtils {

    @JvmStatic
    fun decodeBitmapFromPath(path: String?, bitmapOptions: BitmapFactory.Options): Bitmap? {
        // Any Throwable from decoding, OutOfMemoryError included, is logged and turned into null.
        try {
            return if (path == null || path.isEmpty()) {
                LogUtils.error(
                    "ComputeColorsUtils",
                    "getBitmapFromPath path is null or empty, return"
                )
                null
            } else {
                val wallpaperFile = File(path)
                BitmapFactory.decodeFile(wallpaperFile.absolutePath, bitmapOptions)
            }
        } catch (e: Throwable) {
            LogUtils.error("ComputeColorsUtils", "getBitmapFromPath failed: " + e.message)
            return null
        }
    }

    @JvmStatic
    fun computeWallpaperColors(path: String): WallpaperColors? {
        var colors: WallpaperColors? = null
        if (path.isNotEmpty()) {
            val beforeTime = System.currentTimeMillis()
            val bitmapOptions = BitmapFactory.Options()
            // Sampling shrinks the decoded bitmap, so color extraction and the brightness check
            // run on fewer pixels.
            bitmapOptions.inSampleSize = 3 // 采样率，原图宽/高的采样率
            val colorBitmap: Bitmap? = decodeBitmapFromPath(path, bitmapOptions)
            colors = computeColors(colorBitmap)
            // Recycling is safe only here, after computeColors has copied the colors out of the
            // bitmap.
            colorBitmap?.recycle()
            val afterTime = System.currentTimeMillis()
            LogUtils.debug(
                "ComputeColorsUtils",
                "onComputeColors time:" + (afterTime - beforeTime)
            )
        }
        return colors
    }

    @JvmStatic
    fun computeColors(colorBitmap: Bitmap?): WallpaperColors? {
        var colors: WallpaperColors? = null
        // A null or already recycled bitmap returns null without calling the platform.
        if (colorBitmap != null && !colorBitmap.isRecycled) {
            val beforeTime2 = System.currentTimeMillis()
            colors = WallpaperColors.fromBitmap(colorBitmap)
            val bright = if (WallpaperUtil.isBright(colorBitmap)) 1 else 0
            LogUtils.debug(
                "ComputeColorsUtils",
                "onComputeColors: R = " + colors.primaryColor.red() * 255f + ", G = " + colors.primaryColor.green() * 255f + ", B = " + colors.primaryColor.blue() * 255f + ",  brightness: " + bright + " loadTime:" + (System.currentTimeMillis() - beforeTime2)
            )
            // 用位图的亮度替换颜色提示的最低位
            val originColorHints = colors.colorHints
            // Shifting right then left clears bit 0 before the brightness bit is ORed in; e.g.
            // hints 6 with bright 1 give 7, and hints 7 with bright 0 give 6.
            val extraColorHints = bright or (originColorHints shr 1 shl 1)
            colors = WallpaperColors(
                colors.primaryColor,
                colors.secondaryColor,
                colors.tertiaryColor,
                extraColorHints
            )
        }
        return colors
    }
}
