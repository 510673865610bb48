/*
 * Drives a charging scene through a video playlist and per-status scene contents, moving from
 * START (overlay only) to LOOP to END. The init block parses the configured clips and builds a
 * VideoElement2. Its completion, prepared and progress listeners call into playCharge, start the
 * quick clip or call destroyAnimation. init also registers an exit condition that calls
 * playCharge. playCharge and playChargeEnd both swap contents through resetContents and
 * addContents before changing the clip, and each returns early once destroying has begun; destroy
 * undoes the listener, timer and video set up in init.
 */
package app.scene

import fenlanex.VideoElement
import app.battery.BatteryHelper
import app.battery.ChargeSpeed
import app.config.ActionKeys
import app.config.ChargeStatus
import app.config.GameConfig
import app.event.Callback
import app.render.element.VideoElement2
import app.scene2.TimedScene
import app.scene3.SceneManager
import app.util2.AppContextHolder
import app.util2.LogUtils
import app.util2.TextUtils2
import com.wx.desktop.renderdesignconfig.ini.bean.IniScene
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChargeScene(mgr: SceneManager, ini: IniScene, isOverlay: Boolean)
    : SceneObject(mgr, ini, isOverlay){
    private var progressListener: VideoElement.FrameListener? = null

    /**
     * Set by the progress listener the first time it calls destroyAnimation, so later progress
     * reports on the last entry do nothing.
     */
    private var chargeCompleted = false

    /**
     * True once the quick clip has been started; playChargeEnd then plays endVideoUri instead of
     * exitVideoUri.
     */
    private var quickCharge = false

    /**
     * Exit condition type from chargeExitCondition: 1 waits for a contentEnd whose type is
     * exitArg1 and actionId is exitArg2, 2 waits on a timer, and any other value registers
     * nothing.
     */
    private var exitType2 = 0

    private var exitArg1 = 0

    private var exitArg2 = 0

    /**
     * Stays 0 unless the type-2 timer is scheduled; destroy cancels it either way.
     */
    private var exitTimerId: Long = 0

    private var exitListener: Callback? = null

    private var chargeVideoView: VideoElement2? = null

    /**
     * Filled by parseChargeVideos from the comma-separated chargeVideo setting, in the order
     * start, loop, exit, quick, end.
     */
    private var startVideoUri: String? = null
    private var loopVideoUri: String? = null
    private var quickVideoUri: String? = null
    private var endVideoUri: String? = null

    private var exitVideoUri: String? = null

    /**
     * 重置场景内容
     */
    private fun resetContents(chargeStatus: ChargeStatus) {
        // A status with no contents list is a no-op; otherwise each content is released and the
        // list emptied, so a later addContents starts fresh.
        contentMap[chargeStatus]?.let {
            for (sc in it) {
                sc.release()
            }
            it.clear()
        }
    }

    private fun playCharge(loop: Boolean = false) {
        if (isDestroyAnimating || isDestroyed) return
        // Reads live battery state, so if the charger was removed while the start clip played, the
        // scene goes straight to the end sequence.
        if (BatteryHelper.getInstance().fetchBatteryInfo(AppContextHolder.getAppContext()).isCharging) {
            status = ChargeStatus.LOOP
            // START contents are released before LOOP contents are added, so they do not stay
            // alongside the loop ones.
            resetContents(ChargeStatus.START)
            // 重置内容加载机制
            addContents(status)
            if (isQuickChargeMode) {
                quickCharge = true
                chargeVideoView?.tryPlayVideo(quickVideoUri!!, true)
            } else {
                // With loop set, the clip already playing is kept and only looping is turned on.
                if (loop) {
                    chargeVideoView?.setLoop(true)
                } else {
                    chargeVideoView?.tryPlayVideo(loopVideoUri!!, true)
                }
            }
        } else {
            playChargeEnd()
        }
    }

    fun playQuickCharge() {
        LogUtils.logInfo("turbocharger：$isDestroyAnimating==$isDestroyed..$status")
        val batteryInfo = BatteryHelper.getInstance().fetchBatteryInfo(AppContextHolder.getAppContext())
        if (!isDestroyAnimating && !isDestroyed && batteryInfo.isCharging) {
            // Only acts from the loop stage; during START or END the request is ignored.
            if (status != ChargeStatus.LOOP) return
            LogUtils.logInfo("快充视频")
            quickCharge = true
            chargeVideoView?.tryPlayVideo(quickVideoUri!!, true)
        }
    }

    /**
     * 充电结束
     */
    fun playChargeEnd(toChangeLayer: Boolean = false, onLauncher: Boolean = false) {
        if (isDestroyAnimating || isDestroyed) return
        // A layer change ends the charge only while looping; from START or END it is ignored.
        if (toChangeLayer) {
            if (status != ChargeStatus.LOOP) return
        }
        resetContents(ChargeStatus.START)
        resetContents(ChargeStatus.LOOP)
        addContents(ChargeStatus.END)
        // On the launcher the contents switch to END, but the playing clip is left as it is.
        if (onLauncher) return
        if (quickCharge) {
            chargeVideoView?.tryPlayVideo(endVideoUri!!, false)
        } else {
            chargeVideoView?.tryPlayVideo(exitVideoUri!!, false)
            // In both playlists the entry after exitVideoUri is endVideoUri. Removing it makes the
            // exit clip last, where the progress listener calls destroyAnimation.
            val exitIndex = chargeVideoView?.preloadList?.indexOf(exitVideoUri)
            if (exitIndex != null && exitIndex > -1) {
                chargeVideoView?.removeVideoAt(exitIndex + 1)
            }
        }
    }

    fun isEnded(): Boolean {
        return status == ChargeStatus.END || isDestroyAnimating
    }

    /**
     * Uses BatteryHelper's stored batteryInfo, not a fresh fetchBatteryInfo call as playCharge
     * does.
     */
    private val isQuickChargeMode: Boolean
        get() = BatteryHelper.getInstance().batteryInfo.chargeSpeed == ChargeSpeed.CHARGE_QUICK

    /**
     * 解析视频路径
     */
    private fun parseChargeVideos() {
        val chargeVideo = iniScene.chargeVideo
        // Needs at least three fields. Example "s,l,e": quick falls back to l and end to e, so the
        // overlay playlist becomes s,l,l,e,e.
        val videoArr = chargeVideo.split(",")
        this.startVideoUri = Utils.resolveSceneFile(videoArr[0])
        this.loopVideoUri = Utils.resolveSceneFile(videoArr[1])
        this.exitVideoUri = Utils.resolveSceneFile(videoArr[2])
        this.quickVideoUri = if (videoArr.size > 3) Utils.resolveSceneFile(videoArr[3]) else this.loopVideoUri
        this.endVideoUri = if (videoArr.size > 4) Utils.resolveSceneFile(videoArr[4]) else this.exitVideoUri
    }

    override fun destroy(instantly: Boolean) {
        // super.destroy runs first; then the exit listener is removed, the timer is cancelled (id
        // 0 when none was scheduled) and the video is deleted.
        super.destroy(instantly)
        sceneManager.textureCache.removeListener(ActionKeys.contentEnd, exitListener)
        sceneManager.timerManager.cancel(exitTimerId)
        chargeVideoView?.delete()
    }

    /**
     * Runs after this class's fields are set; SceneObject's init has already added the NONE
     * contents.
     */
    init {
        // Built before the VideoElement2 because both playlist setups pass it in; it dereferences
        // chargeVideoView, so it relies on the view existing whenever progress is reported.
        progressListener = object : VideoElement.FrameListener {
            override fun onProgress(idx: Int, total: Long, cursor: Long) {
                // chargeCompleted makes destroyAnimation run only once, on the last playlist entry.
                if (idx == chargeVideoView!!.preloadList.size - 1 && cursor >= 0 && !chargeCompleted && cursor - total <= GameConfig.hideDuration()) {
                    // 播放结束进行场景切换
                    chargeCompleted = true
                    LogUtils.logInfo("充电结束切换:$cursor,$total")
                    destroyAnimation(true)
                }
            }
        }
        // Overlay scenes start at START with the start clip first; when entry 0 completes,
        // playCharge moves to the loop.
        if (isOverlay) {
            addContents(ChargeStatus.START)
            status = ChargeStatus.START
            if (!TextUtils2.isEmpty(iniScene.chargeVideo)) {
                parseChargeVideos()
                val videoList = listOf(startVideoUri!!, loopVideoUri!!, quickVideoUri!!, exitVideoUri!!, endVideoUri!!)
                chargeVideoView = VideoElement2(
                    sceneManager,
                    videoList,
                    0f, 0f, 0f, false, true,
                    null, progressListener,
                    object : VideoElement.CompletionListener {
                        override fun onCompletion(idx: Int) {
                            if (idx == 0) {
                                playCharge()
                            }
                        }
                    }
                )
            }
        } else {
            // Other scenes skip the start clip and begin in LOOP with a four-entry playlist.
            addContents(ChargeStatus.LOOP)
            status = ChargeStatus.LOOP
            if (!TextUtils2.isEmpty(iniScene.chargeVideo)) {
                parseChargeVideos()
                val videoList = listOf(loopVideoUri!!, quickVideoUri!!, exitVideoUri!!, endVideoUri!!)
                chargeVideoView = VideoElement2(
                    sceneManager,
                    videoList,
                    0f, 0f, 0f, true, true,
                    object : VideoElement.PreparedListener {
                        // Runs on every prepare, for any index, and in quick mode switches to the
                        // looping quick clip.
                        override fun onPrepared(idx: Int) {
                            if (isQuickChargeMode) {
                                quickCharge = true
                                chargeVideoView?.let {
                                    it.tryPlayVideo(quickVideoUri!!, true)
                                }

                            }
                        }
                    },
                    progressListener
                )
            }
        }
        if (chargeVideoView != null) {
            // create runs later on the main dispatcher, after init has returned.
            GlobalScope.launch(Dispatchers.Main) {
                chargeVideoView?.create()
            }
        }

        // 注册退出条件
        if (!TextUtils2.isEmpty(iniScene.chargeExitCondition)) {
            val chargeExitCondition = iniScene.chargeExitCondition
            val condArr = chargeExitCondition.split(",")
            // Example "1,3,7": playCharge runs when a content with type 3 and actionId 7 reports
            // contentEnd; "2,N" schedules playCharge once, passing N to timerManager.schedule.
            exitType2 = condArr[0].toInt()
            if (exitType2 == 1) {
                // 直接监听动画结束信息
                exitArg1 = condArr[1].toInt()
                exitArg2 = condArr[2].toInt()
                exitListener = Callback { param ->
                    val resContent = param.data as TimedScene<*, *>
                    if ((exitType2 == 1 && resContent.config.actionId == exitArg2 && resContent.config.type == exitArg1)) {
                        playCharge()
                    }
                }
                sceneManager.textureCache.addListener(ActionKeys.contentEnd, exitListener)
            } else if ((exitType2 == 2)) {
                // 场景timeline结束
                val timeout = condArr[1].toLong()
                // The returned id is kept so destroy can cancel a timer that has not fired.
                exitTimerId = sceneManager.timerManager.schedule(timeout, false) {
                    playCharge()
                }
            }
        }



    }
}
