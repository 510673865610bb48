/*
 * Renders a PAG animation as a full-screen GL wallpaper. The PAGPlayer draws each frame into a GL
 * texture, and onDrawFrame then draws that texture as a quad through a shader that takes
 * background colour and alpha uniforms. Playback progress is not left to the player: it is
 * computed on every frame from wall-clock time, play speed, repeat count and gap, minus the time
 * spent stopped. Loads started on the main thread are queued to the GL thread. Fades run a
 * ValueAnimator that changes the alpha read by the next draw. onSurfaceCreated drops the program,
 * texture, player and file, which drawing and the next loadRes then rebuild.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.pag

import android.animation.ValueAnimator
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.animation.PathInterpolator

import androidx.core.animation.addListener

import app.common.GlUtil
import app.common.LogUtils
import effects.FpsThrottler

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import org.libpag.PAGFile
import org.libpag.PAGPlayer
import org.libpag.PAGSurface

/**
 * view supplies requestRender, queueEvent for GL-thread loads, and the context used to read shader
 * assets. pagElement is asked on every frame whether a plain colour must be drawn instead of the
 * animation. resName holds the current resource and is overwritten by loadRes.
 */
class PagWallpaperRenderer constructor(
        private var view: GLSurfaceView,
        var pagElement: PagElement,
        var resName: String
) : GLSurfaceView.Renderer {

    /**
     * NONE shows the new resource at full alpha at once. IN starts it at alpha 0 and fades in
     * after its first frame. OUT_AND_IN first fades the current content out, then loads and fades
     * in.
     */
    enum class FadeType {
        NONE, IN, OUT_AND_IN
    }

    companion object {
        const val TAG = "PagWallpaperRenderer"
        const val PAG_VERT = "glsl/pag.vert"
        const val PAG_FRAG = "glsl/pag.frag"
        // pag 渲染默认限制帧率上限
        const val DEFAULT_LIMIT_FRAME_RATE = 30
        // pag 播放默认重复次数
        const val DEFAULT_PLAY_REPEAT_COUNT = 1f
        /**
         * Gap in milliseconds added after each loop before the next one starts; 0 plays loops back
         * to back.
         */
        const val DEFAULT_PLAY_REPEAT_DURATION = 0L
        // pag 释放时 alpha 渐至 0 的动画时长
        const val FADE_OUT_ANIM_DURATION = 200L
        // pag 加载后渐入的延迟时长
        const val FADE_IN_DELAY_AFTER_LOAD_RES = 200L
        // alpha 渐变动画的插值器
        val FADE_OUT_ANIM_INTERPOLATOR: PathInterpolator = PathInterpolator(0.33f, 0f, 0.67f, 1f)
        // 一百万，转换秒与微妙
        const val NUMBER_ONE_MILLION = 1000000
        // 一千，转换毫秒与微秒
        const val NUMBER_ONE_THOUSAND = 1000
        /**
         * Divides a 0..255 colour channel into the 0..1 range GL expects, e.g. 255 -> 1.0 and 51
         * -> 0.2.
         */
        const val COLOR_RGB_MAX_INT = 255.0f
        /**
         * Used to take the first decimal digit of a fractional repeat count in updateProgress.
         */
        const val NUMBER_TEN = 10

        /**
         * Clip-space corners in triangle-strip order (bottom-right, bottom-left, top-right,
         * top-left), so four vertices cover the whole viewport.
         */
        val SQUARE_COORDS = floatArrayOf(
                1f, -1f,
                -1f, -1f,
                1f, 1f,
                -1f, 1f
        )
        /**
         * Each pair belongs to the vertex at the same index in SQUARE_COORDS; t runs opposite to
         * y, so the vertex at y = 1 samples t = 0.
         */
        val TEXTURE_COORDS = floatArrayOf(
                1f, 1f,
                0f, 1f,
                1f, 0f,
                0f, 0f
        )
        // 设置是否开启红点调试
        const val DRAW_RED_DOT_ENABLE = false

        // Choreographer 帧延迟时间
        const val DEFAULT_CHOREOGRAPHER_DELAY_TIME = 20L
    }

    /**
     * 0 means no program or texture exists in the current GL context; onSurfaceCreated sets both
     * back to 0 so they are created again.
     */
    private var glProgram = 0
    private var glTextureId = 0
    private var glVertexBuffer: FloatBuffer? = null
    private var glTextureCoordBuffer: FloatBuffer? = null
    /**
     * These locations are queried again on every drawPagTexture call, so their initial values are
     * never used for drawing.
     */
    private var glPagAlphaRatioLocation = 1
    private var glGlobalAlphaLocation = 1
    private var glBgColorLocation = 0
    private var glDrawRedDotEnableLocation = 0

    // 渐变动画的透明度
    private var pagAlphaRatio = 1.0f
    // 全局透明度
    var pagGlobalAlpha = 1.0f
        set(value) {
            // Clamped to [0, 1], e.g. 1.5 -> 1.0 and -0.2 -> 0.0.
            field = max(0.0f, min(value, 1.0f))
        }

    /**
     * Used both as the clear colour for plain frames and as the uBgColor uniform when the
     * animation is drawn.
     */
    var pagBgColor = Color.BLACK
        set(value) {
            field = value
            LogUtils.debug(logTag, "setPagBgColor: $field")
        }
    /**
     * A progress value, not a frame index: any value in [0, 1] makes updateData pin start and end
     * progress to it, showing a still frame. The default -1, or any value outside that range,
     * plays the frame range.
     */
    var jumpToSpecificFrame = -1.0

    // 是否在播放完当前循环时结束
    var finishAtCurrentPlay = false
    /**
     * Progress bounds in [0, 1] that updateProgress interpolates between; start may be greater
     * than end.
     */
    private var pagPlayStartProgress = 0.0
    private var pagPlayEndProgress = 1.0
    private var pagStartFrameIndex = 0
    /**
     * -1 is replaced by the frame count in updateData, i.e. the last frame boundary.
     */
    private var pagEndFrameIndex = -1

    private var pagWidth = 0
    private var pagHeight = 0
    /**
     * Microseconds, as the divisions by one million in updateData and by one thousand in
     * updateProgress show.
     */
    private var pagDuration = 0L
    private var pagFrameRate = 0f
    var pagPlaySpeed = 1f
        set(value) {
            // Non-positive speeds fall back to 1; e.g. a speed of 2 halves every duration computed
            // in updateProgress.
            field = if (value > 0) {
                value
            } else {
                1f
            }
            LogUtils.debug(logTag, "setPagPlaySpeed: $field")
        }

    private var pagAlphaAnim: ValueAnimator? = null
    private var pagFile: PAGFile? = null
    private var pagSurface: PAGSurface? = null
    private var pagPlayer: PAGPlayer? = null
    private var pagFrameCount = 0
    /**
     * Microseconds of the played range: pagDuration times the span between start and end progress.
     */
    private var pagPlayRealDuration = 0L
    /**
     * Wall-clock milliseconds of the first flushed frame; 0 means not started yet, which sends
     * updateProgress down its first-frame path.
     */
    private var pagPlayStartTime = 0L
    /**
     * May be fractional: e.g. 2.5 plays two and a half loops and then rests at half progress. The
     * setter raises anything below 1 to 1.
     */
    var pagPlayRepeatCount: Float = DEFAULT_PLAY_REPEAT_COUNT
        set(value) {field = max(1f, value)}
    /**
     * Gap between loops in milliseconds, before dividing by play speed.
     */
    var pagPlatRepeatDuration: Long = DEFAULT_PLAY_REPEAT_DURATION

    // 区分是否进入后台
    var isPagVisible = false
    // 标识是否有过画面绘制
    private var hasDrawn = false
    // 标识当前 Pag 播放状态, 值为 true 表示播放发起 values false 表示播放结束
    private var isPagPlayPlaying = false
    // 标识 isPagFileLoading 状态，值为 true 表示 pag 源文件正在加载
    private var isPagFileLoading = false
    // 标识是否请求绘制纯色
    private var isRequestDrawPureFrame = false
    // 标识是否停止 pag 播放
    private var isStopState = false

    // 标识渐变动画结束后的后续操作是否取消
    private var isPagAlphaAnimCancel = false

    // 标识首帧绘制后是否需要渐入
    private var isReadyToFadeIn = false

    /**
     * While stopped, this holds the stop timestamp; startPlay turns it into the length of that
     * stop and adds it to totalStopStateDuration, which is subtracted from the elapsed time.
     */
    private var singleStopStateDuration = 0L
    private var totalStopStateDuration = 0L

    // 上次设置的播放进度，-1 表示尚未设置
    private var lastPagProgress = -1.0
    /**
     * Both are called from onDrawFrame: the start action when the first progress is computed, the
     * end action with true once the full repeat time has elapsed, or with false when
     * finishAtCurrentPlay ends the play early.
     */
    var playStartAction: (() -> Unit)? = null
    var playEndAction: ((isFinish: Boolean) -> Unit)? = null

    /**
     * The throttler is blocked at the start of each frame and given limitFrameRate at its end.
     */
    private val fpsThrottler = FpsThrottler().apply {
        setFrameDelay(DEFAULT_CHOREOGRAPHER_DELAY_TIME)
    }
    /**
     * Set from the file's frame rate by setLimitFrameRate, so it stays within
     * 1..DEFAULT_LIMIT_FRAME_RATE.
     */
    private var limitFrameRate = DEFAULT_LIMIT_FRAME_RATE

    // 判断 pag 是否在播放，若为 true 则表示正在播放
    fun isPlaying(): Boolean = isPagPlayPlaying

    fun isPlayerValid(): Boolean {
        return pagPlayer != null && pagFile != null
    }

    fun hasDrawFrame():Boolean{
        return hasDrawn
    }

    /**
     * Starts true so the first onResume skips the reload. onPause and onResume both set it to
     * false, so later resumes reload unless a caller sets it back to true.
     */
    var isSurfaceDestroy = true
    /**
     * The hash code tells apart the log lines of several renderer instances.
     */
    private val logTag: String
        get() = TAG + "-" + hashCode()
    /**
     * Lets the GL thread post fadeInRunnable to the main thread, where the fade animator is
     * started.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Resumes continuous rendering before fading alpha from 0 to 1; otherwise a stopped renderer
     * would not draw the fade.
     */
    private val fadeInRunnable = Runnable {
        resumeRenderIfNeed()
        fade(false)
    }

    /**
     * Each frame either clears to a plain colour or draws the animation. The plain-colour cases
     * are checked in order: black while the stick resource updates; then, when hidden or without a
     * player, the background colour in mini-app or fold state and black otherwise; then a one-off
     * background frame requested by an out-and-in fade.
     */
    override fun onDrawFrame(gl: GL10?) {
        fpsThrottler.blockFrames()
        val purePagColorValue: Int? = when {
            pagElement.isUpdatingStickRes -> {
                if (hasDrawn) {
                    LogUtils.debug(logTag, "onDrawFrame: draw black frame because stick res is updating.")
                }
                Color.BLACK
            }
            !isPagVisible || pagPlayer == null -> {
                if (hasDrawn) {
                    LogUtils.debug(logTag, "onDrawFrame: draw black or bg color. isPagVisible = $isPagVisible, isNullPlayer = ${pagPlayer == null}, isMiniAppStateOn = ${pagElement.isMiniAppStateOn()}, phoneFoldStatus = ${pagElement.phoneFoldStatus()}")
                }
                if (pagElement.isMiniAppStateOn() || pagElement.phoneFoldStatus()) {
                    pagBgColor
                } else {
                    Color.BLACK
                }
            }
            // The flag is consumed here, so exactly one background frame is drawn per request.
            isRequestDrawPureFrame -> {
                isRequestDrawPureFrame = false
                if (hasDrawn) {
                    LogUtils.debug(logTag, "onDrawFrame: draw bg color because request draw pure frame.")
                }
                pagBgColor
            }
            else -> null
        }

        // Depth is cleared along with colour, and the colour's alpha channel is passed through as
        // well.
        if (null != purePagColorValue) {
            GLES20.glClearColor(
                    Color.red(purePagColorValue) / COLOR_RGB_MAX_INT,
                    Color.green(purePagColorValue) / COLOR_RGB_MAX_INT,
                    Color.blue(purePagColorValue) / COLOR_RGB_MAX_INT,
                    Color.alpha(purePagColorValue) / COLOR_RGB_MAX_INT
            )
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        } else {
            // hasDrawn is only ever set here, so pagElement.onDrawFirstFrame runs once per
            // renderer; the debug logs above are also printed only after this first frame.
            if (!hasDrawn) {
                hasDrawn = true
                LogUtils.debug(logTag, "onDrawFrame: first draw frame.")
                pagElement.onDrawFirstFrame()
            }

            // Progress is pushed and flushed into the texture before the quad is drawn, so the
            // draw shows the current frame.
            pagPlayer?.let {
                updateProgress(it)
            }
            drawPagTexture()
        }
        fpsThrottler.setFps(limitFrameRate)
    }

    /**
     * Marking the renderer hidden and requesting one more frame makes onDrawFrame clear to black
     * or the background colour instead of the animation.
     */
    fun onPause() {
        LogUtils.debug(logTag, "onPause.")
        isPagVisible = false
        isSurfaceDestroy = false
        requestRender()
    }

    fun onResume() {
        LogUtils.debug(logTag, "onResume.")
        isPagVisible = true
        resumeRenderIfNeed()
        // onResume 中重新加载 Pag 资源
        if (!isSurfaceDestroy) {
            LogUtils.debug(logTag, "onResume: reload res.")
            // Resets alpha so reloaded content is not left at a faded-out value.
            pagAlphaRatio = 1f
            // loadRes returns early when the same file and range are still loaded. After
            // onSurfaceCreated has nulled pagFile, this call really reloads.
            loadRes(resName, pagStartFrameIndex, pagEndFrameIndex)
        }
        isSurfaceDestroy = false
    }

    /**
     * Maps the quad's clip-space coordinates onto the whole surface.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        LogUtils.debug(logTag, "onSurfaceChanged: size = [$width x $height].")
    }

    /**
     * A new GL context invalidates the old program and texture ids, so both are zeroed for lazy
     * re-creation. The player and surface bound to the old texture are released. pagFile is nulled
     * so the next loadRes does not skip as a duplicate.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        LogUtils.debug(logTag, "onSurfaceCreated")
        pagAlphaRatio = 1f
        glProgram = 0
        glTextureId = 0
        pagPlayer?.let {
            it.setSurface(null)
            it.release()
        }
        pagPlayer = null
        pagSurface?.release()
        pagSurface = null
        pagFile = null
    }

    fun requestRender() {
        view.requestRender()
    }

    /**
     * Only resumes while visible; otherwise the call does nothing but log.
     */
    fun resumeRenderIfNeed() {
        if (isPagVisible) {
            fpsThrottler.setContinuousRendering(true)
            fpsThrottler.resume(view)
            LogUtils.debug(logTag, "resumeRender")
        } else {
            LogUtils.debug(logTag, "Can't resume render because non-visible.")
        }
    }

    /**
     * Example: stopped at 10_000 ms and started at 12_500 ms, so 2_500 ms are added to
     * totalStopStateDuration. The playback clock in updateProgress then skips the pause.
     */
    fun startPlay() {
        if (isStopState) {
            isStopState = false
            singleStopStateDuration = System.currentTimeMillis() - singleStopStateDuration
            totalStopStateDuration += singleStopStateDuration
            resumeRenderIfNeed()
        }
    }

    /**
     * The stop state is recorded even if stopRender refuses to pause, so updateProgress still
     * freezes the progress.
     */
    fun stopPlay() {
        if (!isStopState) {
            isStopState = true
            singleStopStateDuration = System.currentTimeMillis()
            stopRender()
        }
    }

    /**
     * While visible, the call refuses to stop during a load or a running fade, so those frames
     * still render. When hidden, it always stops. Rendering then falls back to on-demand mode.
     */
    fun stopRender() {
        if (isPagVisible) {
            if (isPagFileLoading) {
                LogUtils.debug(logTag, "Can't stop render because pag is loading or fading.")
                return
            }
            pagAlphaAnim?.let {
                if (it.isRunning) {
                    LogUtils.debug(logTag, "Can't stop render because pag is loading or fading.")
                    return
                }
            }
        }
        LogUtils.debug(logTag, "stopRender")
        fpsThrottler.setContinuousRendering(false)
        fpsThrottler.pause()
        view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    // 用于切换新的Pag资源
    fun replaceRes(resName: String, startFrameIndex:Int = 0, endFrameIndex:Int = -1, fadeType: FadeType = FadeType.NONE) {
        // Set to true before cancelling, because a cancelled ValueAnimator still fires onEnd; the
        // OUT_AND_IN finish action of an earlier call then returns without loading. The flag is
        // then reset for the new fade type.
        isPagAlphaAnimCancel = true
        pagAlphaAnim?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        isPagAlphaAnimCancel = fadeType == FadeType.NONE
        isReadyToFadeIn = false
        isRequestDrawPureFrame = false
        // Drops a fade-in still queued from an earlier load so it cannot fade the new content too
        // early.
        mainHandler.removeCallbacks(fadeInRunnable)
        when (fadeType) {
            FadeType.NONE -> {
                pagAlphaRatio = 1f
            }
            FadeType.IN -> {
                // Alpha stays at 0 until updateProgress flushes the first frame at the start
                // progress and posts fadeInRunnable.
                pagAlphaRatio = 0f
                isReadyToFadeIn = true
            }
            FadeType.OUT_AND_IN -> {
                // The load waits until alpha reaches 0. The finish action requests one background
                // frame, starts the load and arms the fade-in. The return skips the immediate
                // replacePag below.
                fade(isFadeOut = true, finishAction = {
                    // 动画被取消，拦截操作
                    if (isPagAlphaAnimCancel) {
                        return@fade
                    }
                    LogUtils.debug(logTag, "load res after fadeout.")
                    isRequestDrawPureFrame = true
                    replacePag(resName,startFrameIndex,endFrameIndex)
                    isReadyToFadeIn = true
                })
                return
            }
        }
        replacePag(resName,startFrameIndex,endFrameIndex)
    }

    /**
     * With the same name and a file already loaded, the range is replayed without reloading the
     * file. Unlike loadRes, this also restarts timing when the range is unchanged.
     */
    private fun replacePag(resName: String, startFrameIndex: Int, endFrameIndex: Int) {
        if (TextUtils.equals(resName, this.resName) && null != pagFile) {
            replay(startFrameIndex,endFrameIndex)
        } else {
            loadRes(resName,startFrameIndex,endFrameIndex)
        }
        resumeRenderIfNeed()
    }

    /**
     * Restarts playback timing and recomputes progress bounds from the cached size, duration and
     * rate. The new range is not stored in pagStartFrameIndex/pagEndFrameIndex, so defaults and a
     * later onResume reload use the last range given to loadRes.
     */
    fun replay(startFrame:Int = pagStartFrameIndex, endFrame:Int = pagEndFrameIndex) {
        resetStopState()
        // A zero start time sends the next updateProgress down its first-frame path. A last
        // progress of -1 makes sure that first value differs and is pushed to the player.
        pagPlayStartTime = 0L
        lastPagProgress = -1.0
        // 已存在Pag对象，按照新的参数进行播放
        pagFile?.let {
            updateData(it, startFrame, endFrame,true)
        }
    }

    private fun resetStopState() {
        isStopState = false
        singleStopStateDuration = 0L
        totalStopStateDuration = 0L
    }

    /**
     * Examples: 60 -> 30, 24 -> 24, 0 -> 1.
     */
    private fun setLimitFrameRate(frameRate: Int) {
        limitFrameRate = max(1, min(frameRate, DEFAULT_LIMIT_FRAME_RATE))
    }

    /**
     * Example: duration 2_000_000 µs at 30 fps gives 60 frames. With startFrame 15 and endFrame -1
     * (so 60), progress runs from 0.25 to 1.0 over 1_500_000 µs. A replay skips the getters and
     * reuses the cached values.
     */
    private fun updateData(pagFile: PAGFile, startFrame:Int = 0, endFrame:Int = -1, isReplay:Boolean = false) {
        val startTime = System.currentTimeMillis()
        if (!isReplay) {
            recordMethodTime("getPagWidth") { pagWidth = pagFile.width() }
            recordMethodTime("getPagHeight") { pagHeight = pagFile.height() }
            recordMethodTime("getPagDuration") { pagDuration = pagFile.duration() }
            recordMethodTime("getPagFrameRate") { pagFrameRate = pagFile.frameRate() }
        }

        // Truncated to an integer, e.g. 1_999_999 µs at 30 fps gives 59 frames.
        pagFrameCount = ((pagDuration * pagFrameRate) / NUMBER_ONE_MILLION).toInt()
        val startFrameIndex = if (startFrame == -1) pagFrameCount else startFrame
        val endFrameIndex = if (endFrame == -1) pagFrameCount else endFrame

        // 设定了播放帧序号
        if (jumpToSpecificFrame >= 0 && jumpToSpecificFrame <= 1) {
            pagPlayStartProgress = jumpToSpecificFrame
            pagPlayEndProgress = jumpToSpecificFrame
        } else {
            // PAG 默认一次播放，frame = [0 - frameCount]
            if (pagFrameCount <= 0) {
                pagPlayStartProgress = 0.0
                pagPlayEndProgress = 1.0
            } else {
                // Each bound is clamped to [0, 1]. If start ends up past end, progress runs
                // backwards; the abs below keeps the duration positive.
                pagPlayStartProgress = max(0.0, min(startFrameIndex.toDouble() / pagFrameCount, 1.0))
                pagPlayEndProgress = max(0.0, min(endFrameIndex.toDouble() / pagFrameCount, 1.0))
            }
        }

        pagPlayRealDuration = (pagDuration * abs(pagPlayEndProgress - pagPlayStartProgress)).toLong()
        val costTime = System.currentTimeMillis() - startTime
        LogUtils.debug(logTag, "updateData[${costTime}ms]: size=[${pagWidth}x${pagHeight}], frameRate=$pagFrameRate, frameCount=$pagFrameCount, duration=${pagDuration}, repeatCount=${pagPlayRepeatCount}, frameScope=[$startFrameIndex-$endFrameIndex], jumpToSpecificFrame = $jumpToSpecificFrame, processScope=[$pagPlayStartProgress-$pagPlayEndProgress], realDuration=${pagPlayRealDuration}, resName = ${resName}")
        setLimitFrameRate(pagFrameRate.toInt())
    }

    /**
     * Runs the block on the calling thread and logs its elapsed wall-clock milliseconds.
     */
    private fun recordMethodTime(methodName: String, function: () -> Unit) {
        val startTime = System.currentTimeMillis()
        function.invoke()
        val costTime = System.currentTimeMillis() - startTime
        LogUtils.debug(logTag, "recordMethodTime: Method[$methodName] cost time ${costTime}ms")
    }

    /**
     * Cancels only the follow-up of a running fade, not the animation itself. The GL texture and
     * program are kept, so a later load builds a new PAGSurface on the same texture.
     */
    fun dispose() {
        LogUtils.debug(logTag, "dispose: release pag player.")
        isPagAlphaAnimCancel = true
        mainHandler.removeCallbacks(fadeInRunnable)
        stopRender()

        pagSurface?.let {
            it.release()
            it.freeCache()
        }
        pagSurface = null

        pagPlayer?.let {
            it.setSurface(null)
            it.release()
        }
        pagPlayer = null

        pagFile = null
    }

    /**
     * Cancelling a running animation fires its onEnd, so its finishAction runs unless guarded by
     * isPagAlphaAnimCancel. Each update writes pagAlphaRatio, which the next drawPagTexture
     * uploads.
     */
    private fun fade(isFadeOut: Boolean, startAction: (() -> Unit)? = null, finishAction: (() -> Unit)? = null) {
        val start = if (isFadeOut) 1f else 0f
        val end = if (isFadeOut) 0f else 1f
        LogUtils.debug(logTag, "fade[$isFadeOut]: $start -> $end")
        pagAlphaAnim?.let {
            // 若正在执行动画，则取消动画
            if (it.isRunning) {
                it.cancel()
            }
        }
        ValueAnimator.ofFloat(start, end).apply {
            duration = FADE_OUT_ANIM_DURATION
            interpolator = FADE_OUT_ANIM_INTERPOLATOR
            addUpdateListener {
                pagAlphaRatio = it.animatedValue as Float
            }
            addListener(onStart = {
                startAction?.invoke()
            })
            addListener(onEnd = {
                finishAction?.invoke()
            })
        }.also {
            it.start()
            pagAlphaAnim = it
        }
    }

    /**
     * Skips the load when the same resource and range are already loaded. Otherwise it stores the
     * new values, resets timing and stop state, and runs the load. From the main thread the load
     * is queued onto the GL thread, because it creates GL objects; from any other thread it runs
     * on the calling thread.
     */
    private fun loadRes(resName: String, pagStartFrameIndex: Int = 0, pagEndFrameIndex: Int = -1) {
        LogUtils.debug(logTag, "loadRes: $resName($pagStartFrameIndex - $pagEndFrameIndex)")
        if (pagFile != null && TextUtils.equals(this.resName, resName) && this.pagStartFrameIndex == pagStartFrameIndex && this.pagEndFrameIndex == pagEndFrameIndex) {
            LogUtils.debug(logTag, "loadRes: Don't need to load same pag.")
            return
        }

        this.resName = resName
        this.pagStartFrameIndex = pagStartFrameIndex
        this.pagEndFrameIndex = pagEndFrameIndex
        pagPlayStartTime = 0L
        lastPagProgress = -1.0
        resetStopState()

        if(isMainThread()){
            view.queueEvent {
                loadResInternal()
            }
        }else{
            loadResInternal()
        }
    }


    private fun isMainThread():Boolean{
        return Looper.getMainLooper() == Looper.myLooper()
    }



    /**
     * While this runs, stopRender refuses to pause a visible renderer. The sizes used for the
     * texture and surface come from updateData, so updateData must run first.
     */
    private fun loadResInternal() {
        isPagFileLoading = true
        recordMethodTime("PAGFile.Load()") {
            pagFile = PAGFile.Load(resName)
        }

        // If PAGFile.Load yields null, updateData is skipped, so the previous file's size,
        // duration and rate remain.
        pagFile?.let {
            updateData(it, pagStartFrameIndex, pagEndFrameIndex)
        }

        // The texture is created only once per GL context, sized from the file loaded at that
        // time. Later files reuse it, and the PAGSurface is created again when it was released.
        if (glTextureId == 0) {
            glTextureId = GlUtil.createTexture(pagWidth, pagHeight)
        }
        if (pagSurface == null) {
            pagSurface = PAGSurface.FromTexture(glTextureId, pagWidth, pagHeight)

            // The failure is only logged; loading goes on with whatever surface exists.
            if (pagSurface == null || glTextureId == 0 || pagWidth == 0 || pagHeight == 0) {
                LogUtils.error(logTag, "Can't load PagSurface. glTextureId = $glTextureId, pagWidth = $pagWidth, pagHeight = $pagHeight")
            }
        }

        // The player is created once per GL context and bound to the surface. Each load then only
        // swaps its composition.
        if (pagPlayer == null) {
            pagPlayer = PAGPlayer()
            pagPlayer?.let {
                it.setScaleMode(1)
                it.setCacheEnabled(false)
                it.setSurface(pagSurface)
            }
        }

        pagPlayer?.setComposition(pagFile)
        isPagFileLoading = false
    }

    /**
     * Example: span 1_500_000 µs at speed 1 gives a 1500 ms loop. With a 500 ms gap and repeat
     * count 2.5, the total is 1500*2.5 + 500*2 = 4750 ms. At 2700 ms played, 2700 % 2000 = 700
     * gives 0.467 of the span. At 1700 ms the ratio exceeds 1 and is capped, holding the last
     * frame through the gap. After 4750 ms, the end is reported once and the decimal .5 parks
     * progress at the middle.
     */
    private fun updateProgress(pagPlayer: PAGPlayer) {
        if (isStopState) {
            return
        }

        // 已经播完最后一帧
        if (pagPlayStartTime != 0L && !isPagPlayPlaying) {
            return
        }

        var progress: Double
        // 首次渲染
        if (pagPlayStartTime == 0L) {
            // 通知开始
            isPagPlayPlaying = true
            playStartAction?.invoke()

            progress = pagPlayStartProgress
        } else {
            // 转换为毫秒
            val realDuration: Long = (pagPlayRealDuration / NUMBER_ONE_THOUSAND / pagPlaySpeed).toLong()
            val repeatDuration: Long = (pagPlatRepeatDuration / pagPlaySpeed).toLong()
            // The gap is counted only between loops, hence ceil(repeat) - 1 gaps, e.g. 2 for 2.5
            // repeats.
            val totalDuration = realDuration * pagPlayRepeatCount + repeatDuration * (ceil(pagPlayRepeatCount) - 1)
            val playedDuration = System.currentTimeMillis() - totalStopStateDuration - pagPlayStartTime
            var remainDuration = 1.0

            // 判断是否还在播放中
            if (playedDuration < totalDuration) {
                val singleLoopDuration = realDuration + repeatDuration
                // 取余得到本轮播放时间，换算为本轮播放百分比
                val realPlayDuration = (playedDuration % singleLoopDuration).toDouble()
                val loopDuration = singleLoopDuration.toDouble()
                // The multiply and divide by loopDuration cancel, leaving time in this loop over
                // the animated duration. Values past 1 fall in the gap and are capped.
                remainDuration = 1.0.coerceAtMost(realPlayDuration / loopDuration * loopDuration / realDuration)
            } else {
                // 播放结束
                if (isPagPlayPlaying) {
                    // Clearing isPagPlayPlaying makes the end callback fire only once.
                    playEndAction?.invoke(true)
                    isPagPlayPlaying = false
                    resetStopState()
                }
                // 取 repeatCount 的第一位小数，得到播放百分比
                val decimalPart = pagPlayRepeatCount * NUMBER_TEN % NUMBER_TEN / NUMBER_TEN
                // 若为0，则仍播放到 progress=1
                if (decimalPart != 0f) {
                    remainDuration = decimalPart.toDouble()
                }
            }

            // Interpolates within the range; with start above end, the same fraction moves
            // backwards.
            progress = pagPlayStartProgress + (pagPlayEndProgress - pagPlayStartProgress) * remainDuration

            // A drop below the last progress marks the wrap into the next loop. The play ends
            // there with the end action (false), and the frame is pinned to the end progress.
            if (isPagPlayPlaying && progress < lastPagProgress && finishAtCurrentPlay) {
                // 结束播放
                isPagPlayPlaying = false
                finishAtCurrentPlay = false
                resetStopState()
                LogUtils.debug(logTag, "updateProgress: finishAtCurrentPlay")
                playEndAction?.invoke(false)
                progress = pagPlayEndProgress
            }
        }

        // Unchanged progress is not pushed or flushed, so a frozen or finished play does not
        // re-render the texture. The start time is stamped after the first flush, so load and
        // first-render cost are not counted as played time.
        if (lastPagProgress != progress) {
            pagPlayer.setProgress(progress)
            lastPagProgress = progress
            pagPlayer.flush()
            if (pagPlayStartTime == 0L) {
                pagPlayStartTime = System.currentTimeMillis()
            }

            // 首帧渲染完成，若需要切入，则在主线程切入
            if (progress == pagPlayStartProgress && isReadyToFadeIn) {
                isReadyToFadeIn = false
                mainHandler.removeCallbacks(fadeInRunnable)
                mainHandler.post(fadeInRunnable)
            }
        }
    }

    /**
     * The program is built lazily because onSurfaceCreated zeroes it for each new context. Uniform
     * locations are queried every frame, so a rebuilt program always gets fresh ones.
     */
    private fun drawPagTexture() {
        initBuffer()

        if (glProgram == 0) {
            glProgram = GlUtil.buildProgram(GlUtil.readAssetText(view.context, PAG_VERT), GlUtil.readAssetText(view.context, PAG_FRAG))
        }

        GLES20.glUseProgram(glProgram)
        GlUtil.checkGlError("drawPagTexture: glUseProgram")

        // Draws to the window framebuffer after the player has rendered into the texture during
        // updateProgress.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GlUtil.checkGlError("drawPagTexture: glBindFramebuffer")

        glBgColorLocation = GLES20.glGetUniformLocation(glProgram, "uBgColor")
        glPagAlphaRatioLocation = GLES20.glGetUniformLocation(glProgram, "uTextureAlphaRatio")
        glGlobalAlphaLocation = GLES20.glGetUniformLocation(glProgram, "uGlobalAlpha")
        glDrawRedDotEnableLocation = GLES20.glGetUniformLocation(glProgram, "uIsDrawRedDotEnable")
        GlUtil.checkGlError("drawPagTexture: glGetUniformLocation")

        // 绑定背景色
        GLES20.glUniform4f(glBgColorLocation, Color.red(pagBgColor) / COLOR_RGB_MAX_INT, Color.green(pagBgColor) / COLOR_RGB_MAX_INT, Color.blue(pagBgColor) / COLOR_RGB_MAX_INT, Color.alpha(pagBgColor) / COLOR_RGB_MAX_INT)
        GlUtil.checkGlError("drawPagTexture: glUniform4f")

        // 绑定动画透明度
        GLES20.glUniform1f(glPagAlphaRatioLocation, pagAlphaRatio);
        GlUtil.checkGlError("drawPagTexture: glUniform1f(pagAlphaRatio)")

        // 绑定全局透明度
        GLES20.glUniform1f(glGlobalAlphaLocation, pagGlobalAlpha);
        GlUtil.checkGlError("drawPagTexture: glUniform1f(pagGlobalAlpha)")

        // 绑定调试状态
        val drawRedDotEnable = if (DRAW_RED_DOT_ENABLE) 1 else 0
        GLES20.glUniform1i(glDrawRedDotEnableLocation, drawRedDotEnable);
        GlUtil.checkGlError("drawPagTexture: glUniform1i(glDebugLocation)")

        // 绑定顶点
        glVertexBuffer?.let {
            GlUtil.bindVertexAttribute(glProgram, "vPosition", it)
        }

        // 绑定纹理坐标
        glTextureCoordBuffer?.let {
            GlUtil.bindVertexAttribute(glProgram, "vTexCoord", it)
        }

        // 绑定纹理id
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GlUtil.checkGlError("drawPagTexture: glActiveTexture")

        // The texture that the PAGSurface wraps, bound on unit 0 so the shader samples the current
        // PAG frame.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextureId)
        GlUtil.checkGlError("drawPagTexture: glBindTexture")

        // 绘制顶点
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GlUtil.checkGlError("drawPagTexture: glDrawArrays")
    }

    /**
     * Direct, native-order buffers of 4 bytes per float, rewound to position 0 so attribute reads
     * start at the first vertex. They live in client memory, so they survive context re-creation
     * and are built only once.
     */
    private fun initBuffer() {
        if (glVertexBuffer == null) {
            glVertexBuffer = ByteBuffer.allocateDirect(SQUARE_COORDS.size * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()?.apply {
                        put(SQUARE_COORDS)
                        position(0)
                    }
        }
        if (glTextureCoordBuffer == null) {
            glTextureCoordBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.size * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()?.apply {
                        put(TEXTURE_COORDS)
                        position(0)
                    }
        }
    }
}
