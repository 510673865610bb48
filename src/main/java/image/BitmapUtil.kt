/*
 * Reads image file headers with BitmapFactory without decoding pixels, either to test the colour
 * space or to return the bounds-only options; both methods catch exceptions, log them and fall
 * back to false or null.
 */
package image

import app.common.LogUtils

object BitmapUtil {

    /**
     * 检测图片是否为 Display-P3 色彩空间
     * 使用 Options.inJustDecodeBounds=true，仅解析头信息，开销小
     */
    @JvmStatic
    fun isDisplayP3Image(path: String): Boolean {
        if (path.isEmpty()) return false

        var result = false
        var bitmap: android.graphics.Bitmap? = null
        try {
            val option = android.graphics.BitmapFactory.Options()
            option.inJustDecodeBounds = true
            bitmap = android.graphics.BitmapFactory.decodeFile(path, option)

            // outColorSpace is filled from the header during a bounds-only decode; any other
            // colour space, or null when it could not be read, gives false.
            if (option.outColorSpace == android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.DISPLAY_P3)) {
                result = true
            }
        } catch (e: Exception) {
            LogUtils.errorWithCause("BitmapUtil", "checkP3ColorSpace Exception", e)
        } finally {
            bitmap?.recycle()
        }

        return result
    }

    /**
     * 从图片路径提取图片尺寸（使用 inJustDecodeBounds 优化）
     * @param imagePath 图片文件路径
     * @return 返回 BitmapFactory.Options 对象，包含 outWidth 和 outHeight，失败时返回 null
     */
    @JvmStatic
    fun decodeImageBounds(imagePath: String): android.graphics.BitmapFactory.Options? {
        if (imagePath.isEmpty()) return null

        var bitmap: android.graphics.Bitmap? = null
        var options: android.graphics.BitmapFactory.Options? = null
        try {
            options = android.graphics.BitmapFactory.Options()
            options.inJustDecodeBounds = true
            bitmap = android.graphics.BitmapFactory.decodeFile(imagePath, options)
        } catch (e: Exception) {
            LogUtils.error("BitmapUtil", "Failed to get bitmap dimensions: ${e.message}")
            // Only a thrown exception yields null; a file BitmapFactory cannot read still returns
            // the options, so callers should check outWidth and outHeight.
            options = null
        } finally {
            bitmap?.recycle()
        }

        return options
    }
}
