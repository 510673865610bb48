/*
 * Stores the name of the bound framebuffer's color attachment 0 into sink[0], issuing the same GL
 * query as AttachmentNameQuery.
 */
package app.gl.core

import android.opengl.GLES20

internal object TextureNameQuery : (IntArray) -> Unit {
	fun queryTextureAttachmentName(sink:IntArray):Unit {
		GLES20.glGetFramebufferAttachmentParameteriv(
			GLES20.GL_FRAMEBUFFER
			, GLES20.GL_COLOR_ATTACHMENT0
			, GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME
			, sink
			, 0
		)
	}

	override operator fun invoke(sink:IntArray) = this.queryTextureAttachmentName(sink)
}
