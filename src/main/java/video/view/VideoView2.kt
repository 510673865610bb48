/*
 * Drives a video wallpaper player from scene, visibility, fold-state and power-display events, and
 * hands all playback work to one PlaybackController. The render-config flag picks one of three
 * scene handlers. Flags 17–19 and 33–35 also require a fold device in a matching window size. A
 * start that arrives while the view is not visible is kept in pendingTasks and run once
 * onVisibleChange(true) comes. Each real scene change cancels any delayed release, drops queued
 * starts and resets the controller before a handler runs. init and rebuild follow the same order:
 * read the flags, set up the controller, then reset it when the fold check fails.
 */
package video.view

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.LogUtils
import app.common.ScreenUtil
import app.livewallpaper.render.VideoRenderer2
import app.wallpaper2.WallpaperTrigger
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import contract.VideoDisplay
import java.util.concurrent.ConcurrentLinkedQueue
import screen.ScreenControlUtil
import screeninfo.FoldScreenInfo
import video.playback.PlaybackController
import video.render.config.VideoRenderConfig

class VideoView2(
    private val application: Application,
    renderConfig: VideoRenderConfig
) : VideoDisplay {

    companion object {
        private const val TAG = "VideoView"
        private const val DELAY_RELEASE_MS = 400L
    }

    /**
     * Field initializers run before the init block, so the controller already exists when init
     * calls create() on it.
     */
    override val playerController: PlaybackController = VideoRenderer2(application)

    private var isFoldDevice = false
    private var hasCaption = false // 标题是否存在
    private var isVisible: Boolean = false //是否可见
    private var isDisplayOffEvent = false // 息屏事件
    /**
     * The default 3 is what the first log tag uses, because the flag is assigned after it.
     */
    private var videoScreenType = 3 // 支持亮屏、息屏
    /**
     * While true, the next onSceneChange switches on the raw flag. After that it switches on
     * WallpaperTrigger's mapped type. Both init and rebuild set it back to true.
     */
    private var isFirstSceneChange = true
    private val mainHandler = Handler(Looper.getMainLooper())
    // 消息队列
    private val pendingTasks = ConcurrentLinkedQueue<() -> Unit>()

    init {
        LogUtils.debug(buildLogTag(), "init flags:${renderConfig.flag}")
        val isSmallScreen = ScreenUtil.isCompactWindowMode(application)
        initFlags(renderConfig)
        playerController.create(application, renderConfig)
        // The controller is reset on a fold device whose flag does not match the current window.
        // For example, flag 17 with a compact window gives shouldRebuild false, so reset runs.
        // Flag 1 on a fold device always falls to else/false, so it is reset too.
        if (isFoldDevice&&!shouldRebuild(isSmallScreen)) {
            LogUtils.debug(buildLogTag(), "resetMediaPlayer flags:${renderConfig.flag}")
            playerController.reset()
        }
        isFirstSceneChange = true
    }

    /**
     * The tag carries the current flag, e.g. "VideoView_19", so it changes after initFlags or
     * rebuild.
     */
    private fun buildLogTag() = "${TAG}_$videoScreenType"

    private fun initFlags(renderConfig: VideoRenderConfig){
        isFoldDevice = ScreenUtil.isCouiFoldedTablet(application) ||
            ScreenUtil.isFoldableLargeScreen(application)
        hasCaption = !renderConfig.coverPath.isNullOrEmpty()
        // The starting visibility comes from the flag through WallpaperTrigger, not from a
        // visibility event. onVisibleChange overwrites it later.
        isVisible = WallpaperTrigger.getBooleanFlag(renderConfig.flag)
        videoScreenType = renderConfig.flag
    }

    /**
     * Returns true only on a fold device whose current window size matches the flag's group. 17–19
     * need a non-compact window and 33–35 a compact one. For example, flag 35 on a compact fold
     * device gives true and flag 35 on a large window gives false. Every other flag gives false.
     */
    private fun shouldRebuild(isSmallScreen : Boolean) : Boolean{ //渲染标志与当前屏幕形态是否匹配
        return when (videoScreenType) {
            17, 18, 19 -> {
                isFoldDevice && !isSmallScreen
            }
            33, 34, 35 -> {
                isFoldDevice && isSmallScreen
            }
            else -> false
        }
    }
    /**
     * Handles all three scenes, which the logs label aod (1), lock (2) and desktop (3). A
     * prevSceneId of -1 is treated as the first entry.
     */
    private fun handleAllScene(sceneInfo: SceneInfo) {
        LogUtils.debug(buildLogTag(), "getAllScene sceneInfo:$sceneInfo")
        if (sceneInfo.prevSceneId == -1) {
            val play = {
                LogUtils.debug(buildLogTag(), "init all play")
                val aodAlwaysOn = ScreenUtil.isAodAlwaysOn(application)
                if (sceneInfo.sceneId == 1 && aodAlwaysOn) {
                    ScreenControlUtil.requestFreezeDelay()
                    playerController.release()
                    playerController.backToStart(true)
                } else {
                    playerController.startRender(true, true)
                }
            }
            // The action runs now when the view is visible or the scene is locked. Otherwise it
            // waits in pendingTasks until the view becomes visible.
            if (isVisible || sceneInfo.isLock) {
                play()
            } else {
                pendingTasks.add(play)
            }
            return
        }

        when (sceneInfo.sceneId) {
            1 -> {
                // This value is read before any pause so the log shows the state on arrival.
                val videoPlay = playerController.isPlaying()
                // Panoramic AOD keeps the player alive: it pauses if playing, or collapses when
                // not playing unless a display-off event came just before. Without panoramic AOD
                // it stops, and it also releases when coming from desktop.
                if (sceneInfo.isPanoramicAod) {
                    if (playerController.isPlaying()) {
                        playerController.pause()
                    }else if (!isDisplayOffEvent){
                        playerController.setExpanded(false)
                    }
                    playerController.switchMatrixMode(false, true)
                } else {
                    playerController.stop(true)
                    if (sceneInfo.prevSceneId == 3) playerController.release()
                }
                LogUtils.debug(
                    buildLogTag(),
                    "scene_aod videoPlay:${videoPlay}, isVisible:${isVisible}"
                )
            }
            2 -> {
                val videoPlay = playerController.isPlaying()
                if (sceneInfo.isPanoramicAod) {
                    // Playback that has finished while the screen is on is not resumed, so a
                    // completed video stays on its last frame.
                    if (sceneInfo.isScreenOn && playerController.isCompleted()) {
                        LogUtils.warn(buildLogTag(), "getAllScene lock Panoramic not resume")
                    } else {
                        playerController.resume()
                    }
                    LogUtils.warn(buildLogTag(), "getAllScene lock Panoramic isScreenOn:${sceneInfo.isScreenOn} ")
                } else {
                    playerController.switchMatrixMode(false, false)
                    // The first argument is true only when nothing was playing, so a running video
                    // keeps going instead of restarting.
                    playerController.startRender(!videoPlay, true)
                }
                // These two calls run in both branches, so the lock scene is always shown expanded
                // and redrawn.
                playerController.setExpanded(true)
                playerController.redraw()
                LogUtils.debug(buildLogTag(), "scene_lock videoPlay:${videoPlay}")
            }
            3 -> {
                // Playback restarts only when coming from aod. From lock, the player only expands
                // and turns matrix mode on, animated as enableAnim says.
                if (sceneInfo.prevSceneId == 1) {
                    if (sceneInfo.isPanoramicAod) {
                        if (sceneInfo.isScreenOn && playerController.isCompleted()) {
                            LogUtils.warn(buildLogTag(), "getAllScene lock Panoramic not resume")
                        } else {
                            playerController.resume()
                        }
                    } else {
                        playerController.startRender(true, true)
                    }
                }
                playerController.setExpanded(true)
                playerController.switchMatrixMode(true, sceneInfo.enableAnim)
                LogUtils.debug(buildLogTag(), "scene_desktop")
            }
        }
    }


    private fun handleDesktopScene(sceneInfo: SceneInfo) {
        LogUtils.debug(buildLogTag(), "getDesktopScene sceneInfo:${sceneInfo}")
        // Only a first entry straight into desktop starts playback here. A first entry into scene
        // 1 or 2 falls through to the when below. For scene 1, prevSceneId is then -1, so the
        // player is stopped but not released.
        if (sceneInfo.prevSceneId == -1 && sceneInfo.sceneId == 3) {
            LogUtils.debug(buildLogTag(), "init desktop play")
            val play = {
                playerController.startRender(true, true)
            }
            if (isVisible || sceneInfo.isLock) {
                play()
            } else {
                pendingTasks.add(play)
            }
            return
        }
        when (sceneInfo.sceneId) {
            1 -> {
                playerController.stop( true)
                // The release applies only when scene events are enabled and the view came from
                // desktop.
                if (sceneInfo.enableSceneInfoEvent && sceneInfo.prevSceneId == 3) {
                    if (sceneInfo.isPanoramicAod) {
                        // Release is delayed by DELAY_RELEASE_MS and cancelled if another scene
                        // change arrives first.
                        mainHandler.postDelayed({
                            stopPlayerDelayedInAod()
                        }, DELAY_RELEASE_MS)
                    } else {
                        playerController.release()
                    }
                }
                LogUtils.debug(
                    buildLogTag(), "scene_aod"
                )
            }

            2 -> {
                // Lock has no playback for this handler, so the player is stopped and released at
                // once.
                playerController.stop(false)
                playerController.release()
                LogUtils.debug(buildLogTag(), "scene_lock")
            }

            3 -> {
                // Called with false as the first argument, which differs from the true used on
                // first entry.
                playerController.startRender(false, true)
                LogUtils.debug(buildLogTag(), "scene_desktop")
            }
        }
    }


    /**
     * Runs from the delayed post in handleDesktopScene. It is skipped if onSceneChange clears the
     * handler before DELAY_RELEASE_MS passes.
     */
    private fun stopPlayerDelayedInAod() {
        playerController.release()
    }


    /**
     * Starts on a first entry into lock. This handler does not queue on visibility: it acts at
     * once even when the view is hidden.
     */
    private fun handleUnlockScene(sceneInfo: SceneInfo) {
        LogUtils.debug(buildLogTag(), "getUnlockScene sceneInfo:${sceneInfo}")
        if (sceneInfo.prevSceneId == -1) {
            if (sceneInfo.sceneId == 2) {
                LogUtils.debug(buildLogTag(), "init lock play")
                playerController.startRender(true, true)
            } else {
                // A first entry into aod or desktop releases the player. Panoramic aod then also
                // freezes the display and rewinds to the start.
                playerController.release()
                if (sceneInfo.sceneId == 1 && sceneInfo.isPanoramicAod) {
                    ScreenControlUtil.requestFreezeDelay()
                    playerController.backToStart(true)
                }
            }
            return
        }
        when (sceneInfo.sceneId) {
            1 -> {
                val videoPlay = playerController.isPlaying()
                if (sceneInfo.isPanoramicAod) {
                    // From desktop, the player turns matrix mode off, pauses and releases. From
                    // lock, it pauses if playing or else collapses, as in handleAllScene. Any
                    // other previous scene does nothing here.
                    when (sceneInfo.prevSceneId) {
                        3 -> {
                            playerController.switchMatrixMode(false, false)
                            playerController.pause()
                            playerController.release()
                        }

                        2 -> {
                            if (playerController.isPlaying()) {
                                playerController.pause()
                            }else if (!isDisplayOffEvent){
                                playerController.setExpanded(false)
                            }
                        }
                    }
                } else {
                    playerController.stop( true)
                }
                LogUtils.debug(
                    buildLogTag(),
                    "scene_aod videoPlay:${videoPlay}"
                )
            }

            2 -> {
                val videoPlay = playerController.isPlaying()
                if (sceneInfo.isPanoramicAod) {
                    if (sceneInfo.isScreenOn && playerController.isCompleted()) {
                        LogUtils.warn(
                            buildLogTag(),
                            "getUnlockScene lock Panoramic not resume"
                        )
                    } else {
                        playerController.resume()
                    }
                } else {
                    // As in handleAllScene, a video that is already playing is not restarted.
                    playerController.startRender(!videoPlay, true)
                }
                LogUtils.debug(
                    buildLogTag(), "scene_lock videoPlay:${videoPlay}"
                )
            }

            3 -> {
                // The pause takes effect at once, and the release follows DELAY_RELEASE_MS later.
                // A new scene change before then cancels the release and leaves the player paused.
                playerController.pause()
                if (sceneInfo.enableSceneInfoEvent) {
                    mainHandler.postDelayed({
                        stopPlayerDelayedOnDesktop()
                    }, DELAY_RELEASE_MS)
                }
                LogUtils.debug(buildLogTag(), "scene_desktop")
            }
        }
    }

    private fun stopPlayerDelayedOnDesktop() {
        playerController.release()
    }

    override fun onDisplayOff() {
        // The safe call lets the log print null when the controller has no media player yet.
        LogUtils.debug(buildLogTag(), "onDisplayOff, isSoftwareDecoder:${playerController.getMediaPlayer()?.isSoftwareDecoder()}")
        playerController.release()
    }

    /**
     * Acts only on fold devices. A size that matches the flag replays the player and may start it.
     * A size that does not match only resets it.
     */
    override fun onFoldStateChange(foldScreenInfo: FoldScreenInfo) {
        val isSmallScreen = foldScreenInfo.isFoldSmallScreen
        val isScreenLocked = foldScreenInfo.isKeyguardLocked
        val needReBuild = shouldRebuild(isSmallScreen)
        LogUtils.debug(buildLogTag(), "onFoldStateChange [flags:$videoScreenType, isFoldDevice:$isFoldDevice, isSmallScreen:$isSmallScreen, shouldBuild:$needReBuild]")
        if (isFoldDevice) {
            if (needReBuild) {
                playerController.rePlay()
                // In this branch the fold and size checks already hold, so only the lock state
                // decides. With flag 17 the player starts when unlocked and with 18 when locked.
                // With 19 and 35 it starts either way, and 33 and 34 follow 17 and 18.
                val block = when (videoScreenType) {
                    17 -> isFoldDevice && !isSmallScreen && !isScreenLocked
                    18 -> isFoldDevice && !isSmallScreen && isScreenLocked
                    19 -> isFoldDevice && !isSmallScreen
                    33 -> isFoldDevice && isSmallScreen && !isScreenLocked
                    34 -> isFoldDevice && isSmallScreen && isScreenLocked
                    35 -> (isFoldDevice && isSmallScreen)
                    else -> false
                }
                // For the two flags that cover both states, matrix mode follows the lock state: on
                // when unlocked and off when locked.
                if (videoScreenType == 19 || videoScreenType == 35) {
                    playerController.switchMatrixMode(!isScreenLocked, false)
                }
                if (block) {
                    val play: () -> Unit = {
                        playerController.startRender(true, true)
                    }
                    // Unlike the scene handlers, only isVisible is checked here and the lock state
                    // is ignored.
                    if (isVisible) {
                        play()
                    } else {
                        pendingTasks.add(play)
                    }
                }
            } else {
                playerController.reset()
            }
        }
    }

    override fun onSceneChange(sceneInfo: SceneInfo) {
        val isSmallScreen = ScreenUtil.isCompactWindowMode(application)
        val isSoftwareDecoder = playerController.getMediaPlayer()?.isSoftwareDecoder()
        // The first call after init or rebuild switches on the raw flag. Later calls switch on the
        // mapped type, which may differ.
        val playerType = if (isFirstSceneChange) {
            videoScreenType
        } else {
            WallpaperTrigger.getMappedWallpaperType(videoScreenType)
        }
        isFirstSceneChange = false
        LogUtils.debug(
            buildLogTag(),
            "onSceneChange [isFoldDevice:${isFoldDevice}, isSmallScreen:${isSmallScreen}, isSoftwareDecoder:$isSoftwareDecoder, renderFlags:$playerType]"
        )
        // A repeat of the same scene returns before anything is cancelled. Queued starts and
        // delayed releases therefore survive it.
        if (sceneInfo.prevSceneId == sceneInfo.sceneId) {
            LogUtils.warn(buildLogTag(), "prevSceneId == sceneId")
            return
        }
        // Passing null drops every callback posted on mainHandler, including both kinds of delayed
        // release.
        mainHandler.removeCallbacksAndMessages(null)

        pendingTasks.clear()

        // Every handled scene starts from a reset controller. This also happens when the flag
        // matches no branch below, or when its fold check fails.
        playerController.reset()

        when (playerType) {
            1 -> {
                handleDesktopScene(sceneInfo)
            }
            2 -> {
                handleUnlockScene(sceneInfo)
            }
            3 -> {
                handleAllScene(sceneInfo)
            }
            // Each fold flag routes like its base flag (17/33 to 1, 18/34 to 2, 19/35 to 3), but
            // only when the fold-device and window-size checks pass.
            17 -> {
                if(isFoldDevice && !isSmallScreen)
                    handleDesktopScene(sceneInfo)
            }
            18 -> {
                if(isFoldDevice && !isSmallScreen)
                    handleUnlockScene(sceneInfo)
            }
            19 -> {
                if (isFoldDevice && !isSmallScreen) {
                    handleAllScene(sceneInfo)
                }
            }
            33 -> {
                if (isFoldDevice && isSmallScreen) {
                    handleDesktopScene(sceneInfo)
                }
            }
            34 -> {
                if (isFoldDevice && isSmallScreen) {
                    handleUnlockScene(sceneInfo)
                }
            }
            35 -> {
                if (isFoldDevice && isSmallScreen) {
                    handleAllScene(sceneInfo)
                }
            }
        }
        // Cleared after dispatch, so the handlers above still see a display-off event that arrived
        // before this change.
        isDisplayOffEvent = false
    }

    override fun onVisibleChange(visible: Boolean) {
        LogUtils.debug(buildLogTag(), "onVisibleChange visible:${visible}, flag:${videoScreenType}")
        // The flag is set before the queue is drained, so tasks that check visibility see the new
        // value.
        isVisible = visible;
        if (visible) {
            while (pendingTasks.isNotEmpty()) {
                // poll returns null once the queue is empty, and the safe call skips it. That
                // covers a task added or removed between isNotEmpty and poll.
                pendingTasks.poll()?.invoke()
            }
        }
    }

    /**
     * Follows init step by step, except that the controller is rebuilt instead of created.
     */
    override fun rebuild(application: Application, renderConfig: VideoRenderConfig) {
        LogUtils.debug(buildLogTag(), "reBuild flags:${renderConfig.flag}")
        val isSmallScreen = ScreenUtil.isCompactWindowMode( application)
        initFlags(renderConfig)
        playerController.rebuild(application, renderConfig)
        if (isFoldDevice&&!shouldRebuild(isSmallScreen)) {
            LogUtils.debug(buildLogTag(), "resetMediaPlayer flags:${renderConfig.flag}")
            playerController.reset()
        }
        isFirstSceneChange = true
    }

    override fun onPowerDisplayEvent(eventType: Int) {
        LogUtils.debug(buildLogTag(), "onPowerDisplayEvent eventType:$eventType")
        // A type-1 event while hidden drops queued starts, so they will not run when the view next
        // becomes visible. With always-on AOD it also rewinds the player to the start.
        if (!isVisible && eventType == 1 && pendingTasks.isNotEmpty()) {
            val aodAlwaysOn = ScreenUtil.isAodAlwaysOn(application)
            if (aodAlwaysOn) {
                playerController.backToStart(true)
            }
            pendingTasks.clear()
            LogUtils.debug(buildLogTag(),"onPowerDisplayEvent clear messageQueue")
        }
        // This flag stays set until the next handled scene change clears it. Until then it keeps
        // aod handling from collapsing the player.
        isDisplayOffEvent = !isVisible && eventType == 1
        if(isDisplayOffEvent) {
            if (ScreenUtil.isAodAlwaysOn(application)) {
                // With always-on AOD, a playing video is paused so it can resume later, and an
                // idle one is released.
                if (playerController.isPlaying()){
                    playerController.pause()
                }else{
                    playerController.release()
                }
            }
        }
    }

}
