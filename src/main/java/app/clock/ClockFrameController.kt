/*
 * Drives a ClockFrameRender from screen-on changes and scene transitions delivered as SceneInfo,
 * and exposes that renderer as the video renderer. The constructor creates the renderer and
 * registers a content observer on one system setting. While the stored scene id is 2, each change
 * of that setting re-runs toLock without animation. onSceneChange always forwards the scene info
 * to the renderer, but only calls applySceneInfo when the flags and the device's fold and compact
 * state match. release unregisters the observer.
 */
package app.clock

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import app.clockframe.render.ClockFrameRenderConfig
import app.common.LogUtils
import app.common.ScreenUtil
import clockframe.ClockFrameRender
import video4.VideoRenderer2
import com.heytap.colorfulengine.lifecycle.model.SceneInfo

class ClockFrameController(
    private val application: Application,
    renderConfig: ClockFrameRenderConfig,
) : MeltaDor {
    companion object {
    }

    private val clockView: ClockFrameRender = ClockFrameRender()
    private var sceneId = 0
    /**
     * Last aodHeight taken by applySceneInfo, compared with each new report to detect a height
     * change while staying in scene 1.
     */
    private var lastAodHeight = 0
    /**
     * Copied from the render config and replaced by updateConfig; chooses which scene changes are
     * applied and is part of the log tag.
     */
    private var flags = renderConfig.flag
    private val isFoldDevice =
        ScreenUtil.isCouiFoldedTablet(application) || ScreenUtil.isFoldableLargeScreen(application)

    private val settingsObserver: SettingsObserver
    private val logTag get() = "ClockFrameView_$flags"

    init {
        clockView.create(application, renderConfig)
        val handler = Handler(application.mainLooper)
        settingsObserver = SettingsObserver(handler)
        // The observer runs on a main-looper handler, so onChange arrives on the main thread; it
        // watches descendant URIs too and stays registered until release.
        application.contentResolver.registerContentObserver(
            Settings.System.getUriFor("oplus_keyguardstyle_clock_bottom_position"),
            true,
            settingsObserver
        )
        LogUtils.debug(logTag, "init")
    }

    override fun hide() {
        clockView.onScreenOnChanged(false)
    }

    override fun show() {
        clockView.onScreenOnChanged(true)
    }

    override fun onSceneChange(sceneInfo: SceneInfo) {
        sceneId = sceneInfo.sceneId
        LogUtils.debug(logTag, "onSceneChange:$sceneInfo")
        clockView.setSceneInfo(sceneInfo)
        val isSmallScreen = ScreenUtil.isCompactWindowMode(application)
        LogUtils.debug(logTag, "flags:$flags isSmallScreen:$isSmallScreen isFoldDevice:$isFoldDevice")
        // Flags 2 and 3 always apply; 18 and 19 need a fold device outside compact mode, and 34
        // and 35 a fold device in compact mode. For example, flags 18 on a fold device with
        // isSmallScreen false applies, while flags 34 there is skipped.
        if(flags==2||flags==3||when(flags){
                18 -> isFoldDevice && !isSmallScreen
                19 -> isFoldDevice && !isSmallScreen
                34 -> isFoldDevice && isSmallScreen
                35 -> isFoldDevice && isSmallScreen
                else->false
            }) {
            applySceneInfo(sceneInfo)
        }
    }

    override fun updateConfig(application: Application, renderConfig: ClockFrameRenderConfig) {
        flags = renderConfig.flag
        clockView.rebuild(application, renderConfig)
    }

    override val videoRenderer: VideoRenderer2
        get() = clockView

    override fun release() {
        if (settingsObserver != null) {
            application.contentResolver.unregisterContentObserver(settingsObserver)
        }

    }

    private fun applySceneInfo(info: SceneInfo) {
        sceneId = info.sceneId
        // A height change while both the previous and current scene are 1 only calls beBurnIn and
        // returns without a transition; e.g. aodHeight 400 then 420 calls beBurnIn(420) and stores
        // 420.
        if (info.aodHeight != lastAodHeight && info.prevSceneId == 1 && info.sceneId == 1) {
            LogUtils.warn(logTag,"aodHeight ${info.aodHeight} preAodHeight $lastAodHeight")
            clockView.beBurnIn(
                info.aodHeight
            )
            lastAodHeight = info.aodHeight
            return
        } else if (info.prevSceneId == info.sceneId) {
            LogUtils.warn(logTag,"prevSceneId == sceneId")
            return
        }
        lastAodHeight = info.aodHeight
        LogUtils.debug(logTag,"getAllScene")
        // Animation needs the info to enable it and a known previous scene; prevSceneId -1
        // switches without animation.
        val callAnim = info.enableAnim && info.prevSceneId != -1
        if (sceneId == 1) {

            // aodType 0 or 1 returns before any renderer call, so no aod transition is drawn for
            // those types.
            if (info.aodType ==0 || info.aodType ==1){
                LogUtils.debug(logTag,"aod type no anim")
                return
            }else if (info.isPanoramicAod) {
                clockView.toPanoramicAod(
                    callAnim
                )
            } else {
                // The last argument is true only when arriving from scene 3.
                clockView.toAod(
                    info.aodHeight,
                    callAnim,
                    info.prevSceneId == 3
                )
            }

            LogUtils.debug(logTag,"scene_aod")

        } else if (sceneId == 2) {
            LogUtils.debug(logTag,"scene_lock")
            clockView.toLock(callAnim)

        } else if (sceneId == 3) {
            clockView.toDesktop(callAnim,info.prevSceneId==1)
            LogUtils.debug(logTag,"scene_desktop")

        }
    }

    /**
     * 切换锁屏样式的Observer
     */
    inner class SettingsObserver(handler: Handler) :
        ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Only the lock scene is redrawn when the setting changes; other scenes ignore it
            // here.
            if (sceneId == 2) {
                this@ClockFrameController.clockView.toLock(false)
                LogUtils.debug(logTag,"SettingsValueChangeContentObserver onChange")
            }
        }
    }
}
