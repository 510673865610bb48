// Stand-in for the device maker's app-switch service (com.oplus.app): this device reports no app switches.
package com.oplus.app;

import android.content.Context;

/** Tells registered observers when chosen apps or activities come to or leave the foreground. */
public class OplusAppSwitchManager {
    private static final OplusAppSwitchManager INSTANCE = new OplusAppSwitchManager();

    public static OplusAppSwitchManager getInstance() {
        return INSTANCE;
    }

    /** No switch service runs here, so the observer is never called. */
    public boolean registerAppSwitchObserver(Context context, OnAppSwitchObserver observer, OplusAppSwitchConfig config) {
        return false;
    }

    public boolean unregisterAppSwitchObserver(Context context, OnAppSwitchObserver observer) {
        return false;
    }

    public interface OnAppSwitchObserver {
        void onActivityEnter(OplusAppEnterInfo info);

        void onActivityExit(OplusAppExitInfo info);

        void onAppEnter(OplusAppEnterInfo info);

        void onAppExit(OplusAppExitInfo info);
    }
}
