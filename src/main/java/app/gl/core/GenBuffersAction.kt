/*
 * Generates one GL buffer name and writes it into sink[0].
 */
package app.gl.core

import android.opengl.GLES20

internal object GenBuffersAction:(IntArray)->Unit {
	fun genBuffers(sink:IntArray):Unit = GLES20.glGenBuffers(1, sink, 0)
	override fun invoke(sink:IntArray):Unit {
		genBuffers(sink)
	}
}
