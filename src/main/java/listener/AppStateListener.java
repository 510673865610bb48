package listener;

/**
 * Receives the media playback state: 1 playing, 0 not.
 */
public interface AppStateListener {

    void onPlayStateChanged(int state);

    void onPlayStarted(long time);

    void onPlayStopped(long time);
}
