/*
 * Lazily supplies the scale scratch matrix, a zeroed 4x4 float array.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element

internal object ScaleMatrixCreator : () -> FloatArray {
    override fun invoke(): FloatArray {
        return FloatArray(16)
    }
}
