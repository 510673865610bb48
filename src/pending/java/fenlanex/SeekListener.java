/*
 * Relays the media player's seek-complete callback to VideoPlayer.notifySeekDone, passing the
 * media player.
 */
package fenlanex;

import com.oplus.tblplayer.IMediaPlayer;

public final class SeekListener implements IMediaPlayer.OnSeekCompleteListener {
    public SeekListener(VideoPlayer.OnSeekDoneListener listener) {
    }

    @Override
    public final void onSeekComplete(IMediaPlayer mediaPlayer) {
        VideoPlayer.notifySeekDone(null, mediaPlayer);
    }
}
