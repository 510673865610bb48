/*
 * Relays the media player's completion callback to FenlaNexElement2.notifyPlayComplete, passing
 * along the element stored at construction.
 */
package fenlanex;

import com.oplus.tblplayer.IMediaPlayer;

public final class CompletionListener implements IMediaPlayer.OnCompletionListener {
    public final FenlaNexElement2 player;

    public CompletionListener(FenlaNexElement2.OnPlayCompleteListener listener, FenlaNexElement2 player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(IMediaPlayer mediaPlayer) {
        FenlaNexElement2.notifyPlayComplete(null, this.player, mediaPlayer);
    }
}
