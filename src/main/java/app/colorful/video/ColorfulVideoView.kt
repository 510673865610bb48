/*
 * Drives a VideoRenderPlugin through scene changes, fold changes and visibility changes, and plays
 * a ValuePropertyAnimator after a live-photo video completes. bindVideo must run first: it
 * configures and creates the player, attaches the start and completion listeners, and samples
 * whether the device is foldable. onSceneIdChanged turns a raw id into a SceneInfo and calls
 * onSceneChange, which filters by flags and screen size and then dispatches to the desktop, unlock
 * or all handler. Starts that need the view to be visible wait in pendingTasks until
 * onVisibleChange(true). Delayed rewinds go through a main-looper Handler, and both scene changes
 * and release cancel that work and the queue.
 */
package app.colorful.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.animation.PathInterpolator
import animation.ValuePropertyAnimator
import animation.ValuePropertyAnimator.AnimatorListener
import app.common.LogUtils
import app.common.ScreenUtil
import app.storage.SmoothTransitionProxy
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import screeninfo.FoldScreenInfo
import video.config.VideoConfig
import video2.VideoRenderPlugin
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * @Description 支持视频插件
 */
class ColorfulVideoView(
    private val context: Context
) {

    /**
     * Shared by every instance and passed to the animator below as its easing curve.
     */
    companion object {
        private val interpolator = PathInterpolator(0.33f, 0.00f, 0.67f, 1f)
    }

    // 状态
    private var visible = false
    /**
     * Set only by bindVideo, so until it runs, every flag from 17 up blocks playback in
     * onFoldStateChange and onSceneChange.
     */
    private var isFoldDevice = false

    // 回调
    private var startCallback: (() -> Unit)? = null
    /**
     * Read each time the animator fires, so it can be swapped or cleared after construction; while
     * it is null, animator events are dropped.
     */
    private var animationListener: AnimatorListener? = null
    private var completeCallback: (() -> Unit)? = null

    // 处理方法
    private val handler = Handler(Looper.getMainLooper())

    // 请求队列
    private val pendingTasks = ConcurrentLinkedQueue<() -> Unit>()

    // Animator
    private val player = VideoRenderPlugin()
    /**
     * play() is called only from the completion listener, for live-photo configs; every animator
     * event is forwarded to animationListener.
     */
    private val animator = ValuePropertyAnimator().apply {
        setDuration(550)
        setInterpolator(interpolator)
        setListener(object : AnimatorListener {
            override fun onAnimationCancel() {
                animationListener?.onAnimationCancel()
            }

            override fun onAnimationEnd() {
                animationListener?.onAnimationEnd()
            }

            override fun onAnimationStart() {
                animationListener?.onAnimationStart()
            }

            override fun onAnimationUpdate(curValue: Float) {
                animationListener?.onAnimationUpdate(curValue)
            }
        })
    }

    // 配置
    private var flags = 3
    /**
     * Replaced by bindVideo; its isLivePhoto and isOneMirror values steer the completion listener
     * and the AOD and lock branches of the handlers.
     */
    private var videoConfig = VideoConfig()

    // 信息
    private var prevSceneId = -1

    // 绑定视频
    fun bindVideo(videoConfig: VideoConfig, surface: Surface?, flags: Int) {
        // flags picks the handler in onSceneChange and the play rule in onFoldStateChange; before
        // any binding it is 3, which routes scenes to handleAllScene.
        this.flags = flags
        this.videoConfig = videoConfig
        player.setVideoConfig(videoConfig)
        player.setSurface(surface)
        player.create(context)
        player.setCompletionCallback(videoPluginCompleteListener)
        player.setStartCallback(videoPluginStartListener)
        // Fold capability is sampled once per bind, not on each fold event.
        updateFoldDevice()
    }

    // 释放资源
    fun release() {
        // Listeners are detached, and delayed or queued seek and start calls are dropped, before
        // the player itself is released.
        player.setCompletionCallback(null)
        player.setStartCallback(null)
        handler.removeCallbacksAndMessages(null)
        pendingTasks.clear()
        player.release(context)
    }

    // 设置开始结束回调
    fun setStartCallback(callback: (() -> Unit)?) {
        startCallback = callback
    }

    fun setCompleteCallback(callback: (() -> Unit)?) {
        completeCallback = callback
    }

    // 设置开始结束监听
    fun setAnimationListener(listener: AnimatorListener?) {
        animationListener = listener
    }

    // 更新动画
    fun stopAnimation() {
        // Calls update() on the animator only; the video player is not touched.
        animator.update()
    }

    private fun updateFoldDevice() {
        // The device counts as foldable if either of the two ScreenUtil checks passes.
        isFoldDevice = ScreenUtil.isCouiFoldedTablet(context) || ScreenUtil.isFoldableLargeScreen(context)
    }

    // 视频播放监听
    private val videoPluginCompleteListener = fun() {
        // The external callback runs first; the animator plays only for live-photo configs.
        completeCallback?.invoke()
        if (videoConfig.isLivePhoto) {
            animator.play()
        }
        LogUtils.d("ColorfulVideoView", "videoPluginCompleteListener")
    }
    private val videoPluginStartListener = fun() {
        startCallback?.invoke()
        LogUtils.d("ColorfulVideoView", "videoStartListener")
    }

    // region# 内部事件

    fun isVideoPlaying(): Boolean {
        return player.isPlaying()
    }

    fun isAnimating(): Boolean {
        return animator.isPlaying()
    }

    fun onFoldStateChange(foldScreenInfo: FoldScreenInfo) {
        val isFoldSmallScreen = foldScreenInfo.isFoldSmallScreen
        val isKeyguardLocked = foldScreenInfo.isKeyguardLocked
        LogUtils.d(
            "ColorfulVideoView",
            "onFoldStateChange [flags:$flags, isFoldDevice:$isFoldDevice, isSmallScreen:$isFoldSmallScreen]"
        )
        // Every fold change pauses and rewinds the video, and it resumes only when flags and
        // screen state match. Example: flags 34 on a foldable in small-screen mode with the
        // keyguard locked gives true. Flags 1, 2 and 3 always reach else, so those configs stay
        // paused at the start.
        player.pause(true)
        // 低位为场景模式，0x10 仅展开大屏，0x20 仅折叠小屏
        val shouldPlay =
            when (flags) {
                17 -> isFoldDevice && !isFoldSmallScreen && !isKeyguardLocked
                18 -> isFoldDevice && !isFoldSmallScreen && isKeyguardLocked
                19 -> isFoldDevice && !isFoldSmallScreen
                33 -> isFoldDevice && isFoldSmallScreen && !isKeyguardLocked
                34 -> isFoldDevice && isFoldSmallScreen && isKeyguardLocked
                35 -> isFoldDevice && isFoldSmallScreen
                else -> false
            }
        player.seekToStart()
        if (shouldPlay) {
            val runnable = fun () {
                player.resume(true)
            }
            // While the view is hidden, the resume waits in pendingTasks until
            // onVisibleChange(true).
            if (visible) {
                runnable()
            } else {
                pendingTasks.add(runnable)
            }
        }

    }

    fun onDisplayOff() {
        LogUtils.d("ColorfulVideoView", "onDisplayOff")
        player.seekToStart()
    }

    fun onVisibleChange(visible: Boolean) {
        LogUtils.d("ColorfulVideoView", "onVisibleChange visible:$visible")
        this.visible = visible
        // Queued tasks run only when the view turns visible; turning hidden leaves them queued.
        // The loop uses poll, so a task added during the drain also runs, and a null from poll is
        // skipped.
        if (visible) {
            while (pendingTasks.isNotEmpty()) {
                pendingTasks.poll()?.invoke()
            }
        }
    }

    fun onSceneChange(sceneInfo: SceneInfo) {
        // Works on a copy of the incoming SceneInfo.
        sceneInfo.copy().run {
            // Here small-screen means compact window mode, not FoldScreenInfo as in
            // onFoldStateChange.
            val isFoldSmallScreen = ScreenUtil.isCompactWindowMode(context)
            LogUtils.d("ColorfulVideoView", "onSceneChange [isFoldDevice:$isFoldDevice, isSmallScreen:$isFoldSmallScreen]")
            // A repeated scene id is ignored before anything is cancelled.
            if (prevSceneId == sceneId) {
                LogUtils.w("ColorfulVideoView", "prevSceneId == sceneId")
                return@run
            }
            // Delayed rewinds and queued starts from the previous scene are dropped before
            // dispatch. This happens even when the checks below return without acting.
            handler.removeCallbacksAndMessages(null)
            pendingTasks.clear()
            // 低位为场景模式，0x10 仅展开大屏，0x20 仅折叠小屏
            when (flags) {
                1 ->
                    handleDesktopScene(this)
                2 ->
                    handleUnlockScene(this)
                3 ->
                    handleAllScene(this)
                17 -> {
                    if (!isFoldDevice || isFoldSmallScreen) {
                        return@run
                    }
                    handleDesktopScene(this)
                }
                18 -> {
                    if (!isFoldDevice || isFoldSmallScreen) {
                        return@run
                    }
                    handleUnlockScene(this)
                }
                19 -> {
                    if (!isFoldDevice || isFoldSmallScreen) {
                        return@run
                    }
                    handleAllScene(this)
                }
                33 -> {
                    if (!isFoldDevice || !isFoldSmallScreen) {
                        return@run
                    }
                    handleDesktopScene(this)
                }
                34 -> {
                    if (!isFoldDevice || !isFoldSmallScreen) {
                        return@run
                    }
                    handleUnlockScene(this)
                }
                35 -> {
                    if (!isFoldDevice || !isFoldSmallScreen) {
                        return@run
                    }
                    handleAllScene(this)
                }
                else ->
                    return@run
            }
        }
    }

    fun onSceneIdChanged(sceneId: Int) {
        // The raw id is mapped through SmoothTransitionProxy before it is compared or stored.
        val newSceneId = SmoothTransitionProxy.toSceneId(sceneId)
        // Lock, AOD and screen state are read live from the system on each call.
        SceneInfo().apply {
            this.prevSceneId = this@ColorfulVideoView.prevSceneId
            this.sceneId = newSceneId
            // Always true here, which enables the rewinds gated on enableSceneInfoEvent in the
            // desktop and unlock handlers.
            enableSceneInfoEvent = true
            isLock = ScreenUtil.isKeyguardLocked(context)
            isPanoramicAod = ScreenUtil.isAodAlwaysOn(context)
            isScreenOn = !ScreenUtil.isScreenOff(context)
            aodType = ScreenUtil.getAodState(context)
        }.run {
            onSceneChange(this)
        }
        // Updated only after dispatch, so the handlers see the old id as prevSceneId and the next
        // call compares against this one.
        prevSceneId = newSceneId
    }

    private fun handleDesktopScene(sceneInfo: SceneInfo) {
        LogUtils.d("ColorfulVideoView", "getDesktopScene sceneInfo:$sceneInfo")
        // On the first event (prevSceneId -1) with scene 3, playback starts; if the view is hidden
        // and not locked, the start is deferred until it becomes visible. Other first events fall
        // through to the when below.
        if (sceneInfo.prevSceneId == -1 &&
            sceneInfo.sceneId == 3) {
            LogUtils.d("ColorfulVideoView", "init desktop play")
            val runnable = fun () {
                player.start(true)
            }
            if (visible.not() && sceneInfo.isLock.not()) {
                pendingTasks.add(runnable)
            } else {
                runnable()
            }
            return
        }
        // Scene ids other than 1 to 3 return without logging.
        val log =
            when (sceneInfo.sceneId) {
                1 -> {
                    player.stop(true)
                    // Rewinds only when coming from desktop: after 400 ms with panoramic AOD or
                    // isOneMirror, and immediately otherwise.
                    if (sceneInfo.enableSceneInfoEvent && sceneInfo.prevSceneId == 3) {
                        if (sceneInfo.isPanoramicAod || videoConfig.isOneMirror) {
                            handler.postDelayed({
                                player.seekToStart()
                            }, 400)

                        } else {
                            player.seekToStart()
                        }
                    }
                    "scene_aod"
                }
                2 -> {
                    player.stop(false)
                    player.seekToStart()
                    "scene_lock"
                }
                3 -> {
                    player.pause()
                    "scene_desktop"
                }
                else -> return
            }
        LogUtils.d("ColorfulVideoView", log)
    }

    private fun handleUnlockScene(sceneInfo: SceneInfo) {
        LogUtils.d("ColorfulVideoView", "getUnlockScene sceneInfo:$sceneInfo")
        // On the first event, only scene 2 starts playback; any other scene rewinds. There is no
        // visibility check, so nothing is queued.
        if (sceneInfo.prevSceneId == -1) {
            if (sceneInfo.sceneId == 2) {
                LogUtils.d("ColorfulVideoView", "init lock play")
                player.start(true)
            } else {
                player.seekToStart()
            }
            return
        }
        val log =
            when (sceneInfo.sceneId) {
                1 -> {
                    // Sampled before any player call, so the log shows the state before this
                    // change.
                    val videoPlaying = player.isPlaying()
                    if (sceneInfo.isPanoramicAod || videoConfig.isOneMirror) {
                        // From desktop the player is paused, started and rewound in that order.
                        // From lock it keeps playing if already playing, or else rewinds. From any
                        // other previous scene nothing is called.
                        if (sceneInfo.prevSceneId == 3) {
                            player.pause()
                            player.start()
                            player.seekToStart()
                        } else if (sceneInfo.prevSceneId == 2) {
                            if (videoPlaying) {
                                player.start()
                            } else {
                                player.seekToStart()
                            }
                        }
                    } else {
                        player.stop(true)
                    }
                    "scene_aod videoPlay:$videoPlaying"
                }
                2 -> {
                    val videoPlaying = player.isPlaying()
                    if (sceneInfo.isPanoramicAod || videoConfig.isOneMirror) {
                        // A finished video with the screen on is left as it is instead of being
                        // resumed.
                        if (sceneInfo.isScreenOn && player.isCompleted()) {
                            LogUtils.w("ColorfulVideoView", "getUnlockScene lock Panoramic not resume")
                        } else {
                            player.resume()
                        }
                    } else {
                        // start gets true only when the video was not already playing.
                        player.start(videoPlaying.not())
                    }
                    "scene_lock videoPlay:$videoPlaying"
                }
                3 -> {
                    player.unlock()
                    // The rewind runs 400 ms after unlock, unless a later scene change or release
                    // cancels it.
                    if (sceneInfo.enableSceneInfoEvent) {
                        handler.postDelayed({
                            player.seekToStart()
                        }, 400)
                    }
                    "scene_desktop"
                }
                else -> return
            }
        LogUtils.d("ColorfulVideoView", log)
    }

    private fun handleAllScene(sceneInfo: SceneInfo) {
        LogUtils.d("ColorfulVideoView", "getAllScene sceneInfo:$sceneInfo")
        if (sceneInfo.prevSceneId == -1) {
            LogUtils.d("ColorfulVideoView", "init all play")
            val runnable = fun () {
                // The AOD setting is read when the runnable runs, not when it is queued, so a
                // deferred start uses the current value.
                val aod = ScreenUtil.isAodAlwaysOn(context)
                if (sceneInfo.sceneId == 1 && aod) {
                    player.seekToStart()
                } else {
                    player.start(true)
                }
            }
            if (visible.not() && sceneInfo.isLock.not()) {
                pendingTasks.add(runnable)
            } else {
                runnable()
            }
            return
        }
        val log =
            when (sceneInfo.sceneId) {
                1 -> {
                    val videoPlaying = player.isPlaying()
                    if (sceneInfo.isPanoramicAod || videoConfig.isOneMirror) {
                        // Playback already running continues; otherwise the video is rewound.
                        if (videoPlaying) {
                            player.start()
                        } else {
                            player.seekToStart()
                        }
                    } else {
                        player.stop(true)
                    }
                    "scene_aod videoPlay:$videoPlaying"
                }
                2 -> {
                    val videoPlaying = player.isPlaying()
                    if (sceneInfo.isPanoramicAod || videoConfig.isOneMirror) {
                        // A finished video with the screen on is left as it is instead of being
                        // resumed.
                        if (sceneInfo.isScreenOn && player.isCompleted()) {
                            LogUtils.w("ColorfulVideoView", "getAllScene lock Panoramic not resume")
                        } else {
                            player.resume()
                        }
                        LogUtils.w("ColorfulVideoView", "getAllScene lock Panoramic isScreenOn:${sceneInfo.isScreenOn} ")
                    } else {
                        player.start(videoPlaying.not())
                    }
                    "scene_lock videoPlay:$videoPlaying"
                }
                3 -> {
                    // The desktop branch acts only when arriving from scene 1; from other scenes
                    // it only logs.
                    if (sceneInfo.prevSceneId == 1) {
                        if (sceneInfo.isPanoramicAod || videoConfig.isOneMirror) {
                            if (sceneInfo.isScreenOn && player.isCompleted()) {
                                LogUtils.w("ColorfulVideoView", "getAllScene lock Panoramic not resume")
                            } else {
                                player.resume()
                            }
                        } else {
                            player.start(true)
                        }
                    }
                    "scene_desktop"
                }
                else -> return

            }
        LogUtils.d("ColorfulVideoView", log)
    }

    // endregion

}
