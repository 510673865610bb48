/*
 * Turns a matrix stored as text into a scale and offset relative to the wallpaper content, and
 * parses a semicolon-separated wallpaper matrix record. computeMatrixParam gets an Android Matrix
 * from toMatrix. When the text is empty, it instead builds a default that fills the screen and is
 * aligned by LayoutType. It then divides out the width-fit factor and the content size.
 * parseMatrix only splits key=value pairs.
 */
package app.wallpaper.matrix

import android.graphics.Matrix
import app.common.LogUtils
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam

object MatrixUtil {
    /**
     * 将动态信息中的参数转为WallpaperMatrixParam
     */
    @JvmStatic
    fun computeMatrixParam(
        matrixValue: String,
        screenWidth: Int,
        screenHeight: Int,
        matrixContentInfo: MatrixContentInfo,
        layoutType: LayoutType = LayoutType.TOP,
    ): WallpaperMatrixParam {
        val srcWidth = matrixContentInfo.contentWidth
        val srcHeight = matrixContentInfo.contentHeight
        // Fits the content width to the screen: 540-wide content on a 1080 screen gives 2. A zero
        // width falls back to 1 so this division is skipped.
        val factor: Float = if (srcWidth.toFloat() == 0f) {
            1f
        } else {
            screenWidth.toFloat() / srcWidth.toFloat()
        }

        val resultLivePhotoMatrixParam: WallpaperMatrixParam
        val matrixs = FloatArray(9)


        // Text that is not nine comma-separated values makes toMatrix return null, and an identity
        // matrix is used instead.
        val changeMatrix = toMatrix(matrixValue, screenWidth, screenHeight) ?: Matrix()
        if (matrixValue.isEmpty()) {
            //如果没有，使用默认值
            LogUtils.warn(TAG, "getOffsetToScaleToMatrix: matrixValue is empty")
            changeMatrix.postScale(factor, factor)
            // Example: 540x960 content on a 1080x2400 screen. Factor 2 gives a height of 1920,
            // which is below 2400, so heightFactor is 1.25 and the total scale is 2.5.
            val newFactor = if (factor * srcHeight < screenHeight.toFloat()) {
                //同时也要保证高度充满，要做缩放
                val heightFactor = screenHeight.toFloat() / (factor * srcHeight)
                changeMatrix.postScale(heightFactor, heightFactor)
                heightFactor
            } else {
                factor
            }
            when (layoutType) {
                LayoutType.TOP -> {
                    changeMatrix.postTranslate(0f, 0f)
                }

                LayoutType.BOTTOM -> {
                    changeMatrix.postTranslate(0f, screenHeight.toFloat() - newFactor * srcHeight)
                }

                LayoutType.CENTER -> {
                    changeMatrix.postTranslate(0f, (screenHeight.toFloat() - newFactor * srcHeight) / 2)
                }
            }
        }

        changeMatrix.getValues(matrixs)
        // The scale is divided by factor, and each translation becomes a negated fraction of the
        // content size. The TOP example above yields (1.25, 0, 0).
        resultLivePhotoMatrixParam = WallpaperMatrixParam(
                matrixs[Matrix.MSCALE_X] / factor,
                -matrixs[Matrix.MTRANS_X] / factor / srcWidth,
                -matrixs[Matrix.MTRANS_Y] / factor / srcHeight
        )
        LogUtils.debug(
                TAG, "getOffsetToScaleToMatrix: ${matrixs.contentToString()}, matrixContentInfo:${matrixContentInfo}, resultLivePhotoMatrixParam:${resultLivePhotoMatrixParam}," +
                " factor:$factor,screenWidth:$screenWidth, screenHeight:$screenHeight"
        )
        return resultLivePhotoMatrixParam
    }

    @JvmStatic
    fun parseMatrix(wallpaperImageMatrix: String): WallpaperMatrix {
        // "wallpaper1=0.9986585,0,-128;wallpaper2=0.9986585,0,-325;version=1634984500509"
        if (wallpaperImageMatrix.isEmpty()) {
            LogUtils.debug(TAG, "parseMatrixFromString no parameters")
            return WallpaperMatrix()
        } else if (!wallpaperImageMatrix.contains(";")) {
            return WallpaperMatrix()
        }
        // Only parts with exactly one '=' pass the filter, and a repeated key keeps its last
        // value. A missing version becomes -1, while a non-numeric version makes toLong throw.
        return wallpaperImageMatrix.split(";").map {
            it.split("=")
        }.filter { it.size == 2 }.associate { it[0] to it[1] }.let { param ->
            WallpaperMatrix(
                    wallpaper1 = param["wallpaper1"],
                    wallpaper2 = param["wallpaper2"],
                    version = param["version"]?.toLong() ?: -1,
            )
        }
    }

    /**
     * 将Matrix的数组形式转换成Matrix
     */
    @JvmStatic
    fun toMatrix(matrixValue: String?, screenWidth: Int, screenHeight: Int): Matrix? {
        val matrix = Matrix()
        val arrays = matrixValue?.split(",")
        // A null string or any count other than nine returns null. toFloat throws on non-numeric
        // parts, and setValues reads the nine values row by row.
        if (arrays?.size == 9) {
            val newArrays = arrays.map { it.toFloat() }
            matrix.setValues(newArrays.toFloatArray())
            //从480参照尺寸缩放到屏幕尺寸，尺寸无效时不缩放
            val widthFactor = if (screenWidth <= 0) 480.0f / 480 else screenWidth.toFloat() / 480
            val heightFactor = if (screenHeight <= 0) 480.0f / 480 else screenHeight.toFloat() / 480
            matrix.postScale(widthFactor, heightFactor)
        } else {
            return null
        }
        return matrix
    }

    data class WallpaperMatrix(
        val wallpaper1: String? = null,
        val wallpaper2: String? = null,
        val version: Long = -1
    )

    enum class LayoutType {
        TOP, BOTTOM, CENTER
    }

    private const val TAG = "MatrixUtil"
}
