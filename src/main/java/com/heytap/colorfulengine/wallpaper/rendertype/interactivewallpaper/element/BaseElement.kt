/*
 * Base class for one interactive wallpaper element. It reads the element's position, rotation,
 * scale, alpha, size and anchor from XML attributes as Expressions, and builds the projection,
 * view and model matrices that the draw methods upload to a ShaderProgram. Attributes that become
 * VariableExpressions get an observer that raises a change flag and calls invalid(), which tells
 * the registered IDataChangeCallback to redraw. When a PositionAnimation, RotateAnimation,
 * ScaleAnimation or AlphaAnimation is attached, onAnimationSet turns the matching attributes into
 * VariableExpressions, and the update callbacks then write into them. At draw time
 * checkAttributeSate uses the raised flags to rebuild only the affected parts of modelMatrix.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element

import android.opengl.Matrix

import app.common.LogUtils

import app.math2.Vec3

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.AlphaAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.BaseAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.IDataChangeCallback
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.ITransformCallback
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.PositionAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.RotateAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.ScaleAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ExpressionFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.TextureModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel

import shader.ShaderProgram

import lifecycle.Disposable

import org.xmlpull.v1.XmlPullParser

import java.lang.reflect.InvocationTargetException

/**
 * Subclasses provide renderType, prepareRenderResource and dispose, and may override the draw
 * methods and hooks. The update callbacks cast their target attributes to VariableExpression, so
 * those attributes must already be variables, either from initAttributes or from onAnimationSet.
 */
abstract class BaseElement(val id: String) : ITransformCallback, Disposable,
    AlphaAnimation.IAlphaCallback {
    /**
     * The kind of shader an element reports through renderType().
     */
    enum class ShaderType {
        COLOR,
        TEXTURE,
        OES,
        LOTTIE,
        IC;
    }

    companion object {
        private const val TAG = "BaseElement"
    }

    /**
     * Set by initAttributes when a parsed attribute is a VariableExpression, or by the
     * onXxxAnimationSet methods. checkAttributeSate then always includes that component, even at
     * an identity value.
     */
    var hasAlphaAnimation = false
    var hasRotateAnimation = false
    var hasScaleAnimation = false
    var hasTranslateAnimation = false

    /**
     * Raised by the observers and cleared by reset() at the end of checkAttributeSate. They decide
     * which cached sub-matrices are rebuilt.
     */
    var onTranslateChanged = false
    var onScaleChanged = false
    var onRotateChanged = false

    /**
     * Set in onSurfaceSizeChanged. surfaceWidth also scales the change threshold in
     * TranslateObserver, so while it is 0 no translate change is ever reported.
     */
    protected var surfaceWidth = 0f
    protected var surfaceHeight = 0f
    protected var standardWidth = 0f
    protected var standardHeight = 0f

    /**
     * Stays null until registerDataChangeCallback is called. Until then invalid() only logs an
     * error.
     */
    private var dataCallback: IDataChangeCallback? = null

    /**
     * Position in the units of the orthographic projection, which spans standardWidth by
     * standardHeight.
     */
    var x: Expression = ConstExpression(0f)
    var y: Expression = ConstExpression(0f)
    var z: Expression = ConstExpression(0f)
    /**
     * A null rotation means no rotation about that axis, and both matrix builders skip it. The
     * update callbacks cast it without a null check.
     */
    var rotate_x: Expression? = null
    var rotate_y: Expression? = null
    var rotate_z: Expression? = null
    /**
     * Stays null unless an alpha attribute or an alpha animation sets it. hasAlphaSet() reports
     * this.
     */
    var alpha: Expression? = null
    var scale_x: Expression = ConstExpression(1f)
    var scale_y: Expression = ConstExpression(1f)
    var scale_z: Expression = ConstExpression(1f)
    var width: Expression = ConstExpression(0f)
    var height: Expression = ConstExpression(0f)
    /**
     * Defaults to true. initAttributes sets it to false for any attribute value other than exactly
     * "true".
     */
    var enableBlend = true
    var anchor_x: Expression = ConstExpression(0f)
    var anchor_y: Expression = ConstExpression(0f)
    var anchor_z: Expression = ConstExpression(0f)

    /**
     * Filled with identity in onSurfaceSizeChanged. Until then each array holds only zeros.
     */
    val projectMatrix = FloatArray(16)
    val viewMatrix = FloatArray(16)
    val modelMatrix = FloatArray(16)
    /**
     * Built from the current scale values the first time it is read. After that,
     * checkAttributeSate rebuilds it only while onScaleChanged is set.
     */
    private val scaleMatrix by lazy {
        FloatArray(16).also {
            Matrix.setIdentityM(it, 0)
            Matrix.scaleM(it, 0, scale_x.value, scale_y.value, scale_z.value)
        }
    }
    /**
     * Rotations are applied in the order x, then y, then z, the same order used in
     * onSurfaceSizeChanged and checkAttributeSate.
     */
    private val rotateMatrix by lazy {
        FloatArray(16).also { m ->
            Matrix.setIdentityM(m, 0)
            rotate_x?.let { Matrix.rotateM(m, 0, it.value, 1f, 0f, 0f) }
            rotate_y?.let { Matrix.rotateM(m, 0, it.value, 0f, 1f, 0f) }
            rotate_z?.let { Matrix.rotateM(m, 0, it.value, 0f, 0f, 1f) }
        }
    }
    private val translateMatrix by lazy {
        FloatArray(16).also {
            Matrix.setIdentityM(it, 0)
            Matrix.translateM(it, 0, x.value, y.value, z.value)
        }
    }

    /**
     * Ten saved model matrices for pushMatrix/popMatrix. Nesting deeper than ten pushes goes past
     * the end of the array.
     */
    private val mStack: Array<FloatArray> by lazy { Array(10) { FloatArray(16) } }
    /**
     * -1 means the stack is empty. It indexes the most recently pushed entry.
     */
    var stackTop = -1


    /**
     * Tells the caller which kind of shader this element needs.
     */
    abstract fun renderType(): ShaderType

    /**
     * Notifies the registered callback that this element needs redrawing.
     */
    fun invalid() {
        // Every observer and most animation callbacks go through here to request a redraw.
        if (dataCallback != null) {
            dataCallback!!.onDataChanged()
        } else {
            LogUtils.error(TAG, "invalid fail because dataCallback is null.")
        }
    }

    /**
     * Stores the surface and standard sizes, resets all three matrices to identity and sets the
     * camera and projection. It then builds the initial model matrix from the current attribute
     * values.
     */
    open fun onSurfaceSizeChanged(
        width: Int,
        height: Int,
        standardWidth: Expression,
        standardHeight: Expression,
    ) {
        surfaceWidth = width.toFloat()
        surfaceHeight = height.toFloat()

        // Only the evaluated values are kept, so a later change in these Expressions has no effect
        // until the next call.
        this.standardWidth = standardWidth.value
        this.standardHeight = standardHeight.value

        // Reset first, because the scale, rotate and translate calls below multiply into the
        // existing modelMatrix.
        Matrix.setIdentityM(viewMatrix, 0)
        Matrix.setIdentityM(projectMatrix, 0)
        Matrix.setIdentityM(modelMatrix, 0)

        // Must run after standardWidth and standardHeight are stored, since the projection is
        // sized from them.
        onSetCameraAndProject()

        //展示比例缩放
        if (scale_x.value != 1f || scale_y.value != 1f || scale_z.value != 1f) {
            // Each call multiplies on the right, so the result is identity·S·Rx·Ry·Rz·T. A vertex
            // is therefore translated first, then rotated, then scaled. checkAttributeSate builds
            // the same order.
            scale(scale_x.value, scale_y.value, scale_z.value)
        }
        rotate_x?.let {
            rotate(
                it.value, 1f, 0f, 0f
            )
        }
        rotate_y?.let {
            rotate(it.value, 0f, 1f, 0f)
        }
        rotate_z?.let {
            rotate(it.value, 0f, 0f, 1f)
        }

        // Applied even when all offsets are 0, in which case it leaves the matrix unchanged.
        translate(x.value, y.value, z.value)

    }

    /**
     * Places the camera on the z axis and sets an orthographic projection
     * sized to the standard width and height.
     */
    open fun onSetCameraAndProject() {
        // The eye sits at z = 1.1 and looks at the origin, with +y up.
        Matrix.setLookAtM(
            viewMatrix, 0,
            0.0f, 0.0f, 1.1f,
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f
            //相机和相机参数
        )
        // With near 0.1 and far 2.1 seen from z = 1.1, the visible world z range runs from 1.0
        // down to -1.0. For example, standardWidth 1080 gives x from -540 to 540.
        Matrix.orthoM(
            projectMatrix, 0,
            -standardWidth / 2,//left
            standardWidth / 2,//right
            -standardHeight / 2,//bottom
            standardHeight / 2,//top
            0.1f,//near
            2.1f//far
        )
    }

    /**
     * Requires x, y and z to be VariableExpressions, which onTranslateAnimationSet ensures.
     * Setting the values also lets translateHandler raise onTranslateChanged when the move is
     * large enough.
     */
    override fun onTranslateUpdate(offsetX: Float, offsetY: Float, offsetZ: Float) {
        (x as VariableExpression).setValue(offsetX)
        (y as VariableExpression).setValue(offsetY)
        (z as VariableExpression).setValue(offsetZ)
        invalid()
    }

    override fun onRotateUpdate(axis: Vec3, angle: Float) {
        // Only positive axis components count. For axis (0, 1, 0) only rotate_y is set, and a
        // negative component is ignored.
        if (axis.x > 0) {
            (rotate_x as VariableExpression).setValue(angle)
        }
        if (axis.y > 0) {
            (rotate_y as VariableExpression).setValue(angle)
        }
        if (axis.z > 0) {
            (rotate_z as VariableExpression).setValue(angle)
        }
        invalid()
    }

    override fun onScaleUpdate(
        scaleX: Float, scaleY: Float, scaleZ: Float
    ) {
        (scale_x as VariableExpression).setValue(scaleX)
        (scale_y as VariableExpression).setValue(scaleY)
        (scale_z as VariableExpression).setValue(scaleZ)
        invalid()
    }

    /**
     * This method does not call invalid() itself. alphaHandler, which observes alpha, does call it
     * from onValueChange.
     */
    override fun onAlphaChanged(
        value: Float
    ) {
        (alpha as VariableExpression).setValue(value)
    }

    /**
     * Requests a redraw as an animation starts or resumes, so the first frame is drawn without
     * waiting for a value change.
     */
    override fun onAnimationStart(reverse: Boolean) {
        invalid()
    }

    override fun onAnimationStop() {
    }

    override fun onAnimationPause() {
    }

    override fun onAnimationResume() {
        invalid()
    }

    override fun onAnimationRepeat() {
    }

    override fun onAnimationReset() {
    }

    override fun onAnimationEnd() {

    }

    /**
     * A no-op hook for page scrolling, for subclasses to override.
     */
    open fun onOffsetChanged(
        offsetX: Float,
        offsetY: Float,
        offsetXStep: Float,
        offsetYStep: Float,
        pageIndex: Int,
        pageCount: Int,
    ) {
    }

    override fun onScrollChange(action: String) {
    }

    /**
     * Only one callback is held. A second registration replaces the first.
     */
    fun registerDataChangeCallback(callback: IDataChangeCallback) {
        this.dataCallback = callback
    }

    /**
     * Called by the owner to let a subclass set up its GPU resources for the given shader program.
     */
    abstract fun prepareRenderResource(shaderProgram: ShaderProgram)

    /**
     * The base version uploads only the three matrices. textureModel is not read here.
     */
    open fun drawTexture(shaderProgram: ShaderProgram, textureModel: TextureModel) {
        // Must run before the uniforms are set, so that modelMatrix reflects any change raised
        // since the last draw.
        checkAttributeSate()
        shaderProgram.begin()
        shaderProgram.setUniformMatrix("u_project", projectMatrix)
        shaderProgram.setUniformMatrix("u_view", viewMatrix)
        shaderProgram.setUniformMatrix("u_model", modelMatrix)

        shaderProgram.end()
    }

    /**
     * Same flow as drawTexture, without a texture.
     */
    open fun drawColor(shaderProgram: ShaderProgram) {
        checkAttributeSate()
        shaderProgram.begin()
        shaderProgram.setUniformMatrix("u_project", projectMatrix)
        shaderProgram.setUniformMatrix("u_view", viewMatrix)
        shaderProgram.setUniformMatrix("u_model", modelMatrix)
        shaderProgram.end()
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Reads every attribute of the current XML start tag. Recognised names are parsed into
     * Expressions against variableList, and unknown names are ignored.
     */
    open fun initAttributes(resDir: String, parser: XmlPullParser, variableList: VariableModel) {
        val size = parser.attributeCount
        for (i in 0 until size) {
            val attrName = parser.getAttributeName(i)
            // Looked up by name with no namespace, so the value comes from the first attribute
            // with that name.
            val attrValue = parser.getAttributeValue(null, attrName)
            LogUtils.debug(TAG, "initAttributes: name = $attrName, value = $attrValue")
            // Handled before the when, so enableBlend is never parsed as an Expression.
            if (attrName == "enableBlend") {
                enableBlend = attrValue == "true"
                continue
            }
            when (attrName) {
                "x" -> {
                    // A VariableExpression gets translateHandler attached and marks translation as
                    // animated. Any other Expression type stays fixed and is only logged.
                    x = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (x is VariableExpression) {
                        hasTranslateAnimation = true
                        (x as VariableExpression).observe(translateHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe X_OFFSET because parseExpression is ${x::class.simpleName}.")
                    }
                }
                "y" -> {
                    y = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (y is VariableExpression) {
                        hasTranslateAnimation = true
                        (y as VariableExpression).observe(translateHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe Y_OFFSET because parseExpression is ${y::class.simpleName}.")
                    }

                }
                "z" -> {
                    z = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (z is VariableExpression) {
                        hasTranslateAnimation = true
                        (z as VariableExpression).observe(translateHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe Z_OFFSET because parseExpression is ${z::class.simpleName}.")
                    }
                }
                "rotate_x" -> {
                    rotate_x = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (rotate_x is VariableExpression) {
                        hasRotateAnimation = true
                        (rotate_x as VariableExpression).observe(rotateHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe ROTATE_X because parseExpression is ${rotate_x!!::class.simpleName}.")
                    }
                }
                "rotate_y" -> {
                    rotate_y = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (rotate_y is VariableExpression) {
                        hasRotateAnimation = true
                        (rotate_y as VariableExpression).observe(rotateHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe ROTATE_Y because parseExpression is ${rotate_y!!::class.simpleName}.")
                    }

                }
                "rotate_z" -> {
                    rotate_z = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (rotate_z is VariableExpression) {
                        hasRotateAnimation = true
                        (rotate_z as VariableExpression).observe(rotateHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe ROTATE_Z because parseExpression is ${rotate_z!!::class.simpleName}.")
                    }
                }
                "alpha" -> {
                    alpha = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (alpha is VariableExpression) {
                        hasAlphaAnimation = true
                        (alpha as VariableExpression).observe(alphaHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe ALPHA because parseExpression is ${alpha!!::class.simpleName}.")
                    }
                }
                "scale_x" -> {
                    scale_x = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (scale_x is VariableExpression) {
                        hasScaleAnimation = true
                        (scale_x as VariableExpression).observe(scaleHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe SCALE_X because parseExpression is ${scale_x::class.simpleName}.")
                    }
                }
                "scale_y" -> {
                    scale_y = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (scale_y is VariableExpression) {
                        hasScaleAnimation = true
                        (scale_y as VariableExpression).observe(scaleHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe SCALE_Y because parseExpression is ${scale_y::class.simpleName}.")
                    }
                }
                "scale_z" -> {
                    scale_z = ExpressionFactory.parseExpression(attrValue!!, variableList)
                    if (scale_z is VariableExpression) {
                        hasScaleAnimation = true
                        (scale_z as VariableExpression).observe(scaleHandler)
                    } else {
                        LogUtils.error(TAG, "Can't observe SCALE_Z because parseExpression is ${scale_z::class.simpleName}.")
                    }
                }
                "width" -> {
                    // Size and anchor are parsed but get no observer, so later changes to them do
                    // not raise a flag or request a redraw.
                    width = ExpressionFactory.parseExpression(attrValue!!, variableList)
                }
                "height" -> {
                    height = ExpressionFactory.parseExpression(attrValue!!, variableList)
                }
                "anchor_x" -> {
                    anchor_x = ExpressionFactory.parseExpression(attrValue!!, variableList)
                }
                "anchor_y" -> {
                    anchor_y = ExpressionFactory.parseExpression(attrValue!!, variableList)
                }
                "anchor_z" -> {
                    anchor_z = ExpressionFactory.parseExpression(attrValue!!, variableList)
                }
            }
        }
    }

    abstract override fun dispose()

    /**
     * Sent when an animation is attached to this element. Animation types other than these four
     * are ignored.
     */
    override fun onAnimationSet(animation: BaseAnimation) {
        if (animation is PositionAnimation) {
            onTranslateAnimationSet()
        } else if (animation is RotateAnimation) {
            onRotateAnimationSet(animation)
        } else if (animation is ScaleAnimation) {
            onScaleAnimationSet()
        } else if (animation is AlphaAnimation) {
            onAlphaAnimationSet()
        }
    }

    /**
     * An existing non-variable alpha becomes a VariableExpression with the same value. A missing
     * alpha starts at 1.
     */
    private fun onAlphaAnimationSet() {
        hasAlphaAnimation = true
        if (alpha !is VariableExpression) {
            val old = VariableExpression(alpha?.value ?: 1f)
            old.observe(alphaHandler)
            alpha = old
        }
    }


    /**
     * Only the axes named by the animation with a positive component are converted. A missing
     * rotation starts at 0 degrees.
     */
    private fun onRotateAnimationSet(animation: RotateAnimation) {
        hasRotateAnimation = true
        // For example, an axis of (1, 0, 1) converts rotate_x and rotate_z and leaves rotate_y as
        // it is.
        if (animation.axisCoord.x > 0) {
            if (rotate_x !is VariableExpression) {
                val old = VariableExpression()
                old.setValue(rotate_x?.value ?: 0f)
                old.observe(rotateHandler)
                rotate_x = old
            }
        }
        if (animation.axisCoord.y > 0) {
            if (rotate_y !is VariableExpression) {
                val old = VariableExpression()
                old.setValue(rotate_y?.value ?: 0f)
                old.observe(rotateHandler)
                rotate_y = old
            }
        }
        if (animation.axisCoord.z > 0) {
            if (rotate_z !is VariableExpression) {
                val old = VariableExpression()
                old.setValue(rotate_z?.value ?: 0f)
                old.observe(rotateHandler)
                rotate_z = old
            }
        }
    }

    private fun onScaleAnimationSet() {
        hasScaleAnimation = true
        // Any non-variable expression is replaced by a VariableExpression holding its current value.
        if (scale_x !is VariableExpression) {
            val old = VariableExpression()
            old.setValue(scale_x.value)
            old.observe(scaleHandler)
            scale_x = old
        }
        if (scale_y !is VariableExpression) {
            val old = VariableExpression()
            old.setValue(scale_y.value)
            old.observe(scaleHandler)
            scale_y = old
        }
        if (scale_z !is VariableExpression) {
            val old = VariableExpression()
            old.setValue(scale_z.value)
            old.observe(scaleHandler)
            scale_z = old
        }
    }

    private fun onTranslateAnimationSet() {
        LogUtils.debug(TAG, "$id, on translate set")
        hasTranslateAnimation = true
        // Any non-variable expression is replaced. The current value is carried over, so the element
        // does not jump when the animation starts.
        if (x !is VariableExpression) {
            val old = VariableExpression()
            old.setValue(x.value)
            old.observe(translateHandler)
            x = old
        }
        if (y !is VariableExpression) {
            val old = VariableExpression()
            old.setValue(y.value)
            old.observe(translateHandler)
            y = old
        }
        if (z !is VariableExpression) {
            val old = VariableExpression()
            old.setValue(z.value)
            old.observe(translateHandler)
            z = old
        }
    }

    /**
     * Rebuilds modelMatrix only when an observer has raised a change flag, otherwise the previous
     * matrix is kept. The rebuild starts from identity and includes every animated component plus
     * any fixed scale, rotation or position, matching what onSurfaceSizeChanged sets up.
     */
    private fun checkAttributeSate() {
        // When no flag is raised, modelMatrix is left exactly as onSurfaceSizeChanged or the last
        // rebuild left it.
        if (onTranslateChanged || onScaleChanged || onRotateChanged) {
        } else {
            return
        }
        // The product is rebuilt from identity, so unchanged components must be multiplied back in
        // from their cached matrices.
        Matrix.setIdentityM(modelMatrix, 0)
        //缩放
        if (hasScaleAnimation || scale_x.value != 1f || scale_y.value != 1f || scale_z.value != 1f) {
            // A cached matrix is rebuilt only when its own flag is raised. Otherwise the matrix
            // from the last rebuild, or its lazy first build, is reused.
            if (onScaleChanged) {
                Matrix.setIdentityM(scaleMatrix, 0)
                Matrix.scaleM(
                    scaleMatrix, 0, scale_x.value, scale_y.value, scale_z.value
                )
            }
            // Multiplying in the order scale, rotate, translate gives the same identity·S·R·T
            // result as onSurfaceSizeChanged.
            Matrix.multiplyMM(modelMatrix, 0, modelMatrix, 0, scaleMatrix, 0)
        }

        // Included whenever any rotation Expression exists, even if its angle is 0.
        if (hasRotateAnimation || rotate_x != null || rotate_y != null || rotate_z != null) {
            if (onRotateChanged) {
                Matrix.setIdentityM(rotateMatrix, 0)
                rotate_x?.let {
                    Matrix.rotateM(
                        rotateMatrix, 0, it.value, 1f, 0f, 0f
                    )
                }
                rotate_y?.let {
                    Matrix.rotateM(
                        rotateMatrix, 0, it.value, 0f, 1f, 0f
                    )
                }
                rotate_z?.let {
                    Matrix.rotateM(
                        rotateMatrix, 0, it.value, 0f, 0f, 1f
                    )
                }
            }
            Matrix.multiplyMM(modelMatrix, 0, modelMatrix, 0, rotateMatrix, 0)
        }

        // A fixed offset of (0, 0, 0) without animation is skipped, because it would not change
        // the result.
        if (hasTranslateAnimation || x.value != 0f || y.value != 0f || z.value != 0f) {
            if (onTranslateChanged) {
                Matrix.setIdentityM(translateMatrix, 0)
                Matrix.translateM(
                    translateMatrix, 0, x.value, y.value, z.value
                )
            }
            Matrix.multiplyMM(modelMatrix, 0, modelMatrix, 0, translateMatrix, 0)
        }
        // Clears all three flags, so a later change must raise them again through the observers.
        reset()
    }

    /**
     * True once alpha has been parsed from XML or created by an alpha animation.
     */
    fun hasAlphaSet(): Boolean {
        return alpha != null
    }


    private fun reset() {
        onTranslateChanged = false
        onScaleChanged = false
        onRotateChanged = false
    }

    /**
     * Saves a copy of modelMatrix so that a later popMatrix can restore it. Calls must be paired.
     */
    protected fun pushMatrix() {
        // Incremented before writing, so the first push writes slot 0.
        stackTop++
        for (i in 0 until 16) {
            mStack[stackTop][i] = modelMatrix[i]
        }
    }

    /**
     * Restores the most recently pushed matrix. Calling it on an empty stack reads index -1.
     */
    protected fun popMatrix() {
        for (i in 0 until 16) {
            modelMatrix[i] = mStack[stackTop][i]
        }
        stackTop--
    }

    /**
     * Post-multiplies modelMatrix, so the translation acts on vertices before any transform
     * already in the matrix.
     */
    protected fun translate(x: Float, y: Float, z: Float) {
        Matrix.translateM(modelMatrix, 0, x, y, z)
    }

    private fun scale(xScale: Float, yScale: Float, zScale: Float) {
        Matrix.scaleM(modelMarix@ modelMatrix, offset@ 0, xScale, yScale, zScale)
    }

    /**
     * Uniform scale. For example, scale(2f) doubles all three axes.
     */
    protected fun scale(scale: Float) {
        scale(scale, scale, scale)
    }

    /**
     * Rotates matrix m by angle degrees around the axis (x, y, z). angle is in degrees
     */
    protected fun rotate(angle: Float, x: Float, y: Float, z: Float) {
        Matrix.rotateM(modelMatrix, 0, angle, x, y, z)
    }

    /**
     * Filters out very small moves. Example: with surfaceWidth 1080, a change of 0.0005 gives
     * 0.0005·2·1080 = 1.08, which is above 1 and is reported. A change of 0.0004 gives 0.864,
     * which is dropped.
     */
    private class TranslateObserver constructor(private val element: BaseElement) :
        VariableExpression.IObserver {
        override fun onValueChange(oldValue: Float, newValue: Float): Boolean {
            LogUtils.debug(TAG, "translateHandler onValueChange: $oldValue -> $newValue")
            // Values are compared directly with the surface width, so the threshold depends only
            // on the size of the change.
            val changed =
                Math.abs(newValue - oldValue) * 2 * element.surfaceWidth > 1
            if (changed) {
                element.onTranslateChanged = true
                element.invalid()
            }
            return changed
        }
    }

    /**
     * Every rotation change is reported, with no threshold.
     */
    private class RotateObserver constructor(private val element: BaseElement) :
        VariableExpression.IObserver {
        override fun onValueChange(oldValue: Float, newValue: Float): Boolean {
            LogUtils.debug(TAG, "rotateHandler onValueChange: $oldValue -> $newValue")
            element.onRotateChanged = true
            element.invalid()
            return true
        }
    }

    private class ScaleObserver constructor(private val element: BaseElement) :
        VariableExpression.IObserver {
        override fun onValueChange(oldValue: Float, newValue: Float): Boolean {
            LogUtils.debug(TAG, "scaleHandler onValueChange: $oldValue -> $newValue")
            element.onScaleChanged = true
            element.invalid()
            return true
        }
    }

    /**
     * Raises no flag, because alpha is not part of modelMatrix. It only requests a redraw.
     */
    private class AlphaObserver constructor(private val element: BaseElement) :
        VariableExpression.IObserver {
        override fun onValueChange(oldValue: Float, newValue: Float): Boolean {
            LogUtils.debug(TAG, "alphaHandler onValueChange: $oldValue -> $newValue")
            element.invalid()
            return true
        }
    }

    /**
     * Lazy, so each handler is created once per element and the same instance is attached to every
     * Expression of that kind.
     */
    private val rotateHandler by lazy { RotateObserver(this) }
    private val scaleHandler by lazy { ScaleObserver(this) }
    private val translateHandler by lazy { TranslateObserver(this) }
    private val alphaHandler by lazy { AlphaObserver(this) }

}
