/*
 * Creates GL texture storage with no pixel data. upload passes null to glTexImage2D, so GL
 * reserves width × height at the given mip level and format and leaves the contents undefined.
 * prepare only flips a flag and throws on a second call. The secondary constructor takes the
 * internal format, format and type enums from a PixelFormat. It never provides a Bitmap, so
 * consumeBitmap and isManaged throw.
 */
package texture

import android.graphics.Bitmap
import android.opengl.GLES20
import pixelformat.PixelFormat

class EmptyTextureData @JvmOverloads constructor(private val width: Int, private val height: Int, private val level: Int, // used for glTexImage2D
                                                 private val internalFormat: Int,  private val format: Int, private val type: Int // used for glTexImage2D
) : TextureData {

    private var prepared = false

    /**
     * Convenience form that reads all three GL enums from the PixelFormat.
     */
    constructor(width: Int, height: Int, level: Int,
                format: PixelFormat) : this(width, height, level, format.getInternalFormat(),
                    format.getGlFormat(), format.getGlType())

    override fun getType(): TextureData.TextureType {
        return TextureData.TextureType.CUSTOM
    }

    override fun isPrepared(): Boolean {
        return prepared
    }

    override fun prepare() {
        if (isPrepared()) throw RuntimeException("Already prepared")
        // Nothing to load; the flag only makes a second prepare fail.
        prepared = true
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
        // The null pixel pointer is what makes this allocate-only. The level argument lets one mip
        // level be sized on its own.
        GLES20.glTexImage2D(target, level, internalFormat, getWidth(), getHeight(), 0, format, type, null)
    }

    override fun dispose() {
    }
}
