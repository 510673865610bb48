/*
 * Relays video size changes to VideoElement.dispatchVideoSize with the element stored at
 * construction. It passes the width, height, rotation in degrees and the float pixel ratio
 * unchanged.
 */
package fenlanex;

import com.oplus.tblplayer.IMediaPlayer;

public final class TblVideoSizeListener implements IMediaPlayer.OnVideoSizeChangedListener {
    public final VideoElement player;

    public TblVideoSizeListener(VideoElement player, VideoElement.VideoSizeListener listener) {
        this.player = player;
    }

    @Override
    public final void onVideoSizeChanged(IMediaPlayer mediaPlayer, int width, int height, int rotationDegrees, float pixelRatio) {
        VideoElement.dispatchVideoSize(this.player, null, mediaPlayer, width, height, rotationDegrees, pixelRatio);
    }
}
