/*
 * Plays a frame sequence from a texture atlas on one textured quad, stepping frames on an Android
 * Handler. play stores the range, direction and loop flag, then builds a Runnable that queues a
 * tick message. Each tick copies the current atlas region, advances the index and reposts the
 * Runnable, so the chain runs until the index leaves the range. prepareShader loads the atlas and
 * starts any chain that play set up before the atlas existed; resize builds the quad from the
 * current frame, and draw rebuilds its geometry only when the frame differs from the last one
 * drawn.
 */
package fenlanex

import android.opengl.GLES20
import android.os.Handler
import android.os.Message
import app.element.AtlasCache
import app.element.TextureAtlas
import app.element.TextureCache
import app.math2.Vec4
import app.render2.QuadSprite
import shader.ShaderProgram

class AnimatedSprite(id: String) : Sprite(id) {
    private var sheetPath: String? = null
    private var atlas: TextureAtlas? = null
    private var renderer: QuadSprite? = null
    private var shader: ShaderProgram? = null
    private var currentFrame: TextureAtlas.AtlasRegion? = null
    /**
     * Ticks write currentFrame and draw writes lastFrame; draw uses the difference between them to
     * decide whether the quad geometry needs refreshing.
     */
    private var lastFrame: TextureAtlas.AtlasRegion? = null
    /**
     * Stays null until play runs; resetRange dereferences it, so every path that reaches
     * resetRange has to set it first.
     */
    private var pendingTask: Runnable? = null
    private var frameIndex: Int = 0
    private var startIndex: Int = 0
    private var endIndex: Int = 0
    private var listener: AnimationListener? = null
    private var step: Int = 1
    private var looping: Boolean = false
    /**
     * While true, the next scheduling sends the tick with no delay; each tick clears it, so only
     * the first frame after a start skips the interval.
     */
    private var immediate: Boolean = true
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the sprite, so
     * ticks and currentFrame writes run on that thread.
     */
    private val frameHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
                if (msg.what == 1) {
                    atlas?.getSprites()?.let {
                        currentFrame = it[frameIndex]
                    }
                    // onComplete fires whenever the end frame is shown, so a looping animation
                    // reports it once on every pass.
                    if (frameIndex == endIndex) {
                        listener?.onComplete()
                    }
                    frameIndex = frameIndex + step
                    setImmediate(false)
                    // Wrap back to the start frame once the range is left while looping
                    if (step == 1) {
                        // Example: start 0, end 3, looping, shows frames 0, 1, 2 and 3, then the
                        // index becomes 4 > 3 and resets to 0. Without looping the index stays at
                        // 4, the Runnable's range test fails, and the chain ends.
                        if (looping && (frameIndex > endIndex || frameIndex >= (atlas?.getSprites()?.size
                                ?: 0))
                        ) {
                            frameIndex = startIndex
                        }
                    } else {
                        // Example: reverse from start 5 to end 2 shows frames 5, 4, 3 and 2, then
                        // the index becomes 1 < 2 and resets to 5.
                        if (looping && (frameIndex < endIndex || frameIndex < 0)) {
                            frameIndex = startIndex
                        }
                    }
                    pendingTask?.let { post(it) }
            }
        }
    }


    fun play(
        start: Int = 0,
        end: Int = 0,
        interval: Int,
        loop: Boolean = true,
        reverse: Boolean = false
    ) {
        // Removing the old Runnable and any queued ticks keeps a second play call from running two
        // chains at once.
        pendingTask?.let { frameHandler.removeCallbacks(it) }
        frameHandler.removeMessages(1)
        looping = loop
        startIndex = start
        endIndex = end
        step = if (reverse) -1 else 1
        pendingTask =
            Runnable {
                // Both ranges are tested because one of them is empty: 0..3 covers a forward run
                // and 5 downTo 2 covers a reverse run. An index outside both stops scheduling.
                if ((startIndex..endIndex).contains(frameIndex) || (startIndex downTo endIndex).contains(frameIndex)) {
                    if (immediate) {
                        frameHandler.sendEmptyMessage(1)
                    } else {
                        frameHandler.sendEmptyMessageDelayed(1, interval.toLong())
                    }
                }
            }
        // With no atlas yet, the start is deferred to prepareShader.
        if (atlas?.getSprites() != null) {
            resetRange()
        }
    }

    private fun resetRange() {
        // Clamps the range to valid indices. Example: 10 frames with start -3 and end 20 gives 0
        // and 9. An empty atlas gives a last index of -1, so both bounds become 0.
        val lastIndex = (atlas?.getSprites()?.size ?: 0) - 1
        startIndex = startIndex.coerceAtMost(lastIndex).coerceAtLeast(0)
        endIndex = endIndex.coerceAtMost(lastIndex).coerceAtLeast(0)
        frameIndex = startIndex
        frameHandler.post(pendingTask!!)
    }

    override fun getRenderType(): RenderType = RenderType.TEXTURE

    /**
     * Takes the UV rectangle from the region's edges and falls back to an all-zero rectangle when
     * no frame is set.
     */
    private fun getUvBounds(): Vec4 {
        return currentFrame?.run {
            Vec4(left, top, right, bottom)
        } ?: Vec4(0f, 0f, 0f, 0f)
    }

    fun setListener(listener: AnimationListener) {
        this.listener = listener
    }

    fun setImmediate(immediate: Boolean) {
        this.immediate = immediate
    }

    fun setSheetPath(path: String?) {
        sheetPath = path
    }

    override fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
        super.draw(shaderProgram, textureModel)
        if (isVisible()) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        shaderProgram.bind()
        shaderProgram.setUniformFloat("u_alpha", getOpacity())
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        currentFrame?.let {
            // Geometry is rebuilt only on a frame change. A zero override means the region's
            // original size is used, and the region's rotated flag is passed negated.
            if (lastFrame != currentFrame) {
                renderer?.updateGeometry(
                    !it.rotated,
                    if (widthOverride == 0f) {
                        it.originalWidth.toFloat()
                    } else {
                        widthOverride
                    },
                    if (heightOverride == 0f) {
                        it.originalHeight.toFloat()
                    } else {
                        heightOverride
                    },
                    getUvBounds()
                )
            }
            it.texture.bind()
        }
        renderer?.draw()
        // Recording the frame here lets the next draw skip the geometry upload unless a tick has
        // changed the frame in between.
        lastFrame = currentFrame
        shaderProgram.unbind()
        if (isVisible()) {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    override fun init() {
    }

    override fun prepareShader(program: ShaderProgram, textureModel: TextureCache) {
        shader = program
        // A null sheetPath leaves atlas null, so no frame is set and draw binds no texture.
        atlas = sheetPath?.let { AtlasCache.acquire(it, true, textureModel) }
        currentFrame = atlas?.getSprites()?.let { it[0] }
        // Matching lastFrame here keeps the first draw from updating geometry, because resize
        // builds the quad from this same frame.
        lastFrame = currentFrame
        isAttached = true
        listener?.onPrepared()
        // The chain starts only if play already ran and no tick is queued, which avoids running a
        // duplicate chain.
        if (pendingTask != null && !frameHandler.hasMessages(1)) {
            resetRange()
        }
    }

    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
        // The old quad is disposed before the new one is built, using the same size rule as draw.
        renderer?.dispose()
        currentFrame?.let {
            renderer = QuadSprite(
                !it.rotated,
                if (widthOverride == 0f) {
                    it.originalWidth.toFloat()
                } else {
                    widthOverride
                },
                if (heightOverride == 0f) {
                    it.originalHeight.toFloat()
                } else {
                    heightOverride
                },
                textureOffset = getUvBounds()
            ).also { quad -> shader?.run { quad.setAttributes(getAttributeLocation("a_position"), getAttributeLocation("a_texCoord")) } }
        }
    }

    override fun cancelPending() {
        // Removes only queued tick messages; unlike play and dispose, it leaves an already posted
        // pendingTask in the queue.
        if (frameHandler.hasMessages(1)) {
            frameHandler.removeMessages(1)
        }
    }

    override fun dispose() {
        renderer?.dispose()
        // Releases the atlas reference that prepareShader acquired, using the same path and flag.
        sheetPath?.let { AtlasCache.release(it, true) }
        pendingTask?.let { frameHandler.removeCallbacks(it) }
        if (frameHandler.hasMessages(1)) {
            frameHandler.removeMessages(1)
        }
        isAttached = false
    }

    /**
     * onPrepared is called from prepareShader after the atlas load, and onComplete each time the
     * end frame is shown.
     */
    interface AnimationListener {
        fun onPrepared()
        fun onComplete()
    }

    companion object {

    }
}
