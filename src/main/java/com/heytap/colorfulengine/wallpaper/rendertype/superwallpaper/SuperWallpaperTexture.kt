/*
 * Uploads a Bitmap into a GL texture of the chosen target, 2D by default, and records the texture
 * id, size and aspect ratio. loadTextureByBitmap checks the bitmap, sets width, height and
 * textureRatio, then calls createTextureId. createTextureId generates, configures, uploads and
 * unbinds the texture. delete frees it and zeroes the id. All of these GL calls need a GL context
 * that is current on the calling thread.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import app.common.GlUtil
import app.common.LogUtils
import javax.microedition.khronos.opengles.GL10

data class SuperWallpaperTexture(
    var textureType: Int = GLES20.GL_TEXTURE_2D // default texture 2d type
) {
    var textureId: Int = 0
    var width: Int = 0
    var height: Int = 0
    /**
     * Set to width divided by height, so a 1080x2400 bitmap gives 0.45.
     */
    var textureRatio: Float = 1.0f //纹理的宽高比

    companion object {
        const val TAG = "SuperWallpaperTexture"
    }

    fun loadTextureByBitmap(bitmap: Bitmap?) {
        // A recycled bitmap returns early, before width, height or textureId are touched, so the
        // values from any earlier load stay in place.
        if (bitmap != null && bitmap.isRecycled) {
            LogUtils.debug(TAG, "bitmap is recycled!")
            return
        }
        width = bitmap?.width ?: 0
        height = bitmap?.height ?: 0
        // A null bitmap yields 0 for both sizes, so null and empty bitmaps both throw here before
        // any GL call. This also keeps the ratio below from dividing by 0.
        if (width == 0 || height == 0) {
            throw ArithmeticException("Load Bitmap Failed.")
        }
        LogUtils.debug(TAG, "loadTextureByBitmap width: $width, height: $height")
        textureRatio = width.toFloat() / height
        textureId = createTextureId(bitmap, textureType)
    }

    /**
     * Returns 0 for a null bitmap; otherwise returns the new texture name, which is left unbound.
     */
    private fun createTextureId(bitmap: Bitmap?, textureType: Int): Int {
        if (bitmap == null) return 0
        val textureIds = IntArray(1)
        GLES20.glGenTextures(1, textureIds, 0)
        GlUtil.checkGlError("glGenTextures: ${textureIds[0]}")
        GLES20.glBindTexture(textureType, textureIds[0])
        // The external OES target gets the float form of the filter parameters and every other
        // target gets the integer form. Both paths set linear minification and magnification.
        if (textureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            GLES20.glTexParameterf(
                textureType,
                GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR.toFloat()
            )
            GLES20.glTexParameterf(
                textureType,
                GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR.toFloat()
            )
        } else {
            GLES20.glTexParameteri(
                textureType,
                GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR
            )
            GLES20.glTexParameteri(
                textureType,
                GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR
            )
        }
        // Clamping on both axes makes coordinates outside 0 to 1 sample the edge texel instead of
        // wrapping.
        GLES20.glTexParameteri(
            textureType,
            GL10.GL_TEXTURE_WRAP_S,
            GL10.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            textureType,
            GL10.GL_TEXTURE_WRAP_T,
            GL10.GL_CLAMP_TO_EDGE
        )
        // Uploads the bitmap at mip level 0 with border 0, letting GLUtils take the format and
        // type from the bitmap itself.
        GLUtils.texImage2D(textureType, 0, bitmap, 0)
        // Binding 0 afterwards keeps later texture parameter calls on this target from changing
        // this texture.
        GLES20.glBindTexture(textureType, 0)
        GlUtil.checkGlError("glUnBindTexture: ${textureIds[0]}")
        return textureIds[0]
    }

    fun delete() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            textureId = 0
        }
    }

    /**
     * Compares id, width, height and target; textureRatio is left out, and loadTextureByBitmap
     * only sets it from width and height.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SuperWallpaperTexture

        if (textureId != other.textureId) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (textureType != other.textureType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = textureId
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + textureType
        return result
    }

}
