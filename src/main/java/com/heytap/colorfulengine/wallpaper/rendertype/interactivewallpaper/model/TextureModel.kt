/*
 * Caches textures by file path so that each path is decoded only once. dispose releases every
 * cached texture and empties the map, so a later getTexture decodes the file again.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.common.LogUtils
import render.Texture2
import lifecycle.Disposable
import texture.BitmapTextureData

class TextureModel : Disposable {
    private val TAG = "TextureModel"

    private val textureMap = HashMap<String, Texture2>()

    private fun createTexture(srcPath: String): Texture2 {
        // If decoding fails, a 1x1 ARGB bitmap is used so the caller still gets a texture. That
        // placeholder is cached under the path and is not retried until dispose.
        val bitmap = BitmapFactory.decodeFile(srcPath) ?: run {
            LogUtils.error(TAG, "create texture failed, path: $srcPath")
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        val bitmapTextureData = BitmapTextureData(bitmap, mipMaps = false, managed = true)
        return Texture2(bitmapTextureData)
    }

    /**
     * Get a texture by the indexed value.
     */
    fun getTexture(srcPath: String): Texture2 {
        return if (textureMap[srcPath] != null) {
            textureMap[srcPath]!!
        } else {
            val texture2 = createTexture(srcPath)
            textureMap[srcPath] =  texture2
            texture2
        }
    }

    override fun dispose() {
        LogUtils.debug(TAG, "dispose everything...")
        // Each cached texture is released before the map is cleared, so the map never holds
        // disposed textures.
        textureMap.values.forEach {
            it.dispose()
        }
        textureMap.clear()
    }
}
