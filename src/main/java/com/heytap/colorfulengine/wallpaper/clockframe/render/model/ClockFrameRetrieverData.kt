/*
 * Holds metadata of a video for a clock-frame wallpaper: size, duration, rotation, frame rate, HDR
 * flag and color properties. Every field is mutable and has a default, so an instance can be built
 * empty and then filled in field by field.
 */
package com.heytap.colorfulengine.wallpaper.clockframe.render.model

import androidx.annotation.Keep

@Keep
data class ClockFrameRetrieverData(
        /**都是默认值*/

        var width: Int = 1080,
        var height: Int = 1080,
        var videoDuration: Long = 0L,
        var videoRotation: Int = 0,

        /**帧率 默认值*/
        var videoFrameRate: Long = 30L,

        /**是否是 hdr 视频*/
        var isHDR: Boolean = false,

        /**一点颜色相关的例如 8*/
        var bitDepth: Int = 8,

        /** 颜色传递函数 */
        var colorTransfer: Int = 1,
        /**一点颜色相关的例如 1*/
        var colorStandard: Int = 1,
        /**颜色范围，例如 2*/
        var colorRange: Int = 2,
)
