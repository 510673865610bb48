/*
 * Declares what a video renderer exposes: surface and size setup, start, position updates with
 * optional animation, muting and release.
 */
package video4;

import android.view.Surface;

import screeninfo.FoldScreenInfo;

public interface VideoRenderer2 {
    void start();

    void setListener(FoldScreenInfo foldScreenInfo);

    void onPosition(boolean needAnim, long updateTime);

    void setSurface(Surface surface, int width, int height, int currentScene, boolean enableAnim);

    void setMute(boolean mute);

    void release();
}
