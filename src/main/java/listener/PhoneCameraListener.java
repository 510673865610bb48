package listener;

/**
 * Receives whether a phone or camera app is in the foreground (state 1) and since when.
 */
public interface PhoneCameraListener {

    void onPhoneStateChanged(int state);

    void onPhoneActive(long since);

    void onPhoneInactive(long since);

    void onCameraStateChanged(int state);

    void onCameraActive(long since);

    void onCameraInactive(long since);
}
