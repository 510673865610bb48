/*
 * Supplies a direct byte buffer sized for a width × height image in a given pixel format and
 * uploads it as a single-level GL texture. prepare must run exactly once to allocate the buffer
 * before upload sends it. dispose drops the buffer reference so the memory can be reclaimed. No
 * Bitmap path exists, so consumeBitmap and isManaged throw.
 */
package texture

import android.graphics.Bitmap
import android.opengl.GLES20
import pixelformat.PixelFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteBufferTextureData(private val format: PixelFormat, private val width: Int, private val height: Int) : TextureData {
    private var buffer: ByteBuffer? = null
    private var prepared = false

    override fun getType(): TextureData.TextureType {
        return TextureData.TextureType.CUSTOM
    }

    override fun isPrepared(): Boolean {
        return prepared
    }

    override fun prepare() {
        if (isPrepared()) throw RuntimeException("Already prepared")
        // Size in bytes is width × height × bits per pixel / 8, e.g. 256 × 256 at 32 bpp gives
        // 262144. A direct buffer starts zero-filled.
        buffer = ByteBuffer.allocateDirect(width * height * format.getBitsPerPixel() / 8)
        buffer?.order(ByteOrder.nativeOrder())
        prepared = true

        // deallocate java
        System.gc()
    }

    override fun consumeBitmap(): Bitmap {
        throw RuntimeException("This TextureData implementation does not return a Bitmap")
    }

    override fun getWidth(): Int {
        return width
    }

    override fun getHeight(): Int {
        return height
    }

    override fun useMipMaps(): Boolean {
        return false
    }

    override fun isManaged(): Boolean {
        throw RuntimeException("This TextureData implementation does not return a Bitmap")
    }

    override fun upload(target: Int) {
        // 33084 = GL_TEXTURE_BASE_LEVEL, 33085 = GL_TEXTURE_MAX_LEVEL
        GLES20.glTexParameteri(target, 33084, 0)
        GLES20.glTexParameteri(target, 33085, 0)
        // If prepare has not run, buffer is null, and glTexImage2D then allocates storage without
        // uploading any pixels.
        GLES20.glTexImage2D(target, /*level*/0, format.getInternalFormat(), getWidth(), getHeight(), /*border*/ 0, format.getGlFormat(), format.getGlType(), buffer)
    }

    override fun dispose() {
        // clear only resets position and limit. The memory is freed once the buffer is no longer
        // referenced.
        buffer?.clear()
        buffer = null

        // deallocate java
        System.gc()
    }
}
