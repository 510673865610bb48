/*
 * Keeps a live-photo wallpaper editor's state in a private SharedPreferences file, so the values
 * outlive this object and can be read back later. updateEditorData wipes the cache directory and
 * preferences, stores the incoming engine info, then copies its video and images into the cache
 * and probes the video. initLateEditor then decodes the stored eisInfo string and builds the
 * portrait and landscape matrices through the subclass's createMatrix. buildVideoParams turns the
 * stored values into a VideoRenderConfig, and getShareThumbnailPath picks or renders the image
 * used for color extraction and the share thumbnail.
 */
package livephoto.editor

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Point
import androidx.lifecycle.AndroidViewModel
import app.wallpaper2.WallpaperComputeColors
import com.heytap.colorfulengine.video.model.LiveRetrieverData
import com.heytap.colorfulengine.wallpaper.livephoto.model.VideoEngineWallpaperInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.EisInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.OLiveData
import com.oplus.tblplayer.config.PlayerConfiguration
import app.common.FileUtils
import app.common.LogUtils
import app.common.ScreenUtil
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2
import coe.CoeOptions
import app.file.FileUtil
import java.io.File
import video3.VideoRetrieverUtils
import app.storage.PrefDelegate
import tags.WallpaperTagsProvider
import video.VideoDecoder
import video.VideoFileUtils
import app.wallpaper.ShareThumbnailUtils

abstract class WallpaperEditorViewModel(
    private val application: Application,
) : AndroidViewModel(application) {
    abstract val logTag: String

    /**
     * Names the SharedPreferences file that holds every PrefDelegate below, so each subclass keeps
     * its own editor state apart.
     */
    abstract val preferencesName: String

    /**
     * Resolved through VideoFileUtils.getPath and deleted recursively on every updateEditorData,
     * so nothing kept there survives a new edit session.
     */
    abstract val cacheRootPath: String

    /**
     * Stored into shareThumbnailPath at the end of loadEditorData.
     */
    abstract val thumbnailDirPath: String

    /**
     * Lazy, so preferencesName is only read when a delegate first touches the preferences.
     */
    protected val sharedPreferences: SharedPreferences by lazy {
        application.applicationContext.getSharedPreferences(
            preferencesName,
            Context.MODE_PRIVATE,
        )
    }

    /**
     * Probe result of the copied video, written by loadEditorData; supplies the content size
     * fallback, duration, bit depth and color standard used later.
     */
    val videoRetrieverInfo = PrefDelegate(sharedPreferences, "video_retriever_info", LiveRetrieverData(), LiveRetrieverData::class.java)

    val matrixContentInfo = PrefDelegate(sharedPreferences, "matrix_content", MatrixContentInfo(), MatrixContentInfo::class.java)

    /**
     * Reads only persisted values, so it must run after updateEditorData has stored them and
     * before buildVideoParams, which depends on the effect flag and decoded eisInfo set here;
     * returns this for chaining.
     */
    open fun initLateEditor(context: Context): WallpaperEditorViewModel {
        LogUtils.debug(logTag, "lateEditor")
        // An empty or undecodable string falls back to a default EisInfo, so eisInfoValue is never
        // null.
        eisInfoValue = VideoDecoder.decodeEisInfo(eisInfoString.value.orEmpty()) ?: EisInfo()
        // Effect editing is enabled only when an eisInfo string was stored; an empty or null
        // string turns it off.
        isEffectEditAvailable = eisInfoString.value?.isNotEmpty() == true
        // Both matrices share the same resolved content size, so a 0x0 stored size is replaced by
        // the video size once for both.
        val matrixContentInfo = resolveContentInfo(this.matrixContentInfo.value, videoRetrieverInfo.value)
        wallpaperMatrixValue =
            createMatrix(
                wallpaperMatrix = wallpaperMatrix.value.orEmpty(),
                isLandScreen = false,
                matrixContentInfo = matrixContentInfo,
            )
        // 横屏矩阵也创建
        landMatrixValue =
            createMatrix(
                wallpaperMatrix = landWallpaperMatrix.value.orEmpty(),
                isLandScreen = true,
                matrixContentInfo = matrixContentInfo,
            )
        return this
    }

    override fun onCleared() {
        super.onCleared()
        LogUtils.debug(logTag, "onCleared")
    }

    /**
     * 解析 matrixContentInfo，自动填充宽高，返回新的对象，不修改原始数据
     */
    protected fun resolveContentInfo(
        matrixContentInfo: MatrixContentInfo?,
        liveRetrieverInfo: LiveRetrieverData?,
    ): MatrixContentInfo =
        MatrixContentInfo().apply {
            // With no stored info the fresh object itself is read, whose zero sizes force the
            // fallback to the video dimensions.
            val contentInfo = matrixContentInfo ?: this
            // The fallback applies only when both sizes are zero: stored 0x0 with a 1920x1080
            // video gives 1920x1080, while stored 0x1080 is kept as 0x1080.
            contentWidth =
                if (contentInfo.contentWidth == 0 && contentInfo.contentHeight == 0) {
                    liveRetrieverInfo?.videoWidth ?: 0
                } else {
                    contentInfo.contentWidth
                }
            contentHeight =
                if (contentInfo.contentWidth == 0 && contentInfo.contentHeight == 0) {
                    liveRetrieverInfo?.videoHeight ?: 0
                } else {
                    contentInfo.contentHeight
                }
        }

    /**
     * Swaps the screen size when the requested orientation differs from the device's raw
     * orientation, then lets VideoDecoder parse the matrix string against that size and the
     * content size.
     */
    protected fun computeMatrix(
        point: Point,
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        isLandScreen: Boolean,
    ): WallpaperMatrixParam2 {
        LogUtils.debug(logTag, "point:$point, isLandScreen:$isLandScreen, getWallpaperMatrix:$wallpaperMatrix, matrixContentInfo:$matrixContentInfo")
        // Example: point 1080x2400 on a device in portrait with isLandScreen true gives sw=2400,
        // sh=1080; in the same orientation the values pass through unchanged.
        val (sw, sh) =
            if (
                (isLandScreen && ScreenUtil.getRawOrientation(application) != Configuration.ORIENTATION_LANDSCAPE) ||
                (!isLandScreen && ScreenUtil.getRawOrientation(application) != Configuration.ORIENTATION_PORTRAIT)
            ) {
                // 颠倒屏幕宽高
                Pair(point.y, point.x)
            } else {
                Pair(point.x, point.y)
            }
        return VideoDecoder.decodeMatrix(wallpaperMatrix, sw, sh, matrixContentInfo)
    }

    /**
     * Only called from updateEditorData, so each new edit session starts from an empty cache
     * directory and empty preferences.
     */
    private fun clearHistoryData(context: Context) {
        val cacheDir = VideoFileUtils.getPath(context, cacheRootPath)
        val delete = FileUtils.deleteRecursively(File(cacheDir))
        // Preferences are cleared before cacheDirPath is written; the reverse order would erase
        // the path that loadEditorData reads next.
        sharedPreferences.edit().clear().apply()
        this.cacheDirPath.value = cacheDir
        LogUtils.debug(logTag, "delete history data: $delete cacheDir:$cacheDir")
    }

    /**
     * Default 3 matches the fallback in buildVideoParams; getShareThumbnailPath falls back to 0
     * instead when the value is null.
     */
    private val wallpaperFlags = PrefDelegate<Int?>(sharedPreferences, "wallpaper_flags", 3)

    val shareThumbnailPath = PrefDelegate<String?>(sharedPreferences, "share_thumbnail_path", "")

    private val engineWallpaperInfo = PrefDelegate<VideoEngineWallpaperInfo?>(sharedPreferences, "engine_wallpaper_info", VideoEngineWallpaperInfo())
    private val cacheDirPath = PrefDelegate<String?>(sharedPreferences, "cache_dir_path", "")

    /**
     * Stays true until initLateEditor recomputes it from the stored eisInfo string.
     */
    private var isEffectEditAvailable = true
    private val videoPath = PrefDelegate<String?>(sharedPreferences, "video_path", "")
    val computeColorsPath = PrefDelegate<String?>(sharedPreferences, "compute_colors_path", "")

    private val wallpaperMatrix = PrefDelegate<String?>(sharedPreferences, "matrix", "")

    /** 最终矩阵 */
    var wallpaperMatrixValue: WallpaperMatrixParam2 = WallpaperMatrixParam2(1.0f, 0f, 0f)
        private set
    val desktopWallpaperMatrix = PrefDelegate<String?>(sharedPreferences, "desktop_matrix", "")
    var desktopMatrixValue: WallpaperMatrixParam2 = WallpaperMatrixParam2(1.0f, 0f, 0f)

    /** 横屏矩阵 */
    private val landWallpaperMatrix = PrefDelegate<String?>(sharedPreferences, "land_matrix", "")

    /** 横屏最终矩阵 */
    var landMatrixValue: WallpaperMatrixParam2 = WallpaperMatrixParam2(1.0f, 0f, 0f)
        private set
    val landDesktopMatrix = PrefDelegate<String?>(sharedPreferences, "land_desktop_matrix", "")
    var landDesktopMatrixValue: WallpaperMatrixParam2 = WallpaperMatrixParam2(1.0f, 0f, 0f)

    private val shouldFovEffect = PrefDelegate<Boolean?>(sharedPreferences, "should_fov_effect", true)

    /**
     * "0" selects the default FOV tag set in buildVideoParams; any other value selects the custom
     * set.
     */
    private val fovEffectType = PrefDelegate<String?>(sharedPreferences, "fov_effect_type", "0")

    private val eisInfoString = PrefDelegate<String?>(sharedPreferences, "eis_info", "")

    /**
     * Decoded form of eisInfoString, filled in by initLateEditor and passed to the renderer only
     * while effect editing is available.
     */
    private var eisInfoValue = EisInfo()

    private val oliveInfo = PrefDelegate(sharedPreferences, "olive_info", OLiveData(), OLiveData::class.java)

    private val imagePath = PrefDelegate<String?>(sharedPreferences, "image_path", "")

    private val depthField = PrefDelegate<Boolean?>(sharedPreferences, "depth_field", false)

    private val depthFieldImagePath = PrefDelegate<String?>(sharedPreferences, "depth_field_image_path", "")

    private val thumbnailPath = PrefDelegate<String?>(sharedPreferences, "thumbnail_path", "")

    /**
     * True only for foldables or tablets whose engine info carries a landscape matrix, as decided
     * in loadEditorData.
     */
    private val isLandScreen = PrefDelegate<Boolean?>(sharedPreferences, "is_land_screen", false)

    /**
     * initLateEditor always passes the resolved content info.
     */
    abstract fun createMatrix(
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        isLandScreen: Boolean,
    ): WallpaperMatrixParam2

    /** 更新编辑器数据 */
    open fun updateEditorData(
        context: Context,
        wallpaperFlags: Int,
        videoEngineWallpaperInfo: VideoEngineWallpaperInfo,
    ): WallpaperEditorViewModel {
        // The order matters: clearing first sets cacheDirPath, saving puts the engine info back
        // into the emptied preferences, and loading reads both.
        clearHistoryData(context)
        saveEngineInfo(videoEngineWallpaperInfo)
        loadEditorData(context)
        // Written after the clear so the flags are not wiped.
        this.wallpaperFlags.value = wallpaperFlags
        return this
    }

    private fun saveEngineInfo(editorEngineInfo: VideoEngineWallpaperInfo) {
        this.engineWallpaperInfo.value = editorEngineInfo
        LogUtils.debug(logTag, "editorEngineInfo: $editorEngineInfo")
    }

    /**
     * Copies every field of the stored engine info into its own preference, and copies each
     * referenced file into the cache directory chosen by clearHistoryData.
     */
    private fun loadEditorData(context: Context) {
        val cacheDir = cacheDirPath.value.orEmpty()
        val editorEngineInfo = engineWallpaperInfo.value ?: VideoEngineWallpaperInfo()
        // 判断是否为折叠屏或平板
        val isCouiFoldedTablet = ScreenUtil.isCouiFoldedTablet(context)
        // Landscape mode needs both a foldable or tablet and a non-empty landscape matrix; a phone
        // with a landscape matrix stays portrait.
        val shouldLandScreen = (isCouiFoldedTablet || ScreenUtil.isTablet()) && !editorEngineInfo.landWallpaperMatrix.isNullOrEmpty()
        // 复制editorEngineInfo里面的所有数据
        wallpaperMatrix.value = editorEngineInfo.wallpaperMatrix.orEmpty()
        desktopWallpaperMatrix.value = editorEngineInfo.desktopWallpaperMatrix.orEmpty()
        isLandScreen.value = shouldLandScreen
        landWallpaperMatrix.value = editorEngineInfo.landWallpaperMatrix.orEmpty()
        landDesktopMatrix.value = editorEngineInfo.landDesktopWallpaperMatrix.orEmpty()
        shouldFovEffect.value = editorEngineInfo.shouldFovEffect
        fovEffectType.value = editorEngineInfo.fovEffectType.orEmpty()
        // Must be stored before the check below, which picks the segmented video probe when this
        // string is non-empty.
        eisInfoString.value = editorEngineInfo.eisInfo.orEmpty()
        depthField.value = editorEngineInfo.depthField
        // A failed copy yields an empty path, which skips the OLive decode and video probe below.
        val videoWallpaperTmpFile =
            FileUtil
                .copyFileFromFileProvider(editorEngineInfo.videoPath, cacheDir, context, "video_live_photo")
                .orEmpty()
        LogUtils.debug(logTag, "editorData videoPath: " + videoWallpaperTmpFile)
        videoPath.value = videoWallpaperTmpFile
        // OLive, RetrieverInfo解析
        if (videoWallpaperTmpFile != "") {
            val oliveData = VideoDecoder.decodeOLive(videoWallpaperTmpFile)
            oliveInfo.value = oliveData
            val liveRetrieverData =
                if (eisInfoString.value.orEmpty().isNotEmpty()) {
                    // With eisInfo present only the segment given by microOffset and length inside
                    // the file is probed.
                    VideoRetrieverUtils.retrieveVideoData(videoWallpaperTmpFile, oliveData.microOffset, oliveData.length)
                } else {
                    VideoRetrieverUtils.retrieveVideoData(videoWallpaperTmpFile)
                }
            if (editorEngineInfo.depthField) {
                // Depth-field videos get their width halved, e.g. 3840 becomes 1920, matching the
                // left-half crop in getShareThumbnailPath.
                liveRetrieverData.videoWidth /= 2
            }
            videoRetrieverInfo.value = liveRetrieverData
        }
        val imageTmpFile =
            FileUtil
                .copyFileFromFileProvider(editorEngineInfo.imagePath, cacheDir, context, "cover_live_photo")
                .orEmpty()
        LogUtils.debug(logTag, "editorData imageFilePath: $imageTmpFile")
        imagePath.value = imageTmpFile
        val depthFieldImageTmpFile =
            FileUtil
                .copyFileFromFileProvider(editorEngineInfo.depthFieldImagePath, cacheDir, context, "depth_field_cover_live_photo")
                .orEmpty()
        LogUtils.debug(logTag, "editorData depthFieldImagePath: $depthFieldImageTmpFile")
        depthFieldImagePath.value = depthFieldImageTmpFile
        val thumbnail =
            FileUtil.copyFileFromFileProvider(editorEngineInfo.thumbnailPath, cacheDir, context, "thumbnailImage").orEmpty()
        LogUtils.debug(logTag, "editorData thumbnailPath: $thumbnail")
        thumbnailPath.value = thumbnail
        // MatrixContentInfo
        if (editorEngineInfo.matrixContentInfo.contentWidth != 0 && editorEngineInfo.matrixContentInfo.contentHeight != 0) {
            matrixContentInfo.value = editorEngineInfo.matrixContentInfo
        } else {
            val matrixContentInfo =
                MatrixContentInfo().apply {
                    contentWidth = videoRetrieverInfo.value?.videoWidth ?: 0
                    contentHeight = videoRetrieverInfo.value?.videoHeight ?: 0
                }
            this.matrixContentInfo.value = matrixContentInfo
        }

        // The compute-colors path is reset so getShareThumbnailPath must set a new one for this
        // session.
        shareThumbnailPath.value = ""
        computeColorsPath.value = ""
        val thumbnailDirPath = thumbnailDirPath
        shareThumbnailPath.value = thumbnailDirPath
        LogUtils.debug(logTag, "shareThumbnailPath: $thumbnailDirPath, shouldLandScreen: $shouldLandScreen")
    }

    /**
     * Reads the persisted state plus isEffectEditAvailable and eisInfoValue, so initLateEditor
     * should have run first.
     */
    open fun buildVideoParams(): VideoRenderConfig {
        val wallpaperFlags: Int = this.wallpaperFlags.value ?: 3
        // Yields 4 only for a 10-bit, non-depth-field video; every other case yields 16.
        val colorSpace = resolveBitDepthFlags(videoRetrieverInfo.value, this.depthField.value ?: false)
        val coeOptions =
            CoeOptions(colorSpace, "GLGraffiti", compuColorStandard(), 0)
        // Depth field wins over effect editing: a depth-field video uses the depth package even
        // when an eisInfo string exists.
        val cozPath = if (depthField.value == true) "depth/depth_video.coz" else if (isEffectEditAvailable) "effect/livephoto.coz" else "video/video.coz"
        val videoPath = videoPath.value.orEmpty()
        val retrieverInfo = videoRetrieverInfo.value ?: LiveRetrieverData()
        val playerConfiguration =
            PlayerConfiguration
                .Builder()
                .setRendererMode(1)
                .setExtractorMode(1)
                .setVideoEffectModeEnabled(isEffectEditAvailable)
            .build()
        // Used as the play end time: without effect editing the video duration is scaled by 1000,
        // otherwise the OLive cover time in microseconds is used; missing values give 0.
        val veStartTime =
            if (!isEffectEditAvailable) {
                videoRetrieverInfo.value?.videoDuration?.times(1000) ?: 0L
            } else {
                oliveInfo.value?.coverTimeInUs ?: 0L
            }
        // Stabilization data is handed to the renderer only in effect mode; otherwise null.
        val renderMatrix =
            if (isEffectEditAvailable) {
                eisInfoValue
            } else {
                null
            }
        // FOV disabled or unset gives the no-effect tags; enabled with type "0" gives the default
        // FOV tags, any other type the custom ones.
        val tagList =
            if (shouldFovEffect.value == true) {
                if (fovEffectType.value == "0") {
                    WallpaperTagsProvider.fovEffectTags()
                } else {
                    WallpaperTagsProvider.customFovEffectTags()
                }
            } else {
                WallpaperTagsProvider.noEffectTags()
            }
        // In effect mode playback starts 1500 ms before the OLive cover time, e.g. a cover at 2000
        // ms starts at 500; without effect editing it starts at 0.
        return VideoRenderConfig(
            flag = wallpaperFlags,
            description = "",
            coeOptions = coeOptions,
            cozPath = cozPath,
            coeRenderFps = -1,
            videoPath = videoPath,
            liveRetrieverData = retrieverInfo,
            playerConfiguration = playerConfiguration,
            videoPlayStartTime = if (isEffectEditAvailable) oliveInfo.value?.coverTimeInMs?.minus(1500L) ?: 0L else 0L,
            videoPlayEndTime = veStartTime,
            microOffset = oliveInfo.value?.microOffset ?: 0L,
            length = oliveInfo.value?.length ?: 0L,
            enableCoverAnim = !imagePath.value.isNullOrEmpty(),
            coverPath = imagePath.value,
            eisInfo = renderMatrix,
            effectsKeys = tagList,
            depthFieldCoverPath = this.depthFieldImagePath.value.orEmpty(),
            // depth n合1
            depthField = depthField.value == true,
            isLandScreen = isLandScreen.value ?: false,
            colorTransferType = compuColorStandard(),
        )
    }

    /**
     * Returns 1 only when there is no cover image and the video's color standard is not 10; any
     * cover image or a color standard of 10 gives 7.
     */
    private fun compuColorStandard(): Int {
        // 如果使用了原始壁纸，就使用7
        val bitDepth =
            if (imagePath.value.isNullOrEmpty() &&
                videoRetrieverInfo.value?.colorStandard != 10
            ) {
                1
            } else {
                7
            }
        return bitDepth
    }

    /** 10bit位深返回4，其余情况（包括n合1视频）返回16 */
    private fun resolveBitDepthFlags(
        retrieverInfo: LiveRetrieverData?,
        isTwoVideo: Boolean,
    ): Int =
        when {
            // Depth-field videos always take 16 here, whatever their bit depth, as do a null probe
            // result and any bit depth other than 10.
            retrieverInfo != null && !isTwoVideo -> {
                when (retrieverInfo.bitDepth) {
                    8 -> 16
                    10 -> 4
                    else -> 16
                }
            }

            else -> 16
        }

    /** 生成分享缩略图路径，并设置壁纸取色图片 */
    protected fun getShareThumbnailPath(isVideo: Boolean): String =
        if (isVideo) {
            // Non-video requests return an empty string; for video the color-extraction source is
            // chosen in order: stored thumbnail, copied cover image, then a decoded video frame.
            // Each branch stores it in computeColorsPath and passes it to WallpaperComputeColors.
            val start = System.currentTimeMillis()
            val thumbnailPath = thumbnailPath.value
            // With a stored thumbnail it serves both as the color source and as the share
            // thumbnail, so no frame is decoded.
            if (!thumbnailPath.isNullOrEmpty()) {
                // 直接使用已经制作的缩略图作为壁纸取色图片
                val computeColorsPath = thumbnailPath
                // 复制到分享缩略图
                val shareThumbnail = ShareThumbnailUtils.copyThumbnail(application, computeColorsPath)
                this.computeColorsPath.value = thumbnailPath
                // 设置取色图片
                WallpaperComputeColors.setComputeColorsTexture(
                    wallpaperFlags.value ?: 0,
                    this.computeColorsPath.value ?: "",
                )
                LogUtils.debug(logTag, "thumbnailPath is not empty, shareThumbnailPath: $shareThumbnail")
                shareThumbnail
            } else {
                val bitmap =
                    if (engineWallpaperInfo.value?.imagePath?.isNotEmpty() == true) {
                        val copy =
                            imagePath.value.orEmpty().apply {
                                LogUtils.debug(logTag, "copyFileFromFileProvider computeColorsPath:$this")
                                computeColorsPath.value = this
                                WallpaperComputeColors.setComputeColorsTexture(
                                    wallpaperFlags.value ?: 0,
                                    computeColorsPath.value ?: "",
                                )
                            }
                        // 使用已经从fileProvider拷贝过的分享图片作为缩略图
                        // 直接使用原图查询颜色
                        copy
                    } else {
                        // A null video path gives a null frame, which then reaches saveBitmap as
                        // null.
                        val decodeFrameRetriever =
                            videoPath.value?.let {
                                // 没有原始壁纸，就使用视频帧查询颜色
                                VideoDecoder.decodeFrameRetriever(
                                    it,
                                    oliveInfo.value?.microOffset ?: 0L,
                                    oliveInfo.value?.length ?: 0L,
                                    videoRetrieverInfo.value?.videoDuration ?: 0L,
                                )
                            }
                        val modifiedBitmap =
                            if (depthField.value == true && decodeFrameRetriever != null) {
                                // For depth-field video only the left half of the frame is kept,
                                // e.g. 3840x1080 becomes 1920x1080.
                                val width = decodeFrameRetriever.width
                                val height = decodeFrameRetriever.height
                                val bitmap =
                                    decodeFrameRetriever.let {
                                        Bitmap.createBitmap(
                                            it,
                                            0,
                                            0,
                                            width / 2,
                                            height,
                                        )
                                    }
                                // The full frame is recycled once the cropped copy exists; in the
                                // other branch the same bitmap is passed on and recycled after
                                // saving.
                                decodeFrameRetriever.recycle()
                                bitmap
                            } else {
                                decodeFrameRetriever
                            }
                        // The frame is written as "compute_colors" in the session cache directory,
                        // and the returned path becomes both the color source and the input of the
                        // share thumbnail copy.
                        VideoFileUtils
                            .saveBitmap(
                                bitmap = modifiedBitmap,
                                dstPath = cacheDirPath.value.orEmpty(),
                                fileName = "compute_colors",
                            ).apply {
                                modifiedBitmap?.recycle()
                                computeColorsPath.value = this
                                WallpaperComputeColors.setComputeColorsTexture(
                                    wallpaperFlags.value ?: 0,
                                    computeColorsPath.value ?: "",
                                )
                                LogUtils.debug(logTag, "saveBitmap shareThumbnail [computeColorsPath:$this, loadTime:${System.currentTimeMillis() - start}]")
                            }
                    }
                // Here bitmap holds a file path string from one of the two branches above, not a
                // Bitmap.
                ShareThumbnailUtils.copyThumbnail(application, bitmap)
            }
        } else {
            ""
        }

    companion object
}
