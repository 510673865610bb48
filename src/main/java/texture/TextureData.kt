package texture

import android.graphics.Bitmap
import lifecycle.Disposable
import pixelformat.PixelFormat

/** Determines how the texture data gets loaded.  */
interface TextureData : Disposable {

    /** How the texture data is provided.
     */
    enum class TextureType {
        /**
         * In the implementations here, BITMAP data is read with consumeBitmap() and upload()
         * throws. CUSTOM data is sent with upload() and consumeBitmap() throws.
         */
        BITMAP, CUSTOM
    }

    /** @return the [TextureType]
     */
    fun getType(): TextureType

    /**
     * Prepares the TextureData for a call to [.consumeBitmap] or
     * [.upload].
     */
    fun prepare()

    /**
     * The Bitmap of the TextureData implementation.
     */
    fun consumeBitmap(): Bitmap?

    /**
     * Uploads the data to a texture.
     */
    fun upload(target: Int)

    fun getWidth(): Int

    fun getHeight(): Int

    /**
     * @return whether to use mip maps
     */
    fun useMipMaps(): Boolean

    fun isManaged(): Boolean

    /** @return whether this implementation has prepared itself
     */
    fun isPrepared(): Boolean

    object Factory {
        /** Picks the texture data implementation matching the GL data type of [format]. */
        @JvmStatic
        fun create(format: PixelFormat, width: Int, height: Int): TextureData {
            // Unsigned bytes use a ByteBuffer, and float or half-float uses FloatTextureData. Any
            // other type gets EmptyTextureData at level 0 with no pixel data.
            val type = format.getGlType()
            // 5121 = GL_UNSIGNED_BYTE, 5126 = GL_FLOAT, 5131 = GL_HALF_FLOAT
            return if (type != 5121) {
                if (type != 5126 && type != 5131) EmptyTextureData(width, height, 0, format)
                else FloatTextureData(format, width, height)
            } else {
                ByteBufferTextureData(format, width, height)
            }
        }
    }

}
