/*
 * Single-method callback, notified when a frame finishes drawing.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.renderer;

public interface IFirstFrameCallback {
    void onFinishDrawFrame();
}
