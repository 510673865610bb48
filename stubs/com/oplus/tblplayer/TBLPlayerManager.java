// Stand-in for the maker's TBL video player SDK (com.oplus.tblplayer.TBLPlayerManager): its players hand on to the platform MediaPlayer.
package com.oplus.tblplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.Surface;

import com.oplus.tbl.exoplayer2.Effect;
import com.oplus.tblplayer.config.GlobalsConfig;
import com.oplus.tblplayer.config.PlayerConfiguration;
import com.oplus.tblplayer.misc.MediaUrl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every createPlayer overload ignores its configuration and mode arguments and returns a new
 * wrapper around the platform MediaPlayer, while initGlobals only stores the config it is given.
 * The wrapper keeps its own state codes (1 idle, 2 preparing, 3 ready, 4 ended) and its own
 * playlist, which it walks by hand: when an item finishes, the next one is opened and started. The
 * platform's rendering-start info is also passed on as INFO_RENDERING_START.
 */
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

    public static IMediaPlayer createPlayer(Context context, int type, int renderMode, int decodeMode) {
        return new PlatformPlayer();
    }

    private static final class PlatformPlayer implements IMediaPlayer {
        private final MediaPlayer player = new MediaPlayer();
        private int state = 1;
        private boolean hasSource;
        private long endPositionUs = -1;
        private OnPlayerEventListener eventListener;
        private final List<MediaUrl> playlist = new ArrayList<>();
        private int index;
        private float volume = 1f;
        private float rate = 1f;
        private boolean startWhenPrepared;
        private OnPreparedListener preparedListener;
        private OnCompletionListener completionListener;
        private OnInfoListener infoListener;

        PlatformPlayer() {
            player.setOnPreparedListener(mp -> {
                moveTo(3);
                applyRate();
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    start();
                }
            });
            player.setOnCompletionListener(mp -> {
                moveTo(4);
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
                // The next playlist item follows a finished one.
                if (index + 1 < playlist.size()) {
                    openItem(index + 1, true);
                }
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (infoListener == null) {
                    return false;
                }
                boolean handled = infoListener.onInfo(this, what, extra);
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    handled |= infoListener.onInfo(this, INFO_RENDERING_START, extra);
                }
                return handled;
            });
        }

        private void notifyInfo(int what) {
            if (infoListener != null) {
                // Playlist info events carry the current item index as their only info argument.
                infoListener.onInfo(this, what, index);
            }
        }

        private void applyRate() {
            try {
                player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            } catch (IllegalStateException | IllegalArgumentException e) {
                // Taken up on the next prepare.
            }
        }

        /** Opens playlist item i and prepares it; play starts once prepared when start is set. */
        private void openItem(int i, boolean start) {
            index = i;
            player.reset();
            hasSource = false;
            moveTo(1);
            try {
                setDataSource(playlist.get(i).getUri().toString());
            } catch (IOException e) {
                return;
            }
            startWhenPrepared = start;
            notifyInfo(INFO_MEDIA_ITEM_TRANSITION);
            prepareAsync();
        }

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
        public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            player.setDataSource(fd, offset, length);
            hasSource = true;
        }

        @Override
        public void setVideoOutputResolution(int width, int height) {
            // The platform player decodes at the stream's own size.
        }

        @Override
        public void setVideoEffects(List<Effect> effects) {
            // The platform player applies no frame processing.
        }

        @Override
        public boolean isSoftwareDecoder() {
            // The platform player is never asked for a software codec.
            return false;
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
            this.volume = volume;
            player.setVolume(volume, volume);
        }

        @Override
        public float getVolume() {
            return volume;
        }

        /** The platform player keeps no resources apart for the foreground. */
        @Override
        public void setForegroundMode(boolean foreground) {
        }

        @Override
        public void setPlaybackRate(float rate) {
            this.rate = rate;
            if (state == 3) {
                applyRate();
            }
        }

        @Override
        public boolean isLooping() {
            return player.isLooping();
        }

        @Override
        public int getVideoWidth() {
            return player.getVideoWidth();
        }

        @Override
        public int getVideoHeight() {
            return player.getVideoHeight();
        }

        @Override
        public void setPlaylist(List<MediaUrl> urls) {
            playlist.clear();
            playlist.addAll(urls);
            index = 0;
            notifyInfo(INFO_PLAYLIST_CHANGED);
        }

        @Override
        public List<MediaUrl> getPlaylist() {
            return new ArrayList<>(playlist);
        }

        @Override
        public int getCurrentMediaItemIndex() {
            return index;
        }

        @Override
        public void skipToPlaylistItem(int i) {
            if (i >= 0 && i < playlist.size()) {
                openItem(i, true);
            }
        }

        @Override
        public boolean addPlaylistItem(int i, MediaUrl url) {
            List<MediaUrl> one = new ArrayList<>();
            one.add(url);
            return addPlaylistItems(i, one);
        }

        @Override
        public boolean addPlaylistItems(int i, List<MediaUrl> urls) {
            if (i < 0 || i > playlist.size()) {
                return false;
            }
            playlist.addAll(i, urls);
            if (i <= index && hasSource) {
                index += urls.size();
            }
            notifyInfo(INFO_PLAYLIST_CHANGED);
            return true;
        }

        @Override
        public boolean movePlaylistItem(int from, int to) {
            if (from < 0 || from >= playlist.size() || to < 0 || to >= playlist.size()) {
                return false;
            }
            playlist.add(to, playlist.remove(from));
            if (index == from) {
                index = to;
            } else if (from < index && to >= index) {
                index--;
            } else if (from > index && to <= index) {
                index++;
            }
            notifyInfo(INFO_PLAYLIST_CHANGED);
            return true;
        }

        @Override
        public boolean removePlaylistItem(int i) {
            if (i < 0 || i >= playlist.size()) {
                return false;
            }
            playlist.remove(i);
            if (i < index) {
                index--;
            }
            notifyInfo(INFO_PLAYLIST_CHANGED);
            return true;
        }

        @Override
        public void enableVideoCodecUIFirst(boolean enable) {
        }

        @Override
        public void prepareAsync() {
            if (!hasSource && index < playlist.size()) {
                try {
                    setDataSource(playlist.get(index).getUri().toString());
                } catch (IOException e) {
                    return;
                }
            }
            moveTo(2);
            player.prepareAsync();
        }

        @Override
        public void start() {
            // Asked while preparing: play as soon as prepared.
            if (state == 2) {
                startWhenPrepared = true;
                return;
            }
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
            // Gives the id of the main thread, since this wrapper has no playback thread of its
            // own.
            return Looper.getMainLooper().getThread().getId();
        }

        @Override
        public boolean applyTrackSelection(int trackType, boolean disabled, Object override) {
            if (trackType != 2) {
                return false;
            }
            // Only the audio track (type 2) is handled, by setting the platform player's volume to
            // 0 or 1; any other track type returns false.
            player.setVolume(disabled ? 0f : 1f, disabled ? 0f : 1f);
            return true;
        }

        @Override
        public void setOnPreparedListener(OnPreparedListener listener) {
            preparedListener = listener;
        }

        @Override
        public void setOnCompletionListener(OnCompletionListener listener) {
            completionListener = listener;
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
            // The platform's what and extra codes become errorType and errorCode, and the extra
            // string is always null.
            player.setOnErrorListener((mp, what, extra) ->
                    listener != null && listener.onError(this, what, extra, null));
        }

        @Override
        public void setOnInfoListener(OnInfoListener listener) {
            infoListener = listener;
        }

        @Override
        public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
            // The sample aspect ratio is always reported as 1:1.
            player.setOnVideoSizeChangedListener(listener == null ? null
                    : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height, 1, 1));
        }

        @Override
        public void setOnPlayerEventListener(OnPlayerEventListener listener) {
            eventListener = listener;
            // Rotation is always reported as 0 and the pixel ratio as 1.
            player.setOnVideoSizeChangedListener((mp, width, height) -> {
                if (listener != null) {
                    listener.onDownstreamSizeChanged(this, width, height, 0, 1f);
                }
            });
        }
    }
}
