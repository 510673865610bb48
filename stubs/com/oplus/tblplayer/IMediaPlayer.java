// Stand-in for the maker's TBL video player interface (com.oplus.tblplayer.IMediaPlayer): the members this app calls.
package com.oplus.tblplayer;

import android.view.Surface;

import java.io.IOException;

public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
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

    void setDataSource(String path) throws IOException;

    void setSurface(Surface surface);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    void seekTo(long positionMs);

    boolean isPlaying();

    boolean isPlayable();

    long getDuration();

    void setLooping(boolean looping);

    void setVolume(float volume);

    void setVideoScalingMode(int mode);

    void clearVideoSurface();

    /** Turns a track of {@code trackType} (2: audio) off or back on; {@code override} picks a track. */
    void applyTrackSelection(int trackType, boolean disabled, Object override);

    void setEndPosition(long positionMs);

    void setEndPositionUs(long positionUs);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
}
