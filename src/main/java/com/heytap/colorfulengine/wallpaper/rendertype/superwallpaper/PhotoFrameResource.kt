/*
 * Holds everything a photo-frame super wallpaper draws from: gradient colour strings, the
 * wallpaper and depth bitmaps with their mask, mask-replacement and unmasked originals, crop
 * matrices serialized as strings, orientation flags, component video and cover paths, and a
 * MatrixContentInfo. It implements SuperWallpaperResource by overriding the two matrix strings,
 * scaleFactor and fillBitmapHeight. Every field is a mutable var with a default, so callers can
 * fill an instance in stages and reset it through release().
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.graphics.Bitmap

import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo

/**
 * As a data class, copy() gives the new instance the same Bitmap references, so two copies would
 * hand the same objects to release().
 */
data class PhotoFrameResource(

    var colorGradientStart: String? = "",

    var colorGradientEnd: String? = "",

    var wallpaperBitmap: Bitmap? = null,

    var depthBitmap: Bitmap? = null,

    var wallpaperMaskBitmap: Bitmap? = null,

    var wallpaperMaskReplaceBitmap: Bitmap? = null,

    var depthMaskBitmap: Bitmap? = null,

    var depthMaskReplaceBitmap: Bitmap? = null,

    /**
     * 蒙版图没有处理的原图
     */
    var originWallpaper: Bitmap? = null,

    /**
     * 蒙版图没有处理的深度图
     */
    var originDepthWallpaper: Bitmap? = null,

    /**
     * 是否使用动态用图壁纸
     */
    var useStyle: Boolean = false,

    /**
     * 锁屏壁纸 Matrix
     */
    override var lockWallpaperMatrix: String? = null,

    /**
     * 桌面壁纸 Matrix
     */
    override var desktopWallpaperMatrix: String? = null,

    /**
     * 裁剪比例因子
     */
    override var scaleFactor: Float = 1f,

    /**
     * 锁屏和桌面设置的 FillBitmapHeight
     */
    override var fillBitmapHeight: Int = 0,

    /**
     * 另一个维度的 Matrix，
     * 如果允许跑马灯，那么 lockWallpaperMatrix 为水平状态下的 Matrix，
     * otherLockWallpaperMatrix 为垂直状态下的 Matrix,
     * 反之如果设置不允许跑马灯，那么 lockWallpaperMatrix 则为默认裁剪位置的 Matrix，
     * otherLockWallpaperMatrix 则为自定义裁剪位置的 Matrix
     */
    var otherLockWallpaperMatrix: String? = null,

    /**
     * 另一个维度的 Matrix
     * 如果允许跑马灯，那么 desktopWallpaperMatrix 为水平状态下的 Matrix，
     * otherDesktopWallpaperMatrix 为垂直状态下的 Matrix,
     * 反之如果设置不允许跑马灯，那么 desktopWallpaperMatrix 则为默认裁剪位置的 Matrix，
     * otherDesktopWallpaperMatrix 则为自定义裁剪位置的 Matrix
     */
    var otherDesktopWallpaperMatrix: String? = null,

    /**
     * 是否允许垂直方向显示壁纸
     */
    var isVerticalShowWallpaper: Boolean = false,

    /**
     * 是否允许水平方向显示壁纸
     */
    var isHorizontalShowWallpaper: Boolean = false,

    /**
     * info 的设置的状态
     */
    var infoSetState: Int = 1,

    /**
     * 是否有组件资源
     */
    var hasComponent: Boolean = false,

    /**
     * 时钟及组件资源路径
     */
    var videoPath: String? = null,

    /**
     * 封面路径
     */
    var coverPath: String? = null,

    var coverBitmap: Bitmap? = null,

    var matrixContentInfo: MatrixContentInfo = MatrixContentInfo()

) : SuperWallpaperResource {
    override fun release() {
        // Both gradients go back to "", the constructor default, not null.
        colorGradientStart = ""
        colorGradientEnd = ""
        // Each of the eight bitmaps is passed as is, possibly null, to
        // SuperWallpaperUtils.releaseBitmap; coverBitmap is not among them.
        SuperWallpaperUtils.releaseBitmap(wallpaperBitmap)
        SuperWallpaperUtils.releaseBitmap(depthBitmap)
        SuperWallpaperUtils.releaseBitmap(wallpaperMaskBitmap)
        SuperWallpaperUtils.releaseBitmap(depthMaskBitmap)
        SuperWallpaperUtils.releaseBitmap(originWallpaper)
        SuperWallpaperUtils.releaseBitmap(originDepthWallpaper)
        SuperWallpaperUtils.releaseBitmap(wallpaperMaskReplaceBitmap)
        SuperWallpaperUtils.releaseBitmap(depthMaskReplaceBitmap)
        // Only these three SuperWallpaperResource values return to their defaults;
        // fillBitmapHeight, the other-dimension matrices, flags, paths and matrixContentInfo keep
        // their values.
        lockWallpaperMatrix = null
        desktopWallpaperMatrix = null
        scaleFactor = 1f
    }
}
