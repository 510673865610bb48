/*
 * Turns serialized strings and video files into the data that wallpaper rendering uses: a JSON
 * string into EisInfo, a whole file or a byte range inside it into one Bitmap frame, a file's
 * header into OLiveData offsets and cover time, and a matrix string plus layout and content sizes
 * into scale and translation. The object keeps no state, so its methods can be called in any
 * order. The microOffset and length that decodeOLive fills in have the same form as the parameters
 * of decodeFrameRetriever, where zero for both means the whole file. Failures are logged and
 * turned into null or a default OLiveData, except in decodeMatrix, which catches nothing.
 */
package video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.common.LogUtils
import app.file.reader.DataSource
import app.wallpaper.matrix.MatrixUtil
import app.wallpaper.matrix.MatrixUtil.LayoutType
import com.google.gson.Gson
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.EisInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.OLiveData
import java.io.FileInputStream
import java.io.IOException
import video.render.config.WallpaperMatrixParam2

/**
 * decode util for video.
 */
object VideoDecoder {

    private const val TAG = "VideoUtils"

    @JvmStatic
    fun decodeEisInfo(eisInfoContent: String): EisInfo? {
        return try {
            eisInfoContent.let { eisInfo ->
                if (eisInfo.isEmpty()) return null
                eisInfo.let { Gson().fromJson(it, EisInfo::class.java) }
            }
        } catch (e: IOException) {
            LogUtils.logException(TAG, e)
            null
        } catch (e: IllegalArgumentException) {
            LogUtils.error(TAG, "decodeEisInfo IllegalArgumentException:${e.message}")
            null
        } catch (e: IllegalStateException) {
            LogUtils.error(TAG, "decodeEisInfo IllegalStateException:${e.message}")
            null
        } catch (e: Exception) {
            LogUtils.error(TAG, "decodeEisInfo Exception:${e.message}")
            null
        }
    }

    @JvmStatic
    fun decodeFrameRetriever(
        filePath: String, microOffset: Long,
        length: Long, setFrameAtTime: Long
    ): Bitmap? {
        var file: FileInputStream? = null
        var mmr: MediaMetadataRetriever? = null
        try {
            file = FileInputStream(filePath)
            val preTime = System.currentTimeMillis()
            mmr = MediaMetadataRetriever()
            // With both values zero the whole file descriptor is read as the media; otherwise only
            // length bytes starting at microOffset are.
            if (0L == microOffset && 0L == length) {
                mmr.setDataSource(file.fd)
            } else {
                mmr.setDataSource(file.fd, microOffset, length)
            }
            // setFrameAtTime is in milliseconds and getFrameAtTime takes microseconds, so 1500
            // becomes 1,500,000. OPTION_CLOSEST_SYNC returns the nearest sync frame, which can
            // differ from the exact time asked for, and the result may be null.
            val bitmap: Bitmap? = mmr.getFrameAtTime(
                1000L * setFrameAtTime,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )
            val width = bitmap?.width
            val height = bitmap?.height
            val decodeTime = System.currentTimeMillis() - preTime
            LogUtils.debug(
                TAG, "microOffset:$microOffset, length:$length, " +
                        "width:$width, height:$height, frameTime:$setFrameAtTime, decodeFrameRetrieverTime:$decodeTime",
            )
            return bitmap
        } catch (e: IOException) {
            LogUtils.error(TAG, "decodeFrameRetriever IOException:${e.message}")
        } catch (e: IllegalArgumentException) {
            LogUtils.error(TAG, "decodeFrameRetriever IllegalArgumentException:${e.message}")
        } catch (e: IllegalStateException) {
            LogUtils.error(TAG, "decodeFrameRetriever IllegalStateException:${e.message}")
        } catch (e: Exception) {
            LogUtils.error(TAG, "decodeFrameRetriever Exception:${e.message}")
        } finally {
            // Runs on every path, including the normal return; runCatching keeps a failing release
            // or close from replacing the result or the exception.
            runCatching { mmr?.release() }
            runCatching { file?.close() }
        }
        // Reached only after one of the catch blocks ran.
        return null
    }

    @JvmStatic
    fun decodeOLive(filePath: String): OLiveData {
        return try {
            val startDecodeTime = System.currentTimeMillis()
            val decodeOLiveData = OLiveData()
            val demuxerConverged = DataSource.create(filePath)
            val header = demuxerConverged.getSource()
            // isLivePhoto is taken from whether the created data source reports itself open.
            decodeOLiveData.isLivePhoto = demuxerConverged.isOpen()
            decodeOLiveData.coverTimeInUs = header?.coverTime ?: 0L
            // The same value is divided by 1000 with integer truncation, so 1,234,567 gives 1234;
            // a missing header gives 0 for both.
            decodeOLiveData.coverTimeInMs = (header?.coverTime ?: 0L) / 1000L
            val micro = header?.micro
            // A missing micro section leaves offset and length at 0, which decodeFrameRetriever
            // reads as "use the whole file".
            decodeOLiveData.microOffset = micro?.offset ?: 0L
            decodeOLiveData.length = micro?.length ?: 0L
            val decodeTime = System.currentTimeMillis() - startDecodeTime
            LogUtils.debug(TAG, "decodeOLive:$decodeTime")
            decodeOLiveData
        } catch (e: Exception) {
            LogUtils.error(TAG, "decodeOLive Exception:${e.message}")
            OLiveData()
        }
    }

    @JvmStatic
    fun decodeMatrix(
        matrixValue: String,
        layoutWidth: Int,
        layoutHeight: Int,
        matrixContentInfo: MatrixContentInfo
    ): WallpaperMatrixParam2 {
        // The content size is copied into the other MatrixContentInfo type that MatrixUtil takes,
        // and the layout is always centered; any exception from MatrixUtil reaches the caller.
        val wallpaperMatrixParam: WallpaperMatrixParam = MatrixUtil.computeMatrixParam(
            matrixValue,
            layoutWidth, layoutHeight,
            com.heytap.colorfulengine.matrix.model.MatrixContentInfo(
                matrixContentInfo.contentWidth,
                matrixContentInfo.contentHeight
            ),
            LayoutType.CENTER
        )
        return WallpaperMatrixParam2(
            wallpaperMatrixParam.scale,
            wallpaperMatrixParam.transX,
            wallpaperMatrixParam.transY
        )
    }
}
