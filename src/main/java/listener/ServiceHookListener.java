package listener;

/**
 * Receives the battery state and level.
 */
public interface ServiceHookListener {

    void onBatteryStateChanged(int state);

    void onBatteryLevelChanged(int level);
}
