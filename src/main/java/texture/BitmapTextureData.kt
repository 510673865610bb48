/*
 * Wraps a Bitmap that is already loaded as BITMAP-type texture data, prepared from the start. The
 * consumer takes the bitmap through consumeBitmap and uploads it itself, so both prepare and
 * upload throw. consumeBitmap hands back the same Bitmap on every call. isManaged reports the
 * constructor flag, and dispose leaves the bitmap alone.
 */
package texture

import android.graphics.Bitmap

/** Used to load an already loaded [Bitmap] into a texture.  */
class BitmapTextureData(
    private val mBitmap: Bitmap,
    private val mipMaps: Boolean,
    private val managed: Boolean
) : TextureData {

    override fun getType(): TextureData.TextureType {
        return TextureData.TextureType.BITMAP
    }

    override fun isPrepared(): Boolean {
        return true
    }

    override fun prepare() {
        // It is always prepared, so any call to prepare is treated as a caller error.
        throw RuntimeException("prepare() must not be called on a BitmapTextureData instance as it is already prepared.")
    }

    override fun consumeBitmap(): Bitmap {
        return mBitmap
    }

    override fun getWidth(): Int {
        return mBitmap.width
    }

    override fun getHeight(): Int {
        return mBitmap.height
    }

    override fun useMipMaps(): Boolean {
        return mipMaps
    }

    /**
     * @return whether the caller of [.consumeBitmap] must dispose the Bitmap.
     */
    override fun isManaged(): Boolean {
        return managed
    }

    override fun upload(target: Int) {
        throw RuntimeException("This TextureData implementation does not upload data itself")
    }

    override fun dispose() {
    }
}
