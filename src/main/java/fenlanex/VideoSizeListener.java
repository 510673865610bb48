/*
 * Relays video size changes from the media player to FenlaNexElement2.notifyVideoSize. It passes
 * the width, height, rotation in degrees and pixel ratio unchanged, together with the element
 * stored at construction.
 */
package fenlanex;

import com.oplus.tblplayer.IMediaPlayer;

public final class VideoSizeListener implements IMediaPlayer.OnVideoSizeChangedListener {
    public final FenlaNexElement2 player;

    public VideoSizeListener(FenlaNexElement2 player, FenlaNexElement2.OnVideoSizeListener listener) {
        this.player = player;
    }

    @Override
    public final void onVideoSizeChanged(IMediaPlayer mediaPlayer, int width, int height, int rotationDegrees, int pixelRatio) {
        FenlaNexElement2.notifyVideoSize(this.player, null, mediaPlayer, width, height, rotationDegrees, pixelRatio);
    }
}
