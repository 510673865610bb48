package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

import kotlin.jvm.internal.Ref

/**
 * Always reads the main lockWallpaper, ignoring diffInfo, and overwrites the ref's element with
 * whatever the load returns.
 */
fun loadKeyGuardWallpaper(
    keyGuardWallpaper: Ref.ObjectRef<Bitmap?>,
    engineWallpaperInfo: EngineWallpaperInfo,
) {
    keyGuardWallpaper.element = SuperWallpaperUtils.getBitmapFromPath(engineWallpaperInfo.lockWallpaper)
}
