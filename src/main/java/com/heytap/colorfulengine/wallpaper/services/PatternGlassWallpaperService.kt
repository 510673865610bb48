/*
 * Draws a pattern-glass live wallpaper through a GL view that renders into each engine's own
 * surface. Each engine registers with CwpManager and creates its view in onCreate. Once the GL
 * context is prepared, it loads a PatternGlassResource on the IO dispatcher, either by taking the
 * one CwpManager holds under "pattern_glass" or by building one from the "SuperWallpaper"
 * preferences and two bitmaps loaded in parallel. Desktop, keyguard and aod transitions become
 * view animations or single frames chosen by StateTracker.lastState. The service keeps its live
 * engines in a list so that a fold change on foldable tablets re-renders each one.
 */
package com.heytap.colorfulengine.wallpaper.services

import android.content.Context
import android.content.res.Configuration
import android.os.Process
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.google.gson.Gson
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.GlassGLSurfaceView
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PatternGlassResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.RendererCallback
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.PatternType
import app.common.AppUtils
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.SettingsUtil
import app.common.UIFirstUtil
import app.common.uxThreadCoroutineScope as launchTask
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class PatternGlassWallpaperService : BaseSuperWallpaperService() {
    /**
     * Created on first access, which can happen inside loadPatternGlassResource on a coroutine
     * thread; all engines share this one instance.
     */
    private val preferences by lazy {
        AppUtils.getSharedPreferences(
            applicationContext, "SuperWallpaper", Context.MODE_PRIVATE
        )
    }

    companion object {
        private const val TAG = "PatternGlass:WallpaperService"
        private const val KEY_RESOURCE = "pattern_glass"
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only COUI folded tablets react here. isSuperWallpaper is compared with the current
        // isFolded result, and only a change re-renders. For example, if isSuperWallpaper is false
        // and isFolded turns true, every live engine re-renders and the flag becomes true; a later
        // change with isFolded still true does nothing.
        if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
            val isFolded = ScreenUtil.isFolded(applicationContext)
            if (isSuperWallpaper != isFolded) {
                LogUtils.debug(TAG, "display size changed!")
                engines.forEach { it.renderCurrentFrame() }
                isSuperWallpaper = isFolded
            }
        }
    }

    override fun onCreateEngine(): WallpaperService.Engine {
        LogUtils.debug(TAG, "SuperWallpaper onCreateEngine: PatternGlassEngine")
        // The newest engine replaces any earlier one in engine; onConfigurationChanged reaches
        // every engine that has not been destroyed.
        val created = PatternGlassEngine()
        engines.add(created)
        engine = created
        return engine!!
    }

    /**
     * Holds each engine from onCreateEngine until its onDestroy, so onConfigurationChanged only
     * reaches engines that are still alive.
     */
    private val engines = mutableListOf<PatternGlassEngine>()

    inner class PatternGlassEngine : BaseEngine(), CwpManager.SuperWallpaperListener {
        // Stays null until onCreate and is never set back to null, even after release in
        // onSurfaceDestroyed.
        private var glassView: PatternGlassSurfaceView? = null
        // Set once by the first onGLContextPrepared and never cleared. It stops
        // notifySurfaceChanged and renderCurrentFrame from loading the resource before a GL
        // context exists.
        private var surfaceReady = false

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            LogUtils.debug(TAG, "PatternGlassEngine onCreate: $this")
            super.onCreate(surfaceHolder)
            val tid = Process.myTid()
            // Reports the current thread id to UIFirstUtil as a key UI thread before any view or
            // listener is set up.
            UIFirstUtil.reportKeyThread2(tid, "UIThread", 5012)
            CwpManager.getInstance().addSuperWallpaperChangeListener(this)
            // Built with the application context; its getHolder returns this engine's surface
            // holder, so it draws into the wallpaper surface.
            val view = PatternGlassSurfaceView(this@PatternGlassWallpaperService.applicationContext)
            glassView = view
            view.setStageCallBack(object : RendererCallback {
                override fun onSurfaceViewCreated() {
                    LogUtils.debug(TAG, "PatternGlass onProgramInitSuccess")
                    // The first frame follows StateTracker.lastState. For 3, and for any value not
                    // listed, nothing is drawn here; the state is only logged.
                    deburnEnabled = true
                    // States: 1 desktop, 2 keyguard, 3 aod
                    when (StateTracker.lastState) {
                        1 -> {
                            LogUtils.debug(
                                TAG, "init to desktop state"
                            )
                            if (glassView != null) {
                                glassView!!.renderDeskTopFrame()
                            }
                        }
                        2 -> {
                            LogUtils.debug(
                                TAG, "init to keyguard state"
                            )
                            if (glassView != null) {
                                glassView!!.renderKeyGuardFrame()
                            }
                        }
                        3 -> LogUtils.debug(
                            TAG, "init to aod state"
                        )
                    }
                }

                // These render hooks are deliberately no-ops for this wallpaper.
                override fun onRenderStart(frameNum: Int, fps: Float, isDesktopState: Boolean) {}
                override fun postDraw(frameNum: Int) {}
                override fun onRenderStop(frameNum: Int, isDesktopState: Boolean) {}
                // Does the same work as renderCurrentFrame, but folded tablets skip it entirely;
                // there, onConfigurationChanged drives re-rendering instead.
                override fun notifySurfaceChanged() {
                    val state = StateTracker.lastState
                    LogUtils.debug(TAG, "notify surface changed, to $state state")
                    if (!ScreenUtil.isCouiFoldedTablet(this@PatternGlassWallpaperService.applicationContext)) {
                        // Before the GL context is ready there is no reload here;
                        // onGLContextPrepared performs the first load.
                        if (surfaceReady) {
                            initResource(
                                CwpManager.getInstance().getSuperWallpaperResource(KEY_RESOURCE)
                            )
                        }
                        when (StateTracker.lastState) {
                            1 -> {
                                LogUtils.debug(
                                    TAG, "render desktop frame"
                                )
                                if (glassView != null) {
                                    glassView!!.renderDeskTopFrame()
                                }
                            }
                            2 -> {
                                LogUtils.debug(
                                    TAG, "render keyguard frame"
                                )
                                if (glassView != null) {
                                    glassView!!.renderKeyGuardFrame()
                                }
                            }
                            3 -> LogUtils.debug(
                                TAG, "render aod frame"
                            )
                        }
                    }
                }

                override fun onGLContextPrepared() {
                    LogUtils.debug(TAG, "PatternGlass onGLContextPrepared")
                    // The guard makes only the first prepared context trigger a load; later calls
                    // just log.
                    if (!surfaceReady) {
                        surfaceReady = true
                        initResource(
                            CwpManager.getInstance().getSuperWallpaperResource(KEY_RESOURCE)
                        )
                    }
                }
            })
        }

        // Along with unregistering this engine, this releases and clears the resource shared under
        // KEY_RESOURCE, so the next load builds one from preferences.
        override fun onDestroy() {
            super.onDestroy()
            engines.remove(this)
            surfaceHolder.removeCallback(glassView)
            LogUtils.debug(TAG, "PatternGlassEngine onDestroy")
            val resource =
                CwpManager.getInstance().getSuperWallpaperResource(KEY_RESOURCE)
            resource?.release()
            CwpManager.getInstance().setSuperWallpaperResource(KEY_RESOURCE, null)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder?) {
            super.onSurfaceCreated(holder)
            LogUtils.debug(TAG, "PatternGlassEngine onSurfaceCreated")
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
            super.onSurfaceDestroyed(holder)
            // Undoes the listener registration made in onCreate. The view is released but still
            // referenced, so later calls still reach it.
            CwpManager.getInstance().removeSuperWallpaperChangeListener(this)
            if (glassView != null) {
                glassView!!.release()
            }
            LogUtils.debug(TAG, "PatternGlassEngine onSurfaceDestroyed")
        }

        // Returns at once, because loading runs in GlobalScope on Dispatchers.IO and is not tied
        // to the engine's lifetime. Each call starts its own load, and when several overlap,
        // setResource is applied in the order they finish.
        override fun initResource(
            res: SuperWallpaperResource?
        ) {
            LogUtils.debug(TAG, "Engine:" + hashCode() + " initResource:" + res)
            GlobalScope.launch(Dispatchers.IO) {
                if (glassView == null) {
                    LogUtils.error(TAG, "glassSurfaceView is not created")
                    return@launch
                }
                // Suspends until the pattern types, blur arguments and both bitmaps are in place.
                val resource = loadPatternGlassResource(res)
                glassView?.setResource(resource)
            }
        }

        // Used by onConfigurationChanged. It starts an asynchronous reload and then draws the
        // current state's frame immediately, without waiting for the new resource.
        fun renderCurrentFrame() {
            if (surfaceReady) {
                initResource(CwpManager.getInstance().getSuperWallpaperResource(KEY_RESOURCE))
            }
            when (StateTracker.lastState) {
                1 -> {
                    LogUtils.debug(
                        TAG, "render desktop frame"
                    )
                    if (glassView != null) {
                        glassView!!.renderDeskTopFrame()
                    }
                }
                2 -> {
                    LogUtils.debug(
                        TAG, "render keyguard frame"
                    )
                    if (glassView != null) {
                        glassView!!.renderKeyGuardFrame()
                    }
                }
                3 -> LogUtils.debug(
                    TAG, "render aod frame"
                )
            }
        }

        // No animation is started here; it draws the desktop frame through toDesktopFirstFrame.
        public override fun onAodToDesktopWithAnim() {
            toDesktopFirstFrame()
            LogUtils.debug(TAG, "PatternGlass onAodToDesktopWithAnim")
        }

        // Matches toAodFirstFrame: it stops running animations and clears mAnimationPause after
        // stopping them.
        public override fun onDesktopToAodWithAnim() {
            if (glassView != null) {
                glassView!!.stopAllAnimation()
                glassView!!.mAnimationPause = false
            }
            LogUtils.debug(TAG, "PatternGlass onDesktopToAodWithAnim")
        }

        public override fun onAodToKeyguardWithAnim() {
            if (glassView != null) {
                glassView!!.startAodToKeyguardAnimation()
            }
            LogUtils.debug(TAG, "PatternGlass onAodToKeyguardWithAnim")
        }

        public override fun onKeyguardToAodWithAnim() {
            if (glassView != null) {
                glassView!!.startKeyGuardToAodAnimation()
            }
            LogUtils.debug(TAG, "PatternGlass onKeyguardToAodWithAnim")
        }

        public override fun onKeyguardToDesktopWithAnim() {
            if (glassView != null) {
                glassView!!.startKeyguardToDeskAnimation()
            }
            LogUtils.debug(TAG, "PatternGlass onKeyguardToDesktopWithAnim")
        }

        // Switching from desktop to keyguard draws the keyguard frame directly, without an
        // animation.
        public override fun onDesktopToKeyguard() {
            toKeyguardFirstFrame()
        }

        override fun toAodFirstFrame() {
            if (glassView != null) {
                glassView!!.stopAllAnimation()
                glassView!!.mAnimationPause = false
            }
            LogUtils.debug(TAG, "PatternGlass toAodFirstFrame")
        }

        // When the secure setting "Setting_AodSwitchEnable" is 1, running animations are stopped
        // before drawing. When it is unset (0) or has any other value, the desktop frame is drawn
        // without stopping them.
        override fun toDesktopFirstFrame() {
            val resolver = this@PatternGlassWallpaperService.contentResolver
            val aodSwitch = SettingsUtil.getSecureInt(resolver, "Setting_AodSwitchEnable", 0)
            if (aodSwitch == 1) {
                if (glassView != null) {
                    glassView!!.stopAllAnimation()
                    glassView!!.renderDeskTopFrame()
                }
            } else {
                if (glassView != null) {
                    glassView!!.renderDeskTopFrame()
                }
            }
            LogUtils.debug(TAG, "PatternGlass toDesktopFirstFrame")
        }

        override fun toKeyguardFirstFrame() {
            if (glassView != null) {
                glassView!!.renderKeyGuardFrame()
            }
            LogUtils.debug(TAG, "PatternGlass toKeyguardFirstFrame")
        }

        // Unlike renderCurrentFrame, this reloads without checking surfaceReady.
        override fun onContentChanged() {
            LogUtils.debug(TAG, "PatternGlass onContentChanged")
            initResource(CwpManager.getInstance().getSuperWallpaperResource(KEY_RESOURCE))
        }

        // Declared inner so that getHolder can return the enclosing engine's surfaceHolder, which
        // makes the GL view render into the wallpaper surface instead of its own.
        inner class PatternGlassSurfaceView(context: Context) : GlassGLSurfaceView(context) {
            override fun getHolder(): SurfaceHolder {
                return this@PatternGlassEngine.surfaceHolder
            }
        }
    }

    /**
     * A resource already held by CwpManager takes priority over preferences. Otherwise a new
     * resource is filled from "SuperWallpaper" preferences and bitmaps and returned only after
     * both bitmap loads have finished.
     */
    private suspend fun loadPatternGlassResource(
        res: SuperWallpaperResource?
    ): PatternGlassResource {
        if (res != null) {
            LogUtils.debug(TAG, "load PatternGlassResource from wallpaper")
            // The held resource is consumed: clearing the slot makes the next load read
            // preferences again. The cast throws ClassCastException if the stored resource is not
            // a PatternGlassResource.
            CwpManager.getInstance().setSuperWallpaperResource(KEY_RESOURCE, null)
            return res as PatternGlassResource
        }
        val resource = PatternGlassResource()
        // Data of the sub display is stored under the keys ending in "2"
        val useDiffInfo = ScreenUtil.isSubDisplay(this) && preferences.getBoolean("has_diff_data", false)
        LogUtils.debug(TAG, "use diffInfo:$useDiffInfo")
        resource.infoSetState = preferences.getInt("info_set_state", 1)
        resource.padApplyOrientation = preferences.getInt("padApplyOrientation", 0)
        resource.lockWallpaperMatrix = if (useDiffInfo) {
            preferences.getString("lock_wallpaper_matrix2", "")
        } else {
            preferences.getString("lock_wallpaper_matrix", "")
        }
        resource.desktopWallpaperMatrix = preferences.getString(
            if (useDiffInfo) "desktop_wallpaper_matrix2" else "desktop_wallpaper_matrix", ""
        )
        resource.defaultDensity = preferences.getFloat("wallpaper_set_density", 0.0f)
        LogUtils.debug(TAG, "wallpaper set density is: ${resource.defaultDensity}")
        val lockPatternType = preferences.getString("lock_pattern_type", "")
        // Gson returns null for a null or empty JSON string, so a missing key leaves
        // lockPatternType null; the same holds for deskPatternType below.
        resource.lockPatternType = Gson().fromJson(lockPatternType, PatternType::class.java)
        LogUtils.debug(TAG, "lock page patternType:${resource.lockPatternType}")
        val deskPatternType = preferences.getString("desk_pattern_type", "")
        resource.deskPatternType = Gson().fromJson(deskPatternType, PatternType::class.java)
        LogUtils.debug(TAG, "desk page patternType:${resource.deskPatternType}")
        // One TypeToken type serves both blur lists, because only the JSON text differs.
        val type: Type = BlurArgsTypeToken().type
        val lockPatternArgs = preferences.getString("lock_pattern_args", "")
        val blurs: List<PatternArgs.Blur>? = Gson().fromJson(lockPatternArgs, type)
        // Only the first blur is used, and only when its radius is positive. An empty list or a
        // first radius of 0 leaves lockPatternArgs at the resource's own default.
        if (blurs != null && blurs.isNotEmpty() && blurs[0].radius > 0) {
            resource.lockPatternArgs = blurs[0]
        }
        LogUtils.debug(TAG, "lock page blurArg:${resource.lockPatternArgs}")
        val deskPatternArgs = preferences.getString("desk_pattern_args", "")
        val deskBlurs: List<PatternArgs.Blur>? = Gson().fromJson(deskPatternArgs, type)
        if (deskBlurs != null && deskBlurs.isNotEmpty() && deskBlurs[0].radius > 0) {
            resource.deskPatternArgs = deskBlurs[0]
        }
        LogUtils.debug(TAG, "desk page blurArg:${resource.deskPatternArgs}")
        // scaleFactor defaults to 1.0 and follows the sub-display choice, while "fillHeight" is
        // read from the same key for both displays.
        resource.scaleFactor = preferences.getFloat(if (useDiffInfo) "scale_factor2" else "scale_factor", 1.0f)
        resource.fillBitmapHeight = preferences.getInt("fillHeight", 0)
        LogUtils.debug(TAG, "matrix scale factory: ${resource.scaleFactor}")
        resource.useSameWallpaper = if (useDiffInfo) {
            preferences.getBoolean("use_same_wallpaper2", false)
        } else {
            preferences.getBoolean("use_same_wallpaper", false)
        }
        LogUtils.debug(TAG, "is lock and use same wallpaper:${resource.useSameWallpaper}")
        // On folded tablets, bitmaps cached in CwpManager for the chosen display are tried first,
        // so the file loads below can be skipped.
        if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
            val manager = CwpManager.getInstance()
            if (useDiffInfo) {
                resource.keyGuardWallpaper = manager.getPatternGlassBitmap("subKeyGuardWallpaper")
                resource.deskPreviewImage = CwpManager.getInstance().getPatternGlassBitmap("subDeskPreviewImage")
            } else {
                resource.keyGuardWallpaper = manager.getPatternGlassBitmap("keyGuardWallpaper")
                resource.deskPreviewImage = CwpManager.getInstance().getPatternGlassBitmap("deskPreviewImage")
            }
        }
        // Both launchTask blocks return jobs that run concurrently. Each reads from its stored
        // path only when its bitmap is null or already recycled; the isRecycled != false test is
        // also true for null.
        val keyGuardWallpaperScope = launchTask {
            if (resource.keyGuardWallpaper == null || resource.keyGuardWallpaper?.isRecycled != false) {
                resource.keyGuardWallpaper = SuperWallpaperUtils.getBitmapFromPath(
                    if (useDiffInfo) {
                        preferences!!.getString("lock_wallpaper2", "")
                    } else {
                        preferences!!.getString("lock_wallpaper", "")
                    }
                )
            }
        }
        val deskPreviewImageScope = launchTask {
            if (resource.deskPreviewImage == null || resource.deskPreviewImage?.isRecycled != false) {
                resource.deskPreviewImage = SuperWallpaperUtils.getBitmapFromPath(
                    if (useDiffInfo) {
                        preferences!!.getString("origin_wallpaper2", "")
                    } else {
                        preferences!!.getString("origin_wallpaper", "")
                    }
                )
            }
        }
        // Waiting for both jobs ensures the bitmaps are set before they are cached and the
        // resource is returned.
        joinAll(keyGuardWallpaperScope, deskPreviewImageScope)
        // Writes the bitmaps back under the same display-specific keys, so the next load on a
        // folded tablet can reuse them.
        if (ScreenUtil.isCouiFoldedTablet(applicationContext)) {
            val manager = CwpManager.getInstance()
            if (useDiffInfo) {
                manager.setPatternGlassBitmap("subKeyGuardWallpaper", resource.keyGuardWallpaper)
                CwpManager.getInstance().setPatternGlassBitmap("subDeskPreviewImage", resource.deskPreviewImage)
            } else {
                manager.setPatternGlassBitmap("keyGuardWallpaper", resource.keyGuardWallpaper)
                CwpManager.getInstance().setPatternGlassBitmap("deskPreviewImage", resource.deskPreviewImage)
            }
        }
        LogUtils.debug(TAG, "load PatternGlassResource from sp, $resource")
        return resource
    }
}
