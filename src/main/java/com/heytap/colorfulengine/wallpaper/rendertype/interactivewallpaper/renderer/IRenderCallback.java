/*
 * Callback pair bracketing each frame draw, called before and after.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.renderer;

public interface IRenderCallback {
    void onStartDrawFrame();

    void onEndDrawFrame();
}
