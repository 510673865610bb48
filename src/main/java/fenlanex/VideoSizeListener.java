package fenlanex;

import com.oplus.tblplayer.IMediaPlayer;

public final class VideoSizeListener implements IMediaPlayer.OnVideoSizeChangedListener {
    public final VideoPlayer player;

    public VideoSizeListener(VideoPlayer player, VideoPlayer.OnVideoSizeListener listener) {
        this.player = player;
    }

    /**
     * Relays size changes for the bound player with all five player values unchanged; the listener
     * argument passed on is always null.
     */
    @Override
    public final void onVideoSizeChanged(IMediaPlayer mediaPlayer, int width, int height, int rotationDegrees, float pixelRatio) {
        VideoPlayer.notifyVideoSize(this.player, null, mediaPlayer, width, height, rotationDegrees, pixelRatio);
    }
}
