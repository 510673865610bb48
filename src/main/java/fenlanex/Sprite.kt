/*
 * Base class for drawable elements. It holds transform, opacity, visibility and lifecycle flags,
 * and turns the transform into a model matrix that draw uploads as the u_model uniform. The
 * compound setters compare each value with the stored one and raise a dirty flag per transform
 * component. updateMatrix rebuilds only the flagged component matrices, recomposes the model
 * matrix and then clears every flag. Opacity is kept as the product of alpha and fade, which the
 * animation-facing setters recompute. Subclasses supply shader preparation, the render type and
 * init; AnimatedSprite calls super.draw first so the matrix is current before its own drawing.
 */
package fenlanex

import android.opengl.Matrix
import app.animation.AnimationListener
import app.animation.BaseAnimator
import app.animation.FloatTarget
import app.animation.Vector3Target
import app.animation.Vector3ValueTarget
import app.element.TextureCache
import app.math2.Easing
import shader.ShaderProgram
import lifecycle.Disposable

abstract class Sprite(id: String) : Disposable, Vector3ValueTarget, Vector3Target, AnimationListener,
    FloatTarget {
    val spriteId: String = id

    /**
     * JvmField exposes this as a plain field to Java, and getLock returns the same object, so
     * callers outside subclasses can synchronize on it.
     */
    @JvmField
    protected val lock = Any()

    fun getLock(): Any = lock

    /** The key under which this element's textures are shared in a TextureCache. */
    fun getTextureKey(): String = spriteId

    /**
     * updateMatrix and setTranslation read these through the open getters, so a subclass that
     * overrides getTranslateX changes the translation used in the matrix.
     */
    private var translateX = 0f
    private var translateY = 0f
    private var translateZ = 0f

    private var width = 0f
    private var height = 0f

    private var scaleX = 1f
    private var scaleY = 1f
    private var scaleZ = 1f

    /**
     * Only resize sets width and height; they are kept apart from widthOverride and
     * heightOverride.
     */
    protected fun getWidth(): Float = width

    protected fun getHeight(): Float = height

    open fun getTranslateX() = translateX

    open fun getTranslateY() = translateY

    open fun getTranslateZ() = translateZ

    private var rotationX = 0f
    private var rotationY = 0f
    private var rotationZ = 0f

    private var pivotX = 0f
    private var pivotY = 0f
    private var pivotZ = 0f

    open fun getPivotX() = pivotX
    open fun getPivotY() = pivotY
    open fun getPivotZ() = pivotZ

    /**
     * setPivotX/Y/Z store the value and mark the pivot translation dirty, as setPivot does.
     */
    open fun setPivotX(pivotX: Float) {
        this.pivotX = pivotX
        pivotTranslationDirty = true
    }

    open fun setPivotY(pivotY: Float) {
        this.pivotY = pivotY
        pivotTranslationDirty = true
    }

    open fun setPivotZ(pivotZ: Float) {
        this.pivotZ = pivotZ
        pivotTranslationDirty = true
    }

    private var pivotRotationX = 0f
    private var pivotRotationY = 0f
    private var pivotRotationZ = 0f

    private var postScaleX = 1f
    private var postScaleY = 1f
    private var postScaleZ = 1f

    /**
     * AnimatedSprite sets this true in prepareShader and false in dispose.
     */
    var isAttached = false

    /**
     * Each flag guards one cached component matrix; any raised flag makes updateMatrix recompose
     * the whole model matrix.
     */
    private var rotationDirty = false
    private var scaleDirty = false
    private var translationDirty = false

    private var pivotRotationDirty = false
    private var pivotScaleDirty = false
    private var pivotTranslationDirty = false

    /**
     * Starts as identity and is rebuilt only when at least one dirty flag is set.
     */
    private val modelMatrix = FloatArray(16).apply { Matrix.setIdentityM(this, 0) }
    /**
     * Each lazy matrix is allocated on first use, holds the last component built, and is reused
     * unchanged while its flag is clear.
     */
    @get:JvmName("scaleMatrixLazy") private val scaleMatrix by lazy { FloatArray(16) }
    @get:JvmName("rotationMatrixLazy") private val rotationMatrix by lazy { FloatArray(16) }
    @get:JvmName("translationMatrixLazy") private val translationMatrix by lazy { FloatArray(16) }
    @get:JvmName("postScaleMatrixLazy") private val postScaleMatrix by lazy { FloatArray(16) }
    @get:JvmName("pivotRotationMatrixLazy") private val pivotRotationMatrix by lazy { FloatArray(16) }
    @get:JvmName("pivotTranslationMatrixLazy") private val pivotTranslationMatrix by lazy { FloatArray(16) }

    private fun getScaleMatrix() = scaleMatrix
    private fun getRotationMatrix() = rotationMatrix
    private fun getTranslationMatrix() = translationMatrix

    private fun getPostScaleMatrix() = postScaleMatrix
    private fun getPivotRotationMatrix() = pivotRotationMatrix
    private fun getPivotTranslationMatrix() = pivotTranslationMatrix

    private var opacity = 1f

    open fun getOpacity() = opacity

    var isActive = false

    /**
     * Receives onTranslateZChanged from setTranslation and setPivot whenever z changes.
     */
    var owner: StateListener? = null

    private var alpha = 1f

    open fun getAlpha() = alpha

    open fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    fun getScaleX() = scaleX
    fun getScaleY() = scaleY
    fun getScaleZ() = scaleZ

    /**
     * These single-axis setters raise no dirty flag, so pair them with setScaleDirty(true) or the
     * matrix keeps the old scale.
     */
    fun setScaleX(x: Float) {
        scaleX = x
    }

    fun setScaleY(y: Float) {
        scaleY = y
    }

    fun setScaleZ(z: Float) {
        scaleZ = z
    }

    fun setScaleDirty(dirty: Boolean) {
        scaleDirty = dirty
    }

    /**
     * Used with setTranslateX/Y/Z, which also leave the flag untouched.
     */
    fun setTranslationDirty(dirty: Boolean) {
        translationDirty = dirty
    }

    private var isVisible = true

    /**
     * Zero means no override; AnimatedSprite then uses the frame's original size instead.
     */
    var widthOverride = 0f

    var heightOverride = 0f

    /**
     * Returns the override rather than the size stored by resize.
     */
    fun getElementWidth(): Float = widthOverride

    fun setElementWidth(width: Float) {
        widthOverride = width
    }

    fun getElementHeight(): Float = heightOverride

    fun setElementHeight(height: Float) {
        heightOverride = height
    }

    /** A visible element draws with blending on and depth test off. */
    fun isBlendEnabled(): Boolean = isVisible

    private var contentReady = false

    fun isContentReady(): Boolean = contentReady

    fun setContentReady(ready: Boolean) {
        contentReady = ready
    }

    private var disposed = false

    fun isDisposed(): Boolean = disposed

    fun setDisposed(disposed: Boolean) {
        this.disposed = disposed
    }

    /** Frees what the element holds outside GL, such as a player; dispose frees the GL side. */
    open fun release() {}

    private fun updateMatrix() {
        // With no flag raised, the matrix built last time is kept as is.
        if (!translationDirty && !scaleDirty && !rotationDirty
            && !pivotTranslationDirty && !pivotScaleDirty && !pivotRotationDirty
        ) {
            return
        }

        // Each multiplyMM(model, C, model) puts C on the left, so the result is pivot translation
        // × pivot rotation × post scale × translation × rotation × scale, and a vertex is scaled
        // first. Example: scale 2 and translation (10, 0, 0) map x = 1 to 12, not 22.
        Matrix.setIdentityM(modelMatrix, 0)

        // Scale
        if (scaleX != 1f || scaleY != 1f || scaleZ != 1f) {
            // The component matrix is rebuilt only when its flag is set; otherwise the cached one
            // is multiplied in.
            if (scaleDirty) {
                Matrix.setIdentityM(getScaleMatrix(), 0)
                Matrix.scaleM(getScaleMatrix(), 0, scaleX, scaleY, scaleZ)
            }
            Matrix.multiplyMM(modelMatrix, 0, getScaleMatrix(), 0, modelMatrix, 0)
        }
        // Rotation
        if (rotationX != 0f || rotationY != 0f || rotationZ != 0f) {
            if (rotationDirty) {
                Matrix.setIdentityM(getRotationMatrix(), 0)
                Matrix.rotateM(getRotationMatrix(), 0, rotationX, 1f, 0f, 0f)
                Matrix.rotateM(getRotationMatrix(), 0, rotationY, 0f, 1f, 0f)
                Matrix.rotateM(getRotationMatrix(), 0, rotationZ, 0f, 0f, 1f)
            }
            Matrix.multiplyMM(modelMatrix, 0, getRotationMatrix(), 0, modelMatrix, 0)
        }
        // Translation
        if (getTranslateX() != 0f || getTranslateY() != 0f || getTranslateZ() != 0f) {
            if (translationDirty) {
                Matrix.setIdentityM(getTranslationMatrix(), 0)
                Matrix.translateM(
                    getTranslationMatrix(), 0, getTranslateX(), getTranslateY(), getTranslateZ()
                )
            }
            Matrix.multiplyMM(modelMatrix, 0, getTranslationMatrix(), 0, modelMatrix, 0)
        }
        // Post scale
        if (postScaleX != 1f || postScaleY != 1f || postScaleZ != 1f) {
            if (pivotScaleDirty) {
                Matrix.setIdentityM(getPostScaleMatrix(), 0)
                Matrix.scaleM(getPostScaleMatrix(), 0, postScaleX, postScaleY, postScaleZ)
            }
            Matrix.multiplyMM(modelMatrix, 0, getPostScaleMatrix(), 0, modelMatrix, 0)
        }
        // Pivot rotation
        if (pivotRotationX != 0f || pivotRotationY != 0f || pivotRotationZ != 0f) {
            if (pivotRotationDirty) {
                Matrix.setIdentityM(getPivotRotationMatrix(), 0)
                Matrix.rotateM(getPivotRotationMatrix(), 0, pivotRotationX, 1f, 0f, 0f)
                Matrix.rotateM(getPivotRotationMatrix(), 0, pivotRotationY, 0f, 1f, 0f)
                Matrix.rotateM(getPivotRotationMatrix(), 0, pivotRotationZ, 0f, 0f, 1f)
            }
            Matrix.multiplyMM(modelMatrix, 0, getPivotRotationMatrix(), 0, modelMatrix, 0)
        }
        // Pivot translation
        if (getPivotX() != 0f || getPivotY() != 0f || getPivotZ() != 0f) {
            if (pivotTranslationDirty) {
                Matrix.setIdentityM(getPivotTranslationMatrix(), 0)
                Matrix.translateM(
                    getPivotTranslationMatrix(), 0, getPivotX(), getPivotY(), getPivotZ()
                )
            }
            Matrix.multiplyMM(modelMatrix, 0, getPivotTranslationMatrix(), 0, modelMatrix, 0)
        }

        // All flags are cleared, including those of components skipped above.
        translationDirty = false
        scaleDirty = false
        rotationDirty = false

        pivotTranslationDirty = false
        pivotScaleDirty = false
        pivotRotationDirty = false
    }

    abstract fun prepareShader(program: ShaderProgram, textureModel: TextureCache)

    /**
     * Builds the matrix before uploading it, then unbinds; subclasses bind the program again for
     * their own uniforms.
     */
    open fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
        updateMatrix()
        shaderProgram.bind()
        shaderProgram.setUniformMatrix("u_model", modelMatrix)
        shaderProgram.unbind()
    }

    open fun resize(width: Int, height: Int) {
        this.width = width.toFloat()
        this.height = height.toFloat()
    }

    /**
     * Does nothing here; AnimatedSprite overrides it to drop queued frame ticks.
     */
    open fun cancelPending() {
    }

    fun isVisible() = isVisible

    abstract fun getRenderType(): RenderType

    abstract fun init()

    open fun setOpacity(opacity: Float) {
        this.opacity = opacity
    }

    fun setVisible(visible: Boolean) {
        this.isVisible = visible
    }

    open fun onShow() {}

    open fun onHide() {}

    override fun onAnimationStart(animator: BaseAnimator) {}

    override fun onAnimationEnd(animator: BaseAnimator) {}

    override fun onAnimationRepeat(animator: BaseAnimator, reversed: Boolean) {}

    override fun onAnimationCancel(animator: BaseAnimator) {}

    override fun onAnimationPause(animator: BaseAnimator) {}

    override fun onAnimationResume(animator: BaseAnimator) {}

    override fun onAnimationUpdate(animator: BaseAnimator) {}

    /**
     * Clamps the animated value into 0..1 as the fade and recomputes opacity on every call.
     * Example: alpha 0.5 and value 1.4 give fade 1 and opacity 0.5.
     */
    override fun setFloatValue(value: Float) {
        val fade = Easing.clamp(value, 0f, 1f)
        if (getFade() != fade) {
            this.setFade(fade)
        }
        setOpacity(getAlpha() * getFade())
    }

    /**
     * Like setFloatValue but for alpha: clamps it, then recomputes opacity as alpha × fade.
     */
    fun setAlphaValue(value: Float) {
        val alpha = Easing.clamp(value, 0f, 1f)
        if (getAlpha() != alpha) {
            this.setAlpha(alpha)
        }
        setOpacity(getAlpha() * getFade())
    }

    /**
     * Stores fade without recomputing opacity; only setFloatValue and setAlphaValue combine the
     * two.
     */
    open fun setFade(fade: Float) {
        this.fade = fade
    }

    /**
     * Each axis is written through its open setter and raises the flag only when the value
     * actually differs.
     */
    override fun setTranslation(x: Float, y: Float, z: Float) {
        if (x != getTranslateX()) {
            setTranslateX(x)
            translationDirty = true
        }
        if (y != getTranslateY()) {
            setTranslateY(y)
            translationDirty = true
        }
        // Only a z change reports to owner through onTranslateZChanged; x and y changes just mark the
        // translation dirty.
        if (z != getTranslateZ()) {
            setTranslateZ(z)
            translationDirty = true
            owner?.onTranslateZChanged(this)
        }
    }

    open fun setTranslateX(x: Float) {
        translateX = x
    }

    open fun setTranslateY(y: Float) {
        translateY = y
    }

    open fun setTranslateZ(z: Float) {
        translateZ = z
    }

    /**
     * Raises scaleDirty only when at least one axis changes, so repeated identical calls leave the
     * matrix alone.
     */
    override fun setScale(x: Float, y: Float, z: Float) {
        if (scaleX != x) {
            scaleX = x
            scaleDirty = true
        }
        if (scaleY != y) {
            scaleY = y
            scaleDirty = true
        }
        if (scaleZ != z) {
            scaleZ = z
            scaleDirty = true
        }
    }

    /**
     * Post scale uses pivotScaleDirty, which guards the post-scale matrix in updateMatrix.
     */
    fun setPostScale(x: Float, y: Float, z: Float) {
        if (postScaleX != x) {
            postScaleX = x
            pivotScaleDirty = true
        }
        if (postScaleY != y) {
            postScaleY = y
            pivotScaleDirty = true
        }
        if (postScaleZ != z) {
            postScaleZ = z
            pivotScaleDirty = true
        }
    }

    /**
     * Like setTranslation: a change to any axis marks the pivot translation dirty, and a z change
     * also notifies owner.
     */
    fun setPivot(x: Float, y: Float, z: Float) {
        if (x != getPivotX()) {
            setPivotX(x)
            pivotTranslationDirty = true
        }
        if (y != getPivotY()) {
            setPivotY(y)
            pivotTranslationDirty = true
        }
        if (z != getPivotZ()) {
            setPivotZ(z)
            pivotTranslationDirty = true
            owner?.onTranslateZChanged(this)
        }
    }

    /**
     * Keeps the current x and y and goes through setTranslation, so the dirty flag and the owner
     * notification still apply.
     */
    fun setTranslationZ(z: Float) {
        setTranslation(getTranslateX(), getTranslateY(), z)
    }

    open fun getFade() = fade

    /**
     * Defaults to 1, so opacity equals alpha until a fade is set.
     */
    private var fade = 1f

    companion object {

    }

    /**
     * AnimatedSprite reports TEXTURE through getRenderType.
     */
    enum class RenderType {
        COLOR, TEXTURE, OES, LOTTIE, SPINE, FENLANEX, GROUP
    }
}
