/*
 * Bundles the frame transform, mask, UV and alpha values for the photo frame effect so they can be
 * handed over as one flat float array.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

/**
 * 封装的渲染参数类
 * 用于传递纹理的变换参数
 */
class RenderParams {
    /**
     * 相框特效的渲染参数
     */
    data class PhotoFrameRenderParams (
            val scale: Float,
            val transX: Float,
            val transY: Float,
            /**遮罩*/
            var maskScale: Float,
            val maskTransY: Float,
            val uvScale: Float,
            val uvTransX: Float,
            val uvTransY: Float,
            val alpha: Float,
            val gradientAlpha: Float,
            val uvScaleY: Float
    ) {
        /**
         * Returns 11 floats in this fixed order, from scale through uvScaleY. Any code that reads
         * the array by index depends on this order, so reordering or inserting a field shifts
         * every later index.
         */
        fun param2Array(): FloatArray {
            return floatArrayOf(
                    scale,
                    transX,
                    transY,
                    maskScale,
                    maskTransY,
                    uvScale,
                    uvTransX,
                    uvTransY,
                    alpha,
                    gradientAlpha,
                    uvScaleY
            )
        }
    }
}
