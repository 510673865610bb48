/*
 * Creates and owns an OpenGL ES framebuffer object whose colour output goes to textures and whose
 * depth and stencil go to renderbuffers or textures, as described by a FrameBufferBuilder. The
 * constructor fills a SimpleFrameBufferBuilder from its arguments. allocate() then generates the
 * GL objects, attaches them and checks completeness. If the framebuffer is incomplete, it deletes
 * what it made and throws IllegalStateException. Rendering into it goes bind2(), draw, then
 * unbind() with the caller's viewport, and dispose() deletes the textures, renderbuffers and
 * framebuffer. All of these issue GL commands, so they need a current GL context on the calling
 * thread.
 */
package framebuffer

import android.opengl.GLES20
import android.opengl.GLES30
import pixelformat.PixelFormat
import effects.EffectsLogger
import effects.GlState
import render.Texture2
import lifecycle.Disposable
import texture.TextureData

class FrameBuffer @JvmOverloads constructor(format: PixelFormat, width: Int, height: Int, depth: Boolean, stencil: Boolean = false): Disposable {

    /**
     * Stays 0 until allocate() generates the framebuffer; 0 is also the default framebuffer, which
     * unbind() binds.
     */
    private var framebufferId: Int = 0
    private var depthStencilRenderbuffer: Int = 0
    private var multiAttachment = false
    private var depthStencilCombined = false
    private var builder: FrameBufferBuilder? = null
    /**
     * -1 marks a renderbuffer that was not generated; release() deletes these only when the
     * builder reports depth or stencil, which is exactly when allocate() generated them.
     */
    private var depthRenderbuffer = -1
    private var stencilRenderbuffer = -1
    /**
     * Holds one texture per builder attachment spec, in spec order; the first one is what texture
     * returns.
     */
    private var textures = ArrayList<Texture2>()

    init {
        val builder: FrameBufferBuilder = SimpleFrameBufferBuilder(width, height)
        builder.addColorAttachment(format)
        if (depth) builder.withDepth()
        if (stencil) builder.withStencil()
        // Must be stored before allocate(), because width, height and createTexture() read the
        // builder through this field.
        this.builder = builder

        allocate()
    }

    /**
     * Returns the builder's clamped size; the 0 fallback would apply only if builder were null,
     * which init prevents.
     */
    val width: Int
        get() = builder?.width ?: 0

    val height: Int
        get() = builder?.height ?: 0

    /**
     * first() throws if the list is empty; after a successful constructor it holds at least one
     * texture.
     */
    val texture: Texture2
        get() = textures.first()

    private fun attachTexture(texture: Texture2) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.textureId, 0)
    }

    private fun allocate() {
        // Binding first makes every attachment call below target this framebuffer.
        framebufferId = GlState.genFramebuffer()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        builder?.let {
            val width = it.width
            val height = it.height

            // Each renderbuffer gets storage of the same size as the textures. The depth and
            // stencil formats are non-null whenever their flags are set, because
            // FrameBufferBuilder sets each flag together with its format.
            if (it.hasDepth) {
                depthRenderbuffer = GlState.genRenderbuffer()
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer)
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, it.depthFormat!!.internalFormat, width, height)
            }

            if (it.hasStencil) {
                stencilRenderbuffer = GlState.genRenderbuffer()
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, stencilRenderbuffer)
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, it.stencilFormat!!.internalFormat, width, height)
            }

            if (it.hasDepthStencil) {
                depthStencilRenderbuffer = GlState.genRenderbuffer()
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthStencilRenderbuffer)
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, it.depthStencilFormat!!.internalFormat, width, height)
            }

            // More than one spec means multiple render targets; with a single spec, the texture is
            // only bound here and is attached after the branch.
            multiAttachment = it.attachments.size > 1
            var colorAttachmentsCount = 0

            if (multiAttachment) {
                for (spec in it.attachments) {
                    val texture = createTexture(spec)

                    textures.add(texture)

                    // Colour specs take consecutive slots in list order. For example, specs
                    // colour, depth, colour go to COLOR_ATTACHMENT0, the depth point and
                    // COLOR_ATTACHMENT1, leaving colorAttachmentsCount at 2.
                    if (spec.isColor) {
                        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + colorAttachmentsCount++, GLES20.GL_TEXTURE_2D, texture.textureId, 0)
                    } else if (spec.depth) {
                        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, texture.textureId, 0)
                    } else if (spec.stencil) {
                        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_TEXTURE_2D, texture.textureId, 0)
                    }
                }
            } else {
                val spec = it.attachments.first()
                val texture = createTexture(spec)

                textures.add(texture)

                GLES20.glBindTexture(texture.target, texture.textureId)
            }

            if (multiAttachment) {
                // Lists every colour slot filled above so fragment output reaches all of them; a
                // count of 2 passes COLOR_ATTACHMENT0 and COLOR_ATTACHMENT1. glDrawBuffers is an
                // OpenGL ES 3.0 call.
                val attachments = IntArray(colorAttachmentsCount)

                for (i in attachments.indices) {
                    attachments[i] = GLES20.GL_COLOR_ATTACHMENT0 + i
                }

                GLES30.glDrawBuffers(attachments.size, attachments, 0)
            } else {
                attachTexture(textures.first())
            }

            // Renderbuffers are attached after the textures, each only when the builder's matching
            // flag is set.
            if (it.hasDepth) {
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthRenderbuffer)
            }
            if (it.hasStencil) {
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, stencilRenderbuffer)
            }
            if (it.hasDepthStencil) {
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES30.GL_DEPTH_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthStencilRenderbuffer)
            }

            // Clears the renderbuffer and texture bindings made above so they do not stay bound
            // after construction.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0)
            for (t in textures) GLES20.glBindTexture(t.target, 0)


            // The status must be read while this framebuffer is still bound, because
            // glCheckFramebufferStatus checks the currently bound one; unbinding happens only
            // afterwards.
            val result = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

            // On failure, the textures, the depth or stencil renderbuffers and the framebuffer are
            // deleted before throwing. Known status values get a specific message, and any other
            // value is reported by its number.
            if (result != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                for (t in textures) releaseTexture(t)
                if (depthStencilCombined) {
                    GlState.deleteBuffer(depthStencilRenderbuffer)
                } else {
                    if (it.hasDepth) GlState.deleteRenderbuffer(depthRenderbuffer)
                    if (it.hasStencil) GlState.deleteRenderbuffer(stencilRenderbuffer)
                }
                GlState.deleteFramebuffer(framebufferId)

                if (result == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
                    throw IllegalStateException("Frame buffer couldn't be constructed: incomplete attachment")
                } else if (result == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
                    throw IllegalStateException("Frame buffer couldn't be constructed: incomplete dimensions")
                } else if (result == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
                    throw IllegalStateException("Frame buffer couldn't be constructed: missing attachment")
                } else if (result == GLES20.GL_FRAMEBUFFER_UNSUPPORTED) {
                    throw IllegalStateException("Frame buffer couldn't be constructed: unsupported combination of formats")
                }

                throw IllegalStateException("Frame buffer couldn't be constructed: unknown error $result")
            }
        }
    }

    /**
     * Sizes the texture from the builder's clamped width and height so it matches the
     * renderbuffers, then sets linear filtering with clamp-to-edge wrapping.
     */
    private fun createTexture(spec: AttachmentSpec): Texture2 {
        val textureData = TextureData.Factory.create(spec.pixelFormat, width, height)
        val texture = Texture2(textureData)
        texture.setFilter(Texture2.TextureFilter.Linear, Texture2.TextureFilter.Linear)
        texture.setWrap(Texture2.TextureWrap.ClampToEdge, Texture2.TextureWrap.ClampToEdge)
        return texture
    }

    private fun releaseTexture(texture: Texture2) {
        texture.dispose()
    }

    /**
     * Deletes in the same order as the failure path in allocate(): textures first, then the
     * renderbuffers the builder's flags call for, then the framebuffer.
     */
    private fun release() {
        for (t in textures) releaseTexture(t)
        if (depthStencilCombined) {
            GlState.deleteRenderbuffer(depthStencilRenderbuffer)
        } else {
            builder?.let {
                if (it.hasDepth) GlState.deleteRenderbuffer(depthRenderbuffer)
                if (it.hasStencil) GlState.deleteRenderbuffer(stencilRenderbuffer)
            }
        }
        GlState.deleteFramebuffer(framebufferId)
    }

    override fun dispose() {
        release()
    }

    /**
     * Sets the viewport to the full buffer size so drawing covers the whole texture. If builder is
     * null, only an error is logged and the viewport stays as it was.
     */
    fun bind2() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        builder?.let {
            GLES20.glViewport(0, 0, it.width, it.height)
        } ?: EffectsLogger.error("FrameBuffer", "bind() error BufferBuilder is null!!")
    }

    /**
     * Rebinds the default framebuffer and restores the viewport the caller passes, since bind2()
     * replaced it with the buffer size.
     */
    fun unbind(x: Int, y: Int, w: Int, h: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(x, y, w, h)
    }

    /** The names the weather effects use for bind2, unbind and the colour texture. */
    fun begin() = bind2()

    fun bind() = bind2()

    fun end(x: Int, y: Int, w: Int, h: Int) = unbind(x, y, w, h)

    fun beginCapture() = bind2()

    fun endCapture(x: Int, y: Int, w: Int, h: Int) = unbind(x, y, w, h)

    fun getColorTexture(): Texture2 = texture

    fun getColorBufferTexture(): Texture2 = texture

    companion object FrameBufferFactory {
    }

}
