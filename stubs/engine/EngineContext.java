// Stand-in for the maker's statistics SDK entry (engine.EngineContext): no statistics service here.
package engine;

import android.content.Context;

import effect.EffectConfig;

/** Reporting gate and sink of the statistics SDK. */
public final class EngineContext {
    private EngineContext() {
    }

    /** Whether the user allowed statistics; this device has no statistics service. */
    public static boolean isEnabled(Context context) {
        return false;
    }

    /** Hands an event to the statistics service; none is here to take it. */
    public static void report(EffectConfig config) {
    }
}
