/*
 * Forwards each playback callback to the engine as a string variable. A state of 1 sets
 * audio_state to "1", and the start and stop times are written as their decimal text.
 */
package listener;

import engine.EngineApi;

/**
 * Publishes the playback state into the audio_state, audio_start_time and audio_stop_time
 * variables.
 */
public class AudioListener implements AppStateListener {
    private final EngineApi engine;

    public AudioListener(EngineApi engine) {
        this.engine = engine;
    }

    @Override
    public void onPlayStateChanged(int state) {
        engine.updateVariable("audio_state", "" + state);
    }

    @Override
    public void onPlayStarted(long time) {
        engine.updateVariable("audio_start_time", "" + time);
    }

    @Override
    public void onPlayStopped(long time) {
        engine.updateVariable("audio_stop_time", "" + time);
    }
}
