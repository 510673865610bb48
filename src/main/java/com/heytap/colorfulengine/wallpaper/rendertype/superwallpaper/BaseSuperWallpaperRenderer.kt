/*
 * Provides a shared base for wallpaper GL renderers. onSurfaceCreated enables alpha blending, sets
 * a transparent clear colour, has the subclass build its program through loadProgram and creates
 * one full-screen quad in a VAO/VBO/EBO. It then notifies the callback and starts watching the
 * dual clock system setting. Subclasses draw with renderQuad and drive transitions through
 * startStage, using per-animation arrays sized by initRenderStateArray. release frees the quad
 * buffers, the observer, the callback and the thread report; its GL calls need the context current
 * on the calling thread.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.content.Context
import android.database.ContentObserver
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.animation.PathInterpolator
import app.common.ContextUtils
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.UIFirstUtil
import interpolator.CubicBezier
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.TreeMap
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.system.exitProcess

abstract class BaseSuperWallpaperRenderer(var context: Context) : GLSurfaceView.Renderer  {
    var scrWidth = 0
    var scrHeight = 0
    var imgWidth = 0
    var imgHeight = 0
    /**
     * When null or empty, setUxState and removeReportKeyThread do nothing; otherwise it becomes
     * the GL thread's name.
     */
    var uxThreadName: String? = null
    /**
     * GL object names for the quad; 0 means not generated, which genQuadBuffers and release both
     * test.
     */
    var ebo = 0
    var vbo = 0
    var vao = 0
    /**
     * Set only at the end of onSurfaceCreated; release does not clear it.
     */
    var isGLContextPrepared = false
    protected var dualSettingsObserver: DualClockSettingsChangedObserver? = null

    /**
     * These lateinit arrays throw UninitializedPropertyAccessException if read before
     * initRenderStateArray runs.
     */
    lateinit var renderParams: FloatArray
    lateinit var springParams: DoubleArray
    lateinit var starts: FloatArray
    lateinit var delays: FloatArray
    lateinit var durations: FloatArray
    lateinit var processes: FloatArray
    lateinit var ends: FloatArray
    var maxDurationIndex = 0
    public var stateCallback: RendererCallback? = null
    var startTime = 0L
    var isRending = false
    var isAnimInOneFrame = false

    lateinit var deBurnAppearInterpolator: PathInterpolator
    lateinit var deBurnDisInterpolator: PathInterpolator
    lateinit var curInterpolatorList: List<CubicBezier>
    var curStage = 0
    var componentHeight = 0

    /**
     * On tablets, setPadDepthState overwrites this from the two pad flags below.
     */
    var depthOn = false
    var padVerShowDepth = false
    var padHorzShowDepth = false

    var isOldVersion = false

    var isInterpolatorLoaded = false
    /**
     * Stays 480 until onSurfaceChanged reads the display density.
     */
    var wallpaperDensity = WALLPAPER_DEFAULT_DENSITY_DPI

    /**
     * A TreeMap, so iteration visits keys in ascending order.
     */
    var interpolatorMap: MutableMap<Int, List<CubicBezier>> = TreeMap<Int, List<CubicBezier>>()
    /**
     * Last value read from the dual clock setting, 0 when the setting is absent; the observer
     * compares new readings against it.
     */
    var isDualClockOpen = 0

    companion object {
        const val STAGE_AOD_TO_LOCK: Int = 0
        const val STAGE_LOCK_TO_AOD: Int = 1
        const val STAGE_LOCK_TO_DESKTOP: Int = 2
        const val STAGE_AOD_TO_DESKTOP: Int = 3
        const val STAGE_DESKTOP_TO_AOD: Int = 4
        @JvmField
        val STAGE_BURN_AOD_DIS: Int = 5
        @JvmField
        val STAGE_BURN_AOD_APPEAR: Int = 6
        const val STAGE_DESKTOP_TO_LOCK: Int = 7

        const val TYPE_AOD: Int = 0
        const val TYPE_LOCK: Int = 1
        const val TYPE_DESK: Int = 2

        const val INDEX0 = 0
        const val INDEX1 = 1
        const val INDEX2 = 2
        const val INDEX3: Int = 3
        const val INDEX4: Int = 4
        const val INDEX5: Int = 5
        const val INDEX6: Int = 6
        const val INDEX7: Int = 7
        const val INDEX8: Int = 8
        const val INDEX9: Int = 9
        const val INDEX10: Int = 10
        const val FLOAT_SIZE: Int = 4
        const val INT_SIZE: Int = 4
        const val POINT_NUMBER: Int = 6
        const val SHADER_STEP: Int = 5
        const val VERTEX_POS_SIZE: Int = 3
        const val VERTEX_TEXCOORD_SIZE: Int = 2
        const val WALLPAPER_DEFAULT_DENSITY_DPI: Int = 480
        const val MATRIX_NUM: Int = 9
        const val TAG: String = "BaseRenderer"

        /**
         * Four corners of the clip-space square, five floats each: x, y, z, then u, v. For
         * example, vertex (1, -1, 0) maps to uv (1, 0).
         */
        private val VERTICES: FloatArray = floatArrayOf(
            -1f, -1f, 0.0f, 0.0f, 0.0f,
            1f, -1f, 0.0f, 1.0f, 0.0f,
            1f, 1f, 0.0f, 1.0f, 1.0f,
            -1f, 1f, 0.0f, 0.0f, 1.0f
        )
        /**
         * Two triangles, 0-1-2 and 0-2-3, cover the square; six indices match POINT_NUMBER.
         */
        private val INDICES: IntArray =
            intArrayOf(0, 1, 2, 0, 2, 3)

        const val DEBURN_FIRST_POS = 80.0f
    }

    /**
     * Runs only while vao is 0, so repeated surface creation keeps the existing names until
     * release zeroes them.
     */
    private fun genQuadBuffers() {
        if (vao == 0) {
            val ids = IntArray(1)

            // One array is reused for all three generations, so each name is copied out before the
            // next call overwrites it.
            GLES30.glGenVertexArrays(1, ids, 0)
            vao = ids[0]
            GLES20.glGenBuffers(1, ids, 0)
            vbo = ids[0]
            GLES20.glGenBuffers(1, ids, 0)
            ebo = ids[0]

            // set up vao
            GLES30.glBindVertexArray(vao)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
            GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER, VERTICES.size * FLOAT_SIZE,
                FloatBuffer.wrap(VERTICES), GLES20.GL_STATIC_DRAW
            )
            // Binding the element buffer while the VAO is bound records it in the VAO, so
            // renderQuad only has to bind the VAO.
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ebo)
            GLES20.glBufferData(
                GLES20.GL_ELEMENT_ARRAY_BUFFER, INDICES.size * INT_SIZE,
                IntBuffer.wrap(INDICES), GLES20.GL_STATIC_DRAW
            )
            // set position (vec3)
            GLES20.glVertexAttribPointer(
                0, VERTEX_POS_SIZE, GLES20.GL_FLOAT, false, SHADER_STEP * FLOAT_SIZE, 0
            )
            // Attribute 0 reads 3 floats at offset 0 with a stride of 5 floats × 4 bytes = 20
            // bytes.
            GLES20.glEnableVertexAttribArray(0)
            // set uv (vec2)
            GLES20.glVertexAttribPointer(
                1,
                VERTEX_TEXCOORD_SIZE,
                GLES20.GL_FLOAT,
                false,
                SHADER_STEP * FLOAT_SIZE,
                VERTEX_POS_SIZE * FLOAT_SIZE
            )
            // Attribute 1 reads 2 floats starting 3 × 4 = 12 bytes into each 20-byte vertex.
            GLES20.glEnableVertexAttribArray(1)
            // Unbinding here keeps later buffer binds from changing the stored vertex state.
            GLES30.glBindVertexArray(0)
        }
    }

    /**
     * Reads the setting on every call, so isDualClockOpen is refreshed even when the observer is
     * already registered; registration happens once.
     */
    private fun initDualClockObserver() {
        isDualClockOpen = Settings.System.getInt(
            context
                .contentResolver, "oplus_keyguardstyle_dual_clock_showing", 0
        )

        if (dualSettingsObserver != null) {
            LogUtils.info(
                TAG,
                "DualClockSettingsChanged Observer has initialized!"
            )
            return
        }

        // Change callbacks are posted to the main looper, while this method runs from
        // onSurfaceCreated.
        dualSettingsObserver = DualClockSettingsChangedObserver(Handler(Looper.getMainLooper()))
        // A failure here is only logged. The observer stays assigned, so later calls return early
        // and release still tries to unregister it.
        try {
            context.contentResolver
                .registerContentObserver(
                    Settings.System.getUriFor(
                        "oplus_keyguardstyle_dual_clock_showing"
                    ), true, dualSettingsObserver!!
                )
        } catch (ex: Exception) {
            LogUtils.info(
                TAG,
                "DualClockSettingsChanged Observer exception: " + ex.message
            )
        }
    }

    /**
     * Acts on the calling thread's id, so it only matches setUxState when release runs on the
     * thread that ran onSurfaceCreated.
     */
    private fun removeReportKeyThread(uxName: String?) {
        if (uxName == null || uxName.isEmpty()) {
            return
        }
        LogUtils.debug(TAG, "removeReportKeyThread")
        UIFirstUtil.removeKeyThread2(
            Process.myTid(),
            5012
        )
        UIFirstUtil.unSetUIFirstUxState(
            Process.myPid(), Process.myTid(),
            5012
        )
    }

    /**
     * Renames the current thread and reports it using the process and thread ids.
     */
    private fun setUxState(uxName: String?) {
        if (uxName == null || uxName.isEmpty()) {
            return
        }
        LogUtils.debug(TAG, "setUxState")
        Thread.currentThread().name = uxName
        UIFirstUtil.reportKeyThread2(
            Process.myTid(), uxName,
            5012
        )
        UIFirstUtil.setLiveUxState(
            Process.myPid(), Process.myTid(),
            5012
        )
    }

    /**
     * All seven arrays get the same length. Calling again replaces them with zero-filled arrays,
     * discarding any progress values.
     */
    public fun initRenderStateArray(size: Int) {
        processes = FloatArray(size)
        durations = FloatArray(size)
        starts = FloatArray(size)
        delays = FloatArray(size)
        ends = FloatArray(size)
        renderParams = FloatArray(size)
        springParams = DoubleArray(size)
    }

    /**
     * The base version only logs; subclasses override it to react.
     */
    public open fun notifyConfigChanged() {
        LogUtils.debug(TAG, "notifyConfigChanged.")
    }

    fun notifySurfaceChanged() {
        if (stateCallback != null) {
            stateCallback?.notifySurfaceChanged()
        }
    }

    /**
     * glGetError returns and clears one error flag. Only GL_INVALID_OPERATION ends the process;
     * any other code is dropped. Overrides must call super to keep this check.
     */
    override fun onDrawFrame(gl: GL10?) {
        val error = GLES20.glGetError()
        if (error == GLES20.GL_INVALID_OPERATION) {
            LogUtils.error(TAG, "EglImage dataspace changed detected, error code: $error")
            // Kills the own process; exitProcess follows in case the kill returns.
            Process.killProcess(Process.myPid())
            exitProcess(1)
        }
    }

    /**
     * Only refreshes the density; width and height are not stored here.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        LogUtils.debug(TAG, "onSurfaceChanged")
        wallpaperDensity = ContextUtils.getDisplayDensityDpi(context)
        LogUtils.debug(TAG, "wallpaperDensity :$wallpaperDensity")
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        LogUtils.debug(TAG, "onSurfaceCreated")
        setUxState(uxThreadName)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glClearColor(0f, 0f, 0f, 0f)

        loadProgram()

        genQuadBuffers()

        // The callback runs before isGLContextPrepared is set, so a callback reading the flag
        // still sees false.
        if (stateCallback != null) {
            stateCallback!!.onGLContextPrepared()
        }
        isGLContextPrepared = true

        // register oplus_keyguardstyle_dual_clock_showing observer
        initDualClockObserver()
    }

    abstract fun loadProgram()

    /**
     * if the resource is not null, it should be released
     */
    public open fun release() {
        // Deletes the GL names, unregisters the observer, drops the callback and removes the
        // thread report; it does not call releaseGLResource or the bitmap release methods.
        LogUtils.debug(TAG, "Renderer release resources.")
        if (vao != 0) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(vao), 0)
            vao = 0
        }
        // Both names are deleted together; GL ignores a name of 0, so the call is harmless if only
        // one was generated.
        if (vbo != 0 || ebo != 0) {
            GLES20.glDeleteBuffers(2, intArrayOf(vbo, ebo), 0)
            vbo = 0
            ebo = 0
        }
        try {
            if (dualSettingsObserver != null) {
                context.contentResolver.unregisterContentObserver(
                    dualSettingsObserver!!
                )
            }
        } catch (ex: Exception) {
            LogUtils.info(
                TAG,
                "DualClockSettingsChanged Observer exception: " + ex.message
            )
        }

        // Cleared even if unregistering threw, so the next initDualClockObserver registers a fresh
        // observer.
        dualSettingsObserver = null
        stateCallback = null
        removeReportKeyThread(uxThreadName)
    }

    abstract fun releaseGLResource()

    abstract fun releaseBitmapResource()

    abstract fun releaseFoldDeviceBitmapResource()

    public abstract fun setRenderParamByOrientation(paddingLeft: Int = 0, paddingRight: Int = 0)

    public abstract fun setAodHeight(aodHeight: Int, isTouchPreview: Boolean = true)

    /**
     * Needs genQuadBuffers to have run and a program bound by the caller; it draws the six
     * unsigned int indices stored in the VAO's element buffer.
     */
    fun renderQuad() {
        GLES30.glBindVertexArray(vao)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, POINT_NUMBER, GLES20.GL_UNSIGNED_INT, 0)
        GLES30.glBindVertexArray(0)
    }

    abstract fun startStage(stage: Int, isDestroy: Boolean = false)

    fun resetRenderState() {
        isRending = false
    }

    public fun setCallback(callback: RendererCallback) {
        stateCallback = callback
    }

    /**
     * Width below height counts as vertical; square or landscape uses the horizontal flag. For
     * example, 1600×2560 picks padVerShowDepth. On non-tablets depthOn is left unchanged.
     */
    public fun setPadDepthState() {
        if (ScreenUtil.isTablet()) {
            depthOn =
                if (scrWidth < scrHeight) padVerShowDepth else padHorzShowDepth
        }
    }

    /**
     * The base version only logs; subclasses override it to redraw for the new clock state.
     */
    public open fun updateClockState(state:Int) {
        LogUtils.debug(TAG, "update DualClock state -> $state")
    }

    inner class DualClockSettingsChangedObserver(handler: Handler?) :
        ContentObserver(handler) {
        /**
         * Rereads the setting, defaulting to 0, and calls updateClockState only when the value
         * differs. For example, a change from 0 to 1 calls updateClockState(1), while repeated
         * notifications with the same value are ignored.
         */
        override fun onChange(selfChange: Boolean) {
            val state = Settings.System.getInt(
                context
                    .contentResolver, "oplus_keyguardstyle_dual_clock_showing", 0
            )
            LogUtils.debug(TAG, "Is double clock open $state")
            if (isDualClockOpen != state) {
                isDualClockOpen = state
                updateClockState(state)
            }
        }
    }

    abstract fun setSuperWallpaperResource(superWallpaperResource: SuperWallpaperResource)
}
