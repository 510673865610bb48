/*
 * Renders an animated skeleton into an offscreen framebuffer, then composites that image onto the
 * screen with its own post shader, which scales alpha by opacity. The expected order is: set
 * atlasPath, call loadSkeleton, then prepareShader. prepareShader compiles the post program, loads
 * the skeleton and applies the animation queued by playAnimation. resize then builds the batcher
 * and the output quad and fetches the framebuffer. Each draw moves the skeleton forward by real
 * elapsed seconds unless firstFrame holds the clock at zero, renders it into the framebuffer and
 * draws the framebuffer texture on the quad.
 */
package fenlanex

import android.opengl.GLES20.*
import android.opengl.GLES30
import app.element.SpineCache
import app.element.SpineModel
import app.element.TextureCache
import framebuffer.FrameBuffer
import app.mesh.Skeleton.SkeletonListener
import app.mesh.SkeletonBatcher
import app.render2.TextureQuad
import shader.ShaderProgram
import effects.EffectsLogger
import lifecycle.ProgramFactory

class SpineElement(id: String) : Sprite(id) {

    interface Listener {
        fun onComplete()
    }

    /**
     * A requested animation; playAnimation always queues it on track 0.
     */
    inner class AnimationEntry(val track: Int, val name: String, val isLoop: Boolean)

    var atlasPath: String = ""

    private var jsonPath: String = ""

    private var spineBatch: SkeletonBatcher? = null

    private var skeleton: SpineModel? = null

    private var framebuffer: FrameBuffer? = null

    private var program: ShaderProgram? = null

    private var postProgram: ShaderProgram? = null

    private var quad: TextureQuad? = null

    /**
     * When true, the skeleton pass blends with GL_ONE as its source factor, for colours already
     * multiplied by alpha.
     */
    private var premultiplied: Boolean = false

    /**
     * -1 until the first draw, which only records the time and renders nothing.
     */
    private var lastFrameTime : Long = -1

    /**
     * While true, tickDelta returns 0 and the skeleton does not advance; playing, applying or
     * resumeTime clear it, and cancelPending sets it again.
     */
    private var firstFrame : Boolean = true

    private var animationsApplied : Boolean = false

    private var callback : Listener? = null

    /**
     * Holds at most one entry, because playAnimation clears it before adding; applyAnimations
     * reads it and does not clear it.
     */
    private var queuedAnimations : ArrayList<AnimationEntry> = arrayListOf()

    private fun fragmentShaderSource(): String {
        // Samples the framebuffer texture and multiplies its alpha by u_alpha.
        return "#version 300 es\n" +
                "precision mediump float;\n" +
                "uniform sampler2D u_texture_2D;\n" +
                "in vec2 v_texture_coord;\n" +
                "uniform float u_alpha;\n" +
                "out vec4 fragColor;\n" +
                "void main() {\n" +
                "fragColor = texture(u_texture_2D, v_texture_coord);\n" +
                "fragColor.a *= u_alpha;\n" +
                "}\n"
    }

    private fun vertexShaderSource(): String {
        // Projection and view come from the std140 block Matrices, which prepareShader binds to
        // binding point 0.
        return  "#version 300 es\n" +
                "in vec3 a_position;\n" +
                "in vec2 a_texCoord;\n" +
                "out vec2 v_texture_coord;\n" +
                "layout (std140) uniform Matrices {\n" +
                "mat4 u_project;\n" +
                "mat4 u_view;\n" +
                "};\n" +
                "void main() {\n" +
                "gl_Position = vec4(a_position, 1.0);\n" +
                "gl_Position = u_project * u_view * gl_Position;\n" +
                "v_texture_coord = a_texCoord;\n" +
                "}\n"
    }

    private fun tickDelta(): Float {
        val nanoTime = System.nanoTime()
        // Converts nanoseconds to seconds; e.g. draws 16,666,667 ns apart give about 0.0167.
        val time = if (firstFrame) 0F else (nanoTime - lastFrameTime) / 1000000000F
        lastFrameTime = nanoTime
        return time
    }

    private fun applyAnimations(textureModel: TextureCache) {
        skeleton?.load(textureModel)
        skeleton?.resize(widthOverride, heightOverride)

        // Entries the skeleton lacks are logged and skipped; each found entry is passed to
        // setColor and starts the clock.
        for (animation in queuedAnimations) {
            if (hasAnimation(animation.name)) {
                skeleton?.setColor(animation)
                firstFrame = false
            } else {
                EffectsLogger.error("SpineElement", "Animation not found: ${animation.name}")
            }
        }

        // From here on, playAnimation plays directly instead of queuing.
        animationsApplied = true
        callback?.onComplete()
    }

    fun hasAnimation(animate: String): Boolean {
        // false when no skeleton has been loaded.
        return skeleton?.hasAnimation(animate) ?: false
    }

    fun playAnimation(animate: String, loop: Boolean = true) {
        // Before prepareShader runs, only the latest request is kept and it replaces any earlier
        // one.
        if (!animationsApplied) {
            val animation = AnimationEntry(0, animate, loop)
            queuedAnimations.clear()
            queuedAnimations.add(animation)
            return
        }
        if (hasAnimation(animate)) {
            skeleton?.playAnimation(animate, loop)
            firstFrame = false
        } else {
            EffectsLogger.error("SpineElement", "Animation not found: ${animate}")
        }
    }

    fun resumeTime() {
        firstFrame = false
    }

    fun setSkeletonListener(listener: SkeletonListener) {
        // Does nothing if loadSkeleton has not been called yet.
        skeleton?.addAnimationListener(listener)
    }

    /**
     * Uses the current atlasPath, so atlasPath must be set first.
     */
    fun loadSkeleton(path: String) {
        jsonPath = path
        skeleton = SpineModel(jsonPath, atlasPath).also {
            it.acquire(jsonPath)
        }
    }

    fun setPremultiplied(premultiplied: Boolean) {
        this.premultiplied = premultiplied
    }

    fun setCallback(listener: Listener) {
        callback = listener
    }

    override fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
        super.draw(shaderProgram, textureModel)

        if (isVisible()) {
            glDisable(GL_DEPTH_TEST)
            glEnable(GL_BLEND)
            // The skeleton pass uses premultiplied or straight alpha according to the flag; the
            // composite pass below always uses straight alpha.
            if (premultiplied) {
                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
            } else {
                glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
            }
        } else {
            glDisable(GL_BLEND)
        }

        framebuffer?.bind2()

        // Colour and depth are cleared before the skeleton is drawn, so each frame starts empty.
        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

        shaderProgram.use()

        glActiveTexture(GL_TEXTURE0)

        // The first frame only starts the clock
        if (lastFrameTime != -1L) {
            // The batcher renders only when update returns a non-null result.
            skeleton?.update(tickDelta())?.also {
                spineBatch?.renderSkeleton(it)
            }
        } else {
            tickDelta()
        }

        shaderProgram.unuse()

        framebuffer?.unbind(0, 0, getWidth().toInt(), getHeight().toInt())

        // Composite pass: draws the framebuffer texture onto the quad with the post program, and
        // is skipped while invisible.
        if (postProgram != null && isVisible()) {
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
            postProgram!!.use()
            postProgram!!.setUniform1f("u_alpha", getOpacity())
            framebuffer?.texture?.bind()
            quad?.draw()
            postProgram!!.unuse()
  }

        // Restores the depth test that a visible draw turned off at its start, and disables
        // blending.
        if (isVisible()) {
            glDisable(GL_BLEND)
            glEnable(GL_DEPTH_TEST)
        }

  }

    override fun cancelPending() {
        // Later tickDelta calls return 0, which freezes the animation until playAnimation or
        // resumeTime.
        firstFrame = true
    }

    public override fun prepareShader(program: ShaderProgram, textureModel: TextureCache) {
        this.program = program
        val vertex = vertexShaderSource()
        val fragment = fragmentShaderSource()
        postProgram = ProgramFactory.ShaderCompiler.createProgram(vertex, fragment).run {
            ShaderProgram(this)
        }
        // A uniform buffer holding projection and view must be bound at binding point 0 for the
        // post shader to place the quad.
        val matrixUniformIndex = GLES30.glGetUniformBlockIndex(postProgram!!.handle(), "Matrices")
        GLES30.glUniformBlockBinding(postProgram!!.handle(), matrixUniformIndex, 0)

        // Applies animations here, so loadSkeleton must already have run for any queued animation
        // to take effect.
        applyAnimations(textureModel)
        isAttached = true
    }

    override fun init() {
        // Nothing
    }

    /**
     * The batcher and quad are rebuilt at the new size. The framebuffer comes from SpineCache,
     * keyed by jsonPath and size.
     */
    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
        spineBatch?.dispose()
        quad?.dispose()

        spineBatch = SkeletonBatcher().apply {
            // The batcher takes its attribute locations from the program stored by prepareShader
            // and the quad takes them from the post program; if prepareShader has not run, neither
            // binds attributes.
            program?.let { program: ShaderProgram ->
                val positionAttributeLoc = program.getAttribLocation("a_position")
                val texCoordAttributeLoc = program.getAttribLocation("a_texCoord")
                val colorAttributeLoc = program.getAttribLocation("a_color")
                bindAttributes(positionAttributeLoc, texCoordAttributeLoc, colorAttributeLoc)
            }
        }

        quad = TextureQuad(false, width.toFloat(), height.toFloat()).apply {
            postProgram?.let { program: ShaderProgram ->
                val positionLoc = program.getAttribLocation("a_position")
                val texCoordLoc = program.getAttribLocation("a_texCoord")
                setAttributes(positionLoc, texCoordLoc)
            }
        }

        framebuffer = SpineCache.getFrameBuffer(jsonPath, width, height)
    }

    public override fun dispose() {
        // The framebuffer came from SpineCache and is not disposed here.
        skeleton?.dispose()
        quad?.dispose()
        postProgram?.dispose()
        spineBatch?.dispose()
        isAttached = false
    }

    override fun getRenderType(): RenderType = RenderType.SPINE

    companion object {

    }
}
