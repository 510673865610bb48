// Stand-in for the maker's TBL player factory (com.oplus.tblplayer, not served): its players are android.media.MediaPlayer.
package com.oplus.tblplayer

import android.content.Context
import android.media.MediaPlayer
import android.view.Surface
import com.oplus.tblplayer.config.PlayerConfiguration
import java.io.FileDescriptor

object TBLPlayerManager {
    @JvmStatic
    fun createPlayer(context: Context, configuration: PlayerConfiguration): IMediaPlayer = Player()

    private class Player : IMediaPlayer {
        private val player = MediaPlayer()
        private var state = 1
        private var eventListener: IMediaPlayer.OnPlayerEventListener? = null

        override val internalPlaybackThreadId: Long = 0

        private fun changeState(newState: Int) {
            state = newState
            eventListener?.onPlayerStateChanged(this, newState)
        }

        override fun setDataSource(fd: FileDescriptor) = player.setDataSource(fd)

        override fun setSurface(surface: Surface?) = player.setSurface(surface)

        override fun clearVideoSurface() = player.setSurface(null)

        override fun setVideoScalingMode(mode: Int) = player.setVideoScalingMode(mode)

        override fun setLooping(looping: Boolean) {
            player.isLooping = looping
        }

        override fun setVolume(volume: Float) = player.setVolume(volume, volume)

        override fun enableVideoCodecUIFirst(enable: Boolean) {
        }

        override fun applyTrackSelection(type: Int, enable: Boolean, extra: Any?): Boolean {
            if (type != 2 || !enable) return false
            val audio = runCatching { player.trackInfo }.getOrNull()?.withIndex()
                ?.filter { it.value.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }.orEmpty()
            audio.forEach { player.deselectTrack(it.index) }
            return audio.isNotEmpty()
        }

        override fun prepareAsync() {
            changeState(2)
            player.prepareAsync()
        }

        override fun start() {
            player.start()
            eventListener?.onIsPlayingChanged(this, true)
        }

        override fun pause() {
            player.pause()
            eventListener?.onIsPlayingChanged(this, false)
        }

        override fun seekTo(positionMs: Long) = player.seekTo(positionMs.toInt())

        override fun reset() {
            player.reset()
            changeState(1)
        }

        override fun release() = player.release()

        override fun isPlaying() = player.isPlaying

        override fun getCurrentPosition() = player.currentPosition.toLong()

        override fun getPlaybackState() = state

        override fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) =
            player.setOnPreparedListener {
                changeState(3)
                listener?.onPrepared(this)
            }

        override fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) =
            player.setOnCompletionListener {
                changeState(4)
                listener?.onCompletion(this)
            }

        override fun setOnSeekCompleteListener(listener: IMediaPlayer.OnSeekCompleteListener?) =
            player.setOnSeekCompleteListener { listener?.onSeekComplete(this) }

        override fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) =
            player.setOnErrorListener { _, what, extra -> listener?.onError(this, what, extra, null) ?: false }

        override fun setOnPlayerEventListener(listener: IMediaPlayer.OnPlayerEventListener?) {
            eventListener = listener
            player.setOnVideoSizeChangedListener { _, width, height ->
                listener?.onDownstreamSizeChanged(this, width, height, 0, 1f)
            }
        }
    }
}
