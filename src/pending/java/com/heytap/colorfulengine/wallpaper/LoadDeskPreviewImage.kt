package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

import kotlin.jvm.internal.Ref

/**
 * Always reads the main originWallpaper, ignoring diffInfo, and overwrites the ref's element with
 * whatever the load returns.
 */
fun loadDeskPreviewImage(
    deskPreviewImage: Ref.ObjectRef<Bitmap?>,
    engineWallpaperInfo: EngineWallpaperInfo,
) {
    deskPreviewImage.element = SuperWallpaperUtils.getBitmapFromPath(engineWallpaperInfo.originWallpaper)
}
