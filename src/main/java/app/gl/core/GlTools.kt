package app.gl.core

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLU
import android.opengl.GLUtils
import support.Logger2

/**
 * Every method issues GLES calls directly, so each must run on a thread with a current GL context.
 * The framebuffer, buffer and texture bindings they touch are left at 0.
 */
class GlTools {
	companion object

	fun readPixels(renderTarget:Int
		, width:Int
		, height:Int
		, pixelConfig:Bitmap.Config):Bitmap
	{
		return readPixelsToBitmap(renderTarget, width, height, pixelConfig)
	}

	private fun readPixelsToBitmap(renderTarget:Int
		, width:Int
		, height:Int
		, config:Bitmap.Config):Bitmap
	{
		Logger2.debug("GLTools") { "[pboImpl] renderTarget=$renderTarget, size=($width, $height), pixelConfig=$config" }
		GLES20.glFinish()
		// 0, or a name never bound as a framebuffer, fails this check, so the default framebuffer
		// cannot be read here.
		if (!GLES20.glIsFramebuffer(renderTarget)) {
			throw IllegalArgumentException("Arguments 'renderTarget' must be a Framebuffer/RenderTarget handle")
		}
		val scratchViewportDims = IntArray(4)

		// save previous viewport
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, scratchViewportDims, 0)
		// Size of the tightly packed image, e.g. 100x50 at 4 bytes per pixel is 20000 bytes. The
		// product is an Int, so it wraps for very large images.
		val pboSize: Int = width * height * config.bytesPerPixel
		val iat = ThreadLocalIntArray
		val pboName = iat.withIntArray(action = GenBuffersAction)
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget)
		GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboName)
		// Null data only reserves storage. GL_STATIC_READ hints that the CPU reads it back.
		GLES20.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, pboSize, null, GLES30.GL_STATIC_READ)
		GLES20.glViewport(0, 0, width, height)
		// With a pixel pack buffer bound, the last argument is a byte offset into that buffer, not
		// client memory, so the pixels land in the PBO.
		GLES30.glReadPixels(0, 0, width, height, config.glFormat, config.glType, 0)
		val outputBitmap = Bitmap.createBitmap(width, height, config)
		// The mapping covers the same pboSize bytes the read wrote into the buffer.
		val mappedBuffer = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pboSize, GLES30.GL_MAP_READ_BIT)
		// The bitmap has the same size and config as the read, so its pixel bytes line up with the
		// mapped range.
		outputBitmap.copyPixelsFromBuffer(mappedBuffer)
		GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER)
		// restore previous viewport
		GLES20.glViewport(scratchViewportDims[0], scratchViewportDims[1], scratchViewportDims[2], scratchViewportDims[3])
		// Resets to 0 rather than to whatever framebuffer was bound before the call.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
		GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
		// Each call creates and deletes its own pack buffer, so none is kept between reads.
		GLES20.glDeleteBuffers(1, iat.acquire(pboName), 0)
		return outputBitmap
	}


	/**
	 * renderTexture and renderBuffer stay 0 when that kind of attachment is not used.
	 * createTargetHandles fills only frameBuffer and renderTexture.
	 */
	data class TargetHandles(
		val frameBuffer:Int,
		val renderTexture:Int=0,
		val renderBuffer:Int=0)



	/**
	 * Basic method to create a new FrameBufferObject with a Texture as the attachment.
	 *
	 * @param pixelWidth  The width of the texture attachment
	 * @param pixelHeight The height of the texture attachment
	 * @param pixelConfig The pixel config of the texture attachment
	 * @return The TargetHandles, a struct that holds the handles to the new FrameBuffer object and the attached texture.
	 */
	fun createTargetHandles(pixelWidth:Int, pixelHeight:Int, pixelConfig:Bitmap.Config):TargetHandles {
		// first create a new Texture
		val attachedTextureHandle = ThreadLocalIntArray.withIntArray(action = GenTexturesAction)
		val attachedTextureTarget = GLES20.GL_TEXTURE_2D
		GLES20.glBindTexture(attachedTextureTarget, attachedTextureHandle)
		GLES20.glTexParameteri(attachedTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
		GLES20.glTexParameteri(attachedTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
		GLES20.glTexParameteri(attachedTextureTarget, GLES30.GL_TEXTURE_WRAP_R, GLES20.GL_MIRRORED_REPEAT)
		GLES20.glTexParameteri(attachedTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT)
		GLES20.glTexParameteri(attachedTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT)
		// Create the texture as a texture-to-attach to the new FBO
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelConfig.glInternalFormat, pixelWidth, pixelHeight, 0, pixelConfig.glFormat, pixelConfig.glType, null)
		GLES20.glBindTexture(attachedTextureTarget, 0)
		// Create and bind a new FBO
		val framebufferHandle = ThreadLocalIntArray.withIntArray(action = GenFramebuffersAction)
		bindFramebuffer(framebufferHandle)
		// attach the new texture to the FBO as its color attachment
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, attachedTextureTarget, attachedTextureHandle, 0)
		val frameBufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
		if (GLES20.GL_FRAMEBUFFER_COMPLETE != frameBufferStatus) {
			// The code and string come from glGetError, not from frameBufferStatus.
			val errorCode = GLES20.glGetError()
			val errString = GLU.gluErrorString(errorCode)
			// unbind the FBO before failing
			bindFramebuffer(0)
			GLES20.glDeleteFramebuffers(1, ThreadLocalIntArray.acquire(framebufferHandle), 0)
			GLES20.glDeleteTextures(1, ThreadLocalIntArray.acquire(attachedTextureHandle), 0)
			throw IllegalStateException("Framebuffer create failed, error: $errorCode, $errString")
		}
		bindFramebuffer(0)
		return TargetHandles(framebufferHandle, attachedTextureHandle)
	}

	/**
	 * Delete a framebuffer together with its color attachment (texture or renderbuffer).
	 */
	fun deleteFramebuffer(renderTarget:Int) {
		// Must be bound first, because the attachment queries below read from the currently bound
		// framebuffer.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget)
		val iat = ThreadLocalIntArray
		// Only color attachment 0 is inspected. GL_NONE (nothing attached) deletes no attachment.
		when (iat.withIntArray(action = AttachmentTypeQuery)) {
			GLES20.GL_TEXTURE -> GLES20.glDeleteTextures(1, iat.acquire(iat.withIntArray(action = TextureNameQuery)), 0)
			GLES20.GL_RENDERBUFFER -> GLES20.glDeleteRenderbuffers(1, iat.acquire(iat.withIntArray(action = AttachmentNameQuery)), 0)
		}
		// Attachments are looked up before this delete, since the queries need the framebuffer to
		// exist.
		GLES20.glDeleteFramebuffers(1, iat.acquire(renderTarget), 0)
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
	}

	/**
	 * Writes the whole bitmap at offset (0,0). The texture must already have storage at least this
	 * large, in a matching format.
	 */
	fun uploadTexture(textureHandle: Int, bitmap: Bitmap) {
		bindFramebuffer(0)
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap, bitmap.config!!.glFormat, bitmap.config!!.glType)
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
	}

	/**
	 * Bind a framebuffer to GL_FRAMEBUFFER.
	 *
	 * @param frameBufferHandle The FrameBuffer object to bind, or 0 to disable rendering to framebuffers, and use the default framebuffer (screen)
	 */
	fun bindFramebuffer(frameBufferHandle: Int = 0):Unit =
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
}
