/*
 * Plays a Lottie animation into an OpenGL external texture through a SurfaceTexture and draws it
 * as a quad over an optional, optionally scrolling background texture. Setup runs in order:
 * initAttributes reads the XML attributes, the three-argument prepareRenderResource creates the
 * animation view, starts loading the composition and registers color callbacks,
 * onSurfaceSizeChanged builds the quad and the Surface, and onAnimationStart begins playback.
 * onOffsetChanged stores the page position, and onScrollChange turns it into color changes,
 * progress scrubbing, one-shot playback or cut-scene animators. Animator ticks post
 * mFrameCallback, which asks the GLSurfaceView to render, and drawTexture then draws the
 * background and the Lottie layer.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.view.Choreographer
import android.view.Surface

import app.common.LogUtils
import app.common.PageCalculator
import app.common.StatisticsUtils

import app.render2.TextureQuad

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.AnimationFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.BinaryExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ExpressionFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.TextureModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.view.CustomEffectiveAnimationView

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.RenderMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import shader.ShaderProgram

import render.Texture2

import binder.TextureBinder

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.InvocationTargetException

import kotlin.math.ceil

import org.xmlpull.v1.XmlPullParser

/**
 * Lottie类型元素
 * <Lottie path="path" x="num" y="num">
 */
class LottieElement(id: String) : BaseElement(id) {
    companion object {
        private const val TAG = "LottieElement"
    }

    /**
     * Wraps mSurfaceTexture and is handed to the animation view; both are recreated on every
     * surface size change and released in dispose.
     */
    private var mSurface: Surface? = null
    private var mSurfaceTexture: SurfaceTexture? = null
    /**
     * Built from resDir plus the "path" attribute; setUpElements stops early when no file exists
     * there.
     */
    private var mPath: String = ""
    /**
     * Stays empty when the attribute is absent; an empty path is skipped without a not-found
     * report.
     */
    private var mBackgroundPath: String = ""

    /**
     * Constant x/y attributes are wrapped in a VariableExpression, so these hold only
     * VariableExpression values.
     */
    private var mX: VariableExpression? = null
    private var mY: VariableExpression? = null
    /**
     * Snapshots of mX/mY taken in setUpEffectAnimAndStart, so later expression changes apply only
     * after the next surface size change.
     */
    private var mPositionX: Float = 0f
    private var mPositionY: Float = 0f

    /**
     * When this is a VariableExpression, its changes set the animation progress through
     * ProgressChangedObserver.
     */
    private var mProgress: Expression? = null

    private var mIsNeedScrollBackground: Boolean = false

    /**
     * Number of phases; values that are not positive or not numeric fall back to 1.
     */
    private var mPhaseNum = 1
    /**
     * 1-based phase used as the starting offset for progress when there are fewer pages than
     * phases.
     */
    private var mMainPhase = 1

    /**
     * Progress span of one phase: 1/(mPhaseNum-1), e.g. 5 phases give 0.25; 1 or 2 phases give 1.
     */
    private var mSinglePhase = 1f
    private var mCurrentProcess: Float = 0f

    /**
     * Both collections are read once by setUpColorKeyPath, so they must be filled before
     * prepareRenderResource.
     */
    var keyPaths: HashMap<String, Any> = HashMap()
    var colors: ArrayList<Color> = ArrayList()
    internal var mEffectiveAnimation: CustomEffectiveAnimationView? = null

    private var mRotation: ConstExpression? = null
    private var mEffectiveRotationValue: Float = 0f

    private var mScale: ConstExpression? = null
    private var mEffectiveScaleValue: Float = 1f

    /**
     * Parsed ARGB ints from colors; stays null when no colors are given, which disables the color
     * callbacks.
     */
    private var mColors: ArrayList<Int>? = null
    /**
     * Index into mColors read lazily by the Lottie COLOR callback each time it draws.
     */
    private var mColorIndex: Int = 0

    /**
     * Scene animators in the order setUpAnimator added them; the AnimatorSet plays them one after
     * another.
     */
    private val mSceneAnimatorList = ArrayList<Animator>()
    private var mVariableModel: VariableModel? = null

    private var mOutAnimator: ValueAnimator? = null
    private var mInAnimator: ValueAnimator? = null

    /**
     * Set by any cut-scene entry, even one whose type is unrecognized.
     */
    private var mIsSceneAnimationEnabled: Boolean = false

    private var mInScene: CutScene? = null
    private var mOutScene: CutScene? = null

    /**
     * Once an in-scene exists, its transform is used whenever the out-animator is not running.
     */
    private var mInAnimValid: Boolean = false

    private var mSceneAnimatorSet: AnimatorSet? = null

    /**
     * Set by onAnimationReset to stop applying the cut-scene transform until a playCutScene action
     * clears it.
     */
    private var mIsCutSceneAnimReset = false

    private var mScreenRect: TextureQuad? = null
    private var mLottieProgram: ShaderProgram? = null

    private var mGLSurfaceView: GLSurfaceView? = null

    private var mBackgroundBitmap: Bitmap? = null
    private var mBackgroundTexture: Texture2? = null
    private var mBackgroundProgram: ShaderProgram? = null
    /**
     * Surface width divided by background bitmap width, e.g. 1080 / 2160 = 0.5.
     */
    private var mBackgroundRatio = 1f
    /**
     * Written in onScrollChange and read while drawing the background, hence volatile.
     */
    @Volatile
    private var mBackgroundMoveOffset: Float = 0f

    /**
     * -1 until the first onScrollChange stores the index returned by the page calculator.
     */
    private var mCurrentPage = -1
    private var mPageCount = 1

    /**
     * -1 means no GL texture has been generated yet; the name is created once and reused across
     * size changes.
     */
    private var mGLSurfaceTex = -1

    /**
     * Makes setUpEffectiveAnim run only once per prepareRenderResource; later starts only resume.
     */
    private var mEffectAnimIsSet = false

    /**
     * A bitmap-less Canvas whose only use is to trigger the animation view's draw each frame.
     */
    private var mViewCanvas: Canvas? = null

    /**
     * -1 marks that no previous offset has been seen by changeProgress.
     */
    private var mLastPageOffset = -1f
    private var mPageSwipeProcessor: PageCalculator? = null

    /**
     * Holds the page calculator's pageSize after its update, not the raw offset passed to
     * onOffsetChanged.
     */
    private var mPageOffset = 0f
    private var mPageOffsetStep = 0f

    /**
     * Runs the composition hand-off and playAnimation on the main dispatcher; cancelled in
     * dispose.
     */
    private val mMainScope = MainScope()

    private var mTextureBinder: TextureBinder? = null

    /**
     * Blends with premultiplied-alpha factors and draws the background first so the Lottie quad is
     * composited over it; both draws use this element's own programs.
     */
    override fun drawTexture(shaderProgram: ShaderProgram, textureModel: TextureModel) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        drawBackground()
        drawLottieElement()
    }

    /**
     * Only logs; real setup happens in the three-argument overload.
     */
    override fun prepareRenderResource(shaderProgram: ShaderProgram) {
        LogUtils.debug(TAG, "prepareRenderResource")
    }

    var tempKeyPath: KeyPath? = null
    /**
     * Builds a Lottie KeyPath by dropping the first and last character of each segment, e.g.
     * 'Fill' becomes Fill. The callback reads mColorIndex at draw time, so changing the index and
     * requesting a frame recolors the layer without registering again.
     */
    private fun setupValueCallbacks(keyPath: KeyPath) {
        var path = com.airbnb.lottie.model.KeyPath()
        for (string in keyPath.mPath) {
            path = path.addKey(trimBothEndsChars(string))
        }

        // Nothing is registered when the animation view or the color list is missing.
        mEffectiveAnimation?.let {
            mColors?.let { colorList ->
                it.addValueCallback(path, LottieProperty.COLOR) {
                    colorList[mColorIndex]
                }
            }
        }
    }

    /**
     * Applies the scene's current expression values to modelMatrix ahead of the element's own
     * position, rotation and scale.
     */
    private fun playCutSceneAnim(scene: CutScene?) {
        scene?.let {
            val translationX = scene.mTranslationX?.value ?: 0f
            val translationY = scene.mTranslationY?.value ?: 0f
            // Only an explicit (0, 0) center triggers this; the default -1 center keeps the
            // translation as given. Otherwise mPositionX/Y is subtracted to offset the
            // translate(mPositionX, mPositionY) applied later in drawLottieElement, e.g. 100 - 40
            // = 60.
            val changeEffectivePosition = scene.mCenterX == 0f && scene.mCenterY == 0f

            translate(
                if (changeEffectivePosition) (translationX - mPositionX) else translationX,
                if (changeEffectivePosition) (translationY - mPositionY) else translationY,
                0f
            )
            scene.mRotation?.value?.let { rotate(it, 0f, 0f, 1f) }
            scene.mScale?.value?.let { scale(it) }
        }
    }

    /**
     * Starts the sequential scene animators unless they are already running; does nothing when no
     * cut scenes were set up.
     */
    private fun playCutSceneAnim() {
        if (mSceneAnimatorSet != null && !mSceneAnimatorSet!!.isRunning) {
            mSceneAnimatorSet?.start()
        }
    }

    /**
     * Handed to PageCalculator.updatePageIndex for "playCutScene".
     */
    private val mPlayCutSceneCallback: (Int) -> Unit = {
        mIsCutSceneAnimReset = false
        playCutSceneAnim()
    }

    /**
     * Re-shows the drawable and plays from the current state only when the animation is idle.
     */
    private val mPlayOnceCallback: (Int) -> Unit = {
        if (mEffectiveAnimation?.isAnimating == false) {
            mEffectiveAnimation?.drawable?.setVisible(true, true)
            mEffectiveAnimation?.playAnimation()
        }
    }

    /**
     * Wraps the received Int into the list, e.g. 5 with 3 colors gives index 2, then posts a frame
     * so the COLOR callback is evaluated again.
     */
    private val mChangeColorCallback: (Int) -> Unit = {
        mColors?.let { list ->
            mColorIndex = it % list.size
            Choreographer.getInstance().postFrameCallback(mFrameCallback)
        }
    }

    /**
     * The parameter names shadow the fields, hence the this. assignments. The view must be stored
     * before setUpElements, which creates the animation view from its context, and
     * setUpColorKeyPath needs that view, so it runs last.
     */
    fun prepareRenderResource(
        mBackgroundProgram: ShaderProgram?,
        mLottieProgram: ShaderProgram?,
        glSurfaceView: GLSurfaceView
    ) {
        this.mLottieProgram = mLottieProgram
        this.mBackgroundProgram = mBackgroundProgram
        mTextureBinder = TextureBinder(0, 0, 1)
        mGLSurfaceView = glSurfaceView
        mEffectAnimIsSet = false
        setUpElements()
        setUpColorKeyPath()
    }

    /**
     * Needs a current GL context; it generates one texture name and sets it up as an external OES
     * texture with nearest filtering and edge clamping. When generation yields 0, the parameters
     * are skipped and 0 is returned.
     */
    private fun createSurfaceTexture(width: Int, height: Int): Int {
        val array = IntArray(1)
        GLES20.glGenTextures(1, array, 0)
        mGLSurfaceTex = array[0]
        if (mGLSurfaceTex > 0) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mGLSurfaceTex)
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST
            );
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST
            );
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            );
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            );
        }
        return mGLSurfaceTex
    }

    /**
     * Lazily allocated 4x4 scratch matrices reused by transformWithSensor on every frame.
     */
    private val mSensorScaleMatrix: FloatArray by lazy(ScaleMatrixCreator)
    private val mSensorRotateMatrix: FloatArray by lazy(RotateMatrixCreator)

    /**
     * Each frame runs in this order: trigger the animation view's draw, latch its newest frame
     * into the external texture, build the model matrix (sensor, cut scene, negated x/y/z,
     * position, rotation, scale), and draw the quad. pushMatrix/popMatrix restore modelMatrix
     * afterwards.
     */
    private fun drawLottieElement() {
        pushMatrix()
        mViewCanvas?.let { mEffectiveAnimation?.draw(it) }

        // SurfaceTexture access is guarded by this element's lock.
        synchronized(this) {
            mSurfaceTexture?.updateTexImage()
        }

        this.transformWithSensor()

        // While the out-animator runs, the out-scene transform applies; otherwise the in-scene one
        // applies if present, else the out-scene one.
        if (mIsSceneAnimationEnabled && !mIsCutSceneAnimReset) {
            if (mOutAnimator?.isRunning != true) {
                if (mInAnimValid) {
                    playCutSceneAnim(mInScene)
                } else {
                    playCutSceneAnim(mOutScene)
                }
            } else {
                playCutSceneAnim(mOutScene)
            }
        }

        // drawBackground applies the same negated x/y/z offset.
        Matrix.translateM(modelMatrix, 0, -x.value, -y.value, -z.value)
        translate(mPositionX, mPositionY, 0f)
        rotate(mEffectiveRotationValue, 0f, 0f, 1f)
        scale(mEffectiveScaleValue)

        mLottieProgram?.let { program ->
            program.begin()
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mGLSurfaceTex)
            // Ratio 1 and move 0 keep the Lottie quad unscrolled, unlike the background.
            program.setFloat("u_alpha", 1f)
            program.setFloat("u_ratio", 1.0f)
            program.setFloat("u_move", 0.0f)
            program.setMatrix("u_project", projectMatrix)
            program.setMatrix("u_model", modelMatrix)
            program.setMatrix("u_view", viewMatrix)
            mScreenRect?.draw()
            program.end()
        }
        popMatrix()
    }

    /**
     * Each posted callback requests a single render on the next frame; animator ticks, color
     * changes and resets reach the screen this way.
     */
    private val mFrameCallback = Choreographer.FrameCallback {
        mGLSurfaceView?.requestRender()
    }

    /**
     * 绘制背景
     */
    private fun drawBackground() {

        // Does nothing when no background texture could be decoded.
        mBackgroundTexture?.let {
            pushMatrix()
            Matrix.translateM(modelMatrix, 0, -x.value, -y.value, -z.value)

            mBackgroundProgram?.let { program ->

                program.begin()
                program.setFloat("u_alpha", 1f)
                program.setMatrix("u_project", projectMatrix)
                program.setMatrix("u_model", modelMatrix)
                program.setMatrix("u_view", viewMatrix)
                // Scrolling shows the texture at mBackgroundRatio and shifts it by the offset
                // computed in onScrollChange; otherwise the whole texture is drawn unshifted.
                if (mIsNeedScrollBackground) {
                    program.setFloat("u_ratio", mBackgroundRatio)
                    program.setFloat("u_move", mBackgroundMoveOffset)
                } else {
                    program.setFloat("u_ratio", 1f)
                    program.setFloat("u_move", 0f)
                }
                // The binder picks the texture unit for the background texture and setTexture
                // points the sampler at it.
                mTextureBinder?.let { binder ->
                    binder.begin()
                    program.setTexture("u_texture_2D", binder.bind(it))
                    binder.end()
                }
                mScreenRect?.draw()
                program.end()
            }
            popMatrix()
        }
    }

    override fun onAnimationPause() {
        mEffectiveAnimation?.pauseAnimation()
    }

    /**
     * Rewinds to progress 0, stops the scene animators and freezes the cut-scene transform, then
     * posts a frame so the reset state is drawn.
     */
    override fun onAnimationReset() {
        mEffectiveAnimation?.pauseAnimation()
        mEffectiveAnimation?.progress = 0f
        mSceneAnimatorSet?.cancel()
        //设置当前为重置状态
        mIsCutSceneAnimReset = true
        Choreographer.getInstance().postFrameCallback(mFrameCallback)
    }

    /**
     * Only the first call after prepareRenderResource configures playback, so isRepeat has an
     * effect only then; later calls re-show and resume.
     */
    override fun onAnimationStart(isRepeat: Boolean) {
        if (!mEffectAnimIsSet) {
            setUpEffectiveAnim(isRepeat)
        } else {
            mEffectiveAnimation?.drawable?.setVisible(true, true)
            mEffectiveAnimation?.resumeAnimation()
        }
    }

    override fun renderType(): ShaderType {
        return ShaderType.LOTTIE;
    }

    /**
     * The quad is sized in standard units, and its attributes are bound only when the Lottie
     * program exists. The texture name is kept between calls, but the SurfaceTexture and Surface
     * are released and rebuilt each time with the new buffer size.
     */
    override fun onSurfaceSizeChanged(
        surfaceWidth: Int,
        surfaceHeight: Int,
        standardWidth: Expression,
        standardHeight: Expression
    ) {
        super.onSurfaceSizeChanged(surfaceWidth, surfaceHeight, standardWidth, standardHeight)
        mScreenRect = TextureQuad(false, standardWidth.value, standardHeight.value).also {
            mLottieProgram?.let { program ->
                it.setAttributes(
                    program.getAttribLocation("a_position"),
                    program.getAttribLocation("a_texCoord0")
                )
            }
        }
        setUpEffectAnimAndStart(surfaceWidth, surfaceHeight)

        // A 0 result from createSurfaceTexture is not below 0, so generation is not retried and no
        // surface is built.
        if (mGLSurfaceTex < 0) {
            mGLSurfaceTex = createSurfaceTexture(surfaceWidth, surfaceHeight)
        }
        mSurface?.release()
        mSurfaceTexture?.release()
        mSurface = null
        mSurfaceTexture = null
        if (mGLSurfaceTex > 0) {
            mSurfaceTexture = SurfaceTexture(mGLSurfaceTex).also { surfaceTexture ->
                surfaceTexture.setDefaultBufferSize(surfaceWidth, surfaceHeight)
                mSurface = Surface(surfaceTexture)
                mEffectiveAnimation?.setResPath(mPath)
                mEffectiveAnimation?.setSurface(mSurface!!)
                mEffectiveAnimation?.setSurfaceTexture(surfaceTexture)
            }
            mViewCanvas = Canvas()
        }
    }

    /**
     * Copies expression values into plain floats for drawing and lays the animation view out to
     * fill the surface.
     */
    private fun setUpEffectAnimAndStart(surfaceWidth: Int, surfaceHeight: Int) {
        mEffectiveRotationValue = mRotation?.value ?: 0f
        mEffectiveScaleValue = mScale?.value ?: 1f

        mPositionX = mX?.value ?: 0f
        mPositionY = mY?.value ?: 0f

        // The ratio stays 1 when there is no background bitmap.
        mBackgroundBitmap?.let {
            mBackgroundRatio = surfaceWidth / it.width.toFloat()
        }

        mEffectiveAnimation?.let { anim ->
            val intrinsicWidth = Integer.MIN_VALUE
            val intrinsicHeight = Integer.MIN_VALUE
            anim.measure(intrinsicWidth, intrinsicHeight)
            anim.layout(0, 0, surfaceWidth, surfaceHeight)
        }
    }

    /**
     * Does nothing, and leaves mEffectAnimIsSet false, when the animation view is missing.
     * Non-repeating animations keep the view's default repeat settings.
     */
    private fun setUpEffectiveAnim(isRepeat: Boolean) {
        mEffectiveAnimation?.let { anim ->
            anim.setRenderMode(RenderMode.HARDWARE)
            if (isRepeat) {
                anim.repeatCount = ValueAnimator.INFINITE;
                anim.repeatMode = ValueAnimator.RESTART
            }
            // While the scene animators run they post frames themselves, so animation ticks post
            // frames only when no scene animator set is running.
            anim.addAnimatorUpdateListener {
                if (mSceneAnimatorSet == null || !mSceneAnimatorSet!!.isRunning) {
                    Choreographer.getInstance().postFrameCallback(mFrameCallback)
                }
            }
            // The flag below is set right away, before this launched block runs.
            mMainScope.launch(Dispatchers.Main) {
                anim.playAnimation()
            }
            mEffectAnimIsSet = true
        }
    }

    /**
     * Each color drops its first two characters and is parsed as hex, then narrowed from Long to
     * Int so 8-digit values keep alpha, e.g. "0xffff0000" becomes -65536. A 6-digit value such as
     * the default "0xffffff" yields alpha 0.
     */
    private fun setUpColorKeyPath() {
        for (color in colors) {
            if (mColors == null) {
                mColors = ArrayList()
            }
            val colorStr = color.mColor.substring(2, color.mColor.length)
            mColors!!.add(colorStr.toLong(16).toInt())
        }
        // Values are cast to KeyPath; any other type throws ClassCastException. Every key path
        // gets the same color callback.
        for (keyPath in keyPaths.values) {
            setupValueCallbacks(keyPath as KeyPath)
        }
    }

    /**
     * Cancelling mMainScope drops any pending composition hand-off or playAnimation launch.
     */
    override fun dispose() {
        mLottieProgram?.dispose()
        mEffectiveAnimation?.dispose()
        mBackgroundTexture?.dispose()
        mLottieProgram?.dispose()
        mBackgroundProgram?.dispose()
        mScreenRect?.dispose()

        mMainScope.cancel()
        mSceneAnimatorSet?.removeAllListeners()
        mSurface?.release()
        mSurfaceTexture?.release()
        mSurface = null
        mSurfaceTexture = null
    }

    /**
     * Actions are comma-separated and handled in order, e.g. "changeColor,playOnce"; unknown names
     * are ignored.
     */
    override fun onScrollChange(action: String) {
        var result = mCurrentPage
        val actions = action.split(",")
        // mCurrentPage is updated only after the loop, so every page-index action compares against
        // the same previous page; the last non-null result wins.
        for (curAction in actions) {
            when (curAction) {
                "changeColor" -> {
                    result = mPageSwipeProcessor?.updatePageIndex(
                        mChangeColorCallback,
                        mCurrentPage,
                        mPageOffset,
                        mPageOffsetStep
                    ) ?: result

                }
                "changeProgress" -> {
                    // Needs a non-zero mPageOffsetStep from onOffsetChanged; with the initial 0
                    // the arithmetic gives NaN. Scrubbing pauses playback first so the set
                    // progress holds.
                    if (mEffectiveAnimation != null) {
                        if (mEffectiveAnimation!!.isAnimating) {
                            mEffectiveAnimation!!.pauseAnimation()
                        }

                        val curPageOffset = mPageOffset % mPageOffsetStep
                        if (mLastPageOffset == -1f) {
                            mLastPageOffset = mPageOffset
                        }

                        // Example with step 0.25, offset 0.375 and 3 phases (single phase 0.5):
                        // remainder 0.125, ceil(1.5) = 2, lastLeft = 0.125 / 0.25 * 0.5 = 0.25,
                        // count drops to 1, giving 1 * 0.5 + 0.25 = 0.75.
                        var currentPageCount = ceil(mPageOffset / mPageOffsetStep).toInt()
                        // On an exact page boundary both branches land on ceil(offset / step) *
                        // mSinglePhase: a full phase is added after the count is decremented, or 0
                        // is added to the undecremented count.
                        val lastLeft = if (curPageOffset < 0.00001f) {
                            if (mLastPageOffset > mPageOffset) 0f else mSinglePhase
                        } else curPageOffset / mPageOffsetStep * mSinglePhase
                        if (lastLeft != 0f) {
                            currentPageCount--
                        }

                        mLastPageOffset = mPageOffset
                        val currentPhasePercent = currentPageCount * mSinglePhase + lastLeft
                        // When there are fewer pages than phases, progress starts at the main
                        // phase, e.g. main phase 2 with single phase 0.5 adds 0.5.
                        val mainPhaseAge = if (mPageCount < mPhaseNum) (mMainPhase - 1) * mSinglePhase else 0f
                        mCurrentProcess = currentPhasePercent + mainPhaseAge

                        // Values up to 1 are used directly as the animation progress.
                        if (mCurrentProcess > 1f) {
                            mEffectiveAnimation?.progress = mCurrentProcess % 1f - mSinglePhase
                        } else mEffectiveAnimation?.progress = mCurrentProcess

                    }
                }
                "playOnce" -> {

                    result = mPageSwipeProcessor?.updatePageIndex(
                        mPlayOnceCallback,
                        mCurrentPage,
                        mPageOffset,
                        mPageOffsetStep
                    ) ?: result
                }
                "playCutScene" -> {
                    result = mPageSwipeProcessor?.updatePageIndex(
                        mPlayCutSceneCallback,
                        mCurrentPage,
                        mPageOffset,
                        mPageOffsetStep
                    ) ?: result
                }
                else -> {
                }
            }
        }
        // Offset is (1 - ratio) * pageSize, e.g. ratio 0.5 and pageSize 0.4 give 0.2.
        if (mIsNeedScrollBackground) {
            mPageSwipeProcessor?.let {
                mBackgroundMoveOffset = getMBackgroundMoveRatio() * it.pageSize
            }
        }
        mCurrentPage = result
    }

    private fun getMBackgroundMoveRatio() = 1f - mBackgroundRatio

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Values are looked up by attribute name, and unknown names are ignored. An x or y that parses
     * to neither a constant nor a VariableExpression, or a scale or rotation that is not constant,
     * throws ClassCastException.
     */
    override fun initAttributes(
        resDir: String,
        parser: XmlPullParser,
        variableList: VariableModel
    ) {
        super.initAttributes(resDir, parser, variableList)
        mVariableModel = variableList
        val attrCount = parser.attributeCount
        for (i in 0 until attrCount) {
            val attrName = parser.getAttributeName(i)
            // Looked up by name with no namespace rather than by index i.
            val attrValue = parser.getAttributeValue(null, attrName)

            when (attrName) {
                "path" -> mPath =
                    resDir + File.separatorChar + attrValue
                "background" -> mBackgroundPath = resDir + File.separatorChar + attrValue
                "x" -> {
                    mX = ExpressionFactory.parseExpression(attrValue, variableList).let {
                        if (it is ConstExpression) {
                            VariableExpression().apply { setValue(it.value) }
                        } else it as VariableExpression
                    }
                }
                "y" -> {
                    mY = ExpressionFactory.parseExpression(attrValue, variableList).let {
                        if (it is ConstExpression) {
                            VariableExpression().apply { setValue(it.value) }
                        } else it as VariableExpression
                    }
                }
                "progress" -> {
                    // Only a VariableExpression is observed; a constant progress is stored but
                    // never applied.
                    mProgress = ExpressionFactory.parseExpression(attrValue, variableList)
                    (mProgress as? VariableExpression)?.observe(progressChangedHandler)
                }
                "scrollBackground" -> mIsNeedScrollBackground = attrValue.toBoolean()
                "phaseNum" -> {
                    // Non-positive or unparsable values log an error and fall back to 1.
                    val phaseNum = try {
                        val phaseNumInt = attrValue.toInt()
                        if (phaseNumInt <= 0) {
                            LogUtils.error(TAG, "phase num <= 0!! set default")
                            1
                        } else phaseNumInt
                    } catch (e: NumberFormatException) {
                        LogUtils.error(TAG, "phase num format wrong!! set default")
                        1
                    }
                    mPhaseNum = phaseNum
                    if (mPhaseNum == 1) mSinglePhase = 1f
                    else mSinglePhase = 1f / (mPhaseNum - 1)
                }
                "mainPhase" -> {
                    mMainPhase = try {
                        val p = attrValue.toInt()
                        if (p <= 0) {
                            LogUtils.error(TAG, "mainPhase <= 0!! set default")
                            1
                        } else p
                    } catch (e: NumberFormatException) {
                        LogUtils.error(TAG, "main phase format wrong!! set default")
                        1
                    }
                }
                "scale" -> {
                    mScale = ExpressionFactory.parseExpression(attrValue, variableList) as ConstExpression
                }
                "rotation" -> {
                    mRotation = ExpressionFactory.parseExpression(attrValue, variableList) as ConstExpression
                }
            }
        }
        LogUtils.debug(TAG, "element: $id, enable blend = $enableBlend")
    }

    /**
     * Lazy, so the observer exists only once a "progress" attribute is seen.
     */
    private val progressChangedHandler: ProgressChangedObserver by lazy {
        ProgressChangedObserver(this)
    }

    /**
     * Sets the progress on every notification but invalidates only when the value actually
     * changed; it returns true in every case.
     */
    private class ProgressChangedObserver(private val element: LottieElement) :
        VariableExpression.IObserver {
        override fun onValueChange(oldValue: Float, newValue: Float): Boolean {
            LogUtils.debug(
                TAG,
                "progressChangedHandler onValueChange: $oldValue -> $newValue"
            )
            element.mEffectiveAnimation?.progress = newValue
            if (oldValue != newValue) {
                element.invalid()
            }
            return true
        }
    }

    /**
     * keyPath
     * <KeyPath>
     */
    class KeyPath {
        /**
         * Segments keep the wrapping characters that setupValueCallbacks strips, so each needs at
         * least two characters or substring throws.
         */
        var mPath: ArrayList<String> = ArrayList()
        var mName: String = ""
        override fun toString(): String {
            return """
                KeyPath{
                    mPath='$mPath'
                    mName='$mName'
                }
                """.trimIndent()
        }
    }

    /**
     * Lottie颜色
     */
    class Color {

        /**
         * 颜色
         */
        var mColor = "0xffffff"
        override fun toString(): String {
            return """
                Color{
                    mColor='$mColor'
                }
                """.trimIndent()
        }
    }

    /**
     * 出入场Lottie参数
     */
    class CutScene {

        /**
         * 动画类型
         * <AnimationsList>
         */
        var mType = ""

        //x轴平移
        var mTranslationX: BinaryExpression? = null

        //y轴平移
        var mTranslationY: BinaryExpression? = null

        //屏幕中心点X
        var mCenterX: Float = -1f

        //屏幕中心点Y
        var mCenterY: Float = -1f

        //缩放比列
        var mScale: BinaryExpression? = null

        //角度
        var mRotation: BinaryExpression? = null

        //动画时长
        var mDuration: ConstExpression? = null

        //插值器
        var mInterpolatorType = ""
        override fun toString(): String {
            return """
                ActionAnim{
                type='$mType'
                , interpolatorType='$mInterpolatorType'
                , duration='$mDuration'
                , expressionX='$mTranslationX'
                , expressionY='$mTranslationY'
                , rotation='$mRotation'
                , scale='$mScale'
                }
                """.trimIndent()
        }

    }

    /**
     * Each call appends animators to mSceneAnimatorList, so animators from an earlier call stay in
     * the sequence.
     */
    fun setUpCutScenes(cutScenes: HashMap<String, CutScene>) {
        setUpCutSceneAnimation(cutScenes)
    }

    /**
     * Steps of 0 or -1 are ignored, so the previous offset, step and page count remain in effect.
     */
    override fun onOffsetChanged(
        pageOffset: Float,
        pageOffsetY: Float,
        pageOffsetStep: Float,
        pageOffsetStepY: Float,
        pageIndex: Int,
        pageCount: Int
    ) {
        super.onOffsetChanged(pageOffset, pageOffsetY, pageOffsetStep, pageOffsetStepY, pageIndex, pageCount)
        // Without a page calculator, mPageOffset becomes 0 and the page count 1.
        if (pageOffsetStep != 0f && pageOffsetStep != -1f) {
            mPageOffset = setPageSwipeProcessor(pageOffset, pageOffsetStep)
            mPageOffsetStep = pageOffsetStep
            mPageCount = mPageSwipeProcessor?.computePageCount(pageOffsetStep) ?: 1
        }
    }

    /**
     * Updates the calculator and returns its pageSize, or 0 when there is no calculator.
     */
    private fun setPageSwipeProcessor(pageOffset: Float, pageOffsetStep: Float): Float {
        var tempPageSize = 0f
        mPageSwipeProcessor?.let {
            it.updatePageSize(pageOffset, pageOffsetStep)
            tempPageSize = it.pageSize
        }
        return tempPageSize
    }

    /**
     * Must run after mPath, mBackgroundPath and mGLSurfaceView are set.
     */
    private fun setUpElements() {
        val file = File(mPath)
        // Returning here leaves the page calculator and animation view null, so page actions and
        // the Lottie draw have nothing to act on.
        if (!file.exists()) {
            LogUtils.error(TAG, "File not found!!!")
            StatisticsUtils.reportResourceNotFound(
                "interactivewallpaper.Lottie",
                mPath,
                "dynamic_effect_not_found"
            )
            return
        }
        mPageSwipeProcessor = PageCalculator().also {
            it.setPageCount(1)
        }
        mGLSurfaceView?.let {
            mEffectiveAnimation = CustomEffectiveAnimationView(it.context)
        }
        // The decoded bitmap is copied as mutable ARGB_8888 before becoming a texture; when
        // decoding yields null, no texture is made.
        if (File(mBackgroundPath).exists()) {
            val background = fetchBitmap(mBackgroundPath)
            mBackgroundBitmap = background?.copy(Bitmap.Config.ARGB_8888, true)
            mBackgroundBitmap?.let { mBackgroundTexture = Texture2(it) }
        } else if (mBackgroundPath.isNotEmpty()) {
            StatisticsUtils.reportResourceNotFound(
                "interactivewallpaper.Lottie",
                mBackgroundPath,
                "image_not_found"
            )
        }
        // Loading completes asynchronously through listeners; the view gets its composition only
        // later.
        fetchAnimations(file)
    }

    /**
     * No listeners are attached when the file cannot be opened.
     */
    private fun fetchAnimations(file: File) {
        LogUtils.debug(TAG, "fetchAnimations")
        taskForUrl(file)?.let { task ->
            task.addListener { result ->
                LogUtils.debug(TAG, "::onResult")
                onCompositionLoaded(result)
            }
            task.addFailureListener { result ->
                LogUtils.error(TAG, "Error loading composition.")
                StatisticsUtils.reportResourceLoadFailed(
                    TAG,
                    "lottie",
                    file.absolutePath,
                    result.message
                )
            }
        }
    }

    /**
     * A null composition or a missing view drops the result; otherwise it is set on the main
     * dispatcher.
     */
    private fun onCompositionLoaded(result: LottieComposition?) {

        if (result == null || mEffectiveAnimation == null) return

        mMainScope.launch(Dispatchers.Main) {
            mEffectiveAnimation?.setComposition(result)
        }
    }

    /**
     * Returns null when the stream cannot be opened, after reporting it; the absolute path serves
     * as Lottie's cache key.
     */
    private fun taskForUrl(url: File?) =
        url?.let { file ->
            try {
                FileInputStream(file)
            } catch (e: FileNotFoundException) {
                LogUtils.error(TAG, "FileNotFound :$e")
                StatisticsUtils.reportResourceNotFound(
                    "interactivewallpaper.Lottie", file.path,
                    "dynamic_effect_not_found")
                null
            }?.let { stream ->
                LottieCompositionFactory.fromJsonInputStream(stream, file.absolutePath)
            }
        }

    /**
     * Scale and then X, Y and Z rotations are post-multiplied into modelMatrix, and any axis
     * without an expression is skipped. The scratch matrices are reset to identity each time.
     */
    private fun transformWithSensor() {
        if (hasScaleAnimation) {
            Matrix.setIdentityM(mSensorScaleMatrix, 0)
            Matrix.scaleM(mSensorScaleMatrix, 0,
                scale_x.value, scale_y.value, scale_z.value)
            Matrix.multiplyMM(modelMatrix, 0,
                modelMatrix, 0, mSensorScaleMatrix, 0)
        }
        if (hasRotateAnimation){
            Matrix.setIdentityM(mSensorRotateMatrix, 0)
            rotate_x?.let {
                Matrix.rotateM(mSensorRotateMatrix, 0, it.value, 1f, 0f, 0f)
            }
            rotate_y?.let {
                Matrix.rotateM(mSensorRotateMatrix, 0, it.value, 0f, 1f, 0f)
            }
            rotate_z?.let {
                Matrix.rotateM(mSensorRotateMatrix, 0, it.value, 0f, 0f, 1f)
            }
            Matrix.multiplyMM(modelMatrix, 0,
                modelMatrix, 0, mSensorRotateMatrix, 0)
        }
    }

    private fun setUpCutSceneAnimation(cutSceneCache: HashMap<String, CutScene>) {
        for ((_, cutScene) in cutSceneCache) {
            // The flag is set before the type check, so even an unrecognized entry creates the
            // animator set.
            mIsSceneAnimationEnabled = true
            when (cutScene.mType) {
                "outScene" -> {
                    mOutScene = cutScene
                    // Out-scenes run 0 to 1 and in-scenes 1 to 0. Their order in the sequence
                    // follows HashMap iteration order, and a repeated type overwrites the
                    // reference while both animators stay in the list.
                    val outAnimator = ValueAnimator.ofFloat(0f, 1f).also { setUpAnimator(cutScene, it) }
                    mOutAnimator = outAnimator
                }
                "inScene" -> {
                    mInScene = cutScene
                    val inAnimator = ValueAnimator.ofFloat(1F, 0f).also { setUpAnimator(cutScene, it) }
                    mInAnimator = inAnimator
                    mInAnimValid = true
                }

                else -> LogUtils.error(TAG, "cutScene wrong type!!")
            }

        }
        // At least one entry is needed to create the set; playCutSceneAnim does nothing without
        // it.
        if (mIsSceneAnimationEnabled) {
            mSceneAnimatorSet = AnimatorSet().also {
                it.playSequentially(mSceneAnimatorList)
            }
        }
    }

    /**
     * A missing duration gives 0. The animator is appended to the shared sequence list.
     */
    private fun setUpAnimator(scene: CutScene, valueAnimator: ValueAnimator) {
        valueAnimator.duration = scene.mDuration?.value?.toLong() ?: 0
        valueAnimator.interpolator = AnimationFactory.createInterpolator(scene.mInterpolatorType)
        mSceneAnimatorList.add(valueAnimator)
        // Every tick pushes the animated value into the VariableModel and posts a frame.
        valueAnimator.addUpdateListener {
            mVariableModel?.also { model ->
                model.updateAnimatedValue(it.animatedValue as Float)
            }
            Choreographer.getInstance().postFrameCallback(mFrameCallback)
        }
    }
    /**
     * Drops the first and last character; shorter than two characters throws.
     */
    private fun trimBothEndsChars(text: String): String {
        return text.substring(1, text.length - 1)
    }

    /**
     * The stream is opened outside the try, so a missing file throws FileNotFoundException to the
     * caller. Undecodable data returns null, and the stream is closed in finally.
     */
    private fun fetchBitmap(filePath: String): Bitmap? {
        val inputStream = FileInputStream(filePath)
        var bitmap: Bitmap? = null
        try {
            bitmap = BitmapFactory.decodeStream(inputStream)
        } catch (e: IOException) {
            LogUtils.error(TAG, "fetchBitmap : $e")
            StatisticsUtils.reportResourceLoadFailed(
                TAG,
                "bitmap",
                filePath,
                e.message
            )
        } finally {
            inputStream.close()
        }
        return bitmap
    }
}
