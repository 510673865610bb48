/*
 * Plays a video file onto a Surface through a MediaPlayer, muted and looping by default, and
 * tracks the player's lifecycle in playerState so that each call reaches the player only in states
 * that allow it. setDataSourcePath queues the file load on a RunnableQueue. onSurfaceCreated
 * resets the player, drains that queue, attaches the surface and installs listeners, and
 * onSurfaceAvailable then starts asynchronous preparation. start() either plays at once from
 * position 0 or leaves a flag that handlePrepared acts on when preparation ends. On a player error
 * the load is queued and prepared again when canRetry allows it, otherwise the player is dropped.
 */
package app.common

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.view.Surface
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.EnumSet

class SurfaceVideoPlayer {

    fun interface CompletionListener {
        fun onCompletion()
    }

    // Player state enumeration
    enum class PlayerState {
        /**
         * Mirrors MediaPlayer's state machine; the state sets checked before looping, start, seek
         * and prepare all come from this value, so assigning it wrongly makes those calls refuse
         * or reach the player in a state it rejects.
         */
        IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PLAYBACK_COMPLETE, PAUSED
    }

    /**
     * Runs in setFromSDCard right after the data source is set; only rePlay assigns it, and
     * resetPlayer and release clear it.
     */
    private var prepareCallback: PrepareCallback? = null
    fun interface PrepareCallback {
        fun call()
    }

    /**
     * isPrepared turns true only in handlePrepared and lets start() play at once;
     * startAfterPrepared remembers a start() that arrived before preparation finished.
     */
    private var isPrepared = false
    private var startAfterPrepared = false
    private var surfaceReady = false
    private var isPaused = false  // To trace the pause state of the video
    /**
     * True only after setDataSource succeeded in setFromSDCard; prepareAsyncPlayer refuses to run
     * without it, and each reset clears it because a reset player no longer has a source.
     */
    private var isResDataSetOk = false

    // Task executor for handling commands queue
    private var taskExecutor: RunnableQueue? = RunnableQueue()

    // Is player mute
    private var isMuted = true

    // MediaPlayer instance
    private var mediaPlayer: MediaPlayer? = null

    // Current player state
    private var playerState = PlayerState.IDLE

    // Completion listener for player
    private var completionListener: CompletionListener? = null

    /**
     * Kept only to name the file in crash reports.
     */
    private var filePath: String? = null

    // A soft reference to the pending task, allowing it to be garbage collected if necessary
    private var pendingTask: SoftReference<Runnable>? = null

    init {
        mediaPlayer = MediaPlayer()
        LogUtils.debug(TAG, "SurfaceVideoPlayerAider. mPlayer=${mediaPlayer.hashCode()}")
    }

    /**
     * While the state is IDLE or ERROR the call is only logged and dropped; initPlayerState turns
     * looping on once the state is INITIALIZED.
     */
    fun setLooping(looping: Boolean) {
        setPlayerLooping(looping)
    }

    fun setCompletionListener(listener: CompletionListener?) {
        completionListener = listener
    }

    // Method to set the data source path for the video
    fun setDataSourcePath(filePath: String) {
        this.filePath = filePath
        // The load is deferred. It runs when onSurfaceCreated, onSurfaceAvailable or rePlay drains
        // the queue, and onSurfaceCreated and rePlay reset the player first so that setDataSource
        // meets an idle player.
        val task = Runnable { setFromSDCard(this, filePath) }
        // Held softly so that rePlay can queue the same load again; if the runnable has been
        // collected, rePlay releases the player instead.
        pendingTask = SoftReference(task)
        taskExecutor?.enqueue(task)
    }

    // Setter to configure whether audio should be muted or not
    private fun setMute(mute: Boolean) {
        isMuted = mute
        // Only muting reaches the player. With false just the flag changes and the current volume
        // stays, while startPlayer and initPlayerState reapply the flag.
        mediaPlayer?.let { player ->
            if (mute) {
                LogUtils.debug(TAG, "mPlayer.setVolume(0f)")
                // A setVolume failure in a state the player rejects is logged and reported, not
                // rethrown.
                try {
                    player.setVolume(0f, 0f)
                } catch (e: IllegalStateException) {
                    LogUtils.error(TAG, "setMute. Exception: ${e.message}")
                    StatisticsUtils.reportCrashWithMessage(
                        "SurfaceMediaPlayerAider setMute failed, path: $filePath",
                        e
                    )
                }
            }
        }
    }

    // Helper method to control player looping settings with state check
    private fun setPlayerLooping(looping: Boolean) {
        mediaPlayer?.let {
            if (EnumSet.of(PlayerState.ERROR, PlayerState.IDLE).contains(playerState)) {
                reportError("setPlayerLooping. mCurrentState=$playerState")
                return
            } else {
                it.isLooping = looping
            }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        mediaPlayer?.let {
            // Reads the current params and writes them back with only the speed changed, so other
            // settings survive; nothing is caught and there is no state check, so any exception
            // from the player reaches the caller.
            val playbackParams: PlaybackParams = it.playbackParams
            playbackParams.speed = speed
            it.playbackParams = playbackParams
        }
    }

    companion object {
        private const val TAG: String = "SurfaceMediaPlayerAider"

        /**
         * Opens the file, hands its descriptor to the player and marks the source as set, then
         * runs prepareCallback so that a replay goes on to prepare. Each caught failure clears
         * isResDataSetOk, so the callers' checks after draining the queue stop there.
         */
        private fun setFromSDCard(instance: SurfaceVideoPlayer, filePath: String) {
            LogUtils.debug(TAG, "setResFromSDCard: player = ${instance.mediaPlayer}")
            var fis: FileInputStream? = null
            try {
                val file = File(filePath)
                fis = FileInputStream(file)
                instance.mediaPlayer?.setDataSource(fis.fd)
                instance.isResDataSetOk = true
                instance.prepareCallback?.call()
            } catch (e: IllegalArgumentException) {
                instance.isResDataSetOk = false
                instance.reportError("setResFromSDCard failed." + e.message)
                fis?.close()
                return
            } catch (e: SecurityException) {
                instance.isResDataSetOk = false
                instance.reportError("setResFromSDCard failed." + e.message)
                fis?.close()
                return
            } catch (e: IllegalStateException) {
                instance.isResDataSetOk = false
                instance.reportError("setResFromSDCard failed." + e.message)
                fis?.close()
                return
            } catch (e: IOException) {
                instance.isResDataSetOk = false
                instance.reportError("setResFromSDCard failed." + e.message)
                fis?.close()
                return
            }
            // The stream is closed once setDataSource has returned, both on success and after each
            // caught failure.
            fis?.close()
        }

        /**
         * Runs when asynchronous preparation ends. A start() that came earlier plays now unless
         * isPaused is set. The flag is then cleared so that a later preparation, such as one in a
         * replay, does not start playback by itself.
         */
        private fun handlePrepared(instance: SurfaceVideoPlayer, mp: MediaPlayer) {
            LogUtils.debug(TAG, "onPrepared. pause ? ${instance.isPaused}")
            instance.isPrepared = true
            instance.playerState = PlayerState.PREPARED
            if (instance.startAfterPrepared && !instance.isPaused) {
                instance.startPlayer()
                instance.startAfterPrepared = false
            }
        }

        /**
         * PLAYBACK_COMPLETE is among the states that startPlayer and seekTo accept, so a plain
         * start() plays the video again.
         */
        private fun handleCompletion(instance: SurfaceVideoPlayer, mp: MediaPlayer) {
            LogUtils.debug(TAG, "onCompletion.")
            instance.playerState = PlayerState.PLAYBACK_COMPLETE
            if (instance.completionListener != null) {
                instance.completionListener?.onCompletion()
            }
        }

        /**
         * Retries a fresh load and prepare when canRetry allows it, otherwise resets, releases and
         * nulls the player so that later calls find it null and do nothing. preState is captured
         * before either path changes playerState, so the report shows the state in which the error
         * hit.
         */
        private fun handleError(instance: SurfaceVideoPlayer, mp: MediaPlayer, errorType: Int, errorCode: Int): Boolean {
            LogUtils.error(TAG, "onError. errorType=$errorType errorCode = $errorCode mCurrentState=${instance.playerState}")
            val preState = instance.playerState
            if (instance.canRetry()) {
                instance.rePlay()
            } else {
                instance.resetPlayer()
                instance.mediaPlayer?.release()
                instance.mediaPlayer = null
            }
            instance.reportError("onError. errorType=$errorType errorCode = $errorCode preState=$preState")
            // Returning false leaves the error unhandled, which makes MediaPlayer also call the
            // completion listener.
            return false
        }

        /**
         * Info events are left unhandled by returning false.
         */
        private fun handleInfo(instance: SurfaceVideoPlayer, mp: MediaPlayer, what: Int, extra: Int): Boolean {
            return false
        }

        private fun handleVideoSizeChanged(instance: SurfaceVideoPlayer, mp: MediaPlayer, width: Int, height: Int) {
        }
    }

    fun start() {
        LogUtils.debug(TAG, "start. mIsPrepared=$isPrepared mIsStartAfterPrepared=$startAfterPrepared")
        // Example: start() before preparation only sets startAfterPrepared; when onPrepared fires,
        // the state becomes PREPARED and handlePrepared calls startPlayer. On a prepared player
        // the video restarts from 0 instead.
        isPaused = false

        if (isPrepared) {
            seekTo(0)
            startPlayer()
        } else {
            startAfterPrepared = true
        }
    }

    // Internal method to start the media player
    private fun startPlayer() {
        mediaPlayer?.let {
            LogUtils.debug(TAG, "startPlayer. mCurrentState=$playerState")
            // These are the states from which MediaPlayer.start is valid; in any other state the
            // call is only logged.
            if (EnumSet.of(
                    PlayerState.PREPARED,
                    PlayerState.STARTED,
                    PlayerState.PAUSED,
                    PlayerState.PLAYBACK_COMPLETE
                ).contains(playerState)
            ) {
                // The state is set before starting, and mute is reapplied after each start of
                // playback.
                playerState = PlayerState.STARTED
                mediaPlayer?.start() ?: LogUtils.error(TAG, "start , player is null")
                setMute(isMuted)
            } else {
                reportError("startPlayer mCurrentState=$playerState")
            }
        }
    }

    // Method to report errors consistently
    private fun reportError(message: String) {
        LogUtils.error(TAG, message)
        LogUtils.error(TAG, "ErrorListener is null")
    }

    fun isPlaying(): Boolean {
        // A null player or the ERROR state yields false without asking MediaPlayer.
        mediaPlayer?.let { player ->
            LogUtils.debug(TAG, "isPlaying. mCurrentState=$playerState")
            return if (playerState == PlayerState.ERROR) {
                reportError("isPlaying mCurrentState=$playerState")
                false
            } else {
                player.isPlaying
            }
        }
        return false
    }

    /**
     * Each listener passes this instance to the companion handlers, so they act on this player's
     * fields; onSurfaceCreated installs them only when the state was IDLE.
     */
    private fun setListeners(player: MediaPlayer) {
        player.setOnPreparedListener { mp -> handlePrepared(this, mp) }
        player.setOnCompletionListener { mp -> handleCompletion(this, mp) }
        player.setOnErrorListener { mp, errorType, errorCode -> handleError(this, mp, errorType, errorCode) }
        player.setOnInfoListener { mp, what, extra -> handleInfo(this, mp, what, extra) }
        player.setOnVideoSizeChangedListener { mp, width, height -> handleVideoSizeChanged(this, mp, width, height) }
    }

    /**
     * The retry decision comes from VideoReplayController.shouldLimitReplay(), whose counter is
     * reset in onSurfaceCreated and release.
     */
    private fun canRetry(): Boolean {
         return VideoReplayController.shouldLimitReplay()
    }

    /**
     * Starts asynchronous preparation only when a source is set and the state is INITIALIZED or
     * STOPPED; the outcome arrives through handlePrepared or handleError.
     */
    private fun prepareAsyncPlayer() {
        val player = mediaPlayer ?: return
        LogUtils.debug(TAG, "prepareAsyncPlayer. mCurrentState=$playerState mPlayer=$player mIsResDataSetOK=$isResDataSetOk")

        // Check if the resource data set is OK
        if (!isResDataSetOk) {
            reportError("prepareAsyncPlayer. mCurrentState=$playerState mIsResDataSetOK=$isResDataSetOk")
            return
        } else {
            // Check if the player state is Initialized or Stopped
            if (EnumSet.of(PlayerState.INITIALIZED, PlayerState.STOPPED).contains(playerState)) {
                try {
                    mediaPlayer?.prepareAsync() ?: LogUtils.error(TAG, "prepare , player is null!!")
                } catch (e: IllegalArgumentException) {
                    LogUtils.errorWithCause(TAG, "prepareAsyncPlayer. failed.", e)
                    StatisticsUtils.reportCrashWithMessage(
                        "SurfaceMediaPlayerAider prepareAsyncPlayer failed, path: $filePath",
                        e
                    )
                }
                playerState = PlayerState.PREPARING
            } else {
                reportError("prepareAsyncPlayer. mCurrentState=$playerState")
                return
            }
        }
    }

    /**
     * Order matters here. The reset returns the player to IDLE and clears the source flag, then
     * draining the queue runs the deferred load so that setDataSource meets an idle player. The
     * check right after it relies on that load having set isResDataSetOk by then.
     */
    fun onSurfaceCreated(surface: Surface?) {
        if (surface != null) {
            resetPlayer()
            VideoReplayController.resetReplayLimit()
            isResDataSetOk = false
            taskExecutor?.runAll()
            // Check if resource data is set before proceeding
            if (!isResDataSetOk) {
                return
            }
            LogUtils.debug(TAG, "onCreate surface.isValid()=${surface.isValid}")
            if (!surface.isValid) {
                return
            }
            mediaPlayer?.let {
                it.setSurface(surface)
                LogUtils.debug(TAG, "onCreate before mDateSourceSets")
                // The state is still IDLE after a successful load because setFromSDCard does not
                // change playerState; initPlayerState then marks it INITIALIZED.
                if (playerState == PlayerState.IDLE) {
                    initPlayerState()
                    setListeners(it)
                    surfaceReady = true
                } else {
                    LogUtils.error(TAG, "onCreate mCurrentState != State.IDLE")
                }
            }
        } else {
            LogUtils.error(TAG, "onCreate. surface is null.")
        }
    }

    // Method to initialize the player's state and configuration
    private fun initPlayerState() {
        // Example: entering with IDLE, the state becomes INITIALIZED first, so setLooping(true)
        // below passes its IDLE/ERROR check and is applied; the scaling mode fills the surface and
        // crops what overflows.
        playerState = PlayerState.INITIALIZED
        LogUtils.debug(TAG, "onCreate after mDateSourceSets")
        mediaPlayer?.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        setLooping(true)
        setMute(isMuted)
    }

    private fun rePlay() {
        LogUtils.debug(TAG, "rePlay, CurrentState = $playerState")

        // Reset the player before starting playback
        resetPlayer()

        // Get the pending task, if available
        val task = pendingTask?.get()
        task?.let {
            // resetPlayer cleared prepareCallback, so the new callback must be set after it. The
            // callback initializes and prepares the reloaded source as soon as setFromSDCard
            // succeeds, and because startAfterPrepared is false, handlePrepared does not start
            // playback by itself.
            isResDataSetOk = false
            startAfterPrepared = false

            // Set a callback to initialize the player state and prepare it after the data source is set
            prepareCallback = PrepareCallback {
                initPlayerState()
                prepareAsyncPlayer()
            }

            // Enqueue and run the task
            taskExecutor?.let {
                it.enqueue(task)
                it.runAll()
            }
        }

        // If there is no task to run, log the absence of a task
        if (task == null) {
            // Without the cached load the source cannot be set again, so the player is released
            // and later calls find it null.
            LogUtils.debug(TAG, "task is null")
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun release() {
        LogUtils.debug(TAG, "onDestroy. mCurrentState=$playerState")
        // Nulling taskExecutor turns later setDataSourcePath calls and queue drains into no-ops,
        // so a released instance loads nothing again.
        taskExecutor?.clear()
        taskExecutor = null
        mediaPlayer?.let {
            surfaceReady = false
            isPrepared = false
            startAfterPrepared = false
            LogUtils.debug(TAG, "release player, start clear surface")
            it.release()
        }
        mediaPlayer = null
        prepareCallback = null
        VideoReplayController.resetReplayLimit()
    }

    fun onSurfaceAvailable() {
        // If no source is set yet, the queue is drained once more, and the method stops if that
        // load also fails.
        if (!isResDataSetOk) {
            taskExecutor?.runAll()
            if (!isResDataSetOk) {
                return
            }
        }
        // The state is forced to INITIALIZED so that prepareAsyncPlayer accepts the call.
        playerState = PlayerState.INITIALIZED
        prepareAsyncPlayer()
        mediaPlayer?.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
    }

    fun reset() {
        resetPlayer()
    }

    /**
     * After MediaPlayer.reset the player needs a new data source, so each flag and the callback
     * that depend on the old source are cleared with it; a null player leaves everything
     * unchanged.
     */
    private fun resetPlayer() {
        mediaPlayer?.let {
            LogUtils.debug(TAG, "resetPlayer. mCurrentState=$playerState")
            it.reset()
            playerState = PlayerState.IDLE
            isResDataSetOk = false
            startAfterPrepared = false
            isPrepared = false
            prepareCallback = null
        }
    }

    fun seekTo(position: Long) {
        val player = mediaPlayer ?: return
        LogUtils.debug(TAG, "seekTo.$position mCurrentState=$playerState")

        if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE)
                .contains(playerState)
        ) {
            // From API 26 the long position with SEEK_CLOSEST seeks to the nearest frame; older
            // versions take an int, so a position above Int.MAX_VALUE milliseconds wraps when
            // truncated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer?.seekTo(position, MediaPlayer.SEEK_CLOSEST) ?: LogUtils.error(
                    TAG,
                    "seekTo player is null!!"
                )
            } else {
                player.seekTo(position.toInt())
            }
        } else {
            reportError("seekTo mCurrentState=$playerState")
        }
    }
}
