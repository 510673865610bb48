/*
 * Uploads bitmaps into OpenGL ES textures and deletes textures, so it must run on a thread with a
 * current GL context. upload creates a texture name when given 0, or else writes into the given
 * one, then applies the filters and wrap modes from TextureUsage. It writes pixels either through
 * a heap buffer or through GLUtils, depending on uploadMode. When an upload fails, it deletes the
 * texture before rethrowing.
 */
package app.gl.core

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import java.nio.ByteBuffer

class TextureUploader {



    /**
     * Enum values of upload mode
     *
     * NORMAL: Use GLES20.glTexImage2D method
     * DIRECT: Use GLUtils.texImage2D method
     */
    enum class UploadMode {
        /**
         * NORMAL copies the pixels into a Java buffer first, while DIRECT hands the Bitmap
         * straight to GLUtils.
         */
        NORMAL, DIRECT
    }

    /**
     * upload reads every field, and it accepts only GL_TEXTURE_2D as target.
     */
    data class TextureUsage(
        val target:Int,
        val mipmapLevel:Int,
        val border:Int,
        val magFilter:Int,
        val minFilter:Int,
        val wrapR:Int,
        val wrapS:Int,
        val wrapT:Int

    )

    /**
     * setter and getter of upload mode
     */
    var uploadMode = UploadMode.NORMAL


    private fun texImage2D(bitmap: Bitmap, target: Int, level: Int, border: Int) {

        // The buffer holds exactly bitmap.byteCount bytes, so every pixel row fits. A bitmap with
        // a null config throws at the !! calls below.
        val byteBuffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(byteBuffer)
        // copyPixelsToBuffer leaves the position at the end, and without the rewind GL would read
        // from there.
        byteBuffer.rewind()
        val internalFormat =
            bitmap.config!!.glInternalFormat
        val width = bitmap.width
        val height = bitmap.height
        val format =
            bitmap.config!!.glFormat
        val type =
            bitmap.config!!.glType
        GLES20.glTexImage2D(
            target,
            level,
            internalFormat,
            width,
            height,
            border,
            format,
            type,
            byteBuffer
        )
    }

    private fun texImage2DGLUtils(bitmap: Bitmap, target: Int, level: Int, border: Int) {
        GLUtils.texImage2D(target, level, bitmap, border)
    }

    /**
     * Writes the whole bitmap at offset 0,0, so the existing texture image must be at least the
     * bitmap's size, or GL rejects the call.
     */
    private fun texSubImage2D(bitmap: Bitmap, target: Int, level: Int) {
        val byteBuffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(byteBuffer)
        byteBuffer.rewind()
        val width = bitmap.width
        val height = bitmap.height
        val format =
            bitmap.config!!.glFormat
        val type =
            bitmap.config!!.glType
        GLES20.glTexSubImage2D(target, level, 0, 0, width, height, format, type, byteBuffer)
    }

    private fun texSubImage2DGLUtils(bitmap: Bitmap, target: Int, level: Int) {
        GLUtils.texSubImage2D(target, level, 0, 0, bitmap)
    }



    /**
     * delete an opengl texture
     *
     * @param textureId The input texture id to be delete.
     */
    fun deleteTexture(textureId: Int) {
        // glIsTexture is false for 0 and for names that were never bound, so those ids throw here
        // instead of being passed on.
        if (!GLES20.glIsTexture(textureId)) {
            throw IllegalArgumentException("input argument must be a texture handle")
        }
        GLES20.glDeleteTextures(1, ThreadLocalIntArray.acquire(textureId), 0)
    }

    /**
     * Upload specific bitmap into android opengl
     *
     * @param textureId If not a new texture, use texSubImage to upload the bitmap, otherwise use texImage2D;
     * @param bitmap    The bitmap which to be uploaded;
     * @return OpenGL texture id
     */
    fun upload(textureId: Int, bitmap: Bitmap, textureUsage: TextureUsage):Int {
        if (bitmap.isRecycled) {
            throw IllegalArgumentException("the uploading bitmap shouldn't be a recycled bitmap")
        }
        // Mipmaps are built only for the four mipmap minification filters. For example, GL_LINEAR
        // gives false, while GL_LINEAR_MIPMAP_LINEAR gives true.
        val doGenerateMipmap = when (textureUsage.minFilter) {
            GLES20.GL_NEAREST_MIPMAP_NEAREST,
            GLES20.GL_NEAREST_MIPMAP_LINEAR,
            GLES20.GL_LINEAR_MIPMAP_NEAREST,
            GLES20.GL_LINEAR_MIPMAP_LINEAR -> true
            else -> false
        }
        // Any nonzero id counts as an existing texture and takes the sub-image path, while 0
        // generates a fresh name.
        val doUpdate = textureId != 0
        val updateTextureId =
            if (doUpdate) textureId else ThreadLocalIntArray.withIntArray(action = { sink: IntArray ->
                GLES20.glGenTextures(1, sink, 0)
            })
        // The texture must be bound first, because the glTexParameteri calls below act on the
        // currently bound texture.
        GLES20.glBindTexture(textureUsage.target, updateTextureId)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            textureUsage.minFilter
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            textureUsage.magFilter
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_R,
            textureUsage.wrapR
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            textureUsage.wrapS
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            textureUsage.wrapT
        )
        if (textureUsage.target == GLES20.GL_TEXTURE_2D) {
            // Both the pixel upload and mipmap generation run inside runCatching, so a failure in
            // either reaches the cleanup below.
            val error = runCatching {
                when (uploadMode) {
                    // An update keeps the existing storage and overwrites it, while a new texture
                    // allocates its storage with texImage2D, including border.
                    UploadMode.NORMAL -> if (doUpdate) {
                        texSubImage2D(bitmap, textureUsage.target, textureUsage.mipmapLevel)
                    } else {
                        texImage2D(bitmap, textureUsage.target, textureUsage.mipmapLevel, textureUsage.border)
                    }
                    UploadMode.DIRECT -> if (doUpdate) {
                        texSubImage2DGLUtils(bitmap, textureUsage.target, textureUsage.mipmapLevel)
                    } else {
                        texImage2DGLUtils(bitmap, textureUsage.target, textureUsage.mipmapLevel, textureUsage.border)
                    }
                }
                // Mipmaps are generated after the level is written, so they derive from the new
                // pixels.
                if (doGenerateMipmap) {
                    GLES20.glGenerateMipmap(textureUsage.target)
                }
            }.exceptionOrNull()
            // On failure the texture is unbound and deleted, even when it was the caller's
            // existing id, and then the original error is rethrown.
            if (error != null) {
                GLES20.glBindTexture(textureUsage.target, 0)
                GLES20.glDeleteTextures(
                    1,
                    ThreadLocalIntArray.acquire(updateTextureId),
                    0
                )
                throw error
            }
        } else {
            GLES20.glBindTexture(textureUsage.target, 0)
            // Only a newly generated name is deleted here, so a caller-supplied texture survives
            // an unsupported target.
            if (!doUpdate) {
                GLES20.glDeleteTextures(
                    1,
                    ThreadLocalIntArray.acquire(updateTextureId),
                    0
                )
            }
            throw IllegalArgumentException("texture target #${textureUsage.target} isn't support")
        }
        // Unbinding means that later GL calls cannot change this texture by accident. The returned
        // id equals the input when updating.
        GLES20.glBindTexture(textureUsage.target, 0)
        return updateTextureId
    }
}
