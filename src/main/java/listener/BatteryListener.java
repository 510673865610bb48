/*
 * Writes each battery callback into an engine variable as decimal text, so a level of 80 sets
 * battery_level to "80"; the class keeps no state of its own.
 */
package listener;

import engine.EngineApi;

/**
 * Publishes the battery into the battery_state and battery_level variables.
 */
public class BatteryListener implements ServiceHookListener {
    private final EngineApi engine;

    public BatteryListener(EngineApi engine) {
        this.engine = engine;
    }

    @Override
    public void onBatteryStateChanged(int state) {
        engine.updateVariable("battery_state", "" + state);
    }

    @Override
    public void onBatteryLevelChanged(int level) {
        engine.updateVariable("battery_level", "" + level);
    }
}
