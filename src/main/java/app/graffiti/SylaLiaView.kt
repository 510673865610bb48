/*
 * Drives a wallpaper animation renderer from scene changes, surface setup and a clock-position
 * setting. Construction and initialize push screen size, layout scale and the config's matrix
 * parameters into the renderer, then initialize it. setSurface resizes and restarts it and can
 * play an entry animation. setScene filters scenes by the flags value and device mode, then plays
 * or resets named animations. A settings observer registered in init keeps the unlock front top
 * current until release unregisters it.
 */
package app.graffiti

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.view.Surface
import animation3.AnimationEngine
import animation3.SceneEngine
import app.common.LogUtils
import app.common.ScreenUtil
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import screen.ScreenControlUtil
import wallpaper.graffiti.PhotoGraffitiConfig

class SylaLiaView(private val application: Application, renderConfig: PhotoGraffitiConfig) : SceneEngine{


    /**
     * Cached from the dual-clock system setting on each updateFrontTop; 0 selects a 40 px clock
     * top, any other value 90 px.
     */
    private var dualClockState = 0
    /**
     * Ratio of the current width to originScreenWidth, used to scale front sizes and offsets; for
     * example, a 1440 px wide screen gives 1440 / 1080 ≈ 1.333. It stays 1 on tablets.
     */
    private var layoutScale = 1f
    private val renderer: AnimationEngine = SylaLiaRenderer()
    /**
     * Replaced by the config's flag in init and initialize; setScene uses it to choose which
     * scenes are handled.
     */
    private var flags = 3
    private var observer: SettingsObserver? = null

    /**
     * The AOD height seen on the previous scene-1 pass, used to detect a height change while
     * staying in scene 1.
     */
    private var aodHeight = 0
    private var originScreenWidth = 1080
    private var screenWidth = ScreenUtil.getScreenWidth(application)
    private var screenHeight = ScreenUtil.getScreenHeight(application)
    private var sceneId = 0
    private var isFoldDevice = ScreenUtil.isCouiFoldedTablet(application) || ScreenUtil.isFoldPhone(application)

    private var config = PhotoGraffitiConfig()

    /**
     * Values 1, 2 and 3 route to the desktop, unlock or general handler on any device. 17–19 route
     * the same way only on a fold device outside compact window mode, and 33–35 only on a fold
     * device in compact mode. Any other flags value, or a failed device check, ignores the scene.
     * sceneId is still recorded first, so the settings observer sees it either way.
     */
    override fun setScene(sceneInfo: SceneInfo) {
        sceneId = sceneInfo.sceneId
        val smallScreen = ScreenUtil.isCompactWindowMode(application)
        LogUtils.debug(buildLogTag(), "onSceneChange [flags:" + this.flags + ", SceneInfo:" + sceneInfo + "] isSmallScreen:" + smallScreen + " isFoldDevice:" + this.isFoldDevice)
        when (this.flags) {
            1 -> this.handleDesktopScene(sceneInfo)
            2 -> this.handleUnlockScene(sceneInfo)
            3 -> this.handleScene(sceneInfo)
            17 -> {
                if (this.isFoldDevice && !smallScreen) {
                    this.handleDesktopScene(sceneInfo)
                }
            }
            18 -> {
                if (this.isFoldDevice && !smallScreen) {
                    this.handleUnlockScene(sceneInfo)
                }
            }
            19 -> {
                if (this.isFoldDevice && !smallScreen) {
                    this.handleScene(sceneInfo)
                }
            }
            33 -> {
                if (this.isFoldDevice && smallScreen) {
                    this.handleDesktopScene(sceneInfo)
                }
            }
            34 -> {
                if (this.isFoldDevice && smallScreen) {
                    this.handleUnlockScene(sceneInfo)
                }
            }
            35 -> {
                if (this.isFoldDevice && smallScreen) {
                    this.handleScene(sceneInfo)
                }
            }
        }
    }

    override fun setSurface(surface: Surface?, width: Int, height: Int, type: Int, isPanoramicAod: Boolean) {
        // A zero width or height skips resizing, matrix setup and the entry animation, but the
        // surface is still attached below.
        if (width != 0 && height != 0) {
            this.screenWidth = width
            this.screenHeight = height
            if (!ScreenUtil.isTablet() && !ScreenUtil.isCouiFoldedTablet(this.application)) {
                this.layoutScale = width.toFloat() / this.originScreenWidth.toFloat()
            }
            LogUtils.debug(this.buildLogTag(), "setSurface layoutScale:" + this.layoutScale + " isPanoramicAod:" + isPanoramicAod)
            this.renderer.resize(width, height)
            // Re-run after screenWidth, screenHeight and layoutScale change so size-based
            // parameters match the new surface. They read this.config, which holds whatever init
            // or initialize last stored.
            this.initMatrix(this.config)
            this.applyShaderMatrix(this.config)
            this.renderer.start()
            // Type 1 plays the AOD entry (panoramic when isPanoramicAod), 2 plays toLock, 3 plays
            // toDesktop, and other types play nothing.
            when (type) {
                1 -> this.switchAnim(if (isPanoramicAod) "toPanoramicAod" else "toAod", true)
                2 -> this.switchAnim("toLock", true)
                3 -> this.switchAnim("toDesktop", true)
            }
        }
        LogUtils.debug(this.buildLogTag(), "setSurface [flags:" + this.flags + ", surface:" + surface + ", width:" + width + ", height:" + height + "]")
        this.renderer.attachSurface(surface, width, height)
    }

    /**
     * Unlike init, this resets layoutScale to 1 before the matrix is built, so front sizes are
     * unscaled until setSurface recomputes the scale. config is stored last, so initMatrix and
     * applyShaderMatrix read renderConfig directly.
     */
    override fun initialize(application: Application, renderConfig: PhotoGraffitiConfig) {
        LogUtils.debug(this.buildLogTag(), "reBuild flags:" + renderConfig.flag)
        flags = renderConfig.flag
        screenHeight = ScreenUtil.getScreenHeight(application)
        screenWidth = ScreenUtil.getScreenWidth(application)
        layoutScale = 1.0f
        renderer.configure(application, renderConfig)
        this.initMatrix(renderConfig)
        this.applyShaderMatrix(renderConfig)
        renderer.initialize()
        this.config = renderConfig
    }

    private fun buildLogTag(): String {
        return "SylaLiaView_" + this.flags
    }

    override fun getEngine(): AnimationEngine {
        return this.renderer
    }

    /**
     * Only scene 3 passes through to handleScene; every other scene is logged and dropped.
     */
    private fun handleDesktopScene(info: SceneInfo) {
        if (info.sceneId == 3) {
            this.handleScene(info)
        } else {
            LogUtils.debug(this.buildLogTag(), "getDesktopScene no scene")
        }
    }

    /**
     * The reverse of handleDesktopScene: scene 3 is dropped and all other scenes reach
     * handleScene.
     */
    private fun handleUnlockScene(info: SceneInfo) {
        if (info.sceneId == 3) {
            LogUtils.debug(this.buildLogTag(), "getUnlockScene no scene")
            return
        }
        this.handleScene(info)
    }

    /**
     * Every handled scene first refreshes the AOD front position. Scenes 1, 2 and 3 each stop or
     * reset animators and then re-initialize the renderer. Other scene ids return after that
     * refresh.
     */
    private fun handleScene(info: SceneInfo) {
        updateFrontTop(info)
        sceneId = info.sceneId
        // An animated transition needs a known previous scene; a prevSceneId of -1 always means no
        // animation.
        val hasAnim = info.enableAnim && info.prevSceneId != -1
        when (info.sceneId) {
            1 -> {
                // AOD types 0 and 1 return here, before renderer.initialize and before aodHeight
                // is stored.
                if (info.aodType == 0 || info.aodType == 1) {
                    LogUtils.debug(this.buildLogTag(), "aod type no anim")
                    return
                }
                if (hasAnim) {
                    stopAllAnimators()
                    ScreenControlUtil.stateToDoze(650.toFloat())
                    if (info.aodType == 3) {
                        renderer.setParameter("front_top_unlock", ScreenUtil.getClockBottomPosition(this.application).toDouble())
                        switchAnim("toPanoramicAod", false)
                    } else if (info.prevSceneId == 3) {
                        switchAnim("desktopToAod", false)
                    } else {
                        switchAnim("toAod", false)
                    }
                } else if (info.prevSceneId == 1 && !renderer.isPlaying() && aodHeight != info.aodHeight) {
                    ScreenControlUtil.requestFreezeDelay()
                    ScreenControlUtil.stateToDoze(1350.toFloat())
                    renderer.getAnimator("anim_aod_anti_burn")?.setAnimEndListener {
                        ScreenControlUtil.cancelFreezeTask()
                        renderer.stop()
                    }
                    switchAnim("anim_aod_anti_burn", false)
                } else {
                    // Without an animated transition the target animation is played directly. The
                    // with-animation branch above resets the same names with false instead.
                    stopAllAnimators()
                    if (info.aodType == 3) {
                        renderer.setParameter("front_top_unlock", ScreenUtil.getClockBottomPosition(this.application).toDouble())
                        switchAnim("toPanoramicAod", true)
                    } else if (info.prevSceneId == 3) {
                        switchAnim("desktopToAod", true)
                    } else {
                        switchAnim("toAod", true)
                    }
                    LogUtils.debug(this.buildLogTag(), "aod anim end")
                }
                renderer.initialize()
                // Stored only on passes that get past the aodType check, so a change is measured
                // against the last such pass.
                aodHeight = info.aodHeight
                return
            }
            2 -> {
                stopAllAnimators()
                renderer.setParameter("front_top_unlock", ScreenUtil.getClockBottomPosition(this.application).toDouble())
                ScreenControlUtil.stateToDoze(650.toFloat())
                // With hasAnim true, toLock is reset rather than played; with hasAnim false, it is
                // played.
                switchAnim("toLock", !hasAnim)
                renderer.initialize()
                return
            }
            3 -> {
                stopAllAnimators()
                renderer.setParameter("front_top_unlock", ScreenUtil.getClockBottomPosition(this.application).toDouble())
                ScreenControlUtil.stateToDoze(800.toFloat())
                switchAnim("toDesktop", !hasAnim)
                renderer.initialize()
                return
            }
            else -> return
        }
    }

    private fun stopAllAnimators() {
        // Map entries with a null animator are skipped by the safe call.
        for (animator in renderer.getAnimators().entries) {
            animator.value?.stop()
        }
    }

    override fun release() {
        // The observer field is not cleared afterward, so a second release unregisters the same
        // observer again.
        if (observer != null) {
            application.contentResolver.unregisterContentObserver(observer!!)
        }
    }


    /**
     * The screen size and orientation arguments are only logged; the result is the content height
     * times layoutScale. For example, 1000 at scale 1.333 gives about 1333.
     */
    private fun computeFrontHeight(w: Int, h: Int, info: MatrixContentInfo, isLandScreen: Boolean): Float {
        val layoutHeight = (info.contentHeight.toFloat()) * layoutScale
        LogUtils.debug(this.buildLogTag(), ("screenWidth:" + w) + ", screenHeight:" + h + ", frontHeightPx:" + layoutHeight + ", isLandScreen:" + isLandScreen)
        return layoutHeight
    }


    /**
     * Content width fitted to screen width gives scaleX, and the result compares screen height to
     * the content height at that fit. For w=1080 and contentWidth=540, scaleX=0.5. With
     * contentHeight=1200 and h=2400, scale = 2400 / (1200 / 0.5) = 1.0. A zero w or zero
     * contentHeight leaves the matching factor at 1. A zero contentWidth makes scaleX 0, so the
     * float divisor is infinite and the result 0.
     */
    private fun computeScale(w: Int, h: Int, info: MatrixContentInfo, isLandScreen: Boolean): Float {
        var scale = 1.0f
        var scaleX = 1.0f
        if (w != 0) {
            scaleX = info.contentWidth.toFloat() / w.toFloat()
        }
        if (info.contentHeight != 0) {
            scale = h.toFloat() / (info.contentHeight.toFloat() / scaleX)
        }
        LogUtils.debug(this.buildLogTag(), ("screenWidth:" + w) + ", screenHeight:" + h + ", getScale:" + scale + ", isLandScreen:" + isLandScreen)
        return scale
    }

    /**
     * Overrides the front_top_aod set by initMatrix with clock top plus AOD height; for example,
     * 40 + 200 = 240. It does this regardless of aodType.
     */
    private fun updateFrontTop (info: SceneInfo) {
        dualClockState = Settings.System.getInt(this.application.contentResolver, "oplus_keyguardstyle_dual_clock_showing", 0)
        val clockTop = if (dualClockState == 0) (40) else (90)
        val frontAodTopPx = clockTop + info.aodHeight
        this.renderer.setParameter("front_top_aod", frontAodTopPx.toDouble())
        // For non-zero AOD types, the wallpaper height reported to the system is 0.6 × 1.4 = 0.84
        // of the front height plus the clock top. For example, 1000 × 0.84 + 40 = 880 at
        // layoutScale 1.
        if (info.aodType != 0) {
            val isLandScreen = ScreenUtil.isLandscape(this.application)
            var frontHeight: Float
            // Landscape data is used only when the config enables it and the device is currently
            // landscape; otherwise portrait data applies.
            if (config.isLandScreenFlag && isLandScreen) {
                frontHeight = computeFrontHeight(screenWidth, screenHeight, config.matrixFrontContentInfoLand, true)
            } else {
                frontHeight = computeFrontHeight(screenWidth, screenHeight, config.matrixFrontContentInfo, false)
            }
            frontHeight = frontHeight * 0.6f * 1.4f
            ScreenUtil.setAodWallpaperHeight(this.application, frontHeight + clockTop)
        }
    }

    private fun applyShaderMatrix(config: PhotoGraffitiConfig) {
        // The locked keyguard selects the unlock matrix, and an unlocked one selects the desktop
        // matrix. The same values go to event targets 0 and 2.
        val keyguardLocked = (application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        val isLandFlag = config.isLandScreenFlag && ScreenUtil.isLandscape(this.application)
        if (keyguardLocked) {
            val params = if (isLandFlag) config.unlockMatrixParamLand else config.unlockMatrixParam
            this.renderer.dispatchEvent(0, 0, "u_OperationMatrix", params.transX, params.transY, params.scale)
            this.renderer.dispatchEvent(2, 0, "u_OperationMatrix", params.transX, params.transY, params.scale)
        } else {
            val params = if (isLandFlag) config.desktopWallpaperMatrixParamLand else config.desktopMatrixParam
            this.renderer.dispatchEvent(0, 0, "u_OperationMatrix", params.transX, params.transY, params.scale)
            this.renderer.dispatchEvent(2, 0, "u_OperationMatrix", params.transX, params.transY, params.scale)
        }
        // Content scale is derived from the current screenWidth and screenHeight, so callers set
        // those before calling this.
        if (isLandFlag) {
            this.renderer.dispatchEvent(0, 0, "u_ContentScale", this.computeScale(this.screenWidth, this.screenHeight, config.matrixContentInfoLand, true))
            this.renderer.dispatchEvent(2, 0, "u_ContentScale", this.computeScale(this.screenWidth, this.screenHeight, config.matrixContentInfoLand, true))
        } else {
            this.renderer.dispatchEvent(0, 0, "u_ContentScale", this.computeScale(this.screenWidth, this.screenHeight, config.matrixContentInfo, false))
            // This reads matrixContentInfo with isLandScreen false, like target 0 on the
            // line above.
            this.renderer.dispatchEvent(2, 0, "u_ContentScale", this.computeScale(this.screenWidth, this.screenHeight, config.matrixContentInfo, false))
        }
    }

    private fun initMatrix(config: PhotoGraffitiConfig) {
        // Written before any orientation branch, so these parameters are always refreshed even
        // when the config data is unchanged.
        this.renderer.setParameter("screen_width", this.screenWidth.toDouble())
        this.renderer.setParameter("screen_height", this.screenHeight.toDouble())
        this.renderer.setParameter("front_scale_lock", 1.399999976158142)
        val isLandscape = ScreenUtil.isLandscape(application)
        var compOffset: Float
        // Landscape and portrait branches set the same parameter names, so the renderer sees one
        // consistent set from whichever orientation is chosen.
        if (config.isLandScreenFlag && isLandscape) {
            this.renderer.setParameter("front_width", this.layoutScale.toDouble() * config.matrixFrontContentInfoLand.contentWidth)
            this.renderer.setParameter("front_height", this.layoutScale.toDouble() * config.matrixFrontContentInfoLand.contentHeight)
            this.renderer.setParameter("front_top_aod", this.layoutScale.toDouble() * config.frontAodTopPxLand)
            compOffset = config.frontUnlockTopPxLand
            this.renderer.setParameter("lock_matrix_x", config.unlockMatrixParamLand.transX.toDouble())
            this.renderer.setParameter("lock_matrix_y", config.unlockMatrixParamLand.transY.toDouble())
            this.renderer.setParameter("lock_matrix_scale", config.unlockMatrixParamLand.scale.toDouble())
            this.renderer.setParameter("desktop_matrix_x", config.desktopWallpaperMatrixParamLand.transX.toDouble())
            this.renderer.setParameter("desktop_matrix_y", config.desktopWallpaperMatrixParamLand.transY.toDouble())
            this.renderer.setParameter("desktop_matrix_scale", config.desktopWallpaperMatrixParamLand.scale.toDouble())
        } else {
            this.renderer.setParameter("front_width", this.layoutScale.toDouble() * config.matrixFrontContentInfo.contentWidth)
            this.renderer.setParameter("front_height", this.layoutScale.toDouble() * config.matrixFrontContentInfo.contentHeight)
            this.renderer.setParameter("front_top_aod", this.layoutScale.toDouble() * config.frontAodTopPx)
            compOffset = config.frontUnlockTopPx
            this.renderer.setParameter("lock_matrix_x", config.unlockMatrixParam.transX.toDouble())
            this.renderer.setParameter("lock_matrix_y", config.unlockMatrixParam.transY.toDouble())
            this.renderer.setParameter("lock_matrix_scale", config.unlockMatrixParam.scale.toDouble())
            this.renderer.setParameter("desktop_matrix_x", config.desktopMatrixParam.transX.toDouble())
            this.renderer.setParameter("desktop_matrix_y", config.desktopMatrixParam.transY.toDouble())
            this.renderer.setParameter("desktop_matrix_scale", config.desktopMatrixParam.scale.toDouble())
        }
        // With a component, its offset is added to the unlock top before scaling. For example,
        // (100 + 300) × 1.333 ≈ 533.3.
        val lockCompOffset = if (config.hasComponent) (config.componentOffset + compOffset).toDouble() else compOffset.toDouble()
        this.renderer.setParameter("lock_comp_offset", this.layoutScale * lockCompOffset)
        LogUtils.debug(this.buildLogTag(), "initMatrix [unlockMatrixParam:" + config.unlockMatrixParam + ", desktopMatrixParam:" + config.desktopMatrixParam)
    }

    /**
     * true starts the named animation and false resets it to its initial state without playing.
     */
    private fun switchAnim(name: String, enable: Boolean) {
        if (enable) {
            this.renderer.play(name)
        } else {
            this.renderer.reset(name)
        }
    }

    inner class SettingsObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Fires for any change under the registered clock-bottom setting URI. It pushes the new
         * clock bottom to the renderer and replays toLock only while the last recorded scene is 2.
         */
        override fun onChange(selfChange: Boolean) {
            val marginTop = ScreenUtil.getClockBottomPosition(this@SylaLiaView.application)
            LogUtils.debug(buildLogTag(), "lockMarginTop:$marginTop")
            renderer.setParameter("front_top_unlock", marginTop.toDouble())
            if (sceneId == 2) {
                switchAnim("toLock", true)
            }
        }
    }

    /**
     * Runs after all property initializers, so screenWidth, isFoldDevice and the default config
     * are already set. layoutScale is computed from the size measured at construction, and the
     * renderer is set up with setup rather than the configure used by initialize.
     */
    init {
        if (!ScreenUtil.isTablet() && !ScreenUtil.isCouiFoldedTablet(this.application)) {
            this.layoutScale = this.screenWidth.toFloat() / this.originScreenWidth.toFloat()
        }
        LogUtils.debug(this.buildLogTag(), "init flags:" + renderConfig.flag + " screenWidth:" + this.screenWidth + ", screenHeight:" + this.screenHeight + " layoutScale:" + this.layoutScale + " originScreenWidth:" + this.originScreenWidth)
        this.flags = renderConfig.flag
        this.renderer.setup(application, renderConfig)
        this.initMatrix(renderConfig)
        this.applyShaderMatrix(renderConfig)
        this.renderer.initialize()
        this.config = renderConfig
        val resolver = application.contentResolver
        val handler = Handler(application.mainLooper)
        val observer = SettingsObserver(handler)
        this.observer = observer
        // Registered with descendants included, on the main looper, and stays active until release
        // unregisters it.
        resolver.registerContentObserver(Settings.System.getUriFor("oplus_keyguardstyle_clock_bottom_position"), true, observer)
    }

    companion object
}
