// Stand-in for the maker's TBL video player SDK (com.oplus.tblplayer.IMediaPlayer): the player interface its callers use.
package com.oplus.tblplayer;

import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

public interface IMediaPlayer {
    void setDataSource(FileDescriptor fd) throws IOException;

    void setDataSource(String path) throws IOException;

    void setSurface(Surface surface);

    void clearVideoSurface();

    void setVideoScalingMode(int mode);

    void setLooping(boolean looping);

    void setVolume(float volume);

    void enableVideoCodecUIFirst(boolean enable);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void seekTo(long positionMs);

    void reset();

    void release();

    boolean isPlaying();

    boolean isPlayable();

    long getDuration();

    void setEndPosition(long positionMs);

    void setEndPositionUs(long positionUs);

    long getCurrentPosition();

    /** 1 idle, 2 preparing, 3 ready, 4 ended. */
    int getPlaybackState();

    long getInternalPlaybackThreadId();

    /** Turns a track of trackType (2: audio) off or back on; override picks a track. */
    boolean applyTrackSelection(int trackType, boolean disabled, Object override);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnPlayerEventListener(OnPlayerEventListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int errorType, int errorCode, String extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, Object... info);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnPlayerEventListener {
        void onDownstreamSizeChanged(IMediaPlayer mp, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onIsPlayingChanged(IMediaPlayer mp, boolean isPlaying);

        void onPlayerStateChanged(IMediaPlayer mp, int state);
    }
}
