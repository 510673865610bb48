/*
 * Holds content width and height, defaulting to a 1080 by 1080 square.
 */
package com.heytap.colorfulengine.matrix.model

import androidx.annotation.Keep

@Keep
data class MatrixContentInfo(var contentWidth: Int = 1080, var contentHeight: Int = 1080)
