/*
 * Generates one framebuffer name into sink[0]; needs a current GL context on this thread.
 */
package app.gl.core

import android.opengl.GLES20

internal object GenFramebuffersAction : (IntArray) -> Unit {
	fun genFramebuffers(sink:IntArray):Unit = GLES20.glGenFramebuffers(1, sink, 0)

	override operator fun invoke(sink:IntArray) {
		this.genFramebuffers(sink)
	}
}
