/*
 * prepare allocates a direct, native-order buffer of width x height x bits per pixel / 8 bytes.
 * upload hands that buffer to glTexImage2D as the texture's initial contents at level 0.
 */
package texture

import android.graphics.Bitmap
import android.opengl.GLES20
import pixelformat.PixelFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** An empty float texture of the given format, filled by rendering into it. */
class FloatTextureData(private val format: PixelFormat, private val width: Int, private val height: Int) : TextureData {
    private var buffer: FloatBuffer? = null

    override fun getType(): TextureData.TextureType = TextureData.TextureType.CUSTOM

    override fun isPrepared(): Boolean = buffer != null

    override fun prepare() {
        // A second prepare throws; dispose clears the buffer, after which prepare may run again.
        if (isPrepared()) throw RuntimeException("Already prepared")
        // For example, 256 x 256 at 128 bits per pixel gives 256 x 256 x 16 = 1,048,576 bytes.
        buffer = ByteBuffer.allocateDirect(width * height * format.getBitsPerPixel() / 8)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    override fun consumeBitmap(): Bitmap {
        throw RuntimeException("This TextureData implementation does not return a Bitmap")
    }

    override fun getWidth(): Int = width

    override fun getHeight(): Int = height

    override fun useMipMaps(): Boolean = false

    override fun isManaged(): Boolean = true

    override fun upload(target: Int) {
        GLES20.glTexImage2D(target, 0, format.getInternalFormat(), width, height, 0,
            format.getGlFormat(), format.getGlType(), buffer)
    }

    override fun dispose() {
        buffer = null
    }
}
