/*
 * Mutable content width and height, both starting at zero.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.render.model

import androidx.annotation.Keep

@Keep
data class MatrixContentInfo(var contentWidth: Int = 0, var contentHeight: Int = 0)
