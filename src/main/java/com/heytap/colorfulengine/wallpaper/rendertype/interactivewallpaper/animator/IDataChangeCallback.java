/*
 * Declares one no-argument callback to run when data changes.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator;

public interface IDataChangeCallback {

    /**
     * 数据变化
     */
    void onDataChanged();
}
