/*
 * Creates the extractor and decoder for the AOD-to-lock video and stores them on the resource. The
 * field is left null when the path gives no URI or setup fails.
 */
package com.heytap.colorfulengine.wallpaper

import android.media.MediaCodec

import app.common.LogUtils

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.GraffitiResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.VideoExtractor

fun loadAod2LockVideo(
    resource: GraffitiResource,
    engineWallpaperInfo: EngineWallpaperInfo,
    runnable: SuperWallpaperRunnable,
) {
    val aod2LockVideoUri = SuperWallpaperUtils.getUriFromPath(engineWallpaperInfo.aod2LockVideo)
    // This field is always reassigned, so any earlier value is replaced.
    resource.aod2LockVideo = if (aod2LockVideoUri != null) {
        try {
            val aod2LockVideoExtractor = VideoExtractor(runnable.appContext.applicationContext, aod2LockVideoUri)
            // The decoder type comes from the extractor's mimeType, so the extractor must be built
            // first.
            val aod2LockVideoMediaCodec = MediaCodec.createDecoderByType(aod2LockVideoExtractor.mimeType)
            GraffitiResource.MediaCodecTexture(aod2LockVideoExtractor, aod2LockVideoMediaCodec)
        } catch (e: Throwable) {
            // Any Throwable from either step is logged, not rethrown.
            LogUtils.error("SuperWallpaperRunnable", "create aod2LockVideo mediaCodecTexture failed: ${e.message}")
            null
        }
    } else null
}
