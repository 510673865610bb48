/*
 * Declares no-argument hooks for lifecycle, lock-screen, surface, click, touch, offset, battery,
 * sensor and motion events. Only onCreate carries the No annotation.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IMethodListener {

    void onResume();

    void onPause();

    void onPauseFromLock();

    void onResumeFromLock();

    void onStart();

    void onStop();

    void onDestroy();

    @No(no = "101")
    void onCreate();

    void onNormalVisible();

    void onSurfaceCreated();

    void onSurfaceChanged();

    void onSurfaceDestroyed();

    void onSurfaceRedrawNeeded();

    void onDoubleClick();

    void onClick();

    void onUserPresentFromLock();

    void onTouchEvent();

    void onOffsetsChanged();

    void onCharging();

    void onLowBattery();

    void onSensorChanged();

    void onMotionDown();

    void onMotionUp();

    void onMotionMove();

    /**
     * RUNTIME retention keeps the no() string readable through reflection while the program runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface No {
        String no();
    }
}
