/*
 * Turns an incoming EngineWallpaperInfo into local copies of its wallpaper, video, cover and zip
 * resources, then into a ClockFrameRenderConfig for the clock-frame renderer. applyConfig must run
 * first: it wipes the cache directory and preferences, stores the info and copies each resource
 * into the cache. applyLateEditorMatrix then parses the stored matrix strings into
 * WallpaperMatrixParam values through the subclass's createMatrixParam. createRenderConfig reads
 * all that state, mostly PrefLiveData backed by one SharedPreferences file. Subclasses supply the
 * preference file name, cache root, thumbnail directory, log tag and matrix construction.
 */
package wallpaper.editor

import android.app.Application
import android.app.WallpaperManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Point
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import wallpaper.clockframe.ClockFrameFileUtils
import wallpaper.clockframe.ClockFrameUtils
import coe.CoeOptions
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import com.heytap.colorfulengine.wallpaper.clockframe.model.EngineWallpaperInfo
import com.heytap.colorfulengine.wallpaper.clockframe.render.model.ClockFrameRetrieverData
import app.common.FileUtils
import app.common.LogUtils
import app.common.ScreenUtil
import app.file.FileUtil
import app.clockframe.render.ClockFrameRenderConfig
import app.wallpaper.ShareThumbnailUtils
import app.storage.PrefLiveData
import video3.VideoRetrieverUtils
import java.io.File

abstract class WallpaperEditorViewModel(application: Application) : AndroidViewModel(application) {

    private val app: Application = application

    /**
     * Although lazy, this is first read while the base class is still constructing, because the
     * PrefLiveData initializers below use it. So a subclass's getPreferencesName must not depend
     * on the subclass's own fields.
     */
    protected val preferences: SharedPreferences by lazy {
        app.applicationContext.getSharedPreferences(
            getPreferencesName(),
            Context.MODE_PRIVATE
        )
    }
    /**
     * Only tablets and folded tablets use the real screen density; every other device uses a fixed
     * 3, so a phone's timeTextSize is 36 * 3 = 108.
     */
    val density: Float =
        if (ScreenUtil.isTablet() || ScreenUtil.isCouiFoldedTablet(application)) ScreenUtil.getDensity(
            application.applicationContext
        ) else 3f
    /**
     * Defaults to both the lock and system flags until applyConfig stores the caller's value.
     */
    private val wallpaperFlags: PrefLiveData<Int> =
        PrefLiveData(preferences, "wallpaper_flags", WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM)
    /**
     * Holds the info given to applyConfig; the copy, matrix and render steps all read from this
     * value rather than from the caller's object.
     */
    private val engineWallpaperInfo: PrefLiveData<EngineWallpaperInfo> =
        PrefLiveData(preferences, "engine_wallpaper_info", EngineWallpaperInfo(), EngineWallpaperInfo::class.java)
    /**
     * Set by clearHistory to the directory that applyEditorData copies every resource into and
     * unzips into.
     */
    private val cacheDirPath: PrefLiveData<String> = PrefLiveData(preferences, "cache_dir_path", "")
    /**
     * These four params start as scale 1 with zero offsets and keep those values until
     * applyLateEditorMatrix replaces them. The two landscape ones are replaced only when their
     * matrix strings are non-empty.
     */
    private val lockWallpaperMatrixParam: MutableLiveData<WallpaperMatrixParam> =
        MutableLiveData(WallpaperMatrixParam(1f, 0f, 0f))
    private val desktopWallpaperMatrixParam: MutableLiveData<WallpaperMatrixParam> =
        MutableLiveData(WallpaperMatrixParam(1f, 0f, 0f))
    private val landLockWallpaperMatrixParam: MutableLiveData<WallpaperMatrixParam> =
        MutableLiveData(WallpaperMatrixParam(1f, 0f, 0f))
    private val landDesktopWallpaperMatrixParam: MutableLiveData<WallpaperMatrixParam> =
        MutableLiveData(WallpaperMatrixParam(1f, 0f, 0f))
    /**
     * Size and video metadata of the content. It is first decoded from the copied original
     * wallpaper, then replaced with the video's metadata when a video copy succeeds.
     */
    private val retrieverData: PrefLiveData<ClockFrameRetrieverData> =
        PrefLiveData(preferences, "retriever", ClockFrameRetrieverData(), ClockFrameRetrieverData::class.java)
    val shareThumbnailPath: PrefLiveData<String> =
        PrefLiveData(preferences, "share_thumbnail_path", "")
    private val originWallpaperPath: PrefLiveData<String> =
        PrefLiveData(preferences, "originWallpaper_path", "")
    private val zipPath: PrefLiveData<String> = PrefLiveData(preferences, "zip_path", "")
    /**
     * True only when the stored info has a non-empty landLockWallpaperMatrix.
     */
    private val isLandScreen: PrefLiveData<Boolean> =
        PrefLiveData(preferences, "is_land_screen", false)
    private val videoPath: PrefLiveData<String> = PrefLiveData(preferences, "video_path", "")
    private val coverPath: PrefLiveData<String> = PrefLiveData(preferences, "cover_path", "")
    /**
     * Content size used by adjustContentSize. A zero width or height in the info is replaced by
     * the retriever size during applyEditorData.
     */
    private val matrixContent: PrefLiveData<MatrixContentInfo> =
        PrefLiveData(
            preferences,
            "matrix_content",
            MatrixContentInfo(),
            MatrixContentInfo::class.java
        )
    /**
     * Render sizes below are recomputed on every createRenderConfig call; the fields only hold the
     * values from the latest call.
     */
    private var titleOffsetY: Float = 0f
    private var timeTextSize: Float = 0f
    private var timeTextSpacing: Float = 0f
    private var dateTextSize: Float = 0f
    private var dateTextSpacing: Float = 0f
    private var weatherIconSize: Float = 0f
    private var weatherTextScale: Float = 0f
    private var weatherTextSpacing: Float = 0f
    private var clockFrameHeight: Float = 0f
    private var digitOffsetY: Float = 0f
    private var digitTextSize: Float = 0f
    private var digitSpacing: Float = 0f
    private var thumbnailSize: Float = 0f
    private var thumbnailSpacing: Float = 0f
    private var labelSize: Float = 0f
    private var labelScale: Float = 0f
    private var labelSpacing: Float = 0f
    private var clockFrameHeightScaled: Float = 0f
    /**
     * Local copy of the lock wallpaper, or null when that copy returned an empty path.
     * createShareThumbnail reads it.
     */
    private var lockWallpaperPath: String? = null

    /**
     * 清除配置信息
     */
    private fun clearHistory(context: Context) {
        // The cache directory is derived fresh from getCacheRootPath on every apply, so the data
        // of an earlier edit is deleted before new files are copied in.
        val cacheDir =
            ClockFrameFileUtils.getResourcePath(
                context,
                getCacheRootPath()
            )
        val deleteSuccess = FileUtils.deleteRecursively(File(cacheDir))
        // The preferences are cleared before cacheDirPath is set, so the only value stored
        // afterwards is the directory just computed.
        preferences.edit().clear().apply()
        cacheDirPath.setValue(cacheDir)
        LogUtils.debug(getLogTag(), "delete history data: $deleteSuccess cacheDir:$cacheDir")
    }

    /**
     * 保存本次编辑数据
     * @param context app上下文
     */
    private fun applyEditorData(context: Context) {
        //应用资源存放的文件夹
        val cacheDir = cacheDirPath.value ?: ""
        // Relies on saveEngineInfo having run first in applyConfig; with no stored info, an empty
        // EngineWallpaperInfo is used and each copy below gets its fields as they are.
        val data = engineWallpaperInfo.value ?: EngineWallpaperInfo()
        val landLockWallpaperMatrix = data.landLockWallpaperMatrix
        if (!landLockWallpaperMatrix.isNullOrEmpty()) {
            isLandScreen.setValue(true)
        } else {
            isLandScreen.setValue(false)
            LogUtils.warn(getLogTag(), "editorClockFrameData landWallpaperMatrix isNullOrEmpty")
        }
        //解析锁屏壁纸
        val uri = data.lockWallpaper
        val destPath =
            FileUtil.copyFileFromFileProvider(uri, cacheDir, context, "lockWallpaper")
        // An empty result counts as a failed copy, and lockWallpaperPath is cleared.
        if (destPath != "") {
            lockWallpaperPath = destPath
        } else {
            lockWallpaperPath = null
        }

        //锁屏壁纸分享缩略图
        shareThumbnailPath.setValue(getShareThumbnailDir())
        LogUtils.debug(
            getLogTag(),
            "shareThumbnailPath copyFiles:${shareThumbnailPath.value}"
        )
        //桌面原始壁纸
        val wallpaper = data.originWallpaper
        val originWallpaperCopyPath =
            FileUtil.copyFileFromFileProvider(wallpaper, cacheDir, context, "originWallpaper")
        // On a failed copy, originWallpaperPath and retrieverData keep the values they had before.
        if (originWallpaperCopyPath != "") {
            originWallpaperPath.setValue(originWallpaperCopyPath)
            // This retriever data is replaced further down if the info is a video and the video
            // copy succeeds.
            retrieverData.setValue(ClockFrameUtils.decodeRetrieverData(originWallpaperCopyPath))
        }
        //解析视频信息
        if (data.isVideo) {
            val coverCopyPath = FileUtil.copyFileFromFileProvider(
                data.coverPath,
                cacheDir,
                context,
                "coverPath"
            )
            LogUtils.debug(getLogTag(), "editorData coverPath: $coverCopyPath")
            if (coverCopyPath != "") {
                this.coverPath.setValue(coverCopyPath)
            } else {
                this.coverPath.setValue("")
            }
            val videoCopyPath =
                FileUtil.copyFileFromFileProvider(
                    data.videoPath,
                    cacheDir,
                    context,
                    "video_live_photo"
                )
            LogUtils.debug(getLogTag(), "editorData videoPath: $videoCopyPath")
            // When the video copy fails, retrieverData still holds whatever the original-wallpaper
            // step left.
            if (videoCopyPath != "") {
                videoPath.setValue(videoCopyPath)
                //获取视频大小尺寸
                val videoRetriever = VideoRetrieverUtils.retrieveVideoData(videoCopyPath)
                val retriever = ClockFrameRetrieverData()
                retriever.width = videoRetriever.videoWidth
                retriever.height = videoRetriever.videoHeight
                retriever.videoDuration = videoRetriever.videoDuration
                retriever.videoRotation = videoRetriever.videoRotation
                retriever.videoFrameRate = videoRetriever.videoFrameRate
                retriever.isHDR = videoRetriever.isHDR
                retriever.bitDepth = videoRetriever.bitDepth
                retriever.colorTransfer = videoRetriever.colorTransfer
                retriever.colorStandard = videoRetriever.colorStandard
                retriever.colorRange = videoRetriever.colorRange
                retrieverData.setValue(retriever)
            }
        } else {
            // Non-video wallpapers always end with an empty cover path, which selectDecodeMode
            // later receives in createRenderConfig.
            coverPath.setValue("")
        }
        val matrixContentInfo = data.matrixContentInfo
        // Either dimension being 0 makes the size come from retrieverData. Example: info 0x2400
        // with a retrieved 1080x2400 video stores 1080x2400; with no retriever data both become 0.
        if (matrixContentInfo.contentWidth == 0 || matrixContentInfo.contentHeight == 0) {
            val matrixContent = MatrixContentInfo()
            matrixContent.contentWidth = retrieverData.value?.width ?: 0
            matrixContent.contentHeight = retrieverData.value?.height ?: 0
            this.matrixContent.setValue(matrixContent)
        } else {
            matrixContent.setValue(data.matrixContentInfo)
        }
        val zip = data.zipUri
        // The zip is copied under a fixed name and extracted into the same cache directory as the
        // other resources; zipPath is only set when the copy returned a path.
        val zipCopyPath = FileUtil.copyFileFromFileProvider(zip, cacheDir, context, "sdf.zip")
        if (zipCopyPath != "") {
            ClockFrameFileUtils.unzip(zipCopyPath, cacheDir)
            zipPath.setValue(zipCopyPath)
        }
    }

    /**
     * 含“;”时取第一段中“=”之后的值，否则原样返回
     */
    private fun extractMatrixValue(value: String, isVideo: Boolean): String {
        // The outcome depends only on whether value contains ";". Example: "scale=1.5;x=0" splits
        // to "scale=1.5", then to "1.5". A first segment without "=" makes the [1] lookup throw
        // IndexOutOfBoundsException.
        return if ((!isVideo || value.contains(";")) && value.contains(";")) {
            value.split(";")[0].split("=")[1]
        } else {
            value
        }
    }

    /**
     * 保存[EngineWallpaperInfo]
     */
    private fun saveEngineInfo(info: EngineWallpaperInfo) {
        // This stored value is what applyEditorData and applyLateEditorMatrix read, so it must be
        // saved before either runs.
        engineWallpaperInfo.setValue(info)
        LogUtils.debug(getLogTag(), "editorEngineInfo: $info")
    }

    abstract fun getLogTag(): String

    abstract fun getPreferencesName(): String

    /**
     * 应用
     */
    fun applyConfig(
        context: Context,
        wallpaperFlags: Int,
        clockFrameEngineWallpaperInfo: EngineWallpaperInfo
    ): WallpaperEditorViewModel {
        // Order matters: clearHistory sets the cache directory, saveEngineInfo stores the info,
        // and applyEditorData reads both. The flags are stored last because the earlier clear
        // would not keep them.
        clearHistory(context)
        saveEngineInfo(clockFrameEngineWallpaperInfo)
        applyEditorData(context)
        this.wallpaperFlags.setValue(wallpaperFlags)
        // Returning this allows applyLateEditorMatrix to be chained straight after.
        return this
    }

    abstract fun getCacheRootPath(): String

    abstract fun getShareThumbnailDir(): String


    /**
     * 根据[matrixContent]与[retrieverData]计算内容宽高
     */
    private fun adjustContentSize(
        matrixContent: MatrixContentInfo?,
        retrieverData: ClockFrameRetrieverData?
    ): MatrixContentInfo {
        // Always returns a new object, so the stored matrixContent is never mutated. A null input
        // is treated like a default MatrixContentInfo.
        val matrixContentInfo = MatrixContentInfo()
        val tempMatrixContent = matrixContent ?: matrixContentInfo
        // Only an exact 1080x1080 size is replaced by the retriever size. Example: 1080x1080 with
        // a 1920x1080 retriever gives 1920x1080, while 1200x1080 is kept as is; a null retriever
        // gives 0x0.
        if (1080 == tempMatrixContent.contentWidth && 1080 == tempMatrixContent.contentHeight) {
            matrixContentInfo.contentWidth = retrieverData?.width ?: 0
            matrixContentInfo.contentHeight = retrieverData?.height ?: 0
        } else {
            matrixContentInfo.contentWidth = tempMatrixContent.contentWidth
            matrixContentInfo.contentHeight = tempMatrixContent.contentHeight
        }
        return matrixContentInfo
    }

    abstract fun createMatrixParam(
        wallpaperMatrix: String,
        matrixContent: MatrixContentInfo,
        isLandScreen: Boolean
    ): WallpaperMatrixParam

    /**
     * Shared helper for subclasses' createMatrixParam. The point is the screen size they pass in,
     * and the result comes from ClockFrameUtils.getMatrixParam.
     */
    protected fun buildMatrixParam(
        point: Point,
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        isLandScreen: Boolean
    ): WallpaperMatrixParam {
        LogUtils.debug(
            getLogTag(),
            "point:$point, isLandScreen:$isLandScreen, getWallpaperMatrix:$wallpaperMatrix, matrixContentInfo:$matrixContentInfo"
        )
        // The x and y are swapped unless the raw orientation is 2 for a landscape request, or 1
        // for a portrait one. Example: point (1080, 2400), isLandScreen true, raw orientation 1
        // gives (2400, 1080).
        val pointTemp = if ((isLandScreen && ScreenUtil.getRawOrientation(app) != 2) ||
            (!isLandScreen && ScreenUtil.getRawOrientation(app) != 1)
        ) {
            Point(point.y, point.x)
        } else {
            point
        }
        return ClockFrameUtils.getMatrixParam(
            wallpaperMatrix,
            pointTemp.x,
            pointTemp.y, matrixContentInfo
        )
    }

    /**
     * Must follow applyConfig, since it reads the stored info, matrixContent and retrieverData. A
     * null matrix string reaches extractMatrixValue as the text "null" through toString().
     */
    fun applyLateEditorMatrix(context: Context): WallpaperEditorViewModel {
        LogUtils.debug(getLogTag(), "lateEditor")
        // The lock and desktop params are always rebuilt with isLandScreen false, whether or not
        // their strings are empty.
        createMatrixParam(
            extractMatrixValue(
                engineWallpaperInfo.value?.lockWallpaperMatrix.toString(),
                engineWallpaperInfo.value?.isVideo ?: false
            ),
            adjustContentSize(
                matrixContent.value,
                retrieverData.value ?: ClockFrameRetrieverData()
            ), false
        ).also {
            lockWallpaperMatrixParam.value = it
        }
        createMatrixParam(
            extractMatrixValue(
                engineWallpaperInfo.value?.desktopWallpaperMatrix.toString(),
                engineWallpaperInfo.value?.isVideo ?: false
            ),
            adjustContentSize(
                matrixContent.value,
                retrieverData.value ?: ClockFrameRetrieverData()
            ), false
        ).also {
            desktopWallpaperMatrixParam.value = it
        }
        val landLockWallpaperMatrix = engineWallpaperInfo.value?.landLockWallpaperMatrix
        // Landscape params are built only when the string is non-empty; otherwise they keep their
        // previous or default values.
        if (!landLockWallpaperMatrix.isNullOrEmpty()) {
            createMatrixParam(
                extractMatrixValue(
                    engineWallpaperInfo.value?.landLockWallpaperMatrix.toString(),
                    engineWallpaperInfo.value?.isVideo ?: false
                ),
                adjustContentSize(
                    matrixContent.value,
                    retrieverData.value ?: ClockFrameRetrieverData()
                ), true
            ).also {
                landLockWallpaperMatrixParam.value = it
            }
        }
        val landDesktopWallpaperMatrix = engineWallpaperInfo.value?.landDesktopWallpaperMatrix
        if (!landDesktopWallpaperMatrix.isNullOrEmpty()) {
            createMatrixParam(
                extractMatrixValue(
                    engineWallpaperInfo.value?.landDesktopWallpaperMatrix.toString(),
                    engineWallpaperInfo.value?.isVideo ?: false
                ),
                adjustContentSize(
                    matrixContent.value,
                    retrieverData.value ?: ClockFrameRetrieverData()
                ), true
            ).also {
                landDesktopWallpaperMatrixParam.value = it
            }
        }
        return this
    }


    /**
     * 创建渲染配置[ClockFrameRenderConfig]
     */
    open fun createRenderConfig(): ClockFrameRenderConfig {
        // Every size below scales with density except weatherTextScale, weatherTextSpacing,
        // labelScale and labelSpacing, which are used as given. Example on a phone: dateTextSize =
        // 150 * 3 = 450.
        val tablet = ScreenUtil.isTablet()
        //计算渲染配置参数
        titleOffsetY =
            -12f * density
        timeTextSize = (if (tablet) 38 else 36) * density
        timeTextSpacing = (if (tablet) 12f else 4.67f) * density
        dateTextSize = (if (tablet) 224 else 150) * density
        dateTextSpacing = (if (tablet) 346 else 206) * density

        weatherIconSize = 38f * density
        weatherTextScale = (if (tablet) 1.38f else 1.75f)
        weatherTextSpacing = (if (tablet) 1f else 0.53f)
        clockFrameHeight = 208f * density
        digitOffsetY =
            (if (tablet) -14f else -12f) * density
        digitTextSize = (if (tablet) 32 else 36) * density
        digitSpacing = (if (tablet) 12f else 4.67f) * density

        thumbnailSize = (if (tablet) 224 else 150) * density
        thumbnailSpacing = (if (tablet) 224 else 206) * density
        labelSize = (if (tablet) 40 else 38) * density
        labelScale = (if (tablet) 1.4f else 1.75f)
        labelSpacing = (if (tablet) 1f else 0.53f)
        clockFrameHeightScaled = 208f * density

        // The elvis applies to the whole or-expression, so a missing value falls back to both lock
        // and system flags.
        val flags =
            wallpaperFlags.value ?: WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM

        // Color depth is 0 only when info exists and is not a video; a video, or no info at all,
        // takes the depth code from retrieverData.
        val colorBit: Int =
            if (engineWallpaperInfo.value != null && engineWallpaperInfo.value?.isVideo == false) 0 else ClockFrameUtils.getColorDepthCode(
                retrieverData.value
            )
        val selectDecodeMode = ClockFrameUtils.selectDecodeMode(coverPath.value)
        val coeOptions = CoeOptions(
            colorBit,
            "GLGraffiti",
            0,
            selectDecodeMode
        )
        // Matrix params that applyLateEditorMatrix never set are passed as their scale-1,
        // zero-offset defaults.
        return ClockFrameRenderConfig(
            flags,
            "",
            coeOptions,
            "clock.coz",
            120,
            originWallpaperPath.value ?: "",
            videoPath.value ?: "",
            coverPath.value ?: "",
            retrieverData.value ?: ClockFrameRetrieverData(),
            engineWallpaperInfo.value?.startColor,
            engineWallpaperInfo.value?.endColor,
            zipPath.value ?: "",
            engineWallpaperInfo.value?.isVideo ?: false,
            engineWallpaperInfo.value?.hasComponent ?: false,
            false,
            lockWallpaperMatrixParam.value,
            desktopWallpaperMatrixParam.value,
            landLockWallpaperMatrixParam.value,
            landDesktopWallpaperMatrixParam.value,
            titleOffsetY,
            timeTextSize,
            timeTextSpacing,
            dateTextSpacing,
            dateTextSize, weatherIconSize, weatherTextScale, weatherTextSpacing,
            clockFrameHeight,
            digitOffsetY,
            digitTextSize,
            digitSpacing,
            thumbnailSpacing,
            thumbnailSize,
            labelSize,
            labelScale,
            labelSpacing,
            clockFrameHeightScaled,
            ScreenUtil.isCouiFoldedTablet(app),
            isLandScreen = isLandScreen.value ?: false
        )
    }

    /**
     * Returns the path of the thumbnail for sharing; its source depends on whether the info
     * carries a lock wallpaper.
     */
    protected fun createShareThumbnail(): String {
        var shareThumbnailPath: String
        val lockWallpaper = engineWallpaperInfo.value?.lockWallpaper

        if (!lockWallpaper.isNullOrEmpty()) {
            // The branch is chosen by the URI in the info, but the thumbnail is taken from
            // lockWallpaperPath, which is null if the copy in applyEditorData returned an empty
            // path.
            shareThumbnailPath = ShareThumbnailUtils.copyThumbnail(app, lockWallpaperPath)
        } else {
            //原始wallpaper
            val originWallpaper = engineWallpaperInfo.value?.originWallpaper
            var thumbnail: Bitmap? = null
            if (originWallpaper != null) {
                // Takes a frame at time 0 from the original wallpaper, using the retrieved video
                // duration or 0 when none is known.
                thumbnail = ClockFrameUtils.getFrameBitmap(
                    originWallpaper,
                    0L,
                    0L,
                    retrieverData.value?.videoDuration ?: 0L
                )
            }
            val wpCachePath = ShareThumbnailUtils.getWpCachePath(app)
            //保存缩略图
            shareThumbnailPath = ClockFrameFileUtils.saveBitmap(
                thumbnail,
                wpCachePath,
                "wallpaper_thumbnail"
            )
            // The bitmap is recycled only after saveBitmap has written it, and it must not be used
            // after this.
            thumbnail?.recycle()
            LogUtils.debug(getLogTag(), "saveBitmap shareThumbnail Path: $shareThumbnailPath")
            ShareThumbnailUtils.shareThumbnail(app, wpCachePath)
        }
        return shareThumbnailPath
    }

    /**
     * Returns the same object as the public shareThumbnailPath field.
     */
    fun getShareThumbnailPathState(): PrefLiveData<String> = shareThumbnailPath

    companion object
}
