/*
 * Generates one texture name and writes it into sink[0], offset zero.
 */
package app.gl.core

import android.opengl.GLES20

internal object GenTexturesAction : (IntArray) -> Unit {
	fun genTextures(sink:IntArray):Unit = GLES20.glGenTextures(1, sink, 0)
	override fun invoke(sink:IntArray) = this.genTextures(sink)
}
