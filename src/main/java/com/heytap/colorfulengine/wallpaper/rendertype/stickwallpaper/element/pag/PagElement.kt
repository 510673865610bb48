/*
 * Drives a PAG animation wallpaper element on the engine's GL surface view. It turns lifecycle
 * callbacks, AOD and screen transitions, clicks and variable changes into named commands sent
 * through paramsBean.externalCommand, and falls back to local renderer calls when a command
 * reports it was not executed. Construction reads the initial variables, registers listeners, and
 * creates a PagWallpaperRenderer only when the surface view exists and has no renderer yet. A new
 * video is loaded on the main handler by playRunnable, using the fade type chosen by the latest
 * sendCommand. Renderer completion callbacks are posted to the front of the main queue and chain
 * the next command.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.pag

import android.content.Context
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.animation.PathInterpolator

import app.common.LogUtils

import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.CwpService
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.ParamsBean
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.BaseStickElement
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.pag.PagWallpaperRenderer.FadeType

/**
 * The optional callback is invoked only from onPlayComplete, when an AOD animation finishes while
 * the AOD is still visible.
 */
class PagElement(
    context: Context,
    paramsBean: ParamsBean,
    private val engine: WallpaperService.Engine,
    private val onAodShownAfterEnterAnim: (() -> Unit)? = null
) :
    BaseStickElement(context, paramsBean) {

    /**
     * Stays null when initGLRender returns early, so every renderer call below uses a safe call
     * and becomes a no-op.
     */
    private var pagRenderer: PagWallpaperRenderer? = null
    /**
     * Kept even when the view already has a renderer, so onResume and the delayed pause still
     * drive the view.
     */
    private var pagSurfaceView: CwpService.WallpaperEngine.WallpaperGLSurfaceView? = null

    private var fileName = ""
    private var startFrameIndex = 0
    /**
     * onPlayComplete compares this against -1 to decide whether to resume after an AOD animation
     * finishes.
     */
    private var stopFrameIndex = -1
    private var repeatCount = 1f
    private var backgroundColor: Int = Color.BLACK
    /**
     * Set by sendCommand and reset to NONE by playRunnable, so a reload uses the fade of the last
     * command sent before it ran.
     */
    private var replaceFadeType = FadeType.NONE
    private var isPlayingAodAnim = false
    /**
     * The first onResume and the first onPause are skipped once each, independently.
     */
    private var isFirstResume = true
    private var isFirstPause = true

    /**
     * Reloads the renderer with the current fileName and frame range, but resumes rendering only
     * while the element is visible.
     */
    private val playRunnable = Runnable {
        LogUtils.debug(logTag, "playRunnable: isFadeReplace = $replaceFadeType")
        pagRenderer?.replaceRes(getVideoFilePath(fileName), startFrameIndex, stopFrameIndex, replaceFadeType)
        if (visible) {
            pagRenderer?.resumeRenderIfNeed()
        }
        replaceFadeType = FadeType.NONE
    }

    /**
     * Posted 20 ms after onPause and cancelled by onResume, so a resume within that window keeps
     * the renderer and surface alive.
     */
    private val surfaceViewPauseRunnable = Runnable {
        LogUtils.debug(logTag, "Pause pag surface view.")
        pagRenderer?.isSurfaceDestroy = true
        pagRenderer?.dispose()
        pagSurfaceView?.onPause()
    }

    /**
     * Clears the listener after calling it, so later calls to onDrawFirstFrame do nothing until a
     * new listener is set.
     */
    private val drawFirstFrameRunnable = Runnable {
        val wallpaperManager = CwpManager.getInstance()
        wallpaperManager.drawFirstFrameListener?.apply {
            onDrawFirstFrame()
            wallpaperManager.drawFirstFrameListener = null
        }
    }

    /**
     * The hash code separates the log lines of several live instances.
     */
    private val logTag: String
        get() = "$TAG-${this.hashCode()}"

    /**
     * Variables are read before initGLRender, so the renderer is created with the initial file,
     * colour and repeat count.
     */
    init {
        paramsBean.variableManager?.let {
            fileName = it.getValue("finalVideo") ?: ""
            // For example, "2" gives 2f and a missing value gives 1f; a non-numeric string makes
            // toFloat throw.
            repeatCount = it.getValue("repeatCount")?.toFloat() ?: 1f
            backgroundColor = it.getValue("background")?.let { colorString ->
                Color.parseColor(colorString)
            } ?: Color.BLACK
        }
        addAllVarChangeListener()
        initGLRender()
    }

    private fun addAllVarChangeListener() {
        addVariableChangeListener("startFrameIndex") {
            // Parsing through Float accepts decimal strings and truncates them, so "12.7" becomes
            // 12.
            startFrameIndex = it.toFloat().toInt()
        }
        addVariableChangeListener("stopFrameIndex") {
            stopFrameIndex = it.toFloat().toInt()
        }
        addVariableChangeListener("repeatCount") {
            repeatCount = it.toFloat()
            pagRenderer?.pagPlayRepeatCount = repeatCount
        }
        addVariableChangeListener("finalVideo") {
            onFinalVideoChange(it)
        }
        addVariableChangeListener("background") {
            backgroundColor = Color.parseColor(it)
            pagRenderer?.pagBgColor = backgroundColor
        }
        addVariableChangeListener("currentStateAnimLastFrame") {
            val lastFrameIndex = it.toDouble()
            // The play paths below overwrite this with -1.0 or 0.0 before sending their commands.
            pagRenderer?.jumpToSpecificFrame = lastFrameIndex
        }
        // Registered only if battery response is on at construction time; a later change does not
        // add or remove it.
        if (isResponseBatteryState) {
            addVariableChangeListener("is_battery_charging") {
                // Replays the current state only when visible, with no AOD animation playing and
                // the AOD not shown.
                if (visible && !isPlayingAodAnim && !isAodVisible) {
                    LogUtils.debug(TAG, "playCurrentStateAnim when battery charging state change.")
                    sendCommand("playCurrentStateAnim")
                }
            }
        }
    }

    private fun sendCommand(cmd: String, failCallBack: (() -> Unit)? = null) {
        LogUtils.debug(logTag, "sendCommand: $cmd")
        // The fade type is set before the command runs, so a reload posted later picks it up.
        replaceFadeType = when (cmd) {
            "playCurrentStateAnimLastFrame" -> FadeType.IN
            "click" -> FadeType.OUT_AND_IN
            "clickResume" -> FadeType.OUT_AND_IN
            else -> FadeType.NONE
        }
        // The fallback runs only when execute returns false; a null externalCommand or null result
        // runs nothing.
        paramsBean.externalCommand?.execute(cmd)?.let { hasExecute ->
            if (!hasExecute) {
                failCallBack?.invoke()
            }
        }
    }

    private fun initGLRender() {
        val wallpaperEngine = engine as? CwpService.WallpaperEngine
        val wallpaperGLSurfaceView = wallpaperEngine?.glSurfaceView
        if (wallpaperGLSurfaceView == null) {
            LogUtils.debug(logTag, "initGLRender: glSurfaceView is null.")
            return
        }
        pagSurfaceView = wallpaperGLSurfaceView
        // A view that already holds a renderer keeps it; this element then leaves pagRenderer
        // null.
        if (wallpaperGLSurfaceView.hasRenderer()) {
            LogUtils.debug(logTag, "initGLRender: glSurfaceView has set renderer.")
            return
        }
        LogUtils.debug(logTag, "initGLRender.")
        // GLSurfaceView requires the client version to be set before setRenderer.
        wallpaperGLSurfaceView.setEGLContextClientVersion(2)
        pagRenderer =
            PagWallpaperRenderer(
                wallpaperGLSurfaceView,
                this,
                getVideoFilePath(fileName)
            )
        // The EGL context is released on pause, so GL resources are rebuilt after resume.
        wallpaperGLSurfaceView.preserveEGLContextOnPause = false
        pagRenderer?.apply {
            pagBgColor = backgroundColor
            pagPlayRepeatCount = repeatCount
            playEndAction = {
                onPlayComplete(it)
            }
        }
        wallpaperGLSurfaceView.setRenderer(pagRenderer)
        // Must follow setRenderer; frames are drawn only on request.
        wallpaperGLSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    private fun onFinalVideoChange(fileName: String) {
        LogUtils.debug(logTag, "onFinalVideoChange: video[${this.fileName}] src changed to $fileName")
        // Stored even when not visible, so the next playRunnable uses the new file.
        this.fileName = fileName
        if (!visible) {
            LogUtils.error(logTag, "onFinalVideoChange: Don't need to be load res because non-visible.")
            return
        }
        mainHandler.apply {
            // Removing before posting merges rapid changes into a single reload.
            removeCallbacks(playRunnable)
            post(playRunnable)
        }
    }

    private fun onPlayComplete(isAllComplete: Boolean) {
        // Runs ahead of other pending main-thread work, so state flags are checked before later
        // posted commands.
        mainHandler.postAtFrontOfQueue {
            LogUtils.debug(
                logTag,
                "onPlayComplete: isAllComplete = $isAllComplete, " +
                    "isPlayingAodAnim = $isPlayingAodAnim, isAodVisible = ${isAodVisible}"
            )
            // With a full completion: an AOD animation calls the AOD callback if the AOD is shown,
            // otherwise resumes after a weather update; any other animation sends clickResume.
            if (isAllComplete) {
                // aod anim complete
                if (isPlayingAodAnim) {
                    isPlayingAodAnim = false
                    if (isAodVisible) {
                        onAodShownAfterEnterAnim?.invoke()
                    } else if (stopFrameIndex == -1) {
                        updateWeatherData {
                            mainHandler.postAtFrontOfQueue {
                                // State is checked again because AOD or visibility may change
                                // while weather data updates.
                                if (!isAodVisible && visible) {
                                    sendCommand("clickResume")
                                }
                            }
                        }
                    }
                } else {
                    sendCommand("clickResume")
                }
            }
            // stop pag render when current play is end
            pagRenderer?.stopRender()
        }
    }


    /**
     * 播放进场动画
     *
     * @param isFromColdBoot 是否是开机解锁
     */
    private fun playBackSectionEnterAnim(isFromColdBoot: Boolean) {
        // If the back-section command fails: on cold boot, play the enter animation; otherwise
        // restart or replay locally.
        sendCommand("playBackSectionEnterAnim") {
            pagRenderer?.jumpToSpecificFrame = -1.0
            if (isFromColdBoot) {
                // 后段动画不存在时播放（前段+）进场动画
                sendCommand("playEnterAnim")
            } else {
                // A null renderer counts as not playing and takes the replay path.
                val isRendererPlaying = pagRenderer?.isPlaying() ?: false
                if (isRendererPlaying) {
                    pagRenderer?.startPlay()
                } else {
                    pagRenderer?.replay()
                    pagRenderer?.resumeRenderIfNeed()
                }
            }
        }
    }

    /**
     * 播放当前态动画
     */
    private fun playCurrentStateAnim() {
        // Cleared first so the command does not seek to a previously set frame.
        pagRenderer?.jumpToSpecificFrame = -1.0
        sendCommand("playCurrentStateAnim") {
            LogUtils.debug(logTag, "playCurrentStateAnim fail.")
            // A valid player is replayed locally; otherwise the enter animation is requested
            // instead.
            if (pagRenderer?.isPlayerValid() == true) {
                pagRenderer?.replay()
                pagRenderer?.resumeRenderIfNeed()
            } else {
                sendCommand("playEnterAnim")
            }
        }
    }

    private fun playCurrentStateAnimFirstFrame() {
        // Uses FadeType.IN; on failure the enter animation starts from frame 0.
        sendCommand("playCurrentStateAnimLastFrame") {
            LogUtils.debug(logTag, "playCurrentStateAnimLastFrame fail.")
            playEnterAnimFirstAnim()
        }
    }

    private fun playEnterAnimFirstAnim() {
        pagRenderer?.jumpToSpecificFrame = 0.0
        sendCommand("playEnterAnim")
    }

    private fun playFrontSectionEnterAnim() {
        sendCommand("playFrontSectionEnterAnim") {
            playEnterAnimFirstAnim()
        }
    }

    private fun resumePlayEnterAnimOrCurrentAnim() {
        if (isMiniAppStateOn()) {
            LogUtils.debug(logTag, "onResume: playCurrentStateAnimLastFrame")
            playCurrentStateAnimFirstFrame()
        } else {
            LogUtils.debug(logTag, "onResume: playBackSectionEnterAnim")
            playBackSectionEnterAnim(true)
        }
    }

    private fun resumePlaySystemAodAnim() {
        // Branches are checked in order: visible AOD, screen off-to-on or nothing drawn yet, mini
        // app state, then the current-state animation.
        when {
            isAodVisible -> {
                isPlayingAodAnim = true
                LogUtils.debug(logTag, "onResume: playFrontSectionEnterAnim")
                playFrontSectionEnterAnim()
            }

            // A null renderer makes hasDrawFrame() null, which is not false, so this condition
            // does not match on its own.
            isScreenOffToOn || pagRenderer?.hasDrawFrame() == false -> {
                isPlayingAodAnim = true
                LogUtils.debug(logTag, "onResume: playBackSectionEnterAnim")
                playBackSectionEnterAnim(true)
            }

            isMiniAppStateOn() -> {
                LogUtils.debug(logTag, "onResume: playCurrentStateAnimLastFrame")
                playCurrentStateAnimFirstFrame()
            }

            else -> {
                LogUtils.debug(logTag, "onResume: playCurrentStateAnim")
                playCurrentStateAnim()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cancels a pending surface teardown from a recent onPause.
        mainHandler.removeCallbacks(surfaceViewPauseRunnable)
        pagSurfaceView?.onResume()
        LogUtils.debug(
            logTag,
            "onResume: isSystemAodEnable = ${isSystemAodEnable()}, isElementAodEnable = ${isElementAodEnable()}, isAodVisible = " +
                "${isAodVisible}, isScreenOffToOn = ${isScreenOffToOn}," +
                " hasDrawnFrame = ${pagRenderer?.hasDrawFrame()}, isMiniAppStateOn = ${isMiniAppStateOn()}"
        )
        // 绕过生命周期的第一次回调
        if (isFirstResume) {
            // The surface view is still resumed above on the first call; only the commands below
            // are skipped.
            LogUtils.error(logTag, "onResume: Ignore first resume.")
            isFirstResume = false
            return
        }
        sendCommand("updateBackground")
        pagRenderer?.onResume()
        pagRenderer?.playStartAction = null
        if (isSystemAodEnable()) {
            resumePlaySystemAodAnim()
        } else {
            updateWeatherData(null)
            resumePlayEnterAnimOrCurrentAnim()
        }
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(logTag, "onPause")
        // 绕过生命周期的第一次回调
        if (isFirstPause) {
            LogUtils.error(logTag, "onPause: Ignore first pause.")
            isFirstPause = false
            return
        }
        // Any running AOD animation counts as ended, so a later completion will not take the AOD
        // branch.
        isPlayingAodAnim = false
        pagRenderer?.onPause()
        mainHandler.apply {
            removeCallbacks(surfaceViewPauseRunnable)
            postDelayed(surfaceViewPauseRunnable, SURFACE_VIEW_PAUSE_DELAY_TIME)
        }
    }

    override fun onAodToBrightScreen() {
        super.onAodToBrightScreen()
        if (!visible) {
            LogUtils.debug(logTag, "onAodToBrightScreen: ignoreScreenOnAnim because non-visible")
            return
        }
        // Clicks are ignored only while this is true and the AOD is visible.
        isPlayingAodAnim = isElementAodEnable()
        LogUtils.debug(logTag, "onAodToBrightScreen: playBackSectionEnterAnim")
        playBackSectionEnterAnim(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        pagRenderer?.dispose()
        pagRenderer = null
    }

    fun onDrawFirstFrame() {
        // Posted so the listener always runs on the main thread, whatever thread calls this.
        mainHandler.post(drawFirstFrameRunnable)
    }

    override fun onBrightScreenToAod() {
        LogUtils.debug(logTag, "onBrightScreenToAod")
        // Without element AOD, playback simply stops instead of playing the front section.
        if (isElementAodEnable()) {
            isPlayingAodAnim = true
            LogUtils.debug(logTag, "onBrightScreenToAod: playFrontSectionEnterAnim")
            sendCommand("playFrontSectionEnterAnim")
        } else {
            pagRenderer?.stopPlay()
        }
    }

    override fun onClick(event: MotionEvent) {
        super.onClick(event)
        LogUtils.debug(logTag, "onClick")
        // Clicks are dropped during a visible AOD animation and while the Mini-Launcher is shown.
        if (isSupportAodAnim() && isPlayingAodAnim && isAodVisible) {
            LogUtils.debug(logTag, "Ignore click event because aod anim is playing.")
            return
        }
        if (isEnterMiniLauncher) {
            LogUtils.debug(logTag, "Ignore click event because Mini-Launcher is showing.")
            return
        }
        sendCommand("click")
    }

    override fun onMiniLauncherStateChange(state: Int) {
        super.onMiniLauncherStateChange(state)
        // The renderer finishes at its current play while the Mini-Launcher is entered; leaving it
        // restarts the current state if nothing is playing.
        pagRenderer?.finishAtCurrentPlay = isEnterMiniLauncher
        if (!isEnterMiniLauncher && pagRenderer?.isPlaying() == false) {
            LogUtils.debug(logTag, "onMiniLauncherStateChange: playCurrentStateAnim")
            playCurrentStateAnim()
        }
    }

    companion object {
        const val TAG = "PagElement"
        /**
         * Delay in milliseconds before surfaceViewPauseRunnable tears down the surface after
         * onPause.
         */
        const val SURFACE_VIEW_PAUSE_DELAY_TIME = 20L
        const val GLOBAL_ALPHA_ANIM_DURATION = 450L
        private val GLOBAL_ALPHA_ANIM_INTERPOLATOR = PathInterpolator(0.3f, 0f, 0.1f, 1f)
    }
}
