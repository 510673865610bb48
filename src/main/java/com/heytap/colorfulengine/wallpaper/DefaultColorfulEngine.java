/*
 * Implements ColorfulEngine with every callback empty and isDrawnByGL returning false. The result
 * is an engine that draws nothing and reacts to no lifecycle, surface, touch or system event. It
 * keeps no fields, so any number of instances behave the same and none holds resources that need
 * releasing.
 */
package com.heytap.colorfulengine.wallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class DefaultColorfulEngine implements ColorfulEngine {
    /**
     * Keeps no reference to the wallpaper engine, context or GL handler, so nothing needs clearing
     * later.
     */
    @Override
    public void init(android.service.wallpaper.WallpaperService.Engine engine, Context context, Handler gLHandler) {
    }

    public void setFixedSizeAllowed(boolean allowed, WallpaperService.Engine engine) {
    }

    /**
     * Returning false tells callers that check this flag that the engine is not drawn through GL.
     */
    @Override
    public boolean isDrawnByGL() {
        return false;
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
    }

    public void onCharging() {
    }

    public void onDoubleClick(MotionEvent motionEvent) {
    }

    public void onGoingSleep() {
    }

    public void onLock() {
    }

    public void onLowBattery() {
    }

    @Override
    public void onMotionDown(MotionEvent motionEvent) {
    }

    public void onMotionMove(MotionEvent motionEvent) {
    }

    @Override
    public void onMotionUp(MotionEvent motionEvent) {
    }

    public void onNormalUnLock() {
    }

    public void onNormalVisible() {
    }

    public void onRapidUnLock() {
    }

    public void onSensorChanged() {
    }

    public void onTime(String type, String value) {
    }

    public void onWakingUp() {
    }

    @Override
    public void onCreate() {
    }

    /**
     * Holds no state, so there is nothing to release whatever the destroy reason.
     */
    @Override
    public void onDestroy(android.service.wallpaper.WallpaperService.Engine engine, DestroyReason destroyReason) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onClick(MotionEvent motionEvent) {
    }

    @Override
    public void onUnlock() {
    }

    @Override
    public void onScreenOff() {
    }

    @Override
    public void onScreenOn() {
    }

    /**
     * Surface size and format changes are ignored, since no drawing depends on them.
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    /**
     * Touch input is dropped here and in the motion and click callbacks alike.
     */
    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
    }
}
