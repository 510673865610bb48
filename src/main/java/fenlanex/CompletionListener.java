package fenlanex;

import com.oplus.tblplayer.IMediaPlayer;

public final class CompletionListener implements IMediaPlayer.OnCompletionListener {
    public final VideoPlayer player;

    public CompletionListener(VideoPlayer.OnPlayCompleteListener listener, VideoPlayer player) {
        this.player = player;
    }

    /**
     * Relays each completion for the bound player; the first argument passed on is always null.
     */
    @Override
    public final void onCompletion(IMediaPlayer mediaPlayer) {
        VideoPlayer.notifyPlayComplete(null, this.player, mediaPlayer);
    }
}
