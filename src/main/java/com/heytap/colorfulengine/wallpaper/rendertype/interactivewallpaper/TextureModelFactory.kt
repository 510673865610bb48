/*
 * Supplies a new TextureModel on each call, used as a lazy property initializer.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.TextureModel

internal object TextureModelFactory : Function0<TextureModel> {
    override fun invoke() = TextureModel()
}
