// Stand-in for the maker's TBL video player interface (com.oplus.tblplayer, not served); TBLPlayerManager hands out one backed by android.media.MediaPlayer.
package com.oplus.tblplayer

import android.view.Surface
import java.io.FileDescriptor

interface IMediaPlayer {
    fun interface OnPreparedListener {
        fun onPrepared(mp: IMediaPlayer?)
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer?)
    }

    fun interface OnSeekCompleteListener {
        fun onSeekComplete(mp: IMediaPlayer?)
    }

    fun interface OnErrorListener {
        fun onError(mp: IMediaPlayer?, errorType: Int, errorCode: Int, extra: String?): Boolean
    }

    interface OnPlayerEventListener {
        fun onDownstreamSizeChanged(mp: IMediaPlayer?, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}

        fun onIsPlayingChanged(mp: IMediaPlayer?, isPlaying: Boolean) {}

        fun onPlayerStateChanged(mp: IMediaPlayer?, state: Int) {}
    }

    /** The thread that plays; 0 while there is none. */
    val internalPlaybackThreadId: Long

    fun setDataSource(fd: FileDescriptor)

    fun setSurface(surface: Surface?)

    fun clearVideoSurface()

    fun setVideoScalingMode(mode: Int)

    fun setLooping(looping: Boolean)

    fun setVolume(volume: Float)

    fun enableVideoCodecUIFirst(enable: Boolean)

    /** With type 2 and enable, leaves out the audio tracks; true when one was left out. */
    fun applyTrackSelection(type: Int, enable: Boolean, extra: Any?): Boolean

    fun prepareAsync()

    fun start()

    fun pause()

    fun seekTo(positionMs: Long)

    fun reset()

    fun release()

    fun isPlaying(): Boolean

    fun getCurrentPosition(): Long

    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    fun getPlaybackState(): Int

    fun setOnPreparedListener(listener: OnPreparedListener?)

    fun setOnCompletionListener(listener: OnCompletionListener?)

    fun setOnSeekCompleteListener(listener: OnSeekCompleteListener?)

    fun setOnErrorListener(listener: OnErrorListener?)

    fun setOnPlayerEventListener(listener: OnPlayerEventListener?)
}
