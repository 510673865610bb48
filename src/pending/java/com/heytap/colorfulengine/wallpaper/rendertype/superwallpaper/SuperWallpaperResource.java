/*
 * Contract for a wallpaper resource that holds a scale factor, desktop and lock matrices stored as
 * strings, and a fill bitmap height, with release to free it.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper;

public interface SuperWallpaperResource {

    float getScaleFactor();

    void setScaleFactor(float scale);

    String getDesktopWallpaperMatrix();

    void setDesktopWallpaperMatrix(String desktopWallpaperMatrix);

    String getLockWallpaperMatrix();

    void setLockWallpaperMatrix(String lockWallpaperMatrix);

    void setFillBitmapHeight(int height);

    int getFillBitmapHeight();

    void release();

}
