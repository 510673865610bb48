/*
 * Relays the media player's seek-complete callback to VideoElement.dispatchSeekComplete, passing
 * the media player.
 */
package fenlanex;

import com.oplus.tblplayer.IMediaPlayer;

public final class TblSeekListener implements IMediaPlayer.OnSeekCompleteListener {
    public TblSeekListener(VideoElement.SeekCompleteListener listener) {
    }

    @Override
    public final void onSeekComplete(IMediaPlayer mediaPlayer) {
        VideoElement.dispatchSeekComplete(null, mediaPlayer);
    }
}
