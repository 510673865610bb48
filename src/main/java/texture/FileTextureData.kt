/*
 * Loads texture data from the asset named by fileName. prepare picks a path by extension: .pkm
 * files become an ETC1 compressed texture through ETC1Util, read through isEtc1 and
 * getEtc1Texture, and any other file is decoded to a Bitmap through FileUtil.loadBitmap. The
 * Bitmap is handed over once by consumeBitmap, which clears prepared, so getting another one needs
 * another prepare and a fresh load. Width and height come from whichever was loaded.
 */
package texture

import android.graphics.Bitmap
import android.opengl.ETC1Util
import effects.EffectsLogger
import effects.FileUtil

class FileTextureData : TextureData {
    private lateinit var fileName: String

    private var width = 0
    private var height = 0

    private var prepared = false

    private var etc1Texture: ETC1Util.ETC1Texture? = null
    private var bitmap: Bitmap? = null

    /** Whether this [TextureData] comes with mipmap data. */
    private var mipMaps = false

    /**
     * Reports true, so whoever calls consumeBitmap takes over disposing the Bitmap.
     */
    override fun isManaged(): Boolean {
        return true
    }

    override fun getType(): TextureData.TextureType {
        return TextureData.TextureType.BITMAP
    }

    override fun isPrepared(): Boolean {
        return prepared
    }

    override fun prepare() {
        if (prepared) throw RuntimeException("Already prepared")
        EffectsLogger.debug("FileTextureData", "prepare: fileName = $fileName")

        // The match is case-sensitive, so a name ending in ".PKM" goes down the Bitmap path.
        etc1 = fileName.endsWith(".pkm")
        if (etc1) {
            // use closes the asset stream after ETC1Util has read the texture, whether or not
            // reading succeeds.
            val etc1TextureLocal = FileUtil.openAssetSafe(fileName).use { ETC1Util.createTexture(it) }
            // On a null result, width and height stay 0, and prepared is still set to true below.
            if (etc1TextureLocal == null) {
                EffectsLogger.debug("FileTextureData", "prepare: can't create etc.")
            } else {
                etc1Texture = etc1TextureLocal
                width = etc1TextureLocal.width
                height = etc1TextureLocal.height
            }
        } else {
            // A new file load only happens when no bitmap is currently held.
            if (bitmap == null) {
                bitmap = FileUtil.loadBitmap(fileName)
                width = bitmap!!.width
                height = bitmap!!.height
            }
        }
        prepared = true
    }

    override fun consumeBitmap(): Bitmap {
        if (!prepared) throw RuntimeException("Call prepare() before calling getBitmap()")
        // Clearing prepared forces a new prepare, and so a new load, before the next consume.
        prepared = false
        val returnBitmap = bitmap
        bitmap = null
        // For .pkm files no Bitmap was loaded, so this non-null assertion throws a
        // NullPointerException.
        return returnBitmap!!
    }

    override fun upload(target: Int) {
        throw RuntimeException("This TextureData implementation does not upload data itself")
    }

    override fun dispose() {
    }

    /**
     * Set by each prepare from the file extension; false before the first prepare.
     */
    private var etc1 = false

    fun isEtc1(): Boolean {
        return etc1
    }

    fun getEtc1Texture(): ETC1Util.ETC1Texture? {
        return etc1Texture
    }

    override fun getWidth(): Int {
        return width
    }

    override fun getHeight(): Int {
        return height
    }

    /**
     * mipMaps is only ever initialised to false here, so this returns false.
     */
    override fun useMipMaps(): Boolean {
        return mipMaps
    }

    companion object
}
