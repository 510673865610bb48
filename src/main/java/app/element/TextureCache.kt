/*
 * Keeps one texture per source path and counts how many callers hold it, so repeated requests
 * share a single GL object. The four getters share one pattern: a cached path gets its count
 * raised and the existing texture back, while a new path creates the texture, stores it and starts
 * its count at 1. releaseTexture lowers the count and disposes the texture on the last release,
 * and dispose frees everything at once. Every method locks on the textures map, which also guards
 * textureCounts.
 */
package app.element

import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import effects.EffectsLogger
import effects.FileUtil
import errors.TextureException
import render.Texture2
import lifecycle.Disposable
import texture.BitmapTextureData

class TextureCache : Disposable {
    private val textures: HashMap<String, Texture2> = HashMap()

    // how many callers currently hold each texture
    private val textureCounts: HashMap<String, Int> = HashMap()

    companion object {
        private const val TAG = "TextureModel"
    }

    /**
     * If FileUtil.loadBitmap returns null, this throws TextureException, so the calling getter
     * stores nothing and no count is started.
     */
    private fun decodeAsset(srcPath: String, flipY: Boolean): Texture2 = FileUtil.loadBitmap(srcPath, flipY)?.let {
        Texture2(BitmapTextureData(it, true, true))
    } ?: throw TextureException("decode assets file: $srcPath failed")

    /**
     * pm sets inPremultiplied on the decode. BitmapFactory.decodeFile returns null for a file it
     * cannot read or decode, and that case throws.
     */
    private fun decodeFile(srcPath: String, pm: Boolean): Texture2 {
        val options = BitmapFactory.Options()
        options.inPremultiplied = pm
        return BitmapFactory.decodeFile(srcPath, options)?.let {
            Texture2(BitmapTextureData(it, false, true))
        } ?: throw TextureException("decode file: $srcPath failed")
    }

    /**
     * The cache key is only the path, shared across all getters, so a path already cached returns
     * the existing texture whatever its target. The new OES texture is created with null data.
     */
    fun getExternalTexture(srcPath: String): Texture2 = synchronized(textures) {
        var texture: Texture2
        if (textures.containsKey(srcPath)) {
            textureCounts[srcPath] = textureCounts[srcPath]!! + 1
            texture = textures[srcPath]!!
        } else {
            texture = Texture2(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, null)
            textures[srcPath] = texture
            textureCounts[srcPath] = 1
            EffectsLogger.debug(TAG, "create texture ${texture.getHandle()} ${EffectsLogger.getGlError()}")
        }
        texture
    }

    fun getTexture2D(srcPath: String): Texture2 = synchronized(textures) {
        var texture: Texture2
        if (textures.containsKey(srcPath)) {
            textureCounts[srcPath] = textureCounts[srcPath]!! + 1
            texture = textures[srcPath]!!
        } else {
            texture = Texture2(GLES20.GL_TEXTURE_2D, null)
            textures[srcPath] = texture
            textureCounts[srcPath] = 1
            EffectsLogger.debug(TAG, "create texture ${texture.getHandle()} ${EffectsLogger.getGlError()}")
        }
        texture
    }

    /**
     * flipY only matters on the first load of a path. Later hits return the cached texture
     * unchanged.
     */
    fun getAssetTexture(srcPath: String, flipY: Boolean = true): Texture2 = synchronized(textures) {
        var texture: Texture2
        if (textures.containsKey(srcPath)) {
            textureCounts[srcPath] = textureCounts[srcPath]!! + 1
            texture = textures[srcPath]!!
        } else {
            texture = decodeAsset(srcPath, flipY)
            textures[srcPath] = texture
            textureCounts[srcPath] = 1
            EffectsLogger.debug(TAG, "create texture ${texture.getHandle()} ${EffectsLogger.getGlError()}")
        }
        texture
    }

    fun getFileTexture(srcPath: String, pm: Boolean = true): Texture2 = synchronized(textures) {
        var texture: Texture2
        if (textures.containsKey(srcPath)) {
            textureCounts[srcPath] = textureCounts[srcPath]!! + 1
            texture = textures[srcPath]!!
        } else {
            texture = decodeFile(srcPath, pm)
            textures[srcPath] = texture
            textureCounts[srcPath] = 1
            EffectsLogger.debug(TAG, "create texture ${texture.getHandle()} ${EffectsLogger.getGlError()}")
        }
        texture
    }

    /**
     * Unknown paths are ignored. For example, count 2 becomes 1 and the texture stays, while count
     * 1 disposes it and removes it from the map, so the next getter call creates it again.
     */
    fun releaseTexture(srcPath: String) = synchronized(textures) {
        if (textures.containsKey(srcPath)) {
            if (textureCounts[srcPath]!! > 1) {
                textureCounts[srcPath] = textureCounts[srcPath]!! - 1
            } else if (textureCounts[srcPath]!! == 1) {
                textureCounts[srcPath] = 0
                val handle = textures[srcPath]?.getHandle()
                textures[srcPath]!!.dispose()
                EffectsLogger.debug(TAG, "release texture $handle ${EffectsLogger.getGlError()}")
                textures.remove(srcPath)
            }
        }
    }

    /** Frees every texture still held, whatever its count. */
    override fun dispose() = synchronized(textures) {
        // Clearing the counts as well means holders' later releaseTexture calls find no entry and
        // do nothing.
        for (texture in textures.values) texture.dispose()
        textures.clear()
        textureCounts.clear()
    }
}
