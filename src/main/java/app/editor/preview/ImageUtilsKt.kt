/*
 * Helpers for the preview editor. centerCrop scales a bitmap down to fit the target aspect ratio
 * and trims the overflow equally from both sides; it never upscales. Other helpers read a themed
 * text colour and test Uris. A thumbnail Uri is marked by prefixing "small_" to its whole string,
 * which toOriginalUri strips again.
 */
package app.editor.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import app.resourceids.AttrResources
import com.heytap.widgetengine.util.WeLog
import kotlin.math.min

fun Bitmap.centerCrop(
    targetWidth: Int = 200,
    targetHeight: Int = 200,
    recycleSource: Boolean = true
): Bitmap {
    // A non-positive width falls back to the height, and both non-positive give 200. A
    // non-positive height copies the width, giving a square.
    val reqWidth = if (targetWidth > 0) targetWidth else if (targetHeight > 0) targetHeight else 200
    val reqHeight = if (targetHeight > 0) targetHeight else reqWidth
    // 1. 计算目标宽高比 例如 1:1 16:10
    // 2. 原始宽高比 与 目标对比
    val ratio = reqWidth * 1.0f / reqHeight
    val bmpRatio = width * 1.0f / height
    var newWidth: Int
    var newHeight: Int
    var scale: Float
    var dx = 0
    var dy = 0
    // With equal ratios nothing is cropped. A 100x100 source asked for 200x200 stays 100x100 at
    // scale 1.
    if (ratio == bmpRatio) { // 直接缩放
        newWidth = min(width, reqWidth)
        newHeight = min(height, reqHeight)
        scale = newWidth * 1.0f / width
    } else if (ratio > bmpRatio) {
        // crop 高 保持宽
        newWidth = min(width, reqWidth)
        newHeight = (newWidth / ratio).toInt()
        scale = newWidth * 1.0f / width
        newHeight = (scale * height).toInt() // scale 后的实际高 需要裁剪
        dy = (newHeight - (newWidth / ratio).toInt())
        dy = dy shr 1
        newHeight = (newWidth / ratio).toInt()
    } else {
        // crop 宽 保持高
        newHeight = min(height, reqHeight)
        newWidth = (newHeight * ratio).toInt()
        scale = newHeight * 1.0f / height
        newWidth = (scale * width).toInt() // scale 后的实际宽 需要裁剪
        dx = (newWidth - (newHeight * ratio).toInt())
        dx = dx shr 1
        newWidth = (newHeight * ratio).toInt()
    }
    val outImg =
        if (scale == 1.0f) {
            // At scale 1 the crop is a plain sub-rectangle copy, with no canvas involved.
            Bitmap.createBitmap(this, dx, dy, newWidth, newHeight)
        } else {
            Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                val matrix = Matrix().apply {
                    // preScale after postTranslate makes the scale apply first. The shift by dx/dy
                    // is therefore in output pixels.
                    postTranslate(-dx * 1.0f, -dy * 1.0f)
                    preScale(scale, scale)
                    mapRect(RectF(0.0f, 0.0f, newWidth.toFloat(), newHeight.toFloat()))
                }
                canvas.drawBitmap(this, matrix, null)
            }
        }
    WeLog.debug(
        "byCenterCrop",
        """
        byCenterCrop: --->  ratio:$ratio, bmpRatio:$bmpRatio, w:$reqWidth, h:$reqHeight, scale:$scale, outBitmap(w:${outImg.width}, h:${outImg.height})
        """.trimIndent()
    )
    // createBitmap 可能直接返回原图，此时不能回收
    if (recycleSource && outImg !== this) recycle()
    return outImg
}

fun Context.getPrimaryTextColor(defColor: Int): Int {
    // Reads the single attribute at index 0. A resolved colour of 0 is treated as unset and
    // replaced by defColor.
    val ta = obtainStyledAttributes(intArrayOf(AttrResources.couiColorPrimaryText))
    val color = ta.getColor(0, 0)
    ta.recycle()
    return if (color == 0) defColor else color
}

fun Uri.isNotEmpty(context: Context): Boolean {
    return this.isEmptyUri(context).not()
}

fun Uri.isInAppFilesDir(context: Context): Boolean {
    // If getExternalFilesDir returns null, the check becomes contains(""), which is true for every
    // Uri.
    return toString().contains(context.getExternalFilesDir("")?.path ?: "", false)
}

fun Uri.isNotInAppFilesDir(context: Context): Boolean {
    return isInAppFilesDir(context).not()
}

fun Uri.isEmptyUri(context: Context): Boolean {
    // Only Uri.EMPTY counts as empty; the context is not consulted.
    return this == Uri.EMPTY
}

fun Uri.toOriginalUri(): Uri {
    // Removes a single leading "small_" only; any other Uri parses back unchanged.
    return Uri.parse(toString().removePrefix("small_"))
}

fun Uri.toSmallUri(): Uri {
    return Uri.parse("small_$this")
}
