/*
 * Stores the object type of the bound framebuffer's color attachment 0, such as GL_TEXTURE or
 * GL_RENDERBUFFER, into sink[0].
 */
package app.gl.core

import android.opengl.GLES20

internal object AttachmentTypeQuery : (IntArray) -> Unit {
	fun queryAttachmentType(sink:IntArray):Unit {
		GLES20.glGetFramebufferAttachmentParameteriv(
			GLES20.GL_FRAMEBUFFER
			, GLES20.GL_COLOR_ATTACHMENT0
			, GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE
			, sink
			, 0
		)
	}

	override operator fun invoke(sink:IntArray) = this.queryAttachmentType(sink)
}
