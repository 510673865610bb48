/*
 * Extends the animation callback with replay and continue-playing hooks; DefaultImpls holds static
 * empty bodies for both hooks.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator;

public interface IActionCallback extends IAnimationCallback {

    /**
     * 重播
     */
     void onReplay();

    /**
     * 继续播放
     */
     void onGoOnPlay();

    final class DefaultImpls {
        public static void onGoOnPlay(IActionCallback callback) {
        }

        public static void onReplay(IActionCallback callback) {
        }
    }
}
