/*
 * A Variable with a per-frame hook that takes the global time; the body here does nothing.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable;

public class ContinueUpdateVariable extends Variable {

    /**
     * 持续更新该值
     *
     * @param globalTime 全局时间
     */
    public void updateEveryFrame(long globalTime) {
    }
}
