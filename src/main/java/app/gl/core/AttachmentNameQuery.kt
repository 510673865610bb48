/*
 * Stores the name of the object attached at color attachment 0 of the currently bound framebuffer
 * into sink[0].
 */
package app.gl.core

import android.opengl.GLES20

internal object AttachmentNameQuery : (IntArray) -> Unit {
	fun queryAttachmentName(sink:IntArray):Unit {
		// Bind the target framebuffer first; sink needs at least one slot.
		GLES20.glGetFramebufferAttachmentParameteriv(
			GLES20.GL_FRAMEBUFFER
			, GLES20.GL_COLOR_ATTACHMENT0
			, GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME
			, sink
			, 0
		)
	}

	override operator fun invoke(sink:IntArray):Unit {
		this.queryAttachmentName(sink)
	}
}
