package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

import kotlin.jvm.internal.Ref

/**
 * Requires diffInfo to be non-null; otherwise throws NullPointerException before the ref is
 * touched.
 */
fun loadSubDeskPreviewImage(
    subDeskPreviewImage: Ref.ObjectRef<Bitmap?>,
    engineWallpaperInfo: EngineWallpaperInfo,
) {
    subDeskPreviewImage.element = SuperWallpaperUtils.getBitmapFromPath(engineWallpaperInfo.diffInfo!!.originWallpaper)
}
