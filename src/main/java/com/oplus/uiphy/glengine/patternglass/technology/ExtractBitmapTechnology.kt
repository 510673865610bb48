/*
 * Turns a render target's contents into a Bitmap by reading back its pixels; it needs no init,
 * shader or state of its own.
 */
package com.oplus.uiphy.glengine.patternglass.technology

import android.graphics.Bitmap
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RenderTechnology
import app.gl.core.RenderTarget

internal class ExtractBitmapTechnology : RenderTechnology<RenderTarget, Bitmap> {

    override val name: String = "ExtractBitmap"

    override fun process(input: RenderTarget): Bitmap {
        return input.readPixels()
    }

    private companion object
}
