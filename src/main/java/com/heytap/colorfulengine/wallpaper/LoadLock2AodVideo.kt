/*
 * Creates the extractor and decoder for the lock-to-AOD video and stores them on the resource. The
 * field is left null when the path gives no URI or setup fails.
 */
package com.heytap.colorfulengine.wallpaper

import android.media.MediaCodec

import app.common.LogUtils

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.GraffitiResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.VideoExtractor

fun loadLock2AodVideo(
    resource: GraffitiResource,
    engineWallpaperInfo: EngineWallpaperInfo,
    runnable: SuperWallpaperRunnable,
) {
    val lock2AodVideoUri = SuperWallpaperUtils.getUriFromPath(engineWallpaperInfo.lock2AodVideo)
    // This field is always reassigned, so any earlier value is replaced.
    resource.lock2AodVideo = if (lock2AodVideoUri != null) {
        try {
            val lock2AodVideoExtractor = VideoExtractor(runnable.appContext.applicationContext, lock2AodVideoUri)
            // The decoder type comes from the extractor's mimeType, so the extractor must be built
            // first.
            val lock2AodVideoMediaCodec = MediaCodec.createDecoderByType(lock2AodVideoExtractor.mimeType)
            GraffitiResource.MediaCodecTexture(lock2AodVideoExtractor, lock2AodVideoMediaCodec)
        } catch (e: Throwable) {
            // Any Throwable from either step is logged, not rethrown.
            LogUtils.error("SuperWallpaperRunnable", "create lock2AodVideo mediaCodecTexture failed: ${e.message}")
            null
        }
    } else null
}
