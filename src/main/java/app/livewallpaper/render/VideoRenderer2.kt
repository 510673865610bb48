/*
 * Drives a live-photo style wallpaper: a TBL media player decodes a video file into a texture that
 * a COEEngine pipeline draws, and several animators blend a cover image, change the matrix and
 * mask the video on top of it. Without depth field, the player writes into an engine surface
 * texture whose frame listener drains queued draw actions. With depth field, a CoeEngineRenderer
 * built in createSmoothRenderer supplies the decoder surface, and its frame callback hands cached
 * frames to the engine. The player is only created once that surface is ready. Lifecycle calls
 * (create, startRender, pause, resume, stop, release) toggle the engine, the player and the flags
 * videoPrepared, started and completed, which later calls check. Playback errors and some player
 * state changes route back through checkPlaybackState and rePlay, throttled by a PlayLimiter.
 */
package app.livewallpaper.render

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Surface
import android.view.animation.PathInterpolator
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.UIFirstUtil
import app.render5.CoeEngineRenderer
import app.surface.FrameUpdater
import app.surface.SurfaceTextureFrameListener
import com.oplus.tblplayer.IMediaPlayer
import com.oplus.tblplayer.TBLPlayerManager
import com.oplus.vfxsdk.naive.COEEngine
import com.oplus.vfxsdk.naive.coe.api.ICOEEngineListener
import com.oplus.vfxsdk.naive.coe.engine.Message
import com.oplus.vfxsdk.naive.coe.engine.RenderTexture
import com.oplus.vfxsdk.naive.coe.engine.SurfaceRenderTexture
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo.FilterMode
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo.PixelFormat
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo.WrapMode
import com.oplus.vfxsdk.naive.coe.engine.Texture
import com.oplus.vfxsdk.naive.coe.engine.WeakTexture
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import media.texture.FrameSource
import media.texture.TextureFrame
import media.texture.TextureFrameCache
import video.playback.EffectProvider
import video.playback.PlaybackController
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2
import animation.ValuePropertyAnimator
import video3.PlayLimiter

/**
 * All mutable state is plain fields without locking, apart from drawQueue and surfaceTextures.
 * Frame and animation callbacks read the same fields that the lifecycle methods write. Each create
 * must be matched by release (rebuild does both) so that the engine, the textures, the player and
 * the input stream are not left behind.
 */
class VideoRenderer2(private val context: Context) : PlaybackController {

    // region === 常量与引用 ===
    private var engine: COEEngine? = null
    private var renderConfig: VideoRenderConfig? = null
    private val renderHelper = VideoRenderParameter()

    // endregion

    // region === 播放与资源 ===
    private var mediaPlayer: IMediaPlayer? = null
    /**
     * Set only in depth-field mode by createSmoothRenderer, and released and cleared in release.
     */
    private var frameRenderer: FrameSource? = null
    private var videoEffects: EffectProvider? = null
    /**
     * Kept open while the player reads from its file descriptor; closed once onPrepared fires, or
     * on reset, replay or release.
     */
    private var videoInputStream: FileInputStream? = null
    private var videoTexture: RenderTexture? = null
    private val surfaceTextures = ConcurrentHashMap<String, SurfaceRenderTexture>()
    /**
     * Texture built on the surface passed to setSurface when it is attached to pipeline pass 1; it
     * is replaced on every setSurface call.
     */
    private var depthTexture: SurfaceRenderTexture? = null
    private var coverTexture: Texture? = null
    private var coverTexture3: Texture? = null
    /**
     * Written by adjustCoverAnimatorForEis but not read anywhere in this class.
     */
    private var hasEisInfo = false
    /**
     * Holds a start timestamp in milliseconds until onPrepared, which then overwrites it with the
     * elapsed prepare time.
     */
    private var prepareStartTime = 0L
    private var started = false
    private var completed = false
    /**
     * Becomes true as soon as prepareAsync is issued, not when the player reports prepared.
     * Callers therefore treat it as "prepare requested", and resetVideo clears it.
     */
    private var videoPrepared = false
    // endregion

    // region === 线程与 UX ===
    private var frameThreadId = -1
    private var engineThreadId = -1
    private var playbackThreadId = -1
    private var effectThreadId = -1
    /**
     * One-shot action run after the next frame callback and then nulled; rePlay uses it to log the
     * time to the first frame after a replay.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Limits automatic replays: both the error listener and checkPlaybackState call rePlay only
     * when allowPlay() agrees. setupVideoPlayer resets it.
     */
    private val prepareGate = PlayLimiter()
    /**
     * Last state seen by onPlayerStateChanged, so that the 4 → 64 transition can be detected; it
     * is reset to -1 with the video.
     */
    private var prevPlaybackState = -1
    private val mainHandler = Handler(Looper.getMainLooper())
    // endregion

    // region === 动画器 ===
    private var videoMatrixController: VideoMatrixAnimator? = null
    private var coverAnimator: ValuePropertyAnimator? = null
    private var videoAnimator: ExpandAnimator? = null
    // endregion

    // region === 绘制队列 ===
    private val drawQueue = ConcurrentLinkedQueue<() -> Unit>()
    // endregion

    // region === 公共 API ===
    override fun isPlaying(): Boolean = engine?.J() == true || mediaPlayer?.isPlaying == true

    /**
     * renderConfig is assigned before createEngine, because the engine setup and the helper calls
     * below read renderConfig rather than the config argument. In depth-field mode the player is
     * not set up here; createEngine → createVideoTexture → createSurfaceTexture starts the smooth
     * renderer, whose surface-ready callback creates the player.
     */
    override fun create(context: Context, config: VideoRenderConfig) {
        recordFrameThreadId()
        renderConfig = config
        createEngine(context, config)

        if (!config.depthField) {
            setupVideoPlayer(context, config)
        }

        updateVideoScaleAndMatrix(context, config)
        adjustCoverAnimatorForEis(config)
        prepareCoverIfNeeded(config)

        // With no cover image, a draw action is queued and runs on the first frame callback.
        // startRender, pause, resume and stop clear the queue, so it is dropped if one of them
        // comes first.
        if (config.coverPath.isNullOrEmpty()) {
            drawQueue.offer {
                refreshUxState()
                engine?.S()
                logTag(TAG, "create draw")
            }
        }

        completed = false
    }

    /**
     * Performs a full teardown and recreation, then queues an extra draw action that runs on the
     * first frame of the new pipeline.
     */
    override fun rebuild(context: Context, config: VideoRenderConfig) {
        recordFrameThreadId()
        release()
        create(context, config)
        drawQueue.offer {
            logTag(TAG, "video draw")
            engine?.S()
        }
        logTag(TAG, "render reBuild [flag:${config.flag}, renderConfig:$config]")
    }

    override fun setStarted(isStarted: Boolean) {
        started = isStarted
    }

    /**
     * When the renderer is already started, it returns early unless this is the first page, so
     * repeated starts do not restart playback.
     */
    override fun startRender(isFirstPage: Boolean, isExit: Boolean) {
        if (started && !isFirstPage) {
            logTag(TAG, "tbl start isPlaying")
            return
        }
        refreshUxState()
        // Discards draw actions that create or rePlay may still have queued before the first
        // frame.
        drawQueue.clear()

        val config = renderConfig
        // Only a video that has not been prepared gets its source set and prepare issued. An
        // already prepared video seeks back to the start only when isExit is true.
        if (config != null && !videoPrepared) {
            setVideoDataSource(config)
            prepareVideoAsync()
        } else if (isExit) {
            seekToStart()
        }

        applyEndTimeForEis()
        renderHelper.setLivePhotoMode(engine, renderConfig, true, false)

        // Because prepareVideoAsync flips videoPrepared at once, this block also runs in the same
        // call right after a fresh prepare, provided a player exists. The player is started before
        // onPrepared fires.
        if (videoPrepared) {
            setEnginePaused(false)
            renderConfig?.let { createSurfaceTexture(it) }
            mediaPlayer?.start()
            checkPlaybackState(true)
        }

        started = true
        completed = false
        logTag(TAG, "render start [isVideoPrepare:$videoPrepared, getPlaybackState:${getPlaybackState()}]")
    }

    /**
     * Unless force is true, it does nothing when the renderer was not started. Otherwise it stops
     * the engine with it paused, and pauses the player only if it is actually playing.
     */
    override fun stop(force: Boolean) {
        if (!started && !force) {
            logTag(TAG, "tbl stop isPlaying")
            return
        }
        UIFirstUtil.setRenderUXs(frameThreadId)
        drawQueue.clear()
        stopEngine(true)

        val isPlaying = mediaPlayer?.isPlaying == true
        if (videoPrepared && isPlaying) {
            mediaPlayer?.pause()
            checkPlaybackState(false)
            // Without EIS, the player's video surface is cleared and then reattached through
            // createSurfaceTexture, so the next start has a surface again.
            if (renderConfig?.eisInfo == null) {
                mediaPlayer?.clearVideoSurface()
                renderConfig?.let { createSurfaceTexture(it) }
            }
        }

        started = false
        logTag(TAG, "render stop [isVideoPrepare:$videoPrepared, getPlaybackState:${getPlaybackState()}]")
    }

    /**
     * Same shutdown as stop, but it skips the started check and leaves the started flag unchanged.
     * This means a later startRender with isFirstPage false still returns early.
     */
    override fun pause() {
        drawQueue.clear()
        stopEngine(true)

        val isPlaying = mediaPlayer?.isPlaying == true
        if (videoPrepared && isPlaying) {
            val currentPosition = mediaPlayer?.currentPosition ?: 0L
            mediaPlayer?.pause()
            checkPlaybackState(false)
            if (renderConfig?.eisInfo == null) {
                mediaPlayer?.clearVideoSurface()
                renderConfig?.let { createSurfaceTexture(it) }
            }
            logTag(TAG, "render pause [currentPosition:$currentPosition, isVideoPrepare:$videoPrepared, getPlaybackState:${getPlaybackState()}]")
        } else {
            logTag(TAG, "render pause not prepare")
        }
    }

    /**
     * When the video was never prepared, it only logs, leaving the engine paused and the player
     * idle. Either way, completed is cleared.
     */
    override fun resume() {
        refreshUxState()
        drawQueue.clear()

        if (videoPrepared) {
            val mp = mediaPlayer
            val currentPosition = mp?.currentPosition ?: 0L
            renderConfig?.let {
                // The EIS end position is applied again before each restart; a value of 0 or less
                // leaves the player's end position untouched.
                if (it.eisInfo != null) {
                    val endPosition = it.videoPlayEndTime
                    if (endPosition > 0) {
                        mp?.setEndPositionUs(endPosition)
                        logTag(TAG, "tbl resume setEndPositionUs [endPositionUs:$endPosition]")
                    }
                }
            }
            setEnginePaused(false)
            renderConfig?.let { createSurfaceTexture(it) }
            mediaPlayer?.start()
            checkPlaybackState(true)
            logTag(TAG, "render resume [currentPosition:$currentPosition, isVideoPrepare:$videoPrepared, getPlaybackState:${getPlaybackState()}]")
        } else {
            logTag(TAG, "render resume not prepare")
        }
        completed = false
    }

    /**
     * Compares the current position with the configured start time. If they differ, it seeks when
     * needSeek is true. If they are already equal, it only calls engine S() when needSeek is true,
     * because seeking would be a no-op.
     */
    override fun backToStart(needSeek: Boolean) {
        refreshUxState()
        val currentPosition = mediaPlayer?.currentPosition ?: 0L
        val startTime = renderConfig?.videoPlayStartTime ?: 0L
        renderHelper.setLivePhotoMode(engine, renderConfig, true, false)
        if (currentPosition != startTime) {
            if (needSeek) {
                seekToStart()
            }
        } else if (needSeek) {
            engine?.S()
        }
        completed = false
        logTag(TAG, "seekToStart currentPosition:$currentPosition videoPlayStartTime:$startTime]")
    }

    /**
     * Rebuilds playback on the existing player: it resets it, sets the data source again,
     * reattaches the surface and prepares again. It needs a non-empty videoPath; otherwise it only
     * logs an error. The error listener and checkPlaybackState both reach it.
     */
    override fun rePlay() {
        val videoPath = renderConfig?.videoPath
        if (!videoPath.isNullOrEmpty()) {
            logTag(TAG, "tbl onError rePlay [videoPath:${renderConfig?.videoPath}]")
            val rePlayStartTime = System.currentTimeMillis()
            // Runs after the first frame callback that follows the replay, so the logged value is
            // the time from replay request to first frame.
            pendingAction = {
                logTag(TAG, "rePlay firstRenderListener time:${System.currentTimeMillis() - rePlayStartTime}")
            }
            drawQueue.clear()
            // resetVideo clears videoPrepared, so the setVideoDataSource and prepareVideoAsync
            // calls below are not skipped by their own guards.
            resetVideo()
            renderConfig?.let {
                setVideoDataSource(it)
                createSurfaceTexture(it)
                prepareVideoAsync()
                drawQueue.offer {
                    logTag(TAG, "video draw")
                    engine?.S()
                }
            }
        } else {
            LogUtils.error(renderTag(), "tbl onError rePlay fail [videoRenderConfig:$renderConfig]")
        }
    }

    override fun isCompleted(): Boolean = completed

    override fun getMediaPlayer(): IMediaPlayer? = mediaPlayer

    override fun reset() {
        drawQueue.clear()
        resetVideo()
    }

    /**
     * Before choosing a path, it calls start on the matrix controller. resetMode is used only when
     * withAnim is true and isSameMatrixParam returns false; in every other case, including a null
     * result, applyMode is used.
     */
    override fun switchMatrixMode(isDesktop: Boolean, withAnim: Boolean) {
        val mode = if (isDesktop) "desktop" else "unlock"
        videoMatrixController?.start()
        if (withAnim && videoMatrixController?.isSameMatrixParam() == false) {
            videoMatrixController?.resetMode(mode)
        } else {
            videoMatrixController?.applyMode(mode)
        }
    }

    /**
     * The size is first pushed into the scale and matrix helpers, then the output surface is
     * attached. Non-depth EIS video goes through engine O/M. All other cases rebuild depthTexture
     * on pass 1 of pipeline 0.
     */
    override fun setSurface(surface: Surface?, width: Int, height: Int) {
        refreshUxState()

        if (surface != null) {
            renderConfig?.liveRetrieverData?.let { live ->
                renderHelper.setVideoScale(engine, width, height, live, renderConfig)
            }
            renderConfig?.let { cfg ->
                renderHelper.initLivePhotoMatrix(context, engine, width, height, videoMatrixController, cfg)
            }
            logTag(TAG, "render setSurface rotationScreen [width:$width height:$height]")
        }

        // Non-depth-field video with EIS renders straight to the window surface
        if (renderConfig?.depthField != true && renderConfig?.eisInfo != null) {
            engine?.O(null)
            if (surface != null) {
                engine?.M(surface, width, height)
            } else {
                LogUtils.warn(renderTag(), "render setSurface surface null")
            }
        } else {
            // Pass 1 is detached and the old depthTexture released before a new one is built. If
            // surface is null, the pass is left with nothing attached.
            engine?.D(0)?.getPass(1)?.let { pass ->
                pass.e(null)
                depthTexture?.release()
                depthTexture = null

                if (surface != null) {
                    // The third argument depends on bit depth. For 10-bit video it is 1 with depth
                    // field and 2 without (10-bit, no depth field → 2). Any other bit depth uses
                    // 1.
                    depthTexture = if (renderConfig?.liveRetrieverData?.bitDepth == 10) {
                        engine?.o(surface, renderConfig?.colorTransferType ?: 1, if (renderConfig?.depthField == true) 1 else 2)
                    } else {
                        engine?.o(surface, renderConfig?.colorTransferType ?: 1, 1)
                    }
                    pass.e(depthTexture)
                } else {
                    LogUtils.warn(renderTag(), "render setSurface depthField surface null")
                }
            }
        }

        engine?.S()
        logTag(TAG, "render setSurface [surface:$surface width:$width height:$height]")
    }

    /**
     * Accepts only "normalSurface" (pass 2) and "alphaSurface" (pass 3). A null renderConfig is
     * not treated as depthField false and passes the first check.
     */
    override fun setNamedSurface(name: String, surface: Surface?) {
        if (renderConfig?.depthField == false) {
            LogUtils.warn(renderTag(), "render setSurface depthField false [surfaceName:$name]")
        } else {
            if (engine == null) {
                LogUtils.warn(renderTag(), "render setSurface coeEngine null [surfaceName:$name]")
            } else {
                // Any texture already stored under this name is released first, so replacing or
                // clearing a named surface never leaves two textures for one slot.
                if (surfaceTextures.containsKey(name)) {
                    surfaceTextures.remove(name)?.release()
                }
                var slotTexture: SurfaceRenderTexture? = null
                // If surface is null, the pass receives null and nothing is stored. Unknown names
                // are logged and change neither the passes nor the map, except for the removal
                // above.
                when (name) {
                    "normalSurface" -> {
                        engine?.D(0)?.getPass(2)?.let { pass ->
                            if (surface != null) {
                                slotTexture = if (renderConfig?.liveRetrieverData?.bitDepth == 10) {
                                    engine?.o(surface, renderConfig?.colorTransferType ?: 1, if (renderConfig?.depthField == true) 1 else 2)
                                } else {
                                    engine?.o(surface, renderConfig?.colorTransferType ?: 1, 1)
                                }
                            }
                            pass.e(slotTexture)
                        }
                        engine?.S()
                    }
                    "alphaSurface" -> {
                        engine?.D(0)?.getPass(3)?.let { pass ->
                            if (surface != null) {
                                slotTexture = if (renderConfig?.liveRetrieverData?.bitDepth == 10) {
                                    engine?.o(surface, renderConfig?.colorTransferType ?: 1, if (renderConfig?.depthField == true) 1 else 2)
                                } else {
                                    engine?.o(surface, renderConfig?.colorTransferType ?: 1, 1)
                                }
                            }
                            pass.e(slotTexture)
                        }
                        engine?.S()
                    }
                    else -> {
                        LogUtils.warn(renderTag(), "render setSurface fail [surfaceName:$name]")
                    }
                }
                // Only a texture that was actually created is remembered, so that release can free
                // it.
                val createdTexture = slotTexture
                if (createdTexture != null && name.isNotEmpty()) {
                    surfaceTextures[name] = createdTexture
                }
                logTag(TAG, "render setSurface [surfaceName:$name surface:$surface]")
            }
        }
    }

    override fun setExpanded(isExpand: Boolean) {
        videoAnimator?.setExpanded(isExpand)
    }

    override fun redraw() {
        refreshUxState()
        engine?.S()
    }

    override fun refreshUxStateOnly() {
        refreshUxState()
    }
    // endregion

    // region === 播放准备与回调 ===
    private fun prepareVideoAsync() {
        // Guarded by videoPrepared so a second call before resetVideo never issues prepareAsync
        // twice. With no player, nothing happens and the flag stays false.
        if (videoPrepared) {
            logTag(TAG, "tbl prepareAsync isVideoPrepare")
            return
        }
        mediaPlayer?.let { mp ->
            mp.enableVideoCodecUIFirst(true)
            mp.prepareAsync()
            prepareStartTime = System.currentTimeMillis()
            // The timestamp recorded just above is turned into a duration by the onPrepared
            // listener.
            videoPrepared = true
        }
    }

    /**
     * Returns the player to an unprepared state and clears all three flags, so the next start or
     * replay sets the source again. It drops the effect and playback thread ids, since a new
     * prepare will report new ones.
     */
    private fun resetVideo() {
        logTag(TAG, "videoReset")
        videoPrepared = false
        completed = false
        started = false
        mediaPlayer?.reset()
        videoInputStream?.close()
        videoInputStream = null
        // The ids are deregistered before being overwritten with -1; release copies them first for
        // the same reason.
        UIFirstUtil.removeKeyThreads(effectThreadId, playbackThreadId)
        effectThreadId = -1
        playbackThreadId = -1
        prevPlaybackState = -1
    }

    /**
     * A negative configured start time is clamped to 0 and a warning is logged; a start time of
     * 1500 is passed to seekTo unchanged.
     */
    private fun seekToStart() {
        val startTime = renderConfig?.videoPlayStartTime ?: 0L
        val finalStart = if (startTime < 0) {
            LogUtils.warn(renderTag(), "videoSeekToStart startTime < 0")
            0L
        } else {
            startTime
        }
        mediaPlayer?.seekTo(finalStart)
        logTag(TAG, "seekTo:$finalStart")
    }

    /**
     * Reacts to the player's current state. State 1 asks the gate and may call rePlay, state 64
     * issues prepareAsync again, and any other state changes nothing. For states 1 and 64, a
     * resume call also reattaches the surface and starts the player, even if the gate refused the
     * replay.
     */
    private fun checkPlaybackState(isResume: Boolean) {
        val playbackState = getPlaybackState()
        // Only player states 1 and 64 lead to a restart of playback
        var needRestart = true
        when (playbackState) {
            1 -> {
                if (prepareGate.allowPlay()) {
                    rePlay()
                }
            }
            64 -> {
                mediaPlayer?.prepareAsync()
                LogUtils.warn(renderTag(), "checkPlaybackState playbackState:$playbackState")
            }
            else -> needRestart = false
        }
        if (isResume && needRestart) {
            renderConfig?.let { createSurfaceTexture(it) }
            mediaPlayer?.start()
        }
    }

    /**
     * Applies only to EIS configs, and only after prepare was requested and when the configured
     * end time is positive.
     */
    private fun applyEndTimeForEis() {
        renderConfig?.let {
            if (it.eisInfo == null) return
            val endPosition = it.videoPlayEndTime
            if (endPosition > 0 && videoPrepared) {
                mediaPlayer?.setEndPositionUs(endPosition)
                logTag(TAG, "tbl start setEndPositionUs [endPositionUs:$endPosition]")
            }
        }
    }
    // endregion

    // region === 引擎与纹理 ===
    private fun startEngine() {
        // Sets the paused flag to true and then calls h0(); stopEngine uses the reverse order,
        // i0() first and then the flag.
        logTag(TAG, "coeStart")
        setEnginePaused(true)
        engine?.h0()
    }

    /**
     * paused is passed through to setEnginePaused after i0(). Animator end handlers pass true only
     * when the player is not playing.
     */
    private fun stopEngine(paused: Boolean) {
        logTag(TAG, "coeStop")
        engine?.i0()
        setEnginePaused(paused)
    }

    /**
     * Builds the engine, loads the pipeline from cozPath, sets the render rate and stores it. The
     * engine is left stopped and paused, and the video texture and surface are created at the end.
     * An engine replaced without release is not freed here.
     */
    private fun createEngine(context: Context, config: VideoRenderConfig) {
        val eng = COEEngine(context, config.coeOptions)
        eng.c0(object : ICOEEngineListener {
            override fun onInit() = super.onInit()
            override fun onLoaded() = super.onLoaded()
            override fun onStart() = super.onStart()
            // Records the engine's render thread so that refreshUxState and release can register
            // and remove it by id.
            override fun onRenderStart() {
                engineThreadId = Process.myTid()
                UIFirstUtil.setRenderUX("GLGraffiti", engineThreadId)
            }
            override fun onSurfaceChange() = super.onSurfaceChange()
            override fun onRenderQuit() = super.onRenderQuit()
            override fun onMessage(message: Message) = super.onMessage(message)
            override fun onDestroyed() = super.onDestroyed()
        })
        eng.load(config.cozPath)
        // Every engine update posts the three animator updates to the main thread; release removes
        // any that are still pending.
        eng.l(object : FrameUpdater {
            override fun onUpdate(delta: Double) {
                mainHandler.post {
                    coverAnimator?.update()
                    videoMatrixController?.update()
                    videoAnimator?.update()
                }
            }
            override fun postUpdate(delta: Double) = super.postUpdate(delta)
        })
        eng.d0(config.coeRenderFps)
        engine = eng
        stopEngine(true)
        createVideoTexture(config)
    }

    /**
     * Creates the player only on the first call; later calls reuse it but reinstall every listener
     * and issue a new prepare. The surface comes from decoderSurface in depth-field mode,
     * otherwise from the engine's u_LiveTex slot.
     */
    private fun setupVideoPlayer(context: Context, config: VideoRenderConfig) {
        if (mediaPlayer == null) {
            mediaPlayer = TBLPlayerManager.createPlayer(context, config.playerConfiguration)
        }
        prepareGate.reset()
        setVideoDataSource(config)

        mediaPlayer?.let { mp ->
            if (config.depthField) {
                decoderSurface?.let { mp.setSurface(it) }
            } else {
                mp.setSurface(engine?.E(0, "u_LiveTex")?.surface)
            }

            // The playback thread id is only known once preparation completes, so UX registration
            // is refreshed here.
            mp.setOnPreparedListener {
                playbackThreadId = mp.internalPlaybackThreadId.toInt()
                refreshUxState()
                if (config.isMuting) {
                    val result = mp.applyTrackSelection(2, true, null)
                    logTag(TAG, "applyTrackSelection remove audio result:$result")
                }
                videoInputStream?.close()
                videoInputStream = null
                // Example: prepare requested at 10 000 ms and prepared at 10 240 ms →
                // prepareStartTime becomes 240.
                prepareStartTime = System.currentTimeMillis() - prepareStartTime
                logTag(TAG, "tbl onPrepared [prepareTime:$prepareStartTime, getPlayState:${mp.playbackState}, currentPosition:${mp.currentPosition}]")
            }

            // Marks the clip done so isCompleted reports true until the next create, start, resume
            // or back-to-start. Without EIS, the surface is detached and rebuilt so a later start
            // has one. The engine is stopped only when the matrix animation is not running.
            mp.setOnCompletionListener {
                completed = true
                if (renderConfig?.eisInfo == null) {
                    mediaPlayer?.clearVideoSurface()
                    renderConfig?.let { createSurfaceTexture(it) }
                }
                if (videoMatrixController?.isRunning() == false) {
                    logTag(TAG, "tbl setOnCompletion coe stop isPlaying:${mediaPlayer?.isPlaying}")
                    stopEngine(true)
                }
                if (renderConfig?.enableCoverAnim == true) {
                    coverAnimator?.play()
                }
                logTag(TAG, "tbl setOnCompletion")
            }

            mp.setOnSeekCompleteListener {
                logTag(TAG, "tbl setOnSeekComplete [currentPosition:${it?.currentPosition}]")
            }

            mp.setOnInfoListener { _, state, _ ->
                logTag(TAG, "tbl onInfo [state:$state]")
                false
            }

            mp.setOnVideoSizeChangedListener { _, width, height, sarNum, sarDen ->
                logTag(TAG, "tbl onVideoSizeChanged [width:$width, height:$height, i3:$sarNum, fl:$sarDen]")
            }

            mp.setOnPlayerEventListener(object : IMediaPlayer.OnPlayerEventListener {
                override fun onDownstreamSizeChanged(player: IMediaPlayer?, width: Int, height: Int, rotationDegrees: Int, pixelWidthHeightRatio: Float) {
                    logTag(TAG, "tbl onDownstreamSizeChanged [width:$width, height:$height, rotationDegrees:$rotationDegrees, fl:$pixelWidthHeightRatio]")
                }
                override fun onIsPlayingChanged(iMediaPlayer: IMediaPlayer, isPlaying: Boolean) {
                    logTag(TAG, "tbl onIsPlayingChanged [isPlaying:$isPlaying]")
                }
                override fun onPlayerStateChanged(iMediaPlayer: IMediaPlayer, playbackState: Int) {
                    logTag(TAG, "tbl onPlayerStateChanged [prevState:$prevPlaybackState, state:$playbackState]")
                    // Only the transition from state 4 to 64 after prepare was requested triggers
                    // a recovery check; repeated 64 events do not, because prevPlaybackState is
                    // already 64.
                    if (prevPlaybackState == 4 && playbackState == 64 && videoPrepared) {
                        checkPlaybackState(false)
                    }
                    prevPlaybackState = playbackState
                }
            })

            mp.setOnErrorListener { _, errorType, errorCode, extra ->
                LogUtils.error(renderTag(), "tbl onError [errorType:$errorType, errorCode:$errorCode, extra:$extra]")
                // If renderConfig was cleared, it is restored from the config captured at setup,
                // so that rePlay has a path to use. Returning false reports the error as not
                // handled.
                if (renderConfig == null) {
                    renderConfig = config
                }
                if (prepareGate.allowPlay()) {
                    rePlay()
                }
                false
            }
        }

        prepareVideoAsync()
    }

    /**
     * Creates the surface texture first, then the render-target texture. Depth-field mode creates
     * two targets of video size and binds them to passes 0–3. Non-depth video without EIS creates
     * one target bound to passes 0 and 1. Non-depth EIS creates no target, because EIS video is
     * drawn straight to the window surface in setSurface.
     */
    private fun createVideoTexture(config: VideoRenderConfig) {
        logTag(TAG, "createOES [videoTextureName:$LIVE_PHOTO_TEXTURE]")
        createSurfaceTexture(config)

        if (config.depthField) {
            logTag(TAG, "createOES depthField")
            videoTexture?.release()
            val infoList = Array(2) {
                TexCreateInfo().apply {
                    width = config.liveRetrieverData.videoWidth
                    height = config.liveRetrieverData.videoHeight
                    filterMode = FilterMode.LINEAR
                    pixelFormat = if (config.liveRetrieverData.bitDepth == 10 && !config.depthField) {
                        PixelFormat.RGB10A2Unorm
                    } else {
                        PixelFormat.RGBA8Unorm
                    }
                    wrapMode = WrapMode.MIRROR
                }
            }
            // The same texture is bound as output of pass 0 and as input of passes 1–3; the last
            // argument is 0 for passes 1 and 2 and 1 for pass 3.
            videoTexture = engine?.n(infoList)
            engine?.D(0)?.let { pipeline ->
                pipeline.getPass(0)?.e(videoTexture)
                pipeline.getPass(1)?.setParameter("u_VideoTex1", videoTexture, 0)
                pipeline.getPass(2)?.setParameter("u_VideoTex2", videoTexture, 0)
                pipeline.getPass(3)?.setParameter("u_VideoTex3", videoTexture, 1)
            }
        } else {
            if (config.eisInfo == null) {
                logTag(TAG, "createOES video")
                videoTexture?.release()
                val textureInfo = TexCreateInfo().apply {
                    width = config.liveRetrieverData.videoWidth
                    height = config.liveRetrieverData.videoHeight
                    filterMode = FilterMode.LINEAR
                    pixelFormat = if (config.liveRetrieverData.bitDepth == 10) {
                        PixelFormat.RGB10A2Unorm
                    } else {
                        PixelFormat.RGBA8Unorm
                    }
                    wrapMode = WrapMode.MIRROR
                }
                videoTexture = engine?.n(arrayOf(textureInfo))
                engine?.D(0)?.let { pipeline ->
                    pipeline.getPass(0)?.e(videoTexture)
                    pipeline.getPass(1)?.setParameter("u_VideoTex", videoTexture, 0)
                }
            }
        }
    }
    // endregion

    // region === 渲染与纹理帮助 ===
    private fun createSmoothRenderer(context: Context, config: VideoRenderConfig) {
        // Used only in depth-field mode when no decoderSurface exists yet. The renderer hands back
        // its input surface asynchronously, and that callback stores it and creates the player. If
        // initialisation fails, the error is only logged and no player is created.
        logTag(TAG, "createSmoothRender")

        // The renderer uses an 8-frame buffer at the video's own resolution, paced to vsync, and
        // keeps late frames.
        val builder = CoeEngineRenderer.Builder()
            .setContext(context)
            .setBufferSize(8)
            .setResolution(config.liveRetrieverData.videoWidth, config.liveRetrieverData.videoHeight)
            .setAutoStart(true)
            .setPacingMode(FrameSource.PacingMode.VSYNC_ALIGNED)
            .setDropLate(false)
            .setLabel("LiveWallpaper")
            .setEngine(engine)

        frameRenderer = builder.build()
        frameRenderer?.setCallback(object : FrameSource.SurfaceCallback {
            override fun onSurfaceReady(inputSurface: Surface) {
                LogUtils.info(renderTag(), "BufferedFrameRenderer initialization complete")
                decoderSurface = inputSurface
                setupVideoPlayer(context, config)
            }

            override fun onError(e: Exception) {
                LogUtils.errorWithCause(renderTag(), "BufferedFrameRenderer initialization failed", e)
            }
        })

        frameRenderer?.setListener(FrameForwarder(object : FrameForwarder.FrameCallback {
            override fun onFrame(frame: TextureFrame?) {
                // The queue is drained before the pending action and before the frame is handed to
                // the engine, so queued draw requests see the state prior to this frame.
                while (drawQueue.isNotEmpty()) {
                    drawQueue.poll()?.invoke()
                }
                pendingAction?.invoke()
                pendingAction = null

                // Only cached frames reach the engine: the texture id is wrapped in a WeakTexture,
                // set as u_LiveTex, and followed by U(). Any other frame type is logged and
                // skipped.
                if (frame is TextureFrameCache.CachedTextureFrame) {
                    val frameTexture = WeakTexture(frame.textureId, frame.width, frame.height)
                    engine?.C()?.setParameter2(0, LIVE_PHOTO_TEXTURE, frameTexture)
                    engine?.U()
                } else {
                    LogUtils.warn(renderTag(), "Warning: Received non-cached frame")
                }
            }
        }))

        frameRenderer?.start()
    }

    /**
     * Reapplies the four recorded thread ids under the same labels used where each id is captured.
     * Ids not yet known are still -1 when this runs.
     */
    private fun refreshUxState() {
    	UIFirstUtil.setRenderUXs(frameThreadId)
    	UIFirstUtil.setRenderUX("GLGraffiti", engineThreadId)
    	UIFirstUtil.setRenderUX("Effect:DefaultVideoFrameProcessor:GlThread", effectThreadId)
    	UIFirstUtil.setRenderUX("ExoPlayer:Playback", playbackThreadId)
    }

    private fun setEnginePaused(paused: Boolean) {
        engine?.g0(paused)
    }

    /**
     * Exits early once prepare was requested, so calling it again does nothing until resetVideo. A
     * missing file is logged and leaves the player without a new source, which an error or state
     * check may later handle through rePlay. Every exception is logged and swallowed.
     */
    private fun setVideoDataSource(config: VideoRenderConfig) {
        try {
            if (videoPrepared) {
                logTag(TAG, "setVideoDataSource isVideoPrepare")
                return
            }
            videoInputStream?.close()
            val videoFile = File(config.videoPath)

            if (!videoFile.exists()) {
                LogUtils.error(renderTag(), "setVideoDataSource videoFile not exists")
                return
            }

            videoInputStream = FileInputStream(videoFile)

            mediaPlayer?.apply {
                setVideoScalingMode(1)
                setLooping(config.isLooping)
                setPlaybackRate(config.playbackRate)
                setVolume(if (config.isMuting) 0f else 1f)

                // The whole file is used only when both microOffset and length are 0. Any non-zero
                // value selects the ranged form, with the file descriptor, offset and length.
                if (config.microOffset == 0L && config.length == 0L) {
                    setDataSource(videoInputStream?.fd)
                    logTag(TAG, "setVideoDataSource [fd:${videoInputStream?.fd}]")
                } else {
                    setDataSource(videoInputStream?.fd, config.microOffset, config.length)
                    logTag(TAG, "setVideoDataSource [fd:${videoInputStream?.fd}, microOffset:${config.microOffset}, length:${config.length}]")
                }
            }

            // EIS playback also fixes the output resolution to the video size and attaches decoded
            // effects. The effect GL thread id is reported through a listener, because it is only
            // known once that thread exists.
            if (config.eisInfo != null) {
                mediaPlayer?.setVideoOutputResolution(
                    config.liveRetrieverData.videoWidth,
                    config.liveRetrieverData.videoHeight
                )
                val videoEffects = EffectDecoder(config.eisInfo).apply {
                    setFrameInterpolationEnabled(true)
                    setTidChangedListener { tid ->
                        effectThreadId = tid
                        UIFirstUtil.setRenderUX("Effect:DefaultVideoFrameProcessor:GlThread", effectThreadId)
                    }
                    setEffectKeys(config.effectsKeys ?: emptyList())
                    decode()
                }
                this.videoEffects = videoEffects
                mediaPlayer?.setVideoEffects(videoEffects.getEffects())
            }

            logTag(TAG, "setVideoDataSource:${config.videoPath}, eisInfo:${config.eisInfo != null}, videoEffects:${config.effectsKeys}, videoRenderConfig:$config")
        } catch (e: IOException) {
            LogUtils.error(renderTag(), "setVideoDataSource IOException:${e.message}")
        } catch (e: IllegalArgumentException) {
            LogUtils.error(renderTag(), "setVideoDataSource IllegalArgumentException:${e.message}")
        } catch (e: IllegalStateException) {
            LogUtils.error(renderTag(), "setVideoDataSource IllegalStateException:${e.message}")
        } catch (e: Exception) {
            LogUtils.error(renderTag(), "setVideoDataSource Exception:${e.message}")
        }
    }

    /**
     * In depth-field mode it reuses decoderSurface, or starts the smooth renderer when there is
     * none yet. Otherwise it reuses the engine's existing u_LiveTex surface, or creates it
     * together with a frame listener. The engine slot is looked up again after creation.
     */
    private fun createSurfaceTexture(config: VideoRenderConfig) {
        if (config.depthField) {
            LogUtils.warn(renderTag(), "createSurfaceTexture decoderSurface")
            decoderSurface?.let { surface ->
                mediaPlayer?.setSurface(surface)
            } ?: createSmoothRenderer(context, config)
        } else {
            val slotTexture = engine?.E(0, LIVE_PHOTO_TEXTURE)
            if (slotTexture != null) {
                LogUtils.warn(renderTag(), "createSurfaceTexture haveSurfaceTexture")
                mediaPlayer?.setSurface(slotTexture.surface)
            } else {
                logTag(TAG, "createSurfaceTexture")
                val eng = engine
                // Anything left under the name is released before p(...) creates the slot at video
                // size with clamp wrapping and linear filtering.
                eng?.releaseSurfaceTexture(LIVE_PHOTO_TEXTURE)
                eng?.p(
                    0,
                    config.liveRetrieverData.videoWidth,
                    config.liveRetrieverData.videoHeight,
                    LIVE_PHOTO_TEXTURE,
                    "u_Matrix",
                    TexCreateInfo().apply {
                        wrapMode = WrapMode.CLAMP
                        filterMode = FilterMode.LINEAR
                    },
                    0,
                    true
                )
                // Each new decoded frame drains the queued draw actions, calls S() and runs the
                // one-shot pendingAction. In non-depth mode, this listener is the only place where
                // the queue and pendingAction are consumed.
                eng?.setSurfaceTextureFrameListener(LIVE_PHOTO_TEXTURE, object : SurfaceTextureFrameListener {
                    override fun onFrame() {
                        while (drawQueue.isNotEmpty()) {
                            drawQueue.poll()?.invoke()
                        }
                        engine?.S()
                        pendingAction?.invoke()
                        pendingAction = null
                    }
                })
                mediaPlayer?.setSurface(engine?.E(0, LIVE_PHOTO_TEXTURE)?.surface)
            }
        }
    }

    /**
     * Returns -1 when there is no player, and no case in checkPlaybackState handles that value.
     */
    private fun getPlaybackState(): Int = mediaPlayer?.playbackState ?: -1

    /**
     * The tag carries the config flag so logs from several renderer instances can be told apart;
     * it reads "null" before create.
     */
    private fun renderTag(): String = "${TAG}_${renderConfig?.flag}"

    private fun logTag(tag: String, msg: String) {
        LogUtils.debug("${tag}_${renderConfig?.flag}", msg)
    }

    /**
     * Runs when renderHelper delivers the bitmap; the previous pass-3 cover is freed before the
     * new one is created and bound as u_CoverTex3.
     */
    private fun loadCoverTexture3(coverPath: String?) {
        renderHelper.loadTexture(coverPath) { bitmap: Bitmap ->
            releaseCoverTexture3()
            val coverTextureInfo = engine?.let {
                TexCreateInfo(bitmap).apply {
                    wrapMode = WrapMode.MIRROR
                    filterMode = FilterMode.LINEAR
                }
            }
            coverTexture3 = engine?.r(coverTextureInfo)
            engine?.f0(3, "u_CoverTex3", coverTexture3)
        }
    }

    /**
     * Frees the previous cover before building a new texture from the bitmap. With no engine, the
     * texture info and texture both stay null and null is bound.
     */
    private fun loadCoverTexture(coverPath: String?) {
        renderHelper.loadTexture(coverPath) { bitmap: Bitmap ->
            releaseCoverTexture()
            val coverTextureInfo = engine?.let {
                TexCreateInfo(bitmap).apply {
                    wrapMode = WrapMode.MIRROR
                    filterMode = FilterMode.LINEAR
                }
            }
            coverTexture = engine?.r(coverTextureInfo)
            val cfg = renderConfig
            // Depth-field pipelines take the cover on passes 1 and 2. Others bind it as u_CoverTex
            // on pass 0 with EIS and on pass 1 without.
            if (cfg?.depthField == true) {
                engine?.f0(1, "u_CoverTex1", coverTexture)
                engine?.f0(2, "u_CoverTex2", coverTexture)
            } else {
                val hasWallpaperEis = cfg?.eisInfo != null
                engine?.f0(if (hasWallpaperEis) 0 else 1, "u_CoverTex", coverTexture)
            }
        }
    }

    /**
     * Returns the texture to the engine through W(); if the engine is already gone, the field is
     * cleared anyway.
     */
    private fun releaseCoverTexture3() {
        coverTexture3?.let {
            engine?.W(it)
        }
        coverTexture3 = null
    }

    private fun releaseCoverTexture() {
        coverTexture?.let {
            engine?.W(it)
        }
        coverTexture = null
    }
    // endregion

    // region === 内部对象与常量 ===
    private object SingletonHolder {
        /**
         * Shared by every instance: create uses coverInterpolator with EIS and defaultInterpolator
         * without.
         */
        val coverInterpolator = PathInterpolator(1 / 2f, 0f, 3 / 5f, 1f)
        val defaultInterpolator = PathInterpolator(0.33f, 0f, 0.67f, 1f)
    }

    /**
     * Input surface of the depth-field frame renderer; while it is null, createSurfaceTexture
     * builds the renderer instead of attaching the player.
     */
    private var decoderSurface: Surface? = null

    companion object {
        /**
         * Slot name of the engine surface texture the player decodes into; setupVideoPlayer passes
         * the same literal directly.
         */
        private const val LIVE_PHOTO_TEXTURE = "u_LiveTex"
        private const val TAG = "VideoRender"
    }

    /**
     * Wires the three animators to the engine. Each start handler calls startEngine. Each end
     * handler calls stopEngine only when the other two animators are idle, and passes paused as
     * true unless the player is playing. The engine is therefore stopped only after the last
     * running animation finishes.
     */
    init {
        // Both matrix callbacks forward the parameter to renderHelper unchanged, so animated
        // updates and resets take the same path.
        videoMatrixController = VideoMatrixAnimator(object : VideoMatrixAnimator.Listener {
            override fun onMatrixUpdate(videoMatrixParam: WallpaperMatrixParam2) {
                renderHelper.setOperationMatrix(engine, videoMatrixParam, renderConfig)
            }

            override fun onMatrixReset(videoMatrixParam: WallpaperMatrixParam2) {
                renderHelper.setOperationMatrix(engine, videoMatrixParam, renderConfig)
            }

            override fun onAnimationStart(animation: Animator?) {
                startEngine()
                UIFirstUtil.setRenderUX("GLGraffiti", engineThreadId)
            }

            override fun onAnimationEnd(animation: Animator?) {
                if (coverAnimator?.isPlaying() == false && videoAnimator?.isRunning == false) {
                    logTag(TAG, "videoMatrixAnimEnd coeStop")
                    stopEngine(checkMediaPlaying().not())
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                super.onAnimationCancel(animation)
            }
        })

        // These defaults are overwritten by adjustCoverAnimatorForEis during create: 350 ms for
        // EIS and 550 ms otherwise.
        coverAnimator = ValuePropertyAnimator().apply {
            setDuration(350L)
            setInterpolator(SingletonHolder.coverInterpolator)
            setListener(object : ValuePropertyAnimator.AnimatorListener {
                override fun onAnimationStart() {
                    renderHelper.setLivePhotoMode(engine, renderConfig, false, false)
                    startEngine()
                    UIFirstUtil.setRenderUX("GLGraffiti", engineThreadId)
                }

                override fun onAnimationUpdate(value: Float) {
                    renderHelper.setBlendProgress(engine, renderConfig, value)
                }

                // Stops the engine only when the matrix and expand animators are both idle; a null
                // animator counts as running, so the engine is not stopped.
                override fun onAnimationEnd() {
                    if (videoMatrixController?.isRunning() == false && videoAnimator?.isRunning == false) {
                        logTag(TAG, "livePhotoCoverAnimEnd coeStop")
                        stopEngine(checkMediaPlaying().not())
                    }
                }

                override fun onAnimationCancel() {
                    super.onAnimationCancel()
                }
            })
        }

        videoAnimator = ExpandAnimator().apply {
            addListener(object : ExpandAnimator.Listener {
                override fun onAnimationStart(isExpand: Boolean) {
                    startEngine()
                    UIFirstUtil.setRenderUX("GLGraffiti", engineThreadId)
                }

                override fun onProgressChanged(progress: Float, isExpanded: Boolean) {
                    renderHelper.setMaskProgress(engine, progress, renderConfig)
                }

                // A collapse stops playback through stop(false), which does nothing when not
                // started, and then calls setExpanded(true) on the same animator.
                override fun onExpandChanged(isExpand: Boolean) {
                    if (coverAnimator?.isPlaying() == false && videoMatrixController?.isRunning() == false) {
                        stopEngine(checkMediaPlaying().not())
                    }
                    if (isExpand.not()) {
                        this@VideoRenderer2.stop(false)
                        setExpanded(true)
                    }
                }
            })
        }
    }

    // endregion

    // region === 生命周期与释放 ===
    override fun release() {
        // Pending animator updates posted by the engine's frame updater are removed, so none of
        // them runs against a released engine.
        drawQueue.clear()
        mainHandler.removeCallbacksAndMessages(null)

        // The ids are copied before resetVideo sets them to -1, so they can still be passed to
        // UIFirstUtil at the end.
        val releasedEffectTid = effectThreadId
        val releasedPlaybackTid = playbackThreadId
        resetVideo()
        releaseCoverTexture()
        releaseCoverTexture3()

        videoTexture?.release()
        videoTexture = null

        surfaceTextures.forEach { (_, texture) ->
            texture.release()
        }
        surfaceTextures.clear()
        depthTexture?.release()
        depthTexture = null
        // The player is released after the textures it fed. The decoder surface reference is
        // dropped together with the frame renderer, so a later create builds a new renderer.
        mediaPlayer?.release()
        mediaPlayer = null
        frameRenderer?.release()
        frameRenderer = null
        decoderSurface = null

        // The engine's surface texture is released before K() and before the field is cleared;
        // after this, every engine?. call in the class is a no-op until create runs again.
        engine?.releaseSurfaceTexture(LIVE_PHOTO_TEXTURE)
        engine?.K()
        engine = null

        // engineThreadId is not reset here, so the old id stays in the field until the next engine
        // reports its render thread.
        UIFirstUtil.removeKeyThreads(engineThreadId, releasedEffectTid, releasedPlaybackTid)
        UIFirstUtil.unSetRenderUXs(engineThreadId, releasedEffectTid, releasedPlaybackTid)
        logTag(TAG, "render release")
    }
    // endregion

    // region === 设置与素材 ===
    private fun adjustCoverAnimatorForEis(config: VideoRenderConfig) {
        // Records EIS presence and selects cover timing: 350 ms with coverInterpolator for EIS,
        // 550 ms with defaultInterpolator otherwise.
        hasEisInfo = config.eisInfo != null
        if (hasEisInfo) {
            coverAnimator?.setDuration(350L)
            coverAnimator?.setInterpolator(SingletonHolder.coverInterpolator)
        } else {
            coverAnimator?.setDuration(550L)
            coverAnimator?.setInterpolator(SingletonHolder.defaultInterpolator)
        }
    }

    /**
     * The screen size is computed from the fold and small-screen flags and then adjusted by
     * ScreenUtil.adjustScreenPoint. It seeds the scale and matrix before any surface arrives;
     * setSurface later repeats this with the real size.
     */
    private fun updateVideoScaleAndMatrix(context: Context, config: VideoRenderConfig) {
        val size = ScreenUtil.getScreenSize(
            context,
            ScreenUtil.isCouiFoldedTablet(context),
            config.isSmallScreen
        )
        val realSize = ScreenUtil.adjustScreenPoint(context, size)
        renderHelper.setVideoScale(engine, realSize.x, realSize.y, config.liveRetrieverData, renderConfig)
        renderHelper.initLivePhotoMatrix(context, engine, realSize.x, realSize.y, videoMatrixController, config)
        renderHelper.setUnlockDesktopShow(engine, config.enableMatrixAnim, renderConfig)
    }

    private fun prepareCoverIfNeeded(config: VideoRenderConfig) {
        // Chooses the live-photo mode flags by whether a cover path is set. The cover is loaded
        // either way, and depth-field configs also load the second cover into pass 3.
        if (config.coverPath.isNullOrEmpty()) {
            renderHelper.setLivePhotoMode(engine, renderConfig, true, false)
        } else {
            renderHelper.setLivePhotoMode(engine, renderConfig, false, true)
        }
        loadCoverTexture(config.coverPath)
        if (config.depthField) {
            loadCoverTexture3(config.depthFieldCoverPath)
        }
    }

    /**
     * Always runs on the main thread, either at once or by a post, so frameThreadId ends up as the
     * main thread's id. When called from another thread, the id is set later than the return.
     */
    private fun recordFrameThreadId() {
        val runnable = {
            frameThreadId = Process.myTid()
            UIFirstUtil.setRenderUXs(frameThreadId)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.invoke()
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * A missing player counts as not playing, so the animator end handlers then stop the engine
     * with paused true.
     */
    private fun checkMediaPlaying(): Boolean = mediaPlayer?.isPlaying ?: false
    // endregion
}
