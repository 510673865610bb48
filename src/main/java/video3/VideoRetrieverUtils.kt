/*
 * Opens a video file, hands its descriptor to TBLMediaMetadataRetriever and copies dimensions,
 * duration, frame rate, rotation, colour fields and bit depth into a LiveRetrieverData, then
 * derives the HDR flag through isHdr on the same retriever. Absent values get fixed defaults, and
 * width and height are swapped for 90 or 270 degree rotation. Failures are logged rather than
 * thrown, and the retriever and stream are released in finally.
 */
package video3

import android.media.MediaFormat
import android.os.SystemClock
import app.common.LogUtils
import com.heytap.colorfulengine.video.model.LiveRetrieverData
import com.oplus.tblplayer.retriever.TBLMediaMetadataRetriever
import java.io.FileInputStream
import java.io.IOException

/**
 * 视频媒体信息提取工具类
 *
 * 使用 TBLMediaMetadataRetriever 从本地文件提取视频媒体元数据，
 * 包括分辨率、时长、帧率、旋转角度、HDR 信息等。
 */
object VideoRetrieverUtils {
    private const val TAG: String = "VideoRetrieverUtils"

    /**
     * 从文件路径提取 Retriever 数据
     *
     * @param filePath 视频文件路径
     * @param microOffset 媒体文件偏移量（默认 0，表示从头读取）
     * @param length 媒体文件长度（默认 0，表示读取到文件末尾）
     * @return 包含视频基础信息的自定义 LiveRetrieverData，失败时未解析的字段为默认值
     */
    @JvmStatic
    fun retrieveVideoData(
        filePath: String,
        microOffset: Long = 0,
        length: Long = 0
    ): LiveRetrieverData {
        LogUtils.debug(
            TAG, "decodeRetriever filePath:" + filePath
                    + ", microOffset:" + microOffset + ", length:" + length
        )
        // Returned in every case caught below, so a failure leaves the fields set so far and
        // defaults for the rest.
        val liveRetrieverData = LiveRetrieverData()
        var fileInputStream: FileInputStream? = null
        var retriever: TBLMediaMetadataRetriever? = null
        try {
            fileInputStream = FileInputStream(filePath)
            val decodeRetrieverStartTime: Long = SystemClock.elapsedRealtime()
            retriever = TBLMediaMetadataRetriever()
            // Both zero selects the whole file; any other pair passes offset and length to the
            // retriever so it reads only that region of the descriptor.
            if (microOffset == 0L && length == 0L) {
                retriever.setDataSource(fileInputStream.fd)
            } else {
                retriever.setDataSource(fileInputStream.fd, microOffset, length)
            }
            val videoWidth = retriever.extractMetadata(18)
            // toInt throws NumberFormatException, a subclass of IllegalArgumentException, on a
            // non-integer string; that aborts the remaining extraction and lands in the catch
            // below.
            if (videoWidth != null) {
                liveRetrieverData.videoWidth = videoWidth.toInt()
            }

            val videoHeight = retriever.extractMetadata(19)
            if (videoHeight != null) {
                liveRetrieverData.videoHeight = videoHeight.toInt()
            }

            val videoDuration = retriever.extractMetadata(9)
            if (videoDuration != null) {
                liveRetrieverData.videoDuration = videoDuration.toLong()
            }

            val videoFrameRate = retriever.extractMetadata(25)
            // Parsed as a float then truncated, so "29.97" becomes 29; a missing value defaults to
            // 30.
            liveRetrieverData.videoFrameRate =
                videoFrameRate?.toFloat()?.toLong() ?: 30

            val videoRotation = retriever.extractMetadata(24)
            // Same float-then-truncate parsing, so "90.0" becomes 90; missing means no rotation.
            liveRetrieverData.videoRotation =
                videoRotation?.toFloat()?.toInt() ?: 0
            val colorTransfer = retriever.extractMetadata(36)
            // Missing colour fields default to SDR transfer, BT.601 PAL standard and limited
            // range.
            liveRetrieverData.colorTransfer = (colorTransfer?.toInt()
                ?: MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
            val colorStandard = retriever.extractMetadata(35)
            liveRetrieverData.colorStandard = colorStandard?.toInt()
                ?: MediaFormat.COLOR_STANDARD_BT601_PAL

            val colorRange = retriever.extractMetadata(37)
            liveRetrieverData.colorRange = (colorRange?.toInt()
                ?: MediaFormat.COLOR_RANGE_LIMITED)

            val bitDepth = retriever.extractMetadata(39)
            liveRetrieverData.bitDepth = bitDepth?.toInt() ?: 8
            // Any depth other than 8 or 10 is forced to 8, so a reported 12 is stored as 8.
            if (liveRetrieverData.bitDepth != 10 &&
                liveRetrieverData.bitDepth != 8
            ) {
                liveRetrieverData.bitDepth = 8
            }
            // isHdr re-reads the transfer and standard keys from the raw metadata, so the defaults
            // above do not affect it.
            liveRetrieverData.isHDR = isHdr(retriever)
            if (liveRetrieverData.videoRotation == 90 ||
                liveRetrieverData.videoRotation == 270
            ) {
                // Example: 1920x1080 with rotation 90 is stored as width 1080 and height 1920, the
                // displayed orientation.
                val temp = liveRetrieverData.videoWidth
                liveRetrieverData.videoWidth = liveRetrieverData.videoHeight
                liveRetrieverData.videoHeight = temp
            }
            // Timing starts after the stream is opened, so it covers only retriever setup and
            // extraction.
            val decodeRetriever: Long = SystemClock.elapsedRealtime() - decodeRetrieverStartTime
            LogUtils.debug(
                TAG,
                "liveRetrieverData:" + liveRetrieverData + ", decodeRetriever:" + decodeRetriever
            )
        } catch (e: IOException) {
            LogUtils.error(TAG, "decodeRetriever error: " + e.message)
        } catch (e: IllegalArgumentException) {
            LogUtils.error(TAG, "decodeRetriever IllegalArgumentException:" + e.message)
        } catch (e: IllegalStateException) {
            LogUtils.error(TAG, "decodeRetriever IllegalStateException:" + e.message)
        } finally {
            // Release and close have separate try blocks so a release failure still lets the
            // stream close; release runs first while the descriptor is still open.
            try {
                retriever?.release()
            } catch (e: IOException) {
                LogUtils.error(TAG, "decodeRetriever release error: " + e.message)
            }
            try {
                fileInputStream?.close()
            } catch (e: IOException) {
                LogUtils.error(TAG, "decodeRetriever close error: " + e.message)
            }
        }
        return liveRetrieverData
    }

    /**
     * 判断是否为 HDR 视频
     *
     * @param mediaMetadataRetriever 已初始化数据源的 TBLMediaMetadataRetriever 实例
     * @return true 表示 HDR，false 表示 SDR
     */
    @JvmStatic
    fun isHdr(mediaMetadataRetriever: TBLMediaMetadataRetriever): Boolean {
        // A missing key maps to -1, which matches no MediaFormat constant, so absent metadata
        // means not HDR.
        val colorTransferString = mediaMetadataRetriever.extractMetadata(36)
        val colorTransfer =
            colorTransferString?.toInt() ?: -1
        val colorStandardString = mediaMetadataRetriever.extractMetadata(35)
        val colorStandard =
            colorStandardString?.toInt() ?: -1
        LogUtils.info(
            TAG, ("isHDR colorStandardString:" + colorStandard
                    + " colorTransferString:" + colorTransfer)
        )
        // HDR needs both an HLG or ST2084 transfer and the BT.2020 standard; for example HLG with
        // BT.709 returns false.
        return (colorTransfer == MediaFormat.COLOR_TRANSFER_HLG ||
                colorTransfer == MediaFormat.COLOR_TRANSFER_ST2084) &&
                colorStandard == MediaFormat.COLOR_STANDARD_BT2020
    }
}
