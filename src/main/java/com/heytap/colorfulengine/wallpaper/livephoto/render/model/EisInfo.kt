/*
 * Plain value holder for a video crop rectangle, crop factors, orientation, size and string-keyed
 * float matrices; every field is nullable and defaults to null.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.render.model

import androidx.annotation.Keep

@Keep
data class EisInfo(
    val desc: String? = null,
    val cropRect: List<Int>? = null,
    val eisCropFactor: List<Float>? = null,
    val videoOrientation: Int? = null,
    val videoSize: List<Int>? = null,
    val matrices: Map<String, List<Float>>? = null,
    val version: Int? = null,
)
