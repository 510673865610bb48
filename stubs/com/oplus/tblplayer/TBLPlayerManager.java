// Stand-in for the maker's TBL player factory (com.oplus.tblplayer.TBLPlayerManager): a plain player on
// android.media.MediaPlayer; the end position is kept but not enforced.
package com.oplus.tblplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import com.oplus.tblplayer.config.GlobalsConfig;

import java.io.IOException;

public final class TBLPlayerManager {
    private static GlobalsConfig globals;

    private TBLPlayerManager() {
    }

    public static void initGlobals(Context context, GlobalsConfig config) {
        globals = config;
    }

    public static IMediaPlayer createPlayer(Context context, int type, int renderMode) {
        return new Player();
    }

    private static final class Player implements IMediaPlayer {
        private final MediaPlayer player = new MediaPlayer();
        private boolean hasSource;
        private long endPositionUs = -1;

        @Override public void setDataSource(String path) throws IOException {
            player.setDataSource(path);
            hasSource = true;
        }
        @Override public void setSurface(Surface surface) { player.setSurface(surface); }
        @Override public void prepareAsync() { player.prepareAsync(); }
        @Override public void start() { player.start(); }
        @Override public void pause() { player.pause(); }
        @Override public void stop() { player.stop(); }
        @Override public void reset() {
            player.reset();
            hasSource = false;
        }
        @Override public void release() { player.release(); }
        @Override public void seekTo(long positionMs) { player.seekTo((int) positionMs); }
        @Override public boolean isPlaying() { return player.isPlaying(); }
        @Override public boolean isPlayable() { return hasSource; }
        @Override public long getDuration() { return player.getDuration(); }
        @Override public void setLooping(boolean looping) { player.setLooping(looping); }
        @Override public void setVolume(float volume) { player.setVolume(volume, volume); }
        @Override public void setVideoScalingMode(int mode) { player.setVideoScalingMode(mode); }
        @Override public void clearVideoSurface() { player.setSurface(null); }
        @Override public void applyTrackSelection(int trackType, boolean disabled, Object override) {
            if (trackType == 2) {
                player.setVolume(disabled ? 0f : 1f, disabled ? 0f : 1f);
            }
        }
        @Override public void setEndPosition(long positionMs) { endPositionUs = positionMs * 1000; }
        @Override public void setEndPositionUs(long positionUs) { endPositionUs = positionUs; }
        @Override public void setOnPreparedListener(OnPreparedListener l) {
            player.setOnPreparedListener(l == null ? null : mp -> l.onPrepared(this));
        }
        @Override public void setOnCompletionListener(OnCompletionListener l) {
            player.setOnCompletionListener(l == null ? null : mp -> l.onCompletion(this));
        }
        @Override public void setOnErrorListener(OnErrorListener l) {
            player.setOnErrorListener(l == null ? null : (mp, what, extra) -> l.onError(this, what, extra, null));
        }
        @Override public void setOnInfoListener(OnInfoListener l) {
            player.setOnInfoListener(l == null ? null : (mp, what, extra) -> l.onInfo(this, what, extra));
        }
        @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
            player.setOnVideoSizeChangedListener(l == null ? null : (mp, w, h) -> l.onVideoSizeChanged(this, w, h, 1, 1));
        }
    }
}
