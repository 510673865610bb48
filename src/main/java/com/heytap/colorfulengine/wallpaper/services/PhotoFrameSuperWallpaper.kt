/*
 * Runs a photo-frame live wallpaper that draws through a GL surface view bound to the wallpaper
 * engine's surface. Each engine creates its surface view in onCreate. Renderer callbacks switch
 * the render mode, raise or clear a UX thread state, move the doze state and start or cancel
 * freeze tasks. Once the GL context is ready, initResource loads a PhotoFrameResource in the
 * background, either from CwpManager or from SharedPreferences with bitmaps decoded in parallel,
 * then hands it to the view and recomputes wallpaper colors. AOD, keyguard and desktop transitions
 * become numbered stages on the view, and configuration changes reach the newest live engine.
 */
package com.heytap.colorfulengine.wallpaper.services

import android.app.WallpaperColors
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Process
import android.view.SurfaceHolder
import app.common.AppUtils
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.UIFirstUtil
import app.common.uxThreadCoroutineScope
import app.wallpaper.WallpaperUtil
import com.heytap.colorfulengine.video.model.LiveRetrieverData
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameGLSurfaceView
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.RendererCallback
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Wallpaper service that creates PhotoFrameEngine instances, tracks them in liveEngines, forwards
 * fold and orientation changes to the newest one and owns the SharedPreferences read that builds a
 * PhotoFrameResource.
 */
class PhotoFrameSuperWallpaper : BaseSuperWallpaperService() {
    /**
     * One engine per wallpaper instance, and it also listens to CwpManager for super-wallpaper
     * changes. Its surface view is null before onCreate and after onDestroy, so every use goes
     * through a null-safe call.
     */
    inner class PhotoFrameEngine : BaseEngine(), CwpManager.SuperWallpaperListener {
        private var photoFrameSurfaceView: PhotoFrameSurfaceView? = null
        /**
         * Turns true the first time the GL context is prepared and is never reset here. After
         * that, display size changes trigger a resource reload.
         */
        private var mInitedState = false
        /**
         * A private mutable ARGB_8888 copy of the wallpaper bitmap, made by initResource, used by
         * onComputeColors and recycled in onDestroy. Because it is a copy, recycling it leaves the
         * resource's own bitmaps untouched.
         */
        private var colorBitmap: Bitmap? = null
        /**
         * Builds the surface view from the retriever's bit depth and color transfer, standard and
         * range, with the variable refresh rate flag set to false. It then installs the renderer
         * callback that ties render stages to render mode, thread priority, doze and freeze
         * handling.
         */
        fun createSurfaceView(
            context: Context,
            retrieverData: LiveRetrieverData
        ): PhotoFrameSurfaceView {
            // The calling thread's id is captured here. The callbacks later raise and clear the UX
            // state both for this thread and for whichever thread runs the callback.
            val tid = Process.myTid()
            return PhotoFrameSurfaceView(
                context,
                retrieverData.bitDepth,
                false,
                retrieverData.colorTransfer,
                retrieverData.colorStandard,
                retrieverData.colorRange
            ).apply {
                setStageCallBack(object : RendererCallback {
                    // Post-draw notifications are ignored.
                    override fun postDraw(state: Int) {
                    }

                    // Rendering continues without a redraw request only outside AOD. The same UX
                    // state value 5012 is applied to both threads so both keep their priority
                    // while a stage plays. The doze state is then updated from config, which the
                    // log calls the duration.
                    override fun onRenderStart(state: Int, config: Float, aod: Boolean) {
                        LogUtils.debug(
                            TAG,
                            "onRenderStart: $state, duration: $config"
                        )
                        if (!aod) {
                            photoFrameSurfaceView?.renderMode =
                                GLSurfaceView.RENDERMODE_CONTINUOUSLY
                        }
                        UIFirstUtil.setLiveUxState(
                            Process.myPid(),
                            Process.myTid(),
                            5012
                        )
                        UIFirstUtil.setLiveUxState(
                            Process.myPid(),
                            tid,
                            5012
                        )
                        SuperWallpaperUtils.stateToDoze(keyguardController, config)
                        // Stage 5 asks for a delayed freeze, stage 6 leaves any freeze task alone,
                        // and every other stage cancels it. For example, state 2 with no
                        // freezeCallback cancels, while state 2 with a callback whose requestId is
                        // -1 does not.
                        if (state == 5) {
                            requestFreezeDelay2()
                        } else {
                            if (state != 6) {
                                // Cancellation is skipped only when a callback exists and its
                                // requestId is exactly -1.
                                if (freezeCallback == null || freezeCallback!!.requestId != -1) {
                                    cancelFreezeTask()
                                }
                            }
                        }
                    }

                    // Redraws the first frame for the state recorded in StateTracker, so a resized
                    // surface shows the current scene again.
                    override fun notifySurfaceChanged() {
                        LogUtils.debug(
                            TAG,
                            "notify surface changed, to " + BaseSuperWallpaperService.StateTracker.lastState + " state"
                        )
                        dispatchFirstFrame()
                    }

                    // Loads the resource registered under this service's "photo_frame" key.
                    // initResource returns at once because the load runs in a coroutine.
                    override fun onGLContextPrepared() {
                        LogUtils.debug(TAG, "onGLContextPrepared")
                        // The flag keeps a repeated GL context preparation from starting a second
                        // load. Later reloads come from onContentChanged or onDisplaySizeChanged.
                        if (!mInitedState) {
                            mInitedState = true
                            initResource(
                                CwpManager.getInstance()
                                    .getSuperWallpaperResource(
                                        CwpManager.getInstance().getResourceKey(
                                            this@PhotoFrameSuperWallpaper,
                                            "photo_frame"
                                        )
                                    )
                            )
                            LogUtils.debug(
                                TAG,
                                "GLContextPrepared -> initResource"
                            )
                        }
                    }

                    // Drops back to on-demand rendering and clears the UX state on the same two
                    // threads that onRenderStart raised.
                    override fun onRenderStop(state: Int, aod: Boolean) {
                        photoFrameSurfaceView?.renderMode =
                            GLSurfaceView.RENDERMODE_WHEN_DIRTY
                        UIFirstUtil.unSetUIFirstUxState(
                            Process.myPid(),
                            Process.myTid(),
                            5012
                        )
                        UIFirstUtil.unSetUIFirstUxState(
                            Process.myPid(),
                            tid,
                            5012
                        )
                        LogUtils.debug(TAG, "onRenderStop: $state")
                        // Mirrors onRenderStart: any stage other than 5 cancels the freeze under
                        // the same requestId rule. When stage 5 ends, stage 6 starts at once and
                        // no cancel happens, so the freeze requested by stage 5 stays pending.
                        if (state != 5) {
                            if (freezeCallback == null || freezeCallback!!.requestId != -1) {
                                cancelFreezeTask()
                            }
                        }
                        if (state == 5) {
                            photoFrameSurfaceView?.startStage(6)
                        }
                    }

                    // A new surface clears the previous render state and enables deburn, which
                    // later allows animated AOD height changes. It then draws the first frame for
                    // the last tracked state.
                    override fun onSurfaceViewCreated() {
                        LogUtils.debug(TAG, "onSurfaceViewCreated")
                        photoFrameSurfaceView?.resetRenderState()
                        deburnEnabled = true
                        LogUtils.debug(
                            TAG,
                            "init to " + BaseSuperWallpaperService.StateTracker.lastState + " state"
                        )
                        dispatchFirstFrame()
                    }
                })
            }
        }

        /**
         * Reloads the resource only after the first load has happened, but always redraws the
         * first frame. The service calls this when the fold state flips.
         */
        fun onDisplaySizeChanged() {
            if (mInitedState) {
                initResource(
                    CwpManager.getInstance()
                        .getSuperWallpaperResource(
                            CwpManager.getInstance().
                            getResourceKey(this@PhotoFrameSuperWallpaper, "photo_frame")
                        )
                )
            }
            dispatchFirstFrame()
        }

        /**
         * Lets the view adapt to the new tablet orientation, then redraws the first frame.
         */
        fun onPadOrientationChanged() {
            photoFrameSurfaceView?.surfaceViewPadOrientationChanged()
            dispatchFirstFrame()
        }

        /**
         * Called by the service's onDestroy on folded tablets. The base release runs before the
         * view's own release.
         */
        override fun finalRelease() {
            super.finalRelease()
            photoFrameSurfaceView?.finalRelease()
        }

        /**
         * Works in the background on the IO dispatcher and on GlobalScope, so it outlives this
         * call. A missing view aborts the work at the start. Later view access stays null-safe
         * because onDestroy can clear the view while the bitmaps are still decoding.
         */
        override fun initResource(superWallpaperResource: SuperWallpaperResource?) {
            super.initResource(superWallpaperResource)
            LogUtils.error("PhotoFrameSuperWallpaper", "superWallpaperResource $superWallpaperResource")
            GlobalScope.launch(Dispatchers.IO) {
                if (photoFrameSurfaceView == null) {
                    LogUtils.error(TAG, "PhotoFrameEngine photoFrameSurfaceView is null")
                    return@launch
                }
                val photoFrameResource = loadPhotoFrameResource(superWallpaperResource)
                // The load is abandoned only when both the wallpaper bitmap and the original
                // wallpaper are null or recycled. A null wallpaperBitmap with a usable
                // originWallpaper still goes ahead.
                if (photoFrameResource.wallpaperBitmap == null || photoFrameResource.wallpaperBitmap!!.isRecycled) {
                    if (photoFrameResource.originWallpaper == null || photoFrameResource.originWallpaper!!.isRecycled) {
                        LogUtils.error(
                            TAG,
                            "photoFrameResource.wallpaperBitmap is recycled."
                        )
                        return@launch
                    }
                }
                // The original wallpaper is preferred for color extraction, with wallpaperBitmap
                // as the fallback. The copy keeps colorBitmap alive even if the resource bitmaps
                // are recycled later.
                colorBitmap =
                    (if (photoFrameResource.originWallpaper != null && !photoFrameResource.originWallpaper!!.isRecycled)
                        photoFrameResource.originWallpaper
                    else
                        photoFrameResource.wallpaperBitmap)?.copy(
                        Bitmap.Config.ARGB_8888, true
                    )
                photoFrameSurfaceView?.setResource(photoFrameResource)
                // Makes the platform call onComputeColors again, which now reads the new
                // colorBitmap.
                notifyColorsChanged()
                LogUtils.debug(
                    TAG,
                    "load photoFrameResource finish, " + "prestate: " + BaseSuperWallpaperService.StateTracker.lastState
                )
            }
        }

        /**
         * Animated transitions start a stage with one argument: AOD to desktop is 3, AOD to
         * keyguard is 0, desktop to AOD is 4, keyguard to AOD is 1 and keyguard to desktop is 2.
         */
        override fun onAodToDesktopWithAnim() {
            super.onAodToDesktopWithAnim()
            photoFrameSurfaceView?.startStage(3)
        }

        override fun onAodToKeyguardWithAnim() {
            super.onAodToKeyguardWithAnim()
            photoFrameSurfaceView?.startStage(0)
        }

        override fun onDesktopToAodWithAnim() {
            super.onDesktopToAodWithAnim()
            photoFrameSurfaceView?.startStage(4)
        }

        /**
         * Tablets jump to the keyguard first frame, which is stage 0 with the first-frame flag.
         * Other devices play stage 7.
         */
        override fun onDesktopToKeyguard() {
            super.onDesktopToKeyguard()
            if (ScreenUtil.isTablet()) {
                toKeyguardFirstFrame()
            } else {
                photoFrameSurfaceView?.startStage(7)
            }
        }

        override fun onKeyguardToAodWithAnim() {
            super.onKeyguardToAodWithAnim()
            photoFrameSurfaceView?.startStage(1)
        }

        override fun onKeyguardToDesktopWithAnim() {
            super.onKeyguardToDesktopWithAnim()
            photoFrameSurfaceView?.startStage(2)
        }

        /**
         * Forwards the scene state to the view after the base engine has handled it.
         */
        override fun onUiStateSceneChanged(sceneState: Int) {
            super.onUiStateSceneChanged(sceneState)
            photoFrameSurfaceView?.onUiStateSceneChanged(sceneState)
        }

        /**
         * The view animates the height change only if the caller asked for animation and
         * onSurfaceViewCreated has already enabled deburn.
         */
        override fun setAodHeight(height: Int, anim: Boolean) {
            super.setAodHeight(height, anim)
            photoFrameSurfaceView?.setAodHeight(height, anim && deburnEnabled)
        }

        /**
         * The first-frame variants reuse the animated stage numbers with the second argument set
         * to true: AOD 1, desktop 2 and keyguard 0.
         */
        override fun toAodFirstFrame() {
            super.toAodFirstFrame()
            photoFrameSurfaceView?.startStage(1, true)
        }

        override fun toDesktopFirstFrame() {
            super.toDesktopFirstFrame()
            photoFrameSurfaceView?.startStage(2, true)
        }

        override fun toKeyguardFirstFrame() {
            super.toKeyguardFirstFrame()
            photoFrameSurfaceView?.startStage(0, true)
        }

        /**
         * Colors come from colorBitmap only. The base result is discarded, and null is returned
         * until initResource has produced a usable copy or after onDestroy has recycled it.
         */
        override fun onComputeColors(): WallpaperColors? {
            super.onComputeColors()
            if (colorBitmap != null && !colorBitmap!!.isRecycled) {
                val bitmapColors = WallpaperColors.fromBitmap(colorBitmap!!)
                val currentHint = bitmapColors.colorHints
                // HINT_SUPPORTS_DARK_TEXT is used when the bitmap is bright and 0 otherwise. This
                // value replaces the lowest bit of the platform's hints below.
                val isBright =
                    if (WallpaperUtil.isBright(colorBitmap!!)) WallpaperColors.HINT_SUPPORTS_DARK_TEXT else 0
                LogUtils.debug(
                    TAG,
                    "onComputeColors: R = " + bitmapColors.primaryColor.red() * 255 + ", G = " + bitmapColors.primaryColor.green() * 255 + ", B = " + bitmapColors.primaryColor.blue() * 255 + "，" +
                            " brightness:" + isBright
                )
                // the lowest hint bit is replaced by the computed brightness
                val colorHints = isBright or (currentHint shr 1 shl 1)
                // With bitmapColors hints of 3 and a bitmap that is not bright, the hints become 0 or (3
                // shr 1 shl 1) = 2. HINT_SUPPORTS_DARK_TEXT (1) is dropped and the other bits are
                // kept.
                return WallpaperColors(
                    bitmapColors.primaryColor,
                    bitmapColors.secondaryColor,
                    bitmapColors.tertiaryColor,
                    colorHints
                )
            }
            // No colors are reported while colorBitmap is missing or recycled.
            return null
        }

        /**
         * Unlike the GL-prepared path, this reloads on every content change, even before the first
         * load.
         */
        override fun onContentChanged() {
            LogUtils.debug(
                TAG,
                "onContentChanged"
            )
            initResource(
                CwpManager.getInstance().getSuperWallpaperResource(
                    CwpManager.getInstance().getResourceKey(
                        this@PhotoFrameSuperWallpaper, "photo_frame"
                    )
                )
            )
        }

        /**
         * The listener is registered before the view is created. The engine is added to
         * liveEngines earlier, in onCreateEngine.
         */
        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            LogUtils.debug(
                TAG,
                "PhotoFrameEngine onCreate: $this"
            )
            super.onCreate(surfaceHolder)
            CwpManager.getInstance().addSuperWallpaperChangeListener(this)
            photoFrameSurfaceView = createSurfaceView(
                applicationContext, CwpManager.getInstance()
                    .liveRetrieverData
            )
        }

        /**
         * Undoes onCreate and onCreateEngine. It removes the engine from liveEngines, detaches the
         * view from the holder, unregisters the listener, releases the view and clears it so a
         * pending initResource skips setResource, and finally recycles the color copy.
         */
        override fun onDestroy() {
            LogUtils.debug(
                TAG,
                "PhotoFrameEngine onDestroy"
            )
            super.onDestroy()
            liveEngines.remove(this)
            surfaceHolder.removeCallback(photoFrameSurfaceView)
            CwpManager.getInstance().removeSuperWallpaperChangeListener(this)
            photoFrameSurfaceView?.onSurfaceDestroyRelease()
            photoFrameSurfaceView = null
            colorBitmap?.recycle()
        }

        /**
         * Logs, then leaves surface creation to the base engine.
         */
        public override fun onSurfaceCreated(surfaceHolder: SurfaceHolder?) {
            LogUtils.debug(
                TAG,
                "PhotoFrameEngine onSurfaceCreated"
            )
            super.onSurfaceCreated(surfaceHolder)
        }

        /**
         * Logs, then leaves surface teardown to the base engine.
         */
        public override fun onSurfaceDestroyed(surfaceHolder: SurfaceHolder?) {
            LogUtils.debug(
                TAG,
                "PhotoFrameEngine onSurfaceDestroyed"
            )
            super.onSurfaceDestroyed(surfaceHolder)
        }

        /**
         * The view learns of visibility changes only after the base engine has handled them.
         */
        public override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            photoFrameSurfaceView?.onVisibilityChanged(visible)
        }

        /**
         * A GL surface view whose holder is the engine's SurfaceHolder. GLSurfaceView's surface
         * work is therefore done on the wallpaper surface and not on a view surface of its own.
         */
        inner class PhotoFrameSurfaceView(
            context: Context, bitDepth: Int, variableRefreshRate: Boolean,
            colorTransfer: Int, colorStandard: Int, colorRange: Int
        ) :
            PhotoFrameGLSurfaceView(
                context,bitDepth,
                variableRefreshRate, colorTransfer, colorStandard, colorRange
            ) {
            override fun getHolder(): SurfaceHolder {
                return this@PhotoFrameEngine.surfaceHolder
            }
        }
    }

    /**
     * Created on first access with private mode. It holds every key read by
     * loadPhotoFrameResource.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        AppUtils.getSharedPreferences(
            applicationContext,
            "SuperWallpaper",
            MODE_PRIVATE
        )
    }

    /**
     * Returns a resource that is passed in directly, with a cast that fails if it is not a
     * PhotoFrameResource. Otherwise it builds one from preferences, decoding nine bitmaps
     * concurrently and suspending until all of them are assigned.
     */
    private suspend fun loadPhotoFrameResource(superWallpaperResource: SuperWallpaperResource?): PhotoFrameResource {
        var useDiffInfo: Boolean
        var livePhotoCoverScope: Job
        if (superWallpaperResource != null) {
            LogUtils.debug(
                TAG,
                "loadPhotoFrameResource"
            )
            // Outside folded tablets, the cached entry under the plain "photo_frame" key is
            // cleared once it has been taken. Folded tablets keep their cache.
            if (!ScreenUtil.isCouiFoldedTablet(applicationContext)) {
                CwpManager.getInstance().setSuperWallpaperResource("photo_frame", null)
            }
            return superWallpaperResource as PhotoFrameResource
        } else {
            val photoFrameResource = PhotoFrameResource()
            // The "2"-suffixed keys are used only in compact window mode and only when
            // has_diff_data is true. For example, a compact window with has_diff_data set reads
            // live_matrix_infoX2, otherwise live_matrix_infoX.
            useDiffInfo =
                ScreenUtil.isCompactWindowMode(this@PhotoFrameSuperWallpaper) &&
                        sharedPreferences.getBoolean(
                            "has_diff_data",
                            false
                        )
            LogUtils.error(
                TAG,
                "use diffInfo:$useDiffInfo"
            )
            val liveMatrixInfo =
                photoFrameResource.matrixContentInfo
            // A missing content size reads as 0 for both the width and the height.
            liveMatrixInfo.contentWidth =
                sharedPreferences.getInt(
                    if (useDiffInfo) "live_matrix_infoX2" else "live_matrix_infoX",
                    0
                )
            photoFrameResource.matrixContentInfo.contentHeight =
                sharedPreferences.getInt(
                    if (useDiffInfo) "live_matrix_infoY2" else "live_matrix_infoY",
                    0
                )
            // The cover path is stored here and is also decoded separately by the job below, which
            // reads the same key.
            photoFrameResource.coverPath =
                sharedPreferences.getString(
                    if (useDiffInfo) "cover_path2" else "cover_path",
                    ""
                )
            // Each uxThreadCoroutineScope call returns a Job that writes one distinct field of the
            // shared resource. No two jobs assign the same field.
            livePhotoCoverScope =
                uxThreadCoroutineScope {
                    photoFrameResource.coverBitmap =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                if (useDiffInfo) "cover_path2" else "cover_path",
                                ""
                            )
                        )
                }
            photoFrameResource.videoPath =
                sharedPreferences.getString(
                    if (useDiffInfo) "video_path2" else "video_path",
                    ""
                )
            // has_component has no "2" variant and is read the same way in both modes.
            photoFrameResource.hasComponent =
                sharedPreferences.getBoolean(
                    "has_component",
                    false
                )
            // Missing gradient colors default to "#ff0000" and "#00ff00" only with diff info.
            // Without it they default to "".
            photoFrameResource.colorGradientStart =
                if (useDiffInfo) sharedPreferences.getString(
                    "start_color2",
                    "#ff0000"
                ) else sharedPreferences.getString(
                    "start_color",
                    ""
                )
            photoFrameResource.colorGradientEnd =
                if (useDiffInfo) sharedPreferences.getString(
                    "end_color2",
                    "#00ff00"
                ) else sharedPreferences.getString(
                    "end_color",
                    ""
                )
            // Non-tablets get one matrix pair chosen by useDiffInfo. Tablets fill both pairs
            // further down, whatever useDiffInfo is.
            if (!ScreenUtil.isTablet()) {
                photoFrameResource.lockWallpaperMatrix =
                    if (useDiffInfo) sharedPreferences.getString(
                        "lock_wallpaper_matrix2",
                        ""
                    ) else sharedPreferences.getString(
                        "lock_wallpaper_matrix",
                        ""
                    )
                photoFrameResource.desktopWallpaperMatrix =
                    if (useDiffInfo) sharedPreferences.getString(
                        "desktop_wallpaper_matrix2",
                        ""
                    ) else sharedPreferences.getString(
                        "desktop_wallpaper_matrix",
                        ""
                    )
            }
            // A missing scale reads as 1.0f and a missing fill height as 0.
            photoFrameResource.scaleFactor =
                sharedPreferences.getFloat(
                    if (useDiffInfo) "scale_factor2" else "scale_factor",
                    1.0f
                )
            photoFrameResource.fillBitmapHeight =
                sharedPreferences.getInt(
                    if (useDiffInfo) "fillHeight2" else "fillHeight",
                    0
                )
            // photo_frame_use_style, like has_component, has a single key for both modes.
            photoFrameResource.useStyle =
                sharedPreferences.getBoolean(
                    "photo_frame_use_style",
                    false
                )
            val livePhotoWallpaperScope =
                uxThreadCoroutineScope {
                    photoFrameResource.wallpaperBitmap =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                if (useDiffInfo) "lock_wallpaper2" else "lock_wallpaper",
                                ""
                            )
                        )
                }
            val livePhotoDepthScope =
                uxThreadCoroutineScope {
                    photoFrameResource.depthBitmap =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                if (useDiffInfo) "aiUnit_core_wallpaper2" else "aiUnit_core_wallpaper",
                                ""
                            )
                        )
                }
            val livePhotoWallpaperMaskScope =
                uxThreadCoroutineScope {
                    photoFrameResource.wallpaperMaskBitmap =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                if (useDiffInfo) "back_mask2" else "back_mask",
                                ""
                            )
                        )
                }
            val livePhotoDepthMaskScope =
                uxThreadCoroutineScope {
                    photoFrameResource.depthMaskBitmap =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                if (useDiffInfo) "front_mask2" else "front_mask",
                                ""
                            )
                        )
                }
            // The replacement masks always read the "2" mask keys, even when useDiffInfo is false.
            val livePhotoWallpaperMaskReplaceScope =
                uxThreadCoroutineScope {
                    photoFrameResource.wallpaperMaskReplaceBitmap =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                "back_mask2",
                                ""
                            )
                        )
                }
            val livePhotoDepthMaskReplaceScope =
                uxThreadCoroutineScope {
                    photoFrameResource.depthMaskReplaceBitmap =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                "front_mask2",
                                ""
                            )
                        )
                }
            val originWallpaperScope =
                uxThreadCoroutineScope {
                    photoFrameResource.originWallpaper =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                if (useDiffInfo) "origin_wallpaper2" else "origin_wallpaper",
                                ""
                            )
                        )
                }
            val originDepthWallpaperScope =
                uxThreadCoroutineScope {
                    photoFrameResource.originDepthWallpaper =
                        SuperWallpaperUtils.getBitmapFromPath(
                            sharedPreferences.getString(
                                if (useDiffInfo) "origin_depth_wallpaper2" else "origin_depth_wallpaper",
                                ""
                            )
                        )
                }
            // Tablets read both show-depth flags and put the plain matrices into the regular
            // fields and the "2" matrices into the other fields, so both layouts are available at
            // once.
            if (ScreenUtil.isTablet()) {
                photoFrameResource.isVerticalShowWallpaper =
                    sharedPreferences.getBoolean(
                        "is_vertical_show_depth",
                        false
                    )
                photoFrameResource.isHorizontalShowWallpaper =
                    sharedPreferences.getBoolean(
                        "is_horizontal_show_depth",
                        false
                    )
                photoFrameResource.lockWallpaperMatrix =
                    sharedPreferences.getString(
                        "lock_wallpaper_matrix",
                        ""
                    )
                photoFrameResource.desktopWallpaperMatrix =
                    sharedPreferences.getString(
                        "desktop_wallpaper_matrix",
                        ""
                    )
                photoFrameResource.otherLockWallpaperMatrix =
                    sharedPreferences.getString(
                        "lock_wallpaper_matrix2",
                        ""
                    )
                photoFrameResource.otherDesktopWallpaperMatrix =
                    sharedPreferences.getString(
                        "desktop_wallpaper_matrix2",
                        ""
                    )
            }
            // Suspends until all nine decode jobs, the cover job included, have finished, so no
            // bitmap field is still being written when the resource is returned.
            joinAll(
                livePhotoWallpaperScope,
                livePhotoDepthScope,
                livePhotoWallpaperMaskScope,
                livePhotoDepthMaskScope,
                livePhotoWallpaperMaskReplaceScope,
                livePhotoDepthMaskReplaceScope,
                originWallpaperScope,
                originDepthWallpaperScope,
                livePhotoCoverScope
            )
            LogUtils.debug(
                TAG,
                "loadPhotoFrameResource from sp, $photoFrameResource"
            )
            // Folded tablets cache the freshly built resource under the service's key. A later
            // initResource can then reuse it instead of reading preferences again.
            if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
                CwpManager.getInstance().setSuperWallpaperResource(
                    CwpManager.getInstance().getResourceKey(
                        this@PhotoFrameSuperWallpaper, "photo_frame"
                    ), photoFrameResource
                )
            }
            return photoFrameResource
        }
    }

    /**
     * screenHeight holds the last orientation value and isSuperWallpaper the last fold state.
     * Example: a folded tablet unfolds, isFolded is false and isSuperWallpaper is true, so the
     * engine reloads. Both fields are updated, so if the device also counts as a tablet, the
     * orientation check below sees no change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation = ScreenUtil.getOrientation(applicationContext)
        LogUtils.debug(TAG, "curOrientation: $screenHeight, newOrientation: $newOrientation")
        // Nothing is forwarded while no engine is alive.
        val photoFrameEngine = liveEngines.lastOrNull()
        if (photoFrameEngine != null) {
            if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
                val isFolded = ScreenUtil.isFolded(applicationContext)
                val changeSize = isFolded != isSuperWallpaper
                if (changeSize) {
                    LogUtils.debug(TAG, "display size changed!")
                    photoFrameEngine.onDisplaySizeChanged()
                    isSuperWallpaper = isFolded
                    screenHeight = newOrientation
                }
            }
            // On tablets, an orientation change alone redraws without reloading the resource. The
            // stored value is updated so the same change is not handled twice.
            if (ScreenUtil.isTablet()) {
                val changeOrientation = screenHeight != newOrientation
                if (changeOrientation) {
                    LogUtils.error(TAG, "pad orientation changed.")
                    photoFrameEngine.onPadOrientationChanged()
                    screenHeight = newOrientation
                }
            }
        }
    }

    /**
     * Each new engine is stored in engine and appended to liveEngines. Its own onDestroy removes
     * it from the list.
     */
    override fun onCreateEngine(): Engine {
        LogUtils.debug(
            TAG,
            "SuperWallpaper onCreateEngine: PhotoFrameEngine"
        )
        // Kept in the service field so service destruction reaches the newest engine. Each call
        // replaces the previous one.
        engine = PhotoFrameEngine()
        liveEngines.add(engine as PhotoFrameEngine)
        return engine!!
    }

    // Engines not yet destroyed, oldest first; configuration changes go to the newest of them.
    private val liveEngines = mutableListOf<PhotoFrameEngine>()

    /**
     * On folded tablets, the last created engine gets its final release. On every device, the
     * cached "photo_frame" resource is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
            (engine as PhotoFrameEngine).finalRelease()
        }
        CwpManager.getInstance().releaseSuperWallpaperResource("photo_frame")
    }

    /**
     * TAG labels every log line from the service and its engines.
     */
    companion object {
        private const val TAG: String = "PhotoFrameSuperWallpaper"
    }
}
