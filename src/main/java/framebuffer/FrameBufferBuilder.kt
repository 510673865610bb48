/*
 * Collects the size and attachment choices that FrameBuffer reads when it allocates GL objects.
 * The constructor logs any requested size outside 1..5000 and stores the value from Easing.clamp
 * with those bounds. Colour formats are appended as AttachmentSpecs, while withDepth and
 * withStencil each set a renderbuffer format together with its flag. Every adding call returns the
 * builder for chaining.
 */
package framebuffer

import android.opengl.GLES20
import app.math2.Easing
import pixelformat.PixelFormat
import effects.EffectsLogger

abstract class FrameBufferBuilder(requestedWidth: Int, requestedHeight: Int) {
    var depthFormat: RenderbufferFormat? = null
        private set
    var stencilFormat: RenderbufferFormat? = null
        private set
    val depthStencilFormat: RenderbufferFormat? = null
    private var depth = false
    private var stencil = false
    private var depthStencil = false
    /**
     * List order decides the colour attachment slots in FrameBuffer, and each addColorAttachment
     * call appends, duplicates included.
     */
    val attachments = ArrayList<AttachmentSpec>()
    val hasDepth: Boolean
        get() = depth
    val hasStencil: Boolean
        get() = stencil
    val hasDepthStencil: Boolean
        get() = depthStencil

    val width: Int
    val height: Int

    init {
        if (requestedWidth < 1 || requestedWidth > 5000) EffectsLogger.error("GLFrameBufferBuilder", "Width is out of range: $requestedWidth")
        if (requestedHeight < 1 || requestedHeight > 5000) EffectsLogger.error("GLFrameBufferBuilder", "Height is out of range: $requestedHeight")
        width = Easing.clamp(requestedWidth, from = 1, till = 5_000)
        height = Easing.clamp(requestedHeight, from = 1, till = 5_000)
    }

    private fun addSpec(format: PixelFormat): FrameBufferBuilder {
        attachments.add(AttachmentSpec(format))
        return this
    }

    private fun setDepthFormat(internalFormat: Int): FrameBufferBuilder {
        depthFormat = RenderbufferFormat(internalFormat)
        depth = true
        return this
    }

    private fun setStencilFormat(internalFormat: Int): FrameBufferBuilder {
        stencilFormat = RenderbufferFormat(internalFormat)
        stencil = true
        return this
    }

    fun addColorAttachment(format: PixelFormat) = addSpec(format)

    /**
     * Uses fixed formats: 16-bit depth and 8-bit stencil index renderbuffer storage.
     */
    fun withDepth() = setDepthFormat(GLES20.GL_DEPTH_COMPONENT16)
    fun withStencil() = setStencilFormat(GLES20.GL_STENCIL_INDEX8)

    companion object BuilderFactory
}
