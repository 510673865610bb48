// Stand-in for the maker's TBL video player SDK (com.oplus.tblplayer.TBLPlayerManager): its players hand on to the platform MediaPlayer.
package com.oplus.tblplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import com.oplus.tblplayer.config.GlobalsConfig;
import com.oplus.tblplayer.config.PlayerConfiguration;

import java.io.FileDescriptor;
import java.io.IOException;

public final class TBLPlayerManager {
    private TBLPlayerManager() {
    }

    private static GlobalsConfig globals;

    public static void initGlobals(Context context, GlobalsConfig config) {
        globals = config;
    }

    public static IMediaPlayer createPlayer(Context context, PlayerConfiguration configuration) {
        return new PlatformPlayer();
    }

    public static IMediaPlayer createPlayer(Context context, int type, int renderMode) {
        return new PlatformPlayer();
    }

    private static final class PlatformPlayer implements IMediaPlayer {
        private final MediaPlayer player = new MediaPlayer();
        private int state = 1;
        private boolean hasSource;
        private long endPositionUs = -1;
        private OnPlayerEventListener eventListener;

        private void moveTo(int newState) {
            state = newState;
            if (eventListener != null) {
                eventListener.onPlayerStateChanged(this, newState);
            }
        }

        @Override
        public void setDataSource(FileDescriptor fd) throws IOException {
            player.setDataSource(fd);
            hasSource = true;
        }

        @Override
        public void setDataSource(String path) throws IOException {
            player.setDataSource(path);
            hasSource = true;
        }

        @Override
        public void setSurface(Surface surface) {
            player.setSurface(surface);
        }

        @Override
        public void clearVideoSurface() {
            player.setSurface(null);
        }

        @Override
        public void setVideoScalingMode(int mode) {
            player.setVideoScalingMode(mode);
        }

        @Override
        public void setLooping(boolean looping) {
            player.setLooping(looping);
        }

        @Override
        public void setVolume(float volume) {
            player.setVolume(volume, volume);
        }

        @Override
        public void enableVideoCodecUIFirst(boolean enable) {
        }

        @Override
        public void prepareAsync() {
            moveTo(2);
            player.prepareAsync();
        }

        @Override
        public void start() {
            player.start();
            if (eventListener != null) {
                eventListener.onIsPlayingChanged(this, true);
            }
        }

        @Override
        public void pause() {
            player.pause();
            if (eventListener != null) {
                eventListener.onIsPlayingChanged(this, false);
            }
        }

        @Override
        public void stop() {
            player.stop();
        }

        @Override
        public void seekTo(long positionMs) {
            player.seekTo((int) positionMs);
        }

        @Override
        public void reset() {
            player.reset();
            hasSource = false;
            moveTo(1);
        }

        @Override
        public void release() {
            player.release();
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public boolean isPlayable() {
            return hasSource;
        }

        @Override
        public long getDuration() {
            return player.getDuration();
        }

        /** Kept, not enforced. */
        @Override
        public void setEndPosition(long positionMs) {
            endPositionUs = positionMs * 1000;
        }

        @Override
        public void setEndPositionUs(long positionUs) {
            endPositionUs = positionUs;
        }

        @Override
        public long getCurrentPosition() {
            return player.getCurrentPosition();
        }

        @Override
        public int getPlaybackState() {
            return state;
        }

        @Override
        public long getInternalPlaybackThreadId() {
            return Looper.getMainLooper().getThread().getId();
        }

        @Override
        public boolean applyTrackSelection(int trackType, boolean disabled, Object override) {
            if (trackType != 2) {
                return false;
            }
            player.setVolume(disabled ? 0f : 1f, disabled ? 0f : 1f);
            return true;
        }

        @Override
        public void setOnPreparedListener(OnPreparedListener listener) {
            player.setOnPreparedListener(mp -> {
                moveTo(3);
                if (listener != null) {
                    listener.onPrepared(this);
                }
            });
        }

        @Override
        public void setOnCompletionListener(OnCompletionListener listener) {
            player.setOnCompletionListener(mp -> {
                moveTo(4);
                if (listener != null) {
                    listener.onCompletion(this);
                }
            });
        }

        @Override
        public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
            player.setOnSeekCompleteListener(mp -> {
                if (listener != null) {
                    listener.onSeekComplete(this);
                }
            });
        }

        @Override
        public void setOnErrorListener(OnErrorListener listener) {
            player.setOnErrorListener((mp, what, extra) ->
                    listener != null && listener.onError(this, what, extra, null));
        }

        @Override
        public void setOnInfoListener(OnInfoListener listener) {
            player.setOnInfoListener(listener == null ? null : (mp, what, extra) -> listener.onInfo(this, what, extra));
        }

        @Override
        public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
            player.setOnVideoSizeChangedListener(listener == null ? null
                    : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height, 1, 1));
        }

        @Override
        public void setOnPlayerEventListener(OnPlayerEventListener listener) {
            eventListener = listener;
            player.setOnVideoSizeChangedListener((mp, width, height) -> {
                if (listener != null) {
                    listener.onDownstreamSizeChanged(this, width, height, 0, 1f);
                }
            });
        }
    }
}
