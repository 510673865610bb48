/*
 * Declares an offscreen target of type "fbo", sized by Parameters, that takes bitmap uploads into
 * its texture and returns its pixels as a Bitmap.
 */
package app.gl.core

import android.graphics.Bitmap

interface RenderTarget:GlObject {

    fun allocate()

    fun release()

    fun upload(bitmap: Bitmap)

    fun readPixels():Bitmap

    val parameters:Parameters

    val textureId:Int

    override val type: String get() = "fbo"

    data class Parameters(
        val width:Int,
        val height:Int,
        val pixelConfig:Bitmap.Config
    )
}
