/*
 * A single-method listener signalled when a video frame becomes available.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper;

public interface VideoFrameCallback {

    void onVideoFrameAvailable();
}
