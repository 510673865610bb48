/*
 * Reads a still frame and image dimensions from a live photo file, chooses numeric decode-mode and
 * color-depth codes, and turns a stored matrix string into a scale and offsets relative to the
 * preview content size. Each function stands alone and keeps no state. getFrameBitmap reports
 * failure by logging and returning null. decodeRetrieverData returns a default-filled
 * ClockFrameRetrieverData when reading fails.
 */
package wallpaper.clockframe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import app.common.LogUtils
import app.wallpaper.matrix.MatrixUtil
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import com.heytap.colorfulengine.wallpaper.clockframe.render.model.ClockFrameRetrieverData
import java.io.FileInputStream
import java.io.IOException

object ClockFrameUtils {

    @JvmStatic
    fun getFrameBitmap(
        livePhotoMp4FilePath: String,
        microOffset: Long,
        length: Long,
        frameTimeMs: Long
    ): Bitmap? {
        // Both are declared outside try so that finally can release whichever of them was created.
        var fileInputStream: FileInputStream? = null
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        try {
            //获取数据源
            fileInputStream = FileInputStream(livePhotoMp4FilePath)
            val startTime = System.currentTimeMillis()
            mediaMetadataRetriever = MediaMetadataRetriever()
            // When both values are zero, the whole file is the data source. Otherwise only length
            // bytes starting at byte microOffset are read.
            if (microOffset == 0L && length == 0L) {
                mediaMetadataRetriever.setDataSource(fileInputStream.fd)
            } else {
                mediaMetadataRetriever.setDataSource(fileInputStream.fd, microOffset, length)
            }
            //获取第frameTime帧，frameTimeMs*1000 微秒
            val bitmap: Bitmap? =
                mediaMetadataRetriever.getFrameAtTime(
                    frameTimeMs * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                )
            val bitmapWidth = bitmap?.width
            val bitmapHeight = bitmap?.height
            val decodeFrameRetrieverTime = System.currentTimeMillis() - startTime
            LogUtils.debug("ClockFrameUtils",
                "microOffset:$microOffset, length:$length, width:$bitmapWidth, height:$bitmapHeight," +
                        " frameTime:$frameTimeMs, decodeFrameRetrieverTime:$decodeFrameRetrieverTime")
            return bitmap
        } catch (e: IOException) {
            // Only IOException is caught here. Other exceptions reach the caller after finally has
            // run.
            LogUtils.logException("ClockFrameUtils", e)
        } finally {
            // Each cleanup runs in its own runCatching, so a failure in release does not stop the
            // stream from being closed.
            runCatching { mediaMetadataRetriever?.release() }
            runCatching { fileInputStream?.close() }
        }
        return null
    }

    @JvmStatic
    fun decodeRetrieverData(livePhotoMp4FilePath: String): ClockFrameRetrieverData {
        // Created before try so that a read failure still returns an object, holding whatever
        // default fields it was constructed with.
        val resultLivePhotoFrameRetrieverData = ClockFrameRetrieverData()
        try {
            val fileInputStream = FileInputStream(livePhotoMp4FilePath)
            val startTime = System.currentTimeMillis()
            val options = BitmapFactory.Options()
            //仅解码边缘位置，加快解码速度
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
            // outWidth and outHeight. If the data cannot be decoded as an image, both are set to
            // -1 and those values are stored as width and height.
            BitmapFactory.decodeStream(fileInputStream, null, options)
            val picWidth = options.outWidth
            val picHeight = options.outHeight
            resultLivePhotoFrameRetrieverData.width = picWidth
            resultLivePhotoFrameRetrieverData.height = picHeight
            fileInputStream.close()
            val decodeTime = System.currentTimeMillis() - startTime
            LogUtils.debug("ClockFrameUtils","picWidth:$picWidth picHeight:$picHeight decodeRetriever:$decodeTime")
        } catch (e: IOException) {
            LogUtils.error("ClockFrameUtils","decodeRetriever error: ${e.message}")
        }
        return resultLivePhotoFrameRetrieverData
    }

    @JvmStatic
    fun selectDecodeMode(microVideoInfo: String?): Int {
        return if (!(microVideoInfo.isNullOrEmpty())) {
            7
        } else {
            1
        }
    }

    // 获取矩阵参数
    @JvmStatic
    fun getMatrixParam(
        livePhotoMatrixA11: String,
        previewToScaleWidth: Int,
        previewToScaleHeight: Int,
        previewMatrixContentInfo: MatrixContentInfo
    ): WallpaperMatrixParam {
        // The preview content size serves as the screen size for all ratios below.
        val screenWidth = previewMatrixContentInfo.contentWidth
        val screenHeight = previewMatrixContentInfo.contentHeight
        //获取原图相对屏幕缩放的倍数
        val scaleRatio =
            if (screenWidth == 0) 1f else previewToScaleWidth.toFloat() / screenWidth.toFloat()
        val matrixArr = FloatArray(9)
        // If the string cannot be turned into a matrix, the identity matrix is used, which gives
        // zero offsets and a scale of 1 over the ratio.
        val matrix: Matrix =
            MatrixUtil.toMatrix(livePhotoMatrixA11, previewToScaleWidth, previewToScaleHeight) ?: Matrix()
        //获取具体参数
        matrix.getValues(matrixArr)
        // The translation is brought back to screen pixels by dividing by the ratio, made a
        // fraction of the screen size, then negated. With transX -216, ratio 2 and width 1080:
        // -(-216 / 2 / 1080) = 0.1.
        val finalOffsetToScaleWidth =
            if (screenWidth == 0) 0f else -(matrixArr[2] / scaleRatio / screenWidth)
        val finalOffsetToScaleHeight =
            if (screenHeight == 0) 0f else -(matrixArr[5] / scaleRatio / screenHeight)

        // Only the X scale is passed, again divided by the ratio: 3.0 with ratio 2 gives 1.5. The
        // Y scale at index 4 is not read.
        val resultLivePhotoMatrixParam = WallpaperMatrixParam(
            matrixArr[0] / scaleRatio, finalOffsetToScaleWidth, finalOffsetToScaleHeight
        )
        val matrixArrByString = matrixArr.contentToString()
        LogUtils.debug("ClockFrameUtils","getOffsetToScaleToMatrix: $matrixArrByString," +
                    " matrixContentInfo:$previewMatrixContentInfo, resultLivePhotoMatrixParam:$resultLivePhotoMatrixParam," +
                    " factor:$scaleRatio")
        return resultLivePhotoMatrixParam
    }

    @JvmStatic
    fun getColorDepthCode(livePhotoFrameRetrieverData: ClockFrameRetrieverData?): Int {
        // 10-bit sources get their own depth code, everything else the default one
        return if(livePhotoFrameRetrieverData == null){
            // A null argument falls back to the same code as any bit depth other than 10, such as
            // 8.
            16
        } else if(livePhotoFrameRetrieverData.bitDepth == 10) {
            4
        } else {
            16
        }
    }
}
