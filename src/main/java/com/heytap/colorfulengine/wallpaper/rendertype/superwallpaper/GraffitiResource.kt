/*
 * Bundles what a graffiti super wallpaper renders from: the current, original and depth bitmaps,
 * two video decoders for the lock-to-AOD and AOD-to-lock transitions, matrix strings and layout
 * flags. release() frees the videos and bitmaps and resets only some fields; the other matrices,
 * the show flags, infoSetState, hasComponent and fillBitmapHeight keep their values.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.graphics.Bitmap
import android.media.MediaCodec

data class GraffitiResource(
    var color: String? = "",
    var wallpaperBitmap: Bitmap? = null,
    var depthBitmap: Bitmap? = null,
    var lock2AodVideo: MediaCodecTexture? = null,
    var aod2LockVideo: MediaCodecTexture? = null,
    var topTextureBitmap: Bitmap? = null,
    var frontElementConfig: FrontElementConfig? = null,
    var originWallpaper: Bitmap? = null,
    var originDepthWallpaper: Bitmap? = null,
    override var lockWallpaperMatrix: String? = null,
    override var desktopWallpaperMatrix: String? = null,
    override var scaleFactor: Float = 1.0f,
    override var fillBitmapHeight: Int = 0,
    var otherLockWallpaperMatrix: String? = null,
    var otherDesktopWallpaperMatrix: String? = null,
    var isVerticalShowWallpaper : Boolean = false,
    var isHorizontalShowWallpaper :Boolean = false,
    var infoSetState:Int = 1,
    var hasComponent:Boolean = false
) :
    SuperWallpaperResource {
    override fun release() {
        color = ""
        // Each video's extractor is released before its codec, and the field is then nulled, so a
        // second release() call skips it.
        lock2AodVideo?.videoExtractor?.release()
        lock2AodVideo?.mediaCodec?.release()
        lock2AodVideo = null
        aod2LockVideo?.videoExtractor?.release()
        aod2LockVideo?.mediaCodec?.release()
        aod2LockVideo = null
        frontElementConfig = null
        // These bitmap fields are not nulled, so they still hold the same references after
        // release().
        SuperWallpaperUtils.releaseBitmap(wallpaperBitmap)
        SuperWallpaperUtils.releaseBitmap(depthBitmap)
        SuperWallpaperUtils.releaseBitmap(topTextureBitmap)
        SuperWallpaperUtils.releaseBitmap(originWallpaper)
        SuperWallpaperUtils.releaseBitmap(originDepthWallpaper)
        lockWallpaperMatrix = null
        desktopWallpaperMatrix = null
        scaleFactor = 1.0f
    }

    /**
     * Pairs a required extractor with an optional codec for one transition video.
     */
    data class MediaCodecTexture(
        val videoExtractor: VideoExtractor,
        val mediaCodec: MediaCodec?
    )

}
