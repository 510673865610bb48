/*
 * Runs a live wallpaper service whose engines draw a graffiti-style wallpaper through a GL surface
 * view and animate between AOD, keyguard and desktop. The service creates GraffitiEngine
 * instances, tracks them in liveEngines and sends fold, orientation and configuration changes to
 * the newest one. Once an engine's GL context is ready, initResource loads a GraffitiResource on
 * an IO coroutine, either from CwpManager or from SharedPreferences with bitmaps and videos
 * decoded in parallel, and hands it to the surface view. Each transition callback starts a
 * numbered stage on the surface view, and the render start and stop callbacks switch render mode,
 * raise or drop thread UX state and manage the freeze task.
 */
package com.heytap.colorfulengine.wallpaper.services

import android.app.WallpaperColors
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.MediaCodec
import android.opengl.GLSurfaceView
import android.os.Process
import android.os.Trace
import android.view.SurfaceHolder
import app.common.AppUtils
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.UIFirstUtil
import app.common.uxThreadCoroutineScope
import app.wallpaper.WallpaperUtil
import com.google.gson.Gson
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.FrontElementConfig
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.GraffitiGLSurfaceView
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.GraffitiResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.RendererCallback
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.VideoExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * The service owns resource loading, so every engine reads the same mPreferences store through
 * loadGraffitiResource.
 */
class GraffitiSuperWallpaper : BaseSuperWallpaperService() {

    companion object {
        private const val TAG = "GraffitiSuperWallpaper"
    }

    /**
     * Opened on first use; the key reads and every bitmap job in loadGraffitiResource go through
     * this one instance.
     */
    private val mPreferences: SharedPreferences by lazy {
        AppUtils.getSharedPreferences(applicationContext, "SuperWallpaper", Context.MODE_PRIVATE)
    }

    /**
     * Each call overwrites engine and also appends the new engine to liveEngines;
     * GraffitiEngine.onDestroy takes it out of the list again.
     */
    override fun onCreateEngine(): Engine {
        LogUtils.debug(TAG, "SuperWallpaper onCreateEngine: GraffitiEngine")
        // The engine is kept so that onDestroy can reach it; it checks the type with a safe cast
        // and skips it when it is not a GraffitiEngine.
        engine = GraffitiEngine()
        liveEngines.add(engine as GraffitiEngine)
        return engine!!
    }

    // Engines not yet destroyed, oldest first; configuration changes go to the newest of them.
    private val liveEngines = mutableListOf<GraffitiEngine>()

    override fun onDestroy() {
        super.onDestroy()
        // Only on a folded tablet is the most recently created engine's surface released; the
        // CwpManager resource stored under graffiti is released on every device.
        if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
            (engine as? GraffitiEngine)?.releaseSurface()
        }
        CwpManager.getInstance().releaseSuperWallpaperResource("graffiti")
    }

    /**
     * isSuperWallpaper holds the last fold state and screenHeight is compared with and set to the
     * orientation value, so a call with no change in either does no reload. Nothing happens when
     * no engine is alive.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogUtils.error(TAG, "graffiti onConfigurationChanged")
        val orientation = ScreenUtil.getOrientation(applicationContext)
        val engine = liveEngines.lastOrNull()
        if (engine != null) {
            // On a folded tablet a change in fold state or orientation reloads the resource once
            // and stores both new values; for example, unfolding flips isFolded from true to false
            // and triggers one reloadResource.
            if (ScreenUtil.isCouiFoldedTablet(
                    applicationContext
                )
            ) {
                val newState = ScreenUtil.isFolded(applicationContext)
                if (isSuperWallpaper != newState || screenHeight != orientation) {
                    LogUtils.debug(TAG, "display size changed!")
                    engine.reloadResource()
                    isSuperWallpaper = newState
                    screenHeight = orientation
                }
            }
            // A folded tablet that is also a tablet has already stored the new orientation in the
            // block above, so in that pass this check sees no difference and onOrientationChanged
            // is not called.
            if (ScreenUtil.isTablet() && screenHeight != orientation) {
                LogUtils.error(TAG, "orientation changed.")
                engine.onOrientationChanged()
                screenHeight = orientation
            }
            // Runs on every configuration change that reaches a live engine, whatever the two
            // checks above decided.
            engine.onConfigChanged()
        }
    }

    /**
     * Returns the given resource when there is one, otherwise builds a new one from the saved preferences.
     */
    private suspend fun loadGraffitiResource(
        resource: SuperWallpaperResource?,
        isCacheEnabled: Boolean
    ): GraffitiResource {
        // A passed-in resource is used as is; a SuperWallpaperResource of another subtype makes
        // the cast throw. Off folded tablets, null is stored under the graffiti key in CwpManager
        // before returning.
        if (resource != null) {
            LogUtils.debug(TAG, "loadGraffitiResource")
            if (!ScreenUtil.isCouiFoldedTablet(applicationContext)) {
                CwpManager.getInstance().setSuperWallpaperResource("graffiti", null)
            }
            return resource as GraffitiResource
        }
        val cwpManager = CwpManager.getInstance()
        // Used only at the end, where folded tablets cache the finished resource under this key.
        val resourceKey = cwpManager.getResourceKey(
            this, "graffiti"
        )
        val graffitiResource = GraffitiResource()
        val preference = mPreferences
        // hasDiffData is true only in compact window mode with the has_diff_data flag set, and it
        // selects the keys ending in 2: for example start_color2, scale_factor2, fillHeight2 and
        // lock_wallpaper2 instead of their plain forms.
        val hasDiffData = ScreenUtil.isCompactWindowMode(this) && preference.getBoolean(
            "has_diff_data",
            false
        )
        LogUtils.error(TAG, "use diffInfo:$hasDiffData")
        graffitiResource.hasComponent = preference.getBoolean("has_component", false)
        graffitiResource.color =
            preference.getString(if (hasDiffData) "start_color2" else "start_color", "")
        val frontElementConfigStr =
            preference.getString("front_element_anim_config", "")
        graffitiResource.frontElementConfig = Gson().fromJson(
                frontElementConfigStr,
                FrontElementConfig::class.java
            )
        // Non-tablets read the lock and desktop matrices here with diff-aware keys; tablets read
        // both sets with fixed keys further down instead.
        if (!ScreenUtil.isTablet()) {
            graffitiResource.lockWallpaperMatrix = preference.getString(
                    if (hasDiffData) "lock_wallpaper_matrix2" else "lock_wallpaper_matrix",
                    ""
                )
            if (ScreenUtil.isTablet()) {
                graffitiResource.otherLockWallpaperMatrix = preference.getString(
                        "lock_wallpaper_matrix2",
                        ""
                    )
            }
            graffitiResource.desktopWallpaperMatrix = preference.getString(
                    if (hasDiffData) "desktop_wallpaper_matrix2" else "desktop_wallpaper_matrix",
                    ""
                )
        }
        // With nothing saved, scaleFactor falls back to 1.0f and fillBitmapHeight to 0.
        graffitiResource.scaleFactor = if (hasDiffData) preference.getFloat(
                "scale_factor2",
                1.0f
            ) else preference.getFloat(
                "scale_factor", 1.0f
            )
        graffitiResource.fillBitmapHeight = preference.getInt(
                if (hasDiffData) "fillHeight2" else "fillHeight",
                0
            )
        val jobs = ArrayList<Job>()
        jobs.add(uxThreadCoroutineScope {
            graffitiResource.wallpaperBitmap = SuperWallpaperUtils.getBitmapFromPath(
                mPreferences.getString(
                    if (hasDiffData) "lock_wallpaper2" else "lock_wallpaper",
                    ""
                )
            )
        })
        jobs.add(uxThreadCoroutineScope {
            graffitiResource.depthBitmap = SuperWallpaperUtils.getBitmapFromPath(
                mPreferences.getString(
                    if (hasDiffData) "aiUnit_core_wallpaper2" else "aiUnit_core_wallpaper",
                    ""
                )
            )
        })
        // A texture pairs a VideoExtractor with a decoder made for its MIME type; any Throwable
        // from either step is logged and leaves the field null without failing the other jobs.
        jobs.add(uxThreadCoroutineScope {
            var texture: GraffitiResource.MediaCodecTexture? = null
            // When isCacheEnabled is false, both transition videos stay null.
            if (isCacheEnabled) {
                val uriFromPath = SuperWallpaperUtils.getUriFromPath(
                    mPreferences.getString(
                        "lock_2_aod_Video", ""
                    )
                )
                if (uriFromPath != null) {
                    try {
                        val videoExtractor = VideoExtractor(applicationContext, uriFromPath)
                        val mediaCodec = MediaCodec.createDecoderByType(videoExtractor.mimeType)
                        texture = GraffitiResource.MediaCodecTexture(videoExtractor, mediaCodec)
                    } catch (th: Throwable) {
                        LogUtils.error(TAG, "create lock2AodVideo mediaCodecTexture failed: ${th.message}")
                    }
                }
            }
            graffitiResource.lock2AodVideo = texture
        })
        jobs.add(uxThreadCoroutineScope {
            var texture: GraffitiResource.MediaCodecTexture? = null
            if (isCacheEnabled) {
                val uriFromPath = SuperWallpaperUtils.getUriFromPath(
                    mPreferences.getString(
                        "aod_2_lock_Video", ""
                    )
                )
                if (uriFromPath != null) {
                    try {
                        val videoExtractor = VideoExtractor(applicationContext, uriFromPath)
                        val mediaCodec = MediaCodec.createDecoderByType(videoExtractor.mimeType)
                        texture = GraffitiResource.MediaCodecTexture(videoExtractor, mediaCodec)
                    } catch (th: Throwable) {
                        LogUtils.error(TAG, "create aod2LockVideo mediaCodecTexture failed: ${th.message}")
                    }
                }
            }
            graffitiResource.aod2LockVideo = texture
        })
        jobs.add(uxThreadCoroutineScope {
            graffitiResource.originWallpaper = SuperWallpaperUtils.getBitmapFromPath(
                mPreferences.getString(
                    if (hasDiffData) "origin_wallpaper2" else "origin_wallpaper",
                    ""
                )
            )
        })
        // Reads through the local preference, which is the same instance as mPreferences.
        jobs.add(uxThreadCoroutineScope {
            graffitiResource.originDepthWallpaper = SuperWallpaperUtils.getBitmapFromPath(
                preference.getString(
                    if (hasDiffData) "origin_depth_wallpaper2" else "origin_depth_wallpaper",
                    ""
                )
            )
        })
        // Tablets always take the plain matrix keys for lockWallpaperMatrix and
        // desktopWallpaperMatrix and the 2 keys for the other pair, whatever hasDiffData is. These
        // reads run on the calling coroutine while the jobs above are still working.
        if (ScreenUtil.isTablet()) {
            graffitiResource.isVerticalShowWallpaper = preference.getBoolean("is_vertical_show_depth", false)
            graffitiResource.isHorizontalShowWallpaper = preference.getBoolean("is_horizontal_show_depth", false)
            graffitiResource.lockWallpaperMatrix = preference.getString("lock_wallpaper_matrix", "")
            graffitiResource.desktopWallpaperMatrix = preference.getString("desktop_wallpaper_matrix", "")
            graffitiResource.otherLockWallpaperMatrix = preference.getString("lock_wallpaper_matrix2", "")
            graffitiResource.otherDesktopWallpaperMatrix = preference.getString("desktop_wallpaper_matrix2", "")
        }
        joinAll(*jobs.toTypedArray())
        LogUtils.debug(TAG, "loadGraffitiResource from sp, $graffitiResource")
        // Only folded tablets cache the loaded resource, under the same key the engine passes to
        // getSuperWallpaperResource.
        if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
            CwpManager.getInstance().setSuperWallpaperResource(resourceKey, graffitiResource)
        }
        return graffitiResource
    }

    /**
     * Each engine owns one GraffitiSurfaceView, created in onCreate and set to null in
     * onSurfaceDestroyed; after that every mSurfaceView call is skipped. mColorSource is a private
     * bitmap copy used only for wallpaper colors.
     */
    inner class GraffitiEngine : BaseEngine(), CwpManager.SuperWallpaperListener {
        /**
         * Passed to loadGraffitiResource; the two transition videos are loaded only while this is
         * true.
         */
        private var isCacheEnabled = true
        private var isReady = false
        private var mColorSource: Bitmap? = null
        private var mSurfaceView: GraffitiSurfaceView? = null

        /**
         * Loads the resource only after onGLContextPrepared has set isReady, but always dispatches
         * the first frame so the current state is redrawn.
         */
        fun reloadResource() {
            if (isReady) {
                initResource(
                    CwpManager.getInstance().getSuperWallpaperResource(
                        CwpManager.getInstance().getResourceKey(
                            this@GraffitiSuperWallpaper, "graffiti"
                        )
                    )
                )
            }
            dispatchFirstFrame()
        }

        fun onConfigChanged() {
            mSurfaceView?.notifyConfigChanged()
        }

        fun onOrientationChanged() {
            mSurfaceView?.surfaceViewPadOrientationChanged()
            dispatchFirstFrame()
        }

        fun releaseSurface() {
            mSurfaceView?.release()
        }

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            LogUtils.debug(TAG, "GraffitiEngine onCreate: $this")
            super.onCreate(surfaceHolder)
            // Captured on the thread running onCreate and reused in the render callbacks, which
            // set UX state for both this thread and the callback's own current thread.
            val graffitiTid = Process.myTid()
            // Report the engine thread as a key thread for the wallpaper scene
            UIFirstUtil.reportKeyThread2(graffitiTid, "UIThread", 5012)
            CwpManager.getInstance().addSuperWallpaperChangeListener(this)
            mSurfaceView = GraffitiSurfaceView(applicationContext)
            mSurfaceView?.setStageCallBack(object : RendererCallback {
                override fun notifySurfaceChanged() {
                    LogUtils.debug(
                        TAG, "notify surface changed, " +
                                "to ${StateTracker.lastState} state"
                    )
                    dispatchFirstFrame()
                }

            // isReady makes only the first call load the resource; later loads come from
            // reloadResource or onContentChanged.
            override fun onGLContextPrepared() {
                LogUtils.debug(TAG, "onGLContextPrepared")
                if (!isReady) {
                    isReady = true
                    initResource(CwpManager.getInstance().getSuperWallpaperResource(CwpManager.getInstance().getResourceKey(this@GraffitiSuperWallpaper, "graffiti")))
                    LogUtils.debug(TAG, "GLContextPrepared -> initResource")
                }
            }

                // beginSection here pairs with endSection in onRenderStop. Stage 5 requests a
                // delayed freeze, stage 6 leaves the freeze state alone, and any other stage
                // cancels the freeze task unless a callback exists whose requestId is -1; for
                // example stage 2 with requestId 7 cancels, with requestId -1 it does not.
                override fun onRenderStart(
                    nStage: Int,
                    performance: Float,
                    isSysUi: Boolean
                ) {
                    Trace.beginSection("startAnimation_$nStage")
                    LogUtils.debug(TAG, "onRenderStart: $nStage, duration: $performance")
                    if (!isSysUi) {
                        mSurfaceView?.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                    }
                    UIFirstUtil.setLiveUxState(Process.myPid(), mSurfaceView?.getAodToLockVideoTid(), 5012)
                    UIFirstUtil.setLiveUxState(Process.myPid(), mSurfaceView?.getLockToAodVideoTid(), 5012)
                    UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
                    UIFirstUtil.setLiveUxState(Process.myPid(), graffitiTid, 5012)
                    SuperWallpaperUtils.stateToDoze(keyguardController, performance)
                    if (nStage == 5) {
                        requestFreezeDelay2()
                    } else if (nStage != 6) {
                        val freezeCallback = freezeCallback
                        if (freezeCallback == null || freezeCallback.requestId != -1) {
                            cancelFreezeTask()
                        }
                    }
                }

                // Undoes onRenderStart: back to on-demand rendering and UX state cleared on the
                // same four thread ids. The freeze task is cancelled under the same requestId rule
                // for every stage but 5, and stage 5 is followed directly by stage 6.
                override fun onRenderStop(nStage: Int, animated: Boolean) {
                    Trace.endSection()
                    // When animated is false, one more frame is requested so the final state gets
                    // drawn.
                    mSurfaceView?.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
                    if (!animated) {
                        mSurfaceView?.requestRender()
                    }
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), mSurfaceView?.getAodToLockVideoTid(), 5012)
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), mSurfaceView?.getLockToAodVideoTid(), 5012)
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), Process.myTid(), 5012)
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), graffitiTid, 5012)
                    LogUtils.debug(TAG, "onRenderStop: $nStage")
                    if (nStage != 5) {
                        val freezeCallback = freezeCallback
                        if (freezeCallback == null || freezeCallback.requestId != -1) {
                            cancelFreezeTask()
                        }
                    }
                    if (nStage == 5) {
                        mSurfaceView?.startStage(6)
                    }
                }

                // Restarts the given stage with the second argument true, the same form the
                // first-frame methods use.
                override fun postDraw(nStage: Int) {
                    mSurfaceView?.startStage(nStage, true)
                }

                // Sets deburnEnabled, which setAodHeight needs before it passes an animated height
                // change to the surface view.
                override fun onSurfaceViewCreated() {
                    LogUtils.debug(TAG, "onSurfaceViewCreated")
                    mSurfaceView?.resetRenderState()
                    deburnEnabled = true
                    LogUtils.debug(TAG, "init to ${StateTracker.lastState} state")
                    dispatchFirstFrame()
                }
            })
        }

        /**
         * Removing the engine from liveEngines stops onConfigurationChanged from targeting it; the
         * color bitmap copy is released here too.
         */
        override fun onDestroy() {
            LogUtils.debug(TAG, "GraffitiEngine onDestroy")
            super.onDestroy()
            liveEngines.remove(this)
            surfaceHolder.removeCallback(mSurfaceView)
            SuperWallpaperUtils.releaseBitmap(mColorSource)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder?) {
            LogUtils.debug(TAG, "GraffitiEngine onSurfaceCreated")
            super.onSurfaceCreated(holder)
        }

        /**
         * Setting mSurfaceView to null makes later stage calls do nothing and makes initResource
         * log and return before loading.
         */
        override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
            LogUtils.debug(TAG, "GraffitiEngine onSurfaceDestroyed")
            super.onSurfaceDestroyed(holder)
            CwpManager.getInstance().removeSuperWallpaperChangeListener(this)
            surfaceHolder.removeCallback(mSurfaceView)
            mSurfaceView?.onSurfaceDestroyRelease()
            mSurfaceView = null
        }

        /**
         * Transitions map to stages as follows: AOD to keyguard 0, keyguard to AOD 1, keyguard to
         * desktop 2, AOD to desktop 3, desktop to AOD 4, and desktop to keyguard 7 on non-tablets.
         */
        override fun onAodToKeyguardWithAnim() {
            super.onAodToKeyguardWithAnim()
            mSurfaceView?.startStage(0)
        }

        override fun onAodToDesktopWithAnim() {
            super.onAodToDesktopWithAnim()
            mSurfaceView?.startStage(3)
        }

        override fun onKeyguardToAodWithAnim() {
            super.onKeyguardToAodWithAnim()
            mSurfaceView?.startStage(1)
        }

        override fun onKeyguardToDesktopWithAnim() {
            super.onKeyguardToDesktopWithAnim()
            mSurfaceView?.startStage(2)
        }

        override fun onDesktopToAodWithAnim() {
            super.onDesktopToAodWithAnim()
            mSurfaceView?.startStage(4)
        }

        /**
         * Tablets skip the animated stage 7 and draw the keyguard first frame, stage 1 with true.
         */
        override fun onDesktopToKeyguard() {
            super.onDesktopToKeyguard()
            if (ScreenUtil.isTablet()) {
                toKeyguardFirstFrame()
            } else {
                mSurfaceView?.startStage(7)
            }
        }

        /**
         * First-frame methods start a stage with true: AOD uses 0, keyguard 1 and desktop 4.
         */
        override fun toAodFirstFrame() {
            super.toAodFirstFrame()
            mSurfaceView?.startStage(0, true)
        }

        /**
         * When the wallpaper becomes visible while StateTracker.lastState is 1, the desktop first
         * frame, stage 4, is drawn.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible && StateTracker.lastState == 1) {
                toDesktopFirstFrame()
            }
        }

        override fun toKeyguardFirstFrame() {
            super.toKeyguardFirstFrame()
            mSurfaceView?.startStage(1, true)
        }

        override fun toDesktopFirstFrame() {
            super.toDesktopFirstFrame()
            mSurfaceView?.startStage(4, true)
        }

        override fun setAodHeight(height: Int, anim: Boolean) {
            super.setAodHeight(height, anim)
            mSurfaceView?.setAodHeight(height, anim && this.deburnEnabled)
        }

        /**
         * Loading runs on a GlobalScope IO coroutine, so this returns before the resource is
         * applied. The resource is applied only if wallpaperBitmap or originWallpaper is non-null
         * and not recycled; for example a null wallpaperBitmap with a live originWallpaper passes,
         * and two null bitmaps fall through to the error log.
         */
        override fun initResource(superWallpaperResource: SuperWallpaperResource?) {
            super.initResource(superWallpaperResource)
            GlobalScope.launch(Dispatchers.IO) {
                if (mSurfaceView == null) {
                    LogUtils.error(TAG, "GraffitiEngine graffitiSurfaceView is null")
                    return@launch
                }
                val graffitiResource = loadGraffitiResource(
                    superWallpaperResource, isCacheEnabled
                )
                if (!(graffitiResource.wallpaperBitmap?.isRecycled ?: true) || !(graffitiResource.originWallpaper?.isRecycled
                        ?: true)
                ) {
                    // originWallpaper is preferred over wallpaperBitmap; the mutable ARGB_8888
                    // copy is a new bitmap owned by the engine. notifyColorsChanged then makes the
                    // system call onComputeColors, which reads this copy.
                    mColorSource = if (graffitiResource.originWallpaper != null) {
                        graffitiResource.originWallpaper?.copy(Bitmap.Config.ARGB_8888, true)
                    } else {
                        graffitiResource.wallpaperBitmap?.copy(Bitmap.Config.ARGB_8888, true)
                    }
                    mSurfaceView?.setResource(graffitiResource)
                    notifyColorsChanged()
                    LogUtils.debug(TAG, "load graffitiResource finish, prestate: ${StateTracker.lastState}")
                    return@launch
                }
                LogUtils.error("GraffitiSuperWallpaper", "graffitiResource.wallpaperBitmap is recycled.")
            }
        }

        /**
         * Drops the old color bitmap and, on folded tablets, the stored graffiti resource, then
         * reloads; unlike reloadResource this does not wait for isReady.
         */
        override fun onContentChanged() {
            LogUtils.debug(TAG, "onContentChanged")
            SuperWallpaperUtils.releaseBitmap(mColorSource)
            if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
                CwpManager.getInstance().releaseSuperWallpaperResource("graffiti")
            }
            initResource(
                CwpManager.getInstance().getSuperWallpaperResource(
                    CwpManager.getInstance().getResourceKey(
                        this@GraffitiSuperWallpaper, "graffiti"
                    )
                )
            )
        }

        /**
         * Returns null while there is no color bitmap or it has been recycled. r, g and b are the
         * primary color's float components scaled to 0 to 255 and are used only for the log.
         */
        override fun onComputeColors(): WallpaperColors? {
            super.onComputeColors()
            return mColorSource?.takeIf { !it.isRecycled }?.let { bitmap ->
                val bitmapColors = WallpaperColors.fromBitmap(bitmap)
                val bright = if (WallpaperUtil.isBright(bitmap)) 1 else 0
                val r = bitmapColors.primaryColor.red() * 255.0f
                val g = bitmapColors.primaryColor.green() * 255.0f
                val b = bitmapColors.primaryColor.blue() * 255.0f
                LogUtils.debug(
                    TAG, "onComputeColors: R = $r, " +
                            "G = $g, B = $b, " +
                            " brightness: $bright"
                )
                // The lowest hint bit is replaced by the brightness check of the bitmap
                WallpaperColors(
                    bitmapColors.primaryColor,
                    bitmapColors.secondaryColor,
                    bitmapColors.tertiaryColor,
                    (bitmapColors.colorHints shr 1 shl 1) or bright
                )
            }
        }

        /**
         * getHolder returns the engine's wallpaper surfaceHolder, so the GL view renders into the
         * wallpaper surface instead of a surface of its own.
         */
        inner class GraffitiSurfaceView(context: Context) :
            GraffitiGLSurfaceView(context) {
            override fun getHolder(): SurfaceHolder {
                return surfaceHolder
            }
        }
    }
}
