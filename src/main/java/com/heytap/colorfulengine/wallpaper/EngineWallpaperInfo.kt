/*
 * Holds the wallpaper engine's settings as one mutable record: file paths, colours, matrices,
 * pattern-effect settings, screen state and video paths, most defaulting to empty strings or zero.
 * Equality is hand-written so that only a chosen subset of these properties decides whether two
 * records match. The hash uses a smaller subset of those same properties, so any two records that
 * compare equal also hash alike.
 */
package com.heytap.colorfulengine.wallpaper

import androidx.annotation.Keep

import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo

/**
 * Keeps the class and its members under androidx shrinking rules, so the property names stay
 * stable wherever the class is reached by reflection.
 */
@Keep
data class EngineWallpaperInfo(var type: String = "",//壁纸类型
                               var templateType: String = "",//壁纸样式
                               var lockWallpaper: String = "",//一般壁纸文件路径
                               var frontMask: String = "",//钢琴前存遮罩文件
                               var backMask: String = "",//钢琴后存遮罩文件
                               var lock2AodVideo: String = "",//锁屏转息屏视频
                               var aod2LockVideo: String = "",//息屏转锁屏视频
                               var aiUnitCoreWallpaper: String = "",//AI提取壁纸文件
                               var startColor: String = "",//钢琴渐变起始颜色
                               var endColor: String = "",//钢琴渐变结束颜色
                               var frontMaskAnimConfig: String = "",//钢琴动效json文件路径
                               var styleData: String = "",//壁纸数据信息，包含样式、动效等个性化设置
                               var originWallpaper: String = "",//原始壁纸文件路径
                               var originDepthWallpaper: String = "",//原始深度壁纸文件路径
                               var lockWallpaperMatrix: String = "",//壁纸矩阵
                               var desktopWallpaperMatrix: String = "",//壁纸矩阵
                               var scaleFactor: Float = 1f,//缩放因子
                               var fillBitmapHeight: Int = 0, //填充的bitmap高度（横向填充背景时需要）
                               var lockEffectType: String = "",//不同类型的图案特效（暗部锐化，环境光，流体光）
                               var lockPatternArgs: String = "",//不同图案特效对应参数
                               var desktopEffectType: String = "",//不同类型的图案特效（暗部锐化，环境光，流体光）
                               var desktopPatternArgs: String = "",//不同图案特效对应参数
                               var isLockAndDesktopSameWallpaper: Boolean = false,//是否用同一壁纸
                               var thumbnail: String = "",//缩略图路径
                               var density: Float = 0.0f,//密度
                               var diffInfo: DiffInfo? = null,//3d停靠的其他信息集合
                               var photoFrameUseStyle: Boolean = false,//是否主动设置拼贴相框，仅拼贴相框有效
                               var otherLockWallpaperMatrix: String = "",//3d停靠相反的壁纸矩阵
                               var otherHomeWallpaperMatrix: String = "",//3d停靠相反的壁纸矩阵
                               var isVerticalShowDepth: Boolean = false,//上屏时是否选择深度
                               var isHorizontalShowDepth: Boolean = false,//下屏时是否选择深度
                               var curScreenState: Int = 1,//当前一次设置是上屏（竖屏）/下屏（横屏）
                               var padApplyOrientation: Int = 0,//Pad应用方向是桌面锁屏屏，还是横屏和竖屏
                               var otherFrontMask: String = "",//3d对面前存遮罩文件
                               var otherBackMask: String = "",//3d对面后存遮罩文件
                               var hasComponent: Boolean = false,//壁纸里面是否有组件
                               var videoPath: String = "",//视频在私有目录的路径
                               var coverPath: String = "",//视频截帧封面路径
                               var matrixContentInfo: MatrixContentInfo = MatrixContentInfo()
) {
    // Compares only the properties checked below. Two records that differ only in, for example,
    // styleData, scaleFactor, the matrix strings, diffInfo, videoPath or matrixContentInfo still
    // compare equal. A property added to this check may stay out of hashCode, but one added to
    // hashCode must also be added here.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Returns false for null, because the class check then fails; the data class is final, so
        // only exact EngineWallpaperInfo instances get past this check.
        if (javaClass != other?.javaClass) return false

        other as EngineWallpaperInfo

        if (type != other.type) return false
        if (templateType != other.templateType) return false
        if (lockWallpaper != other.lockWallpaper) return false
        if (frontMask != other.frontMask) return false
        if (backMask != other.backMask) return false
        if (aiUnitCoreWallpaper != other.aiUnitCoreWallpaper) return false
        if (startColor != other.startColor) return false
        if (endColor != other.endColor) return false
        if (lock2AodVideo != other.lock2AodVideo) return false
        if (aod2LockVideo != other.aod2LockVideo) return false
        if (frontMaskAnimConfig != other.frontMaskAnimConfig) return false

        // The lock-screen and desktop pattern effects, with their arguments, count towards
        // equality but not towards the hash.
        if (lockEffectType != other.lockEffectType) return false
        if (lockPatternArgs != other.lockPatternArgs) return false
        if (desktopEffectType != other.desktopEffectType) return false
        if (desktopPatternArgs != other.desktopPatternArgs) return false
        if (isLockAndDesktopSameWallpaper != other.isLockAndDesktopSameWallpaper) return false

        if (thumbnail != other.thumbnail) return false
        // The Float comparison follows IEEE rules, so 0.0f and -0.0f match, and a NaN density
        // makes two distinct records unequal even when every other compared field is the same.
        if (density != other.density) return false
        return true
    }

    // Folds nine of the compared string properties in order, multiplying the running value by 31
    // before each addition. The video paths, effect settings, same-wallpaper flag, thumbnail and
    // density are left out, so records that differ only in those fields share a hash code.
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + templateType.hashCode()
        result = 31 * result + lockWallpaper.hashCode()
        result = 31 * result + frontMask.hashCode()
        result = 31 * result + backMask.hashCode()
        result = 31 * result + aiUnitCoreWallpaper.hashCode()
        result = 31 * result + startColor.hashCode()
        result = 31 * result + endColor.hashCode()
        result = 31 * result + frontMaskAnimConfig.hashCode()
        return result
    }
}
