/*
 * Receives UI state changes and requestUiDeBurnin values relayed by KeyguardStyleManager on the
 * main thread.
 */
package com.oplus.keyguard;

public interface KeyguardStyleListener {
    void onUiStateChanged(int state,boolean anim);

    void requestUiDeBurnin(int x,int y,int duration);
}
