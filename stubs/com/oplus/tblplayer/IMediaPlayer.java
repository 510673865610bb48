// Stand-in for the maker's TBL video player SDK (com.oplus.tblplayer.IMediaPlayer): the player interface its callers use.
package com.oplus.tblplayer;

import android.view.Surface;
import com.oplus.tbl.exoplayer2.Effect;

import com.oplus.tblplayer.misc.MediaUrl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

public interface IMediaPlayer {
    void setDataSource(FileDescriptor fd) throws IOException;

    void setDataSource(String path) throws IOException;

    /** Plays the byte range [offset, offset + length) of the file. */
    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException;

    /** The size frames are decoded at for the video effects. */
    void setVideoOutputResolution(int width, int height);

    void setVideoEffects(List<Effect> effects);

    /** Whether the video is decoded by a software codec. */
    boolean isSoftwareDecoder();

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

    /** Info codes of a playlist: the first frame of an item is shown, the player moved to another item, the list changed. */
    int INFO_MEDIA_ITEM_TRANSITION = 20002;
    int INFO_RENDERING_START = 20003;
    int INFO_PLAYLIST_CHANGED = 20008;

    void setForegroundMode(boolean foreground);

    void setPlaybackRate(float rate);

    float getVolume();

    boolean isLooping();

    int getVideoWidth();

    int getVideoHeight();

    /** Replaces the playlist; prepareAsync opens its current item. Looping repeats the current item. */
    void setPlaylist(List<MediaUrl> playlist);

    List<MediaUrl> getPlaylist();

    int getCurrentMediaItemIndex();

    void skipToPlaylistItem(int index);

    boolean addPlaylistItem(int index, MediaUrl url);

    boolean addPlaylistItems(int index, List<MediaUrl> urls);

    boolean movePlaylistItem(int fromIndex, int toIndex);

    boolean removePlaylistItem(int index);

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
