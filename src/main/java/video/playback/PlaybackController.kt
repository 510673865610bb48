/*
 * Declares what a video view drives: create or rebuild from a VideoRenderConfig, attach surfaces,
 * start, pause, resume, stop and release. It also offers queries for playing and completed state
 * and for the underlying player.
 */
package video.playback

import android.content.Context
import android.view.Surface
import com.oplus.tblplayer.IMediaPlayer
import video.render.config.VideoRenderConfig

/**
 * The player and renderer behind one live-photo video view (VideoRenderer2).
 */
interface PlaybackController {
    fun isPlaying(): Boolean

    fun create(context: Context, config: VideoRenderConfig)

    fun rebuild(context: Context, config: VideoRenderConfig)

    fun setStarted(isStarted: Boolean)

    fun startRender(isFirstPage: Boolean, isExit: Boolean)

    fun stop(force: Boolean)

    fun pause()

    fun resume()

    fun backToStart(needSeek: Boolean)

    fun rePlay()

    fun isCompleted(): Boolean

    /**
     * Nullable, so callers must allow for there being no player.
     */
    fun getMediaPlayer(): IMediaPlayer?

    fun reset()

    fun switchMatrixMode(isDesktop: Boolean, withAnim: Boolean)

    fun setSurface(surface: Surface?, width: Int, height: Int)

    fun setNamedSurface(name: String, surface: Surface?)

    fun setExpanded(isExpand: Boolean)

    fun redraw()

    fun refreshUxStateOnly()

    fun release()
}
