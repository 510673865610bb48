/*
 * Holds a video's size, duration, rotation, frame rate and HDR colour fields, defaulting to a 1080
 * square, 30 fps, 8-bit clip.
 */
package com.heytap.colorfulengine.video.model

import androidx.annotation.Keep

@Keep
data class LiveRetrieverData(
    var videoWidth: Int = 1080,
    var videoHeight: Int = 1080,
    var videoDuration: Long = 0,
    var videoRotation: Int = 0,
    var videoFrameRate: Long = 30,
    var isHDR: Boolean = false,
    var bitDepth: Int = 8,
    var colorTransfer: Int = 1,
    var colorStandard: Int = 1,
    var colorRange: Int = 2
)
