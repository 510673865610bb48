/*
 * Receives the shouldUpdateUi flag that KeyguardStyleManager dispatches on the main thread.
 */
package com.oplus.keyguard;

public interface AodStateListener {
    void onShouldUpdateUi(boolean shouldUpdate);
}
