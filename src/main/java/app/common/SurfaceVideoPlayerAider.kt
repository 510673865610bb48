/*
 * Wraps one TBL IMediaPlayer that draws to a Surface, with a small state machine in currentState
 * that decides whether seeks, starts, looping and prepare are allowed. setDataSourcePath only
 * queues a load task. attachSurface later resets the player, runs that queue, sets the surface,
 * moves the state to INITIALIZED, registers the player callbacks and calls prepareAsync. When the
 * prepared callback arrives it starts playback if start or resume asked for that earlier. A player
 * error either rebuilds the player through replay, which reruns the saved load task, or releases
 * it. Rejected calls are reported through reportError.
 */
package app.common

import android.content.Context
import android.util.Log
import android.view.Surface
import com.oplus.tblplayer.IMediaPlayer
import com.oplus.tblplayer.TBLPlayerManager
import com.oplus.tblplayer.config.GlobalsConfig
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.EnumSet

open class SurfaceVideoPlayerAider {
    /**
     * Lifecycle stage kept in currentState; each player operation below accepts only a subset of
     * these values and reports an error otherwise.
     */
    enum class PlayerState {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACK_COMPLETE,
        PAUSED
    }

    /**
     * Run by loadSdCardResource right after a successful setDataSource; replay installs one that
     * re-initialises and re-prepares the player.
     */
    interface ReplayTask {
        fun call()
    }

    /**
     * Receives the same message text that reportError logs.
     */
    fun interface OnPlayerErrorListener {
        fun onError(errorMsg: String?)
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer?)
    }

    /**
     * Forwards the player's size-change callback with width and height only; its last two values
     * are dropped.
     */
    fun interface OnVideoSizeChangeListener {
        fun onVideoSizeChange(mp: IMediaPlayer?, w: Int, h: Int)
    }

    /**
     * The Boolean returned here becomes the result of the player's info callback; with no listener
     * set, that result is false.
     */
    fun interface OnPlayerInfoListener {
        fun onInfo(mp: IMediaPlayer?, what: Int, info: Array<out Any?>?): Boolean
    }

    companion object

    private val type: String
    /**
     * Set by the player's error callback from isReplayableError and read only through
     * shouldReplayOnError().
     */
    private var shouldReplayOnError = false
    /**
     * Starts as IDLE in the constructor; resetPlayer puts it back to IDLE, and initPlayer,
     * prepareAsyncPlayer, startPlayer, pause and the player callbacks move it on.
     */
    private var currentState: PlayerState? = null
    /**
     * True once the prepared callback has run; onDestroy clears it. start and resume use it to
     * choose between starting now and deferring the start.
     */
    private var isPrepared = false
    /**
     * Request to start as soon as the prepared callback arrives; start and resume set it before
     * preparation, while replay and onDestroy clear it.
     */
    private var startAfterPrepared = false
    /**
     * Holds the pending data-source load tasks; onDestroy sets it to null and setDataSourcePath
     * creates it again.
     */
    private var pendingThreadAider: RunnableQueue?
    private var pendingTask: SoftReference<Runnable>? = null
    /**
     * Last path passed to setDataSourcePath; used only in log and crash-report messages.
     */
    private var resPath: String? = null
    /**
     * Set to null after onDestroy, release, an error that is not replayed, or a replay whose saved
     * task is gone.
     */
    private var player: IMediaPlayer?
    private var isPaused = false

    /**
     * Becomes true only at the end of attachSurface's full setup; onDestroy clears it.
     */
    private var surfaceAttached = false
    /**
     * Written by loadSdCardResource. attachSurface and replay clear it before loading, so an
     * earlier success cannot pass their checks.
     */
    private var dataSourceSet = false

    private var completionListener: OnCompletionListener? = null
    private var errorListener: OnPlayerErrorListener? = null
    private var infoListener: OnPlayerInfoListener? = null
    private var sizeChangeListener: OnVideoSizeChangeListener? = null

    /**
     * 是否自动静音，如果设置为true，二次唤醒页面播放时也会自动静音
     */
    private var muted = false

    /**
     * Installed by replay and cleared by resetPlayer and onDestroy, so the first load run by
     * attachSurface goes ahead without it.
     */
    private var replayTask: ReplayTask? = null

    /**
     * The player's debug globals are set up only when debug logging is on and a context is given.
     * muted starts as true, so initPlayer and startPlayer apply muting.
     */
    constructor(context: Context?, type: String) {
        this.type = type
        pendingThreadAider = RunnableQueue()
        muted = true
        if (LogUtils.isDebugEnabled() && context != null) {
            TBLPlayerManager.initGlobals(context,
                GlobalsConfig.Builder(context).setDebug(true).build())
        }
        player = TBLPlayerManager.createPlayer(context, 0, 1)
        currentState = PlayerState.IDLE
        LogUtils.debug(
            "SurfaceTBLVideoPlayerAider",
            "SurfaceVideoPlayerAider. mPlayer=" + (player?.hashCode() ?: 0)
        )
    }

    fun seekTo(pos: Long) {
        player ?: return
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "seekTo. mCurrentState=$currentState")
        // Seeking is allowed only in PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETE. In any other
        // state the call is reported and the player is not touched.
        val state = EnumSet.of(PlayerState.PREPARED,
            PlayerState.STARTED,
            PlayerState.PAUSED,
            PlayerState.PLAYBACK_COMPLETE)
        if (!state.contains(currentState)) {
            reportError("seekTo mCurrentState=$currentState")
            return
        }

        player?.let {
            it.seekTo(pos)
        } ?: LogUtils.error("SurfaceTBLVideoPlayerAider", "seekTo player is null!!")
    }

    /**
     * Same state rule as seekTo. After seeking to start, the value of end decides what happens to
     * the end bound: -1 clears it, a value above 0 and below the duration sets it, and any other
     * value leaves it as it was.
     */
    fun seekToWithEnd(start: Long, end: Long) {
        player ?: return

        LogUtils.debug(
            "SurfaceTBLVideoPlayerAider",
            "seekTo $start until $end end. mCurrentState=$currentState"
        )
        val state = EnumSet.of(
            PlayerState.PREPARED,
            PlayerState.STARTED,
            PlayerState.PAUSED,
            PlayerState.PLAYBACK_COMPLETE
        )
        if (!state.contains(currentState)) {
            reportError("seekTo mCurrentState=$currentState")
            return
        }

        player?.let {
            it.seekTo(start)
        } ?: LogUtils.error("SurfaceTBLVideoPlayerAider", "seekTo player is null!!")

        // Example with a duration of 10000: end 4000 calls setEndPosition(4000); end 0 or 12000
        // changes nothing; end -1 calls setEndPositionUs. Without a player the duration falls back
        // to Long.MIN_VALUE, so every end other than -1 is a no-op.
        when {
            // 清除 end position
            end == -1L -> {
                player?.setEndPositionUs(Long.MIN_VALUE + 1)
                    ?: LogUtils.error("SurfaceTBLVideoPlayerAider", "setEndPosition player is null!!")
            }

            // end <= 0 或者 end >= 真实视频时长，都不进行 setEndPosition
            end <= 0 || end >= (player?.duration ?: Long.MIN_VALUE) -> {
                // NO OP
            }

            else -> {
                player?.setEndPosition(end)
                    ?: LogUtils.error("SurfaceTBLVideoPlayerAider", "setEndPosition player is null!!")
            }
        }
    }

    fun setCompletionListener(completionListener: OnCompletionListener) {
        this.completionListener = completionListener
    }

    fun setErrorListener(errorListener: OnPlayerErrorListener?) {
        this.errorListener = errorListener
    }

    fun setInfoListener(infoListener: OnPlayerInfoListener?) {
        this.infoListener = infoListener
    }

    /**
     * initPlayer also goes through this method; it is refused while the state is IDLE or ERROR.
     */
    fun setLooping(isLooping: Boolean) {
        setPlayerLooping(isLooping)
    }

    /**
     * Does not touch the player. It queues a load task for attachSurface to run, and keeps a soft
     * reference to the same task so replay can reload the path later. The garbage collector may
     * clear that reference, and replay then releases the player instead.
     */
    fun setDataSourcePath(path: String) {
        resPath = path
        val task = Runnable { loadSdCardResource(path) }
        pendingTask = SoftReference(task)
        // The queue is recreated here because onDestroy nulls it.
        pendingThreadAider ?: run {
            LogUtils.debug("SurfaceTBLVideoPlayerAider",
                "setResFromSDCard: Need to init " + "PendingThreadAider because it is null.")
            pendingThreadAider = RunnableQueue()
        }
        pendingThreadAider?.enqueue(task)
    }

    fun setVideoSizeListener(videoSizeChangedListener: OnVideoSizeChangeListener?) {
        this.sizeChangeListener = videoSizeChangedListener
    }

    /**
     * When already prepared, playback always restarts from position 0. Otherwise the start is left
     * to the prepared callback.
     */
    fun start() {
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "start. mIsPrepared=" + isPrepared
                + " mIsStartAfterPrepared=" + startAfterPrepared)
        if (isPrepared) {
            seekTo(0)
            startPlayer()
        } else {
            startAfterPrepared = true
        }
    }

    /**
     * Returns -1 when there is no player or the state has not reached PREPARED yet; otherwise it
     * returns the player's duration.
     */
    fun getDuration(): Long {
        // PlayerState.IDLE, PlayerState.ERROR, PlayerState.INITIALIZED, PlayerState.PREPARING
        val state = EnumSet.of(
            PlayerState.IDLE, PlayerState.ERROR, PlayerState.INITIALIZED, PlayerState.PREPARING
        )

        player ?: return -1L

        if (state.contains(currentState)) {
            LogUtils.error("SurfaceTBLVideoPlayerAider",
                "getDuration. wrong state=$currentState")
            return -1L
        }

        return player?.duration ?: 0L
    }

    fun shouldReplayOnError(): Boolean {
        return shouldReplayOnError
    }

    fun isSurfaceAttached(): Boolean {
        return surfaceAttached
    }

    /**
     * A null surface, a missing or empty queue, or a queued load that did not set dataSourceSet
     * ends in a logged error at the bottom, not in reportError. An invalid surface or a null
     * player returns silently.
     */
    fun attachSurface(surface: Surface?, shouldReleaseSurface: Boolean, listener: IMediaPlayer.OnPreparedListener?) {
        val error = when {
            surface == null -> "onCreate. surface is null."

            pendingThreadAider.let { it == null || it.isEmpty() } -> "onCreate surface fail: " + "mDateSourceSets[" + pendingThreadAider + "] is empty."

            else -> {
                // The player is reset to IDLE and the replay limit is cleared before the queue
                // runs, so the IDLE check further down passes for a fresh attach.
                pendingThreadAider?.let {
                    resetPlayer()
                    VideoReplayController.resetReplayLimit()
                    // Cleared before runAll so the check below reflects only the loads run in this
                    // call.
                    dataSourceSet = false
                    it.runAll()
                }

                when {
                    !dataSourceSet -> {
                        "onCreate surface fail: mIsResDataSetOK is false."
                    }

                    else -> {
                        LogUtils.debug("SurfaceTBLVideoPlayerAider",
                            "onCreate surface.isValid()=${surface.isValid}")
                        when {
                            !surface.isValid -> return
                            player == null -> return
                            else -> {
                                player?.setSurface(surface)

                                // The caller's Surface object is released right after being handed
                                // to the player when shouldReleaseSurface is true.
                                if (shouldReleaseSurface) {
                                    surface.release()
                                }

                                LogUtils.debug("SurfaceTBLVideoPlayerAider",
                                    "onCreate before mDateSourceSets")
                                when {
                                    currentState != PlayerState.IDLE -> "onCreate mCurrentState != State.IDLE"
                                    else -> {
                                        // initPlayer must come first, because prepareAsyncPlayer
                                        // only accepts INITIALIZED or STOPPED.
                                        initPlayer()
                                        // Registered before prepareAsyncPlayer so it is already in
                                        // place when preparation finishes. A pause since the last
                                        // resume stops the automatic start; isPrepared still
                                        // becomes true, so a later resume starts directly.
                                        player?.setOnPreparedListener {
                                            LogUtils.debug(
                                                "SurfaceTBLVideoPlayerAider",
                                                "onPrepared."
                                            )
                                            isPrepared = true
                                            currentState = PlayerState.PREPARED
                                            listener?.onPrepared(it)
                                            if (startAfterPrepared && !isPaused) {
                                                startPlayer()
                                            }
                                        }
                                        prepareAsyncPlayer()

                                        player?.setOnCompletionListener {
                                            LogUtils.debug(
                                                "SurfaceTBLVideoPlayerAider",
                                                "onCompletion."
                                            )
                                            currentState = PlayerState.PLAYBACK_COMPLETE
                                            completionListener?.onCompletion(it)
                                        }

                                        // If VideoReplayController allows it, the player is
                                        // rebuilt through replay; otherwise it is reset, released
                                        // and dropped. The error is reported in both cases, using
                                        // the state captured before handling, because resetPlayer
                                        // moves the state to IDLE.
                                        player?.setOnErrorListener { mp, errorType, errorCode, extra ->
                                            LogUtils.error(
                                                "SurfaceTBLVideoPlayerAider",
                                                "onError. errorType=" + errorType + " errorCode = " + errorCode + " extra=" + extra + " mCurrentState=" + currentState
                                            )
                                            val preErrorState = currentState
                                            shouldReplayOnError = isReplayableError(
                                                errorType,
                                                errorCode
                                            )
                                            if (isReplayEnabled()) {
                                                LogUtils.error(
                                                    "SurfaceTBLVideoPlayerAider",
                                                    "do replay, mShouldReplayOnError $shouldReplayOnError"
                                                )
                                                replay()
                                            } else {
                                                resetPlayer()
                                                player?.release()
                                                player = null
                                            }

                                            reportError("onError. errorType=" + errorType + " errorCode = " + errorCode + " extra=" + extra + " preState=" + preErrorState)
                                            return@setOnErrorListener false
                                        }

                                        player?.setOnInfoListener { mp, what, info ->
                                            infoListener?.onInfo(mp, what, info) ?: false
                                        }
                                        player?.setOnVideoSizeChangedListener { mp, w, h, _, _ ->
                                            sizeChangeListener?.onVideoSizeChange(mp, w, h)
                                        }
                                        // Set only here, after every callback has been registered.
                                        surfaceAttached = true
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        LogUtils.error("SurfaceTBLVideoPlayerAider", error)
    }

    /**
     * Clears and drops the queue, so a new setDataSourcePath is needed before the next
     * attachSurface. The error listener and replay task are dropped and the replay limit is reset
     * on both paths. With a player, it also clears the prepared and start flags, detaches the
     * surface and releases the player. The completion, info and size listeners are kept.
     */
    fun onDestroy() {
        LogUtils.debug("SurfaceTBLVideoPlayerAider",
            "onDestroy. mCurrentState=" + currentState)
        pendingThreadAider?.let {
            it.clear()
            pendingThreadAider = null
        }

        player ?: run {
            player = null
            errorListener = null
            replayTask = null
            VideoReplayController.resetReplayLimit()
            return
        }

        surfaceAttached = false
        isPrepared = false
        startAfterPrepared = false

        LogUtils.debug("SurfaceTBLVideoPlayerAider",
            "release player, start clear surface")
        player?.apply {
            clearVideoSurface()
            release()
        }

        player = null
        errorListener = null
        replayTask = null
        VideoReplayController.resetReplayLimit()
    }

    /**
     * isPaused is set even when there is no player or nothing is playing, so a later prepared
     * callback will not auto-start until resume clears it. The state becomes PAUSED only if the
     * player was actually playing.
     */
    fun pause() {
        isPaused = true
        player ?: return
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "pause. mCurrentState=" + currentState)
        if (isPlayingNow()) {
            player?.let {
                it.pause()
            } ?: LogUtils.error("SurfaceTBLVideoPlayerAider", "pause,player is null!!")
            currentState = PlayerState.PAUSED
        }
    }

    /**
     * Always reapplies muting, then returns if already playing. If prepared, it starts at once
     * without rewinding, unlike start; otherwise it leaves the start to the prepared callback.
     */
    fun resume() {
        isPaused = false
        LogUtils.debug("SurfaceTBLVideoPlayerAider",
            "onResume. isPlaying()=${isPlayingNow()} mIsPrepared=$isPrepared")
        setMute(true)
        if (isPlayingNow()) return
        if (isPrepared) {
            startPlayer()
        } else {
            startAfterPrepared = true
        }
    }

    /**
     * Returns the player to IDLE and drops any replay task. attachSurface and replay rely on this
     * so that initPlayer and prepare become valid again.
     */
    private fun resetPlayer() {
        player ?: run {
            return
        }
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "resetPlayer. mCurrentState=$currentState")
        player?.let {
            it.reset()
            currentState = PlayerState.IDLE
            replayTask = null
        }
    }

    /**
     * Only muting touches the player; passing false just records the flag. Muting is skipped when
     * the player reports it is not playable. A failure is logged and sent to crash statistics
     * instead of being thrown.
     */
    private fun setMute(mute: Boolean) {
        muted = mute
        when {
            !mute -> return
            player == null -> return
            player?.isPlayable() == false -> return
            else -> {
                LogUtils.debug("SurfaceTBLVideoPlayerAider", "mTBLPlayer.setVolume(0f)")
                try {
                    player?.apply {
                        this.setVolume(0f)
                        // 2: audio track type
                        this.applyTrackSelection(2, true, null)
                    }
                } catch (e: Exception) {
                    LogUtils.error("SurfaceTBLVideoPlayerAider", "setMute. Exception: " + e.message)
                    StatisticsUtils.reportCrashWithMessage(
                        "SurfaceTBLVideoPlayerAider setMute failed, path: $resPath", e
                    )
                }
            }
        }
    }

    /**
     * 设置播放器是否循环播放。
     *
     * @param isLooping true表示循环播放，false表示非循环播放。
     */
    private fun setPlayerLooping(isLooping: Boolean) {
        player ?: return

        // initPlayer sets INITIALIZED before calling setLooping because of this check.
        val state: EnumSet<PlayerState> = EnumSet.of(PlayerState.ERROR, PlayerState.IDLE)
        if (state.contains(currentState)) {
            reportError("setPlayerLooping. mCurrentState=$currentState")
            return
        }

        player?.setLooping(isLooping)
    }

    /**
     * On success it marks the data source as set and runs any replay task, which continues
     * straight into initPlayer and prepare. Each of the four caught exception types clears
     * dataSourceSet and is reported with its message.
     */
    private fun loadSdCardResource(resPath: String) {
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "setResFromSDCard")

        var msg: String? = null
        try {
            player?.setDataSource(resPath)
            dataSourceSet = true
            replayTask?.call()
            return
        } catch (e: IllegalArgumentException) {
            dataSourceSet = false
            msg = e.message
        } catch (e: SecurityException) {
            dataSourceSet = false
            msg = e.message
        } catch (e: IllegalStateException) {
            dataSourceSet = false
            msg = e.message
        } catch (e: IOException) {
            dataSourceSet = false
            msg = e.message
        }
        reportError("setResFromSDCard failed.$msg")
    }

    /**
     * True only for error type 1 with one of the two listed error codes. The result is stored in
     * shouldReplayOnError and does not decide whether replay runs.
     */
    private fun isReplayableError(errorType: Int, errorCode: Int) =
        errorType == 1
            && (errorCode == 301000
                || errorCode == 300000)

    /**
     * Valid from PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETE. The state becomes STARTED before
     * the player's start call, and muting is reapplied after each start. Any other state is
     * reported.
     */
    private fun startPlayer() {
        player ?: run {
            return
        }
        Log.d(
            LogUtils.getLogTag() + "_SurfaceTBLVideoPlayerAider",
            "startPlayer. mCurrentState=$currentState, res = $resPath"
        )
        val state = EnumSet.of(
            PlayerState.PREPARED,
            PlayerState.STARTED,
            PlayerState.PAUSED,
            PlayerState.PLAYBACK_COMPLETE
        )
        if (state.contains(currentState)) {
            currentState = PlayerState.STARTED
            player?.start() ?: LogUtils.error("SurfaceTBLVideoPlayerAider",
                "start , player is null")
            setMute(muted)
        } else {
            reportError("startPlayer mCurrentState=$currentState")
        }
    }

    private fun reportError(errorMsg: String) {
        LogUtils.error("SurfaceTBLVideoPlayerAider", errorMsg)
        // Errors are always logged. They reach the listener only until onDestroy clears it.
        errorListener?.onError(errorMsg)
            ?: LogUtils.error("SurfaceTBLVideoPlayerAider", "ErrorListener is null")
    }

    /**
     * Replay runs exactly when VideoReplayController.shouldLimitReplay() returns true;
     * attachSurface and onDestroy reset that controller's limit.
     */
    private fun isReplayEnabled(): Boolean {
        return VideoReplayController.shouldLimitReplay()
    }

    /**
     * False without a player. In ERROR it reports an error and returns false without asking the
     * player.
     */
    private fun isPlayingNow(): Boolean {
        player ?: run {
            return false
        }
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "isPlaying. mCurrentState=$currentState")
        when (currentState) {
            PlayerState.ERROR -> {
                reportError("isPlaying mCurrentState=$currentState")
                return false
            }

            else -> return player?.isPlaying ?: false
        }
    }

    /**
     * Needs a loaded data source and the state INITIALIZED or STOPPED; otherwise it reports and
     * keeps the state. The two caught exception types go to the log and crash statistics, not to
     * reportError. The state moves to PREPARING after the try block even when one of them was
     * thrown.
     */
    private fun prepareAsyncPlayer() {
        player?.let {
            LogUtils.debug("SurfaceTBLVideoPlayerAider",
                "prepareAsyncPlayer. mCurrentState=" + currentState
                        + " mPlayer=" + it + " mIsResDataSetOK="
                        + dataSourceSet)
            if (!dataSourceSet) {
                reportError("prepareAsyncPlayer. mCurrentState=" + currentState
                        + " mIsResDataSetOK=" + dataSourceSet)
                return
            }
            val state = EnumSet.of(PlayerState.INITIALIZED, PlayerState.STOPPED)
            if (!state.contains(currentState)) {
                reportError("prepareAsyncPlayer. mCurrentState=$currentState")
                return
            }

            try {
                player?.prepareAsync() ?: LogUtils.error("SurfaceTBLVideoPlayerAider",
                    "prepare , player is null!!")
            } catch (e: IllegalArgumentException) {
                LogUtils.errorWithCause("SurfaceTBLVideoPlayerAider",
                    "prepareAsyncPlayer. failed.", e)
                StatisticsUtils.reportCrashWithMessage(
                    "SurfaceTBLVideoPlayerAider prepareAsyncPlayer failed, path: $resPath",
                    e)
            } catch (e: IllegalStateException) {
                LogUtils.errorWithCause("SurfaceTBLVideoPlayerAider",
                    "prepareAsyncPlayer. failed.", e)
                StatisticsUtils.reportCrashWithMessage(
                    "SurfaceTBLVideoPlayerAider prepareAsyncPlayer failed, path: $resPath",
                    e)
            }
            currentState = PlayerState.PREPARING
        }
    }

    /**
     * The state is set to INITIALIZED first because setLooping rejects IDLE. Looping is always
     * switched on, and the current mute flag is reapplied.
     */
    private fun initPlayer() {
        currentState = PlayerState.INITIALIZED
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "onCreate after mDateSourceSets")
        player?.let {
            it.setVideoScalingMode(2)
        }
        setLooping(true)
        setMute(muted)
    }

    /**
     * Resets the player, then reruns the saved load task with a replay task attached, so a
     * successful setDataSource leads into initPlayer and prepareAsyncPlayer. startAfterPrepared is
     * cleared, so the prepared callback does not start the replayed playback on its own.
     */
    private fun replay() {
        LogUtils.debug("SurfaceTBLVideoPlayerAider", "rePlay, CurrentState = $currentState")
        fun runOnCreate(s: SurfaceVideoPlayerAider) = s.initPlayer()
        fun runPrepareAsync(s: SurfaceVideoPlayerAider) = s.prepareAsyncPlayer()
        resetPlayer()

        val task = pendingTask?.get()
        task?.let {
            dataSourceSet = false
            startAfterPrepared = false
            replayTask = object : ReplayTask {
                override fun call() {
                    runOnCreate(this@SurfaceVideoPlayerAider)
                    runPrepareAsync(this@SurfaceVideoPlayerAider)
                }
            }
            // Nothing is reloaded once onDestroy has set the queue to null.
            pendingThreadAider?.apply {
                enqueue(it)
                runAll()
            }
        }

        task ?: run {
            LogUtils.debug("SurfaceTBLVideoPlayerAider", "task is null")
            player?.release()
            player = null
        }
    }

    /**
     * Unlike onDestroy, release keeps the queue, the listeners and the replay limit.
     */
    fun release() {
        LogUtils.error("SurfaceTBLVideoPlayerAider", "release mTBLPlayer")
        player?.let {
            if (it.isPlaying) {
                it.pause()
            }
            it.stop()
            it.release()
        }
        player = null
    }
}
