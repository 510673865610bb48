/*
 * Plays a muted, non-looping video file onto a Surface through a TBL media player, and marks the
 * render and playback threads through UIFirstUtil. create() makes the player and calls rebuild(),
 * which resets the player, opens the file, attaches the surface and listeners, and starts an async
 * prepare. start, resume, pause and stop change the playing and paused flags and drive the player,
 * and checkState replays or re-prepares depending on the player's playback state. The
 * videoPrepared flag, the open input stream and the thread ids are shared by all of these paths.
 * create reads videoConfig, so setVideoConfig must come before it for a path to load, and
 * release() ends the sequence.
 */
package video2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.oplus.tblplayer.IMediaPlayer
import com.oplus.tblplayer.TBLPlayerManager
import com.oplus.tblplayer.config.PlayerConfiguration
import app.common.LogUtils
import app.common.UIFirstUtil
import video.config.VideoConfig
import plugin.RenderPlugin
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import video3.PlayLimiter

/**
 * Of the RenderPlugin overrides, only start and stop use the force flag, and only to get past
 * their playing check.
 */
internal class VideoRenderPlugin : RenderPlugin {
    /**
     * Set true only by start, and cleared by stop and rebuild; isPaused reports false whenever it
     * is false.
     */
    private var playing = false
    private var player: IMediaPlayer? = null

    /**
     * Becomes true as soon as prepareAsync is issued, not when onPrepared fires; reset and release
     * clear it. While it is set, setDataSource and videoPrepareAsync return early.
     */
    private var videoPrepared = false


    /**
     * Stays -1 until bind has run on the main thread.
     */
    private var renderThreadId: Int = -1

    /**
     * Stays -1 until onPrepared reads the player's internal playback thread id, and goes back to
     * -1 in reset.
     */
    private var playbackThreadId = -1

    /**
     * Runs bind's deferred task; release drops any task still pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Registers the render thread from the main thread
    private fun bind() {
        // The task reads the tid of whichever thread runs it, and it always runs on the main
        // thread, so renderThreadId ends up as the main thread's id.
        val task = {
            val tid = android.os.Process.myTid()
            UIFirstUtil.setRenderUXs(tid)
            this.renderThreadId = tid
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            handler.post { task() }
        }
    }


    /**
     * Called again on start, on seek and on prepare, so the marks are reapplied once the playback
     * thread id becomes known.
     */
    private fun applyMainThread() {
        UIFirstUtil.setRenderUXs(this.renderThreadId)
        UIFirstUtil.setRenderUX("ExoPlayer:Playback", this.playbackThreadId)
    }

    /**
     * Kept open while the player prepares from its file descriptor; onPrepared, the next
     * setDataSource and release close it.
     */
    private var inputStream: FileInputStream? = null

    private fun setDataSource(config: VideoConfig) {

        try {
            if (videoPrepared) {
                LogUtils.debug(TAG, "setVideoDataSource isVideoPrepare")
                return
            }
            if (config.videoPath.isEmpty()) {
                LogUtils.error(TAG, "setVideoDataSource videoPath is empty")
                return
            }

            // Closes the stream from any earlier call before a replacement is opened.
            this.inputStream?.close();

            val videoFile = File(config.videoPath)
            if (!videoFile.exists()) {
                LogUtils.error(TAG, "setVideoDataSource videoFile not exists")
                return
            }

            val inputStream = FileInputStream(videoFile).also {
                this.inputStream = it

            }
            this.player?.let { nnPlayer ->
                nnPlayer.setVideoScalingMode(1)
                nnPlayer.setLooping(false)
                nnPlayer.setVolume(0f)
                // The player gets the descriptor rather than the path, so the stream must stay
                // open until preparation finishes.
                nnPlayer.setDataSource(inputStream.fd)

            }
            LogUtils.debug(TAG, "setVideoDataSource videoPath:${config.videoPath}")

        } catch (e: IOException) {
            LogUtils.error(TAG, "setVideoDataSource IOException:" + e.message)
        } catch (e: IllegalArgumentException) {
            LogUtils.error(TAG, "setVideoDataSource IllegalArgumentException:" + e.message)
        } catch (e: IllegalStateException) {
            LogUtils.error(TAG, "setVideoDataSource IllegalStateException:" + e.message)
        } catch (e: java.lang.Exception) {
            LogUtils.error(TAG, "setVideoDataSource Exception:" + e.message)
        }
    }

    private fun videoPrepareAsync() {
        if (videoPrepared) {
            LogUtils.debug(TAG, "tblPrepareAsync isVideoPrepare")
            return
        }


        LogUtils.debug(TAG, "videoPrepareAsync")
        // With no player, nothing is prepared and videoPrepared stays false.
        this.player?.let { nnPlayer ->
            nnPlayer.enableVideoCodecUIFirst(true)

            nnPlayer.prepareAsync()
            // Holds the start timestamp here; onPrepared turns it into an elapsed duration.
            prepareTime = System.currentTimeMillis()
            videoPrepared = true
        }

    }

    /**
     * Leaves the player without a source, so setDataSource and videoPrepareAsync must follow
     * before playback can work again.
     */
    private fun reset() {
        LogUtils.debug(TAG, "videoReset")
        videoPrepared = false

        player?.reset()

        UIFirstUtil.removeKeyThreads(playbackThreadId)
        playbackThreadId = -1

    }

    /**
     * startCallback fires even when the player is not prepared and start was skipped.
     */
    private fun playVideo() {
        if (videoPrepared) {
            this.player?.start()
        }

        startCallback?.invoke()
    }

    /**
     * A state of 1 leads to a full rePlay, 64 leads to a new prepareAsync, and any other state
     * does nothing. Only in the first two cases, and only when play is true, does start follow;
     * for example, state 64 with play true gives prepareAsync and then start.
     */
    private fun checkState(play: Boolean) {
        val playbackState = player?.getPlaybackState() ?: -1
        var shouldStart = true
        when (playbackState) {
            1 -> {
                rePlay()
            }

            64 -> {
                player?.prepareAsync()
                LogUtils.warn(TAG, "checkPlaybackState playbackState:$playbackState")

            }

            else -> shouldStart = false
        }
        if (play && shouldStart) {
            player?.start()
        }
    }

    private fun rePlay() {
        // Needs a non-empty path and permission from renderThrottle; otherwise the failure is only
        // logged. checkState and onError both lead here.
        if (videoConfig.videoPath.isNotEmpty() && renderThrottle.allowPlay()) {
            reset()
            setDataSource(videoConfig)
            player?.setSurface(surface)
            videoPrepareAsync()
        } else {
            LogUtils.error(
                TAG,
                "tbl onError rePlay fail [videoRenderConfig:$videoConfig]"
            )
        }
    }

    fun seekToStart() {
        applyMainThread()


        // A missing player counts as position 0, so no seek is made.
        val currentPosition = if (player == null) 0L else player!!.getCurrentPosition()
        LogUtils.debug(
            TAG,

            "video seekToStart" +
                    " currentPosition:" + currentPosition
        )

        if (currentPosition != 0L) {
            player?.seekTo(0)

        } else {
            LogUtils.warn(TAG, "video have in start position")
        }
        // Clears completed even when no seek happened, so callers of seekToStart see the video as
        // restartable.
        completed = false

    }

    private var prepareTime: Long = 0
    private var mCompletionCallback: Function0<Unit>? = null
    fun setCompletionCallback(completionCallback: Function0<Unit>?) {
        this.mCompletionCallback = completionCallback
    }

    private var videoConfig: VideoConfig = VideoConfig()
    fun setVideoConfig(videoConfig: VideoConfig) {
        this.videoConfig = videoConfig
    }

    private var startCallback: Function0<Unit>? = null
    fun setStartCallback(callback: Function0<Unit>?) {
        this.startCallback = callback
    }


    private var surface: Surface? = null
    /**
     * The surface is stored even without a player, so rebuild and rePlay can attach it later.
     */
    fun setSurface(nSurface: Surface?) {

        LogUtils.debug(TAG, "video setSurface:$nSurface")
        surface = nSurface
        if (player != null) {
            if (nSurface != null) {
                player?.setSurface(nSurface)
            } else {
                player?.clearVideoSurface()
            }
        } else {
            LogUtils.warn(TAG, "tbl setSurface mediaPlayer is null")
        }
    }

    /**
     * The last state from onPlayerStateChanged; it stays -1 until the first event.
     */
    private var prevState = -1

    override fun start(force: Boolean) {
        if (playing && !force) {
            LogUtils.debug(TAG, "tbl start isPlaying")
            return
        }
        LogUtils.debug(
            TAG,

            "video start isVideoPrepare:" + videoPrepared
        )

        // Rewinding first makes each start play from the beginning, unlike resume.
        seekToStart()
        completed = false
        playing = true
        paused = false
        applyMainThread()
        playVideo()
        checkState(true)

    }


    private var paused = true
    /**
     * Clears paused and calls start on the player, but neither seeks nor sets playing, so isPaused
     * stays false if start never ran.
     */
    override fun resume(force: Boolean) {
        LogUtils.debug(
            TAG,

            "video resume isVideoPrepare:" + videoPrepared
        )

        paused = false
        playVideo()
        checkState(true)

    }

    override fun pause(force: Boolean) {
        // The flag is set even when the early return below skips the player calls.
        paused = true
        val isTblPlaying = player?.isPlaying() ?: false
        LogUtils.debug(
            TAG,

            "video pause [isVideoPrepare:" + videoPrepared + ", tblPlaying:" + isTblPlaying + "]"
        )

        if (!videoPrepared || !isTblPlaying) {
            return
        }
        player?.pause()
        checkState(false)

        // The same detach-and-reattach of the stored surface is done by stop and on completion.
        player?.clearVideoSurface()
        player?.setSurface(surface)
    }

    private var completed = false
    fun create(context: Context) {

        LogUtils.debug(TAG, "video create:" + videoConfig)

        bind()

        // Clears the throttle before the new player exists, and rebuild clears it again.
        renderThrottle.reset()
        player = TBLPlayerManager.createPlayer(
            context,
            PlayerConfiguration.Builder().setRendererMode(1)
                .setExtractorMode(1).build()
        )

        rebuild(context)
    }


    fun isCompleted(): Boolean {
        return completed
    }

    /**
     * Reports false while not playing. For example, right after rebuild playing is false and
     * paused is true, so the result is false.
     */
    fun isPaused(): Boolean {
        return if (!playing) {
            false
        } else paused
    }

    fun isPlaying(): Boolean {
        // Asks the player itself rather than the playing flag.
        return player?.isPlaying() ?: false
    }

    override fun stop(force: Boolean) {
        if (!playing && !force) {
            LogUtils.debug(TAG, "tbl stop is not Playing")
            return
        }
        val isTblPlaying = player?.isPlaying() ?: false
        LogUtils.debug(
            TAG,

            "video stop [isVideoPrepare:" + videoPrepared + ", tblPlaying:" + isTblPlaying + "]"
        )

        // Unlike pause, this also clears playing, so a later start without force is accepted.
        playing = false
        paused = true
        if (!videoPrepared || !isTblPlaying) {
            return
        }
        player?.pause()
        checkState(false)

        player?.clearVideoSurface()
        player?.setSurface(surface)
    }

    fun rebuild(context: Context) {

        LogUtils.debug(TAG, "video reBuild:" + videoConfig)


        // The throttle is cleared before the reset, so a rebuild always starts with fresh rePlay
        // permission.
        renderThrottle.reset()
        reset()
        setDataSource(videoConfig)
        player?.let { nplayer ->
            nplayer.setSurface(surface)
            nplayer.setOnPreparedListener { _ ->

                playbackThreadId = nplayer.internalPlaybackThreadId.toInt()
                applyMainThread()

                val result: Boolean =
                    nplayer.applyTrackSelection(2, true, null)

                LogUtils.debug(
                    TAG,

                    "applyTrackSelection remove audio result:$result"
                )

                // The descriptor is no longer needed after preparation, so the stream is released.
                inputStream?.close()
                inputStream = null

                // Turns the start timestamp into a duration: started at 1000 and prepared at 1250
                // gives 250 ms.
                prepareTime = System.currentTimeMillis() - prepareTime
                LogUtils.debug(
                    TAG,

                    "tbl onPrepared" +
                            " [prepareTime:" + prepareTime +
                            ", currentPosition:" + nplayer.getCurrentPosition() + "]"
                )
            }
            nplayer.setOnCompletionListener {

                // Stays true until seekToStart, start or rebuild clears it.
                completed = true
                player?.clearVideoSurface()
                player?.setSurface(surface)
                mCompletionCallback?.invoke()
                LogUtils.debug(TAG, "tbl setOnCompletion")

            }
            nplayer.setOnSeekCompleteListener { mp ->
                LogUtils.debug(
                    TAG,

                    "tbl setOnSeekComplete [currentPosition:" + mp?.getCurrentPosition() + "]"
                )

            }
            nplayer.setOnPlayerEventListener(object : IMediaPlayer.OnPlayerEventListener {
                override fun onDownstreamSizeChanged(
                    mp: IMediaPlayer?,
                    width: Int,
                    height: Int,
                    unappliedRotationDegrees: Int,
                    pixelWidthHeightRatio: Float
                ) {
                    LogUtils.debug(
                        TAG,
                        "tbl onDownstreamSizeChanged [width:$width, height:$height, " + "rotationDegrees:$unappliedRotationDegrees, fl:$pixelWidthHeightRatio]"
                    )
                }

                override fun onIsPlayingChanged(mp: IMediaPlayer?, isPlaying: Boolean) {
                    LogUtils.debug(
                        TAG,

                        "tbl onIsPlayingChanged [isPlaying:$isPlaying]"
                    )
                }

                override fun onPlayerStateChanged(mp: IMediaPlayer?, state: Int) {
                    LogUtils.debug(
                        TAG,

                        "tbl onPlayerStateChanged [prevState:$prevState, state:$state]"
                    )
                    // Only a move from state 4 to 64 on a prepared player triggers
                    // checkState(false), which re-prepares at 64 without starting.
                    if (prevState == 4 && state == 64) {
                        if (videoPrepared) {
                            checkState(false)
                        }
                    }

                    prevState = state
                }

            })

            nplayer.setOnErrorListener { mediaPlayer, errorType, errorCode, extra ->
                LogUtils.error(
                    TAG, "tbl onError " +
                            "[errorType:" + errorType +
                            ", errorCode:" + errorCode +
                            ", extra:" + extra + "]"
                )
                // Every player error leads to a rePlay attempt, which renderThrottle can refuse.
                rePlay()
                false

            }
        }

        // After a rebuild the plugin counts as stopped, so start must be called to play.
        completed = false
        playing = false
        paused = true

        videoPrepareAsync()


    }

    fun release(context: Context) {

        LogUtils.debug(TAG, "video release")

        // Cleared first, before the player is released and set to null.
        videoPrepared = false
        this.handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null

        inputStream?.close()
        inputStream = null

        UIFirstUtil.removeKeyThreads(playbackThreadId)
        // Drops both thread ids from UIFirstUtil after the playback thread has been removed from
        // its key threads.
        UIFirstUtil.unSetRenderUXs(renderThreadId, playbackThreadId)


    }

    /**
     * Its allowPlay gates rePlay; create and rebuild reset it.
     */
    private val renderThrottle = PlayLimiter()

    companion object {
        private const val TAG = "VideoRenderPlugin"
    }
}
