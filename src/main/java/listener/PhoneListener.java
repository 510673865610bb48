/*
 * Writes each phone and camera callback to the engine as a string variable, one variable name per
 * callback, so the engine sees the latest state and the latest start and stop times.
 */
package listener;

import engine.EngineApi;

/**
 * Publishes the phone and camera states and their start and stop times into variables.
 */
public class PhoneListener implements PhoneCameraListener {
    private final EngineApi engine;

    public PhoneListener(EngineApi engine) {
        this.engine = engine;
    }

    @Override
    public void onPhoneStateChanged(int state) {
        // The int state becomes its decimal text by string concatenation, so state 2 is stored as
        // "2".
        engine.updateVariable("phone_state", "" + state);
    }

    @Override
    public void onPhoneActive(long since) {
        // The timestamp is passed on as decimal text, in whatever unit the caller gives; nothing
        // is converted here.
        engine.updateVariable("phone_start_time", "" + since);
    }

    @Override
    public void onPhoneInactive(long since) {
        engine.updateVariable("phone_stop_time", "" + since);
    }

    @Override
    public void onCameraStateChanged(int state) {
        engine.updateVariable("camera_state", "" + state);
    }

    @Override
    public void onCameraActive(long since) {
        engine.updateVariable("camera_start_time", "" + since);
    }

    @Override
    public void onCameraInactive(long since) {
        engine.updateVariable("camera_stop_time", "" + since);
    }
}
