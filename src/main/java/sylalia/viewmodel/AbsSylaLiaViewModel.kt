/*
 * An abstract view model that stores wallpaper engine data in preference-backed PrefLiveData
 * fields and turns it into a PhotoGraffitiConfig. Callers run initialize first: it deletes earlier
 * files and preferences, saves the flags, copies the engine's images into a per-subclass
 * directory, measures image bounds and computes four matrix params through the subclass's
 * calcWallpaperMatrix. createSylaLiaParams then reads those stored values and adds margins and
 * offsets scaled by a device factor. Subclasses supply the preferences name, the directory, the
 * log tag, the matrix calculation and the share thumbnail path.
 */
package sylalia.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import androidx.lifecycle.AndroidViewModel
import app.common.FileUtils
import app.common.LogUtils
import app.common.ScreenUtil
import app.file.FileUtil
import app.storage.PrefLiveData
import app.wallpaper.matrix.MatrixUtil
import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import com.heytap.colorfulengine.wallpaper.sylalia.model.EngineWallpaperInfo
import image.BitmapUtil
import java.io.File
import java.io.IOException
import wallpaper.graffiti.PhotoGraffitiConfig

abstract class AbsSylaLiaViewModel(private val application: Application) :
    AndroidViewModel(application) {
    companion object {

    }

    /**
     * Each subclass gets its own private preferences file, named by preferencesName, and every
     * PrefLiveData below stores its value under a key in that file.
     */
    protected val sharedPreferences: SharedPreferences by lazy {
        application.applicationContext.getSharedPreferences(
            preferencesName,
            Context.MODE_PRIVATE
        )
    }

    /**
     * The default of 3 matches the fallback used for sylaLiaFlags in createSylaLiaParams.
     */
    private val wallpaperFlags = PrefLiveData(
        sharedPreferences,
        spKey = "wallpaper_flags",
        defaultValue = 3
    )

    /**
     * Written only at the end of applyEngineInfo, from the subclass's getShareThumbnailPath.
     */
    private val shareThumbnailPath =
        PrefLiveData(
            sharedPreferences,
            spKey = "share_thumbnail_path",
            defaultValue = ""
        )

    /**
     * Holds the engine info after applyEngineInfo has rewritten its image paths to point at the
     * local copies; the type argument is passed for this object value, as for every non-primitive
     * field here.
     */
    private val engineWallpaperInfo = PrefLiveData(
        sharedPreferences,
        spKey = "engine_wallpaper_info",
        defaultValue = EngineWallpaperInfo(),
        type = EngineWallpaperInfo::class.java
    )
    /**
     * Background image bounds in raw pixels; both the portrait and the landscape matrices are
     * computed from this one value.
     */
    private val matrixContentInfo = PrefLiveData(
        sharedPreferences,
        spKey = "matrix_content_info",
        defaultValue = MatrixContentInfo(),
        type = MatrixContentInfo::class.java
    )

    /**
     * Front image bounds, scaled on phones to a 1080-wide reference (see applyEngineInfo).
     */
    private val matrixFrontContentInfo = PrefLiveData(
        sharedPreferences,
        spKey = "matrix_front_content_info",
        defaultValue = MatrixContentInfo(),
        type = MatrixContentInfo::class.java
    )
    private val landMatrixFrontContentInfo = PrefLiveData(
        sharedPreferences,
        spKey = "land_matrix_front_content_info",
        defaultValue = MatrixContentInfo(),
        type = MatrixContentInfo::class.java
    )
    /**
     * Destination directory for the copied images; set by clearHistoryData right after the
     * preferences are cleared.
     */
    private val cacheDirPath = PrefLiveData(
        sharedPreferences,
        spKey = "cache_dir_path",
        defaultValue = ""
    )

    /**
     * The same default is used again as the fallback in createSylaLiaParams when a value is
     * missing.
     */
    private val lockWallpaperMatrixParam = PrefLiveData(
        sharedPreferences,
        spKey = "lock_wallpaper_matrix",
        defaultValue = WallpaperMatrixParam(1f, 0f, 0f),
        type = WallpaperMatrixParam::class.java
    )

    private val desktopWallpaperMatrixParam = PrefLiveData(
        sharedPreferences,
        spKey = "desktop_wallpaper_matrix",
        defaultValue = WallpaperMatrixParam(1f, 0f, 0f),
        type = WallpaperMatrixParam::class.java
    )

    private val lockWallpaperMatrixLandParam = PrefLiveData(
        sharedPreferences,
        spKey = "lock_wallpaper_matrix_land",
        defaultValue = WallpaperMatrixParam(1f, 0f, 0f),
        type = WallpaperMatrixParam::class.java
    )

    private val desktopWallpaperMatrixLandParam = PrefLiveData(
        sharedPreferences,
        spKey = "desktop_wallpaper_matrix_land",
        defaultValue = WallpaperMatrixParam(1f, 0f, 0f),
        type = WallpaperMatrixParam::class.java
    )

    /**
     * Set to true only when both landscape matrix strings from the engine are non-empty.
     */
    private val isLandScreen = PrefLiveData(
        sharedPreferences,
        spKey = "is_land_screen",
        defaultValue = false
    )

    /**
     * These margins are recomputed on every call to createSylaLiaParams.
     */
    private var leftMargin = 0f
    private var topOffset = 0f
    private var bottomOffset = 0f
    private var shadowOffset = 0f
    private var middleMargin = 0f


    /**
     * Computed once at construction: tablets and folded tablets use the display density, other
     * devices a fixed 3. For example, a tablet with density 2 gives a leftMargin of 22 * 2 = 44.
     */
    private val scaleFactor: Float = if (ScreenUtil.isTablet() || ScreenUtil.isCouiFoldedTablet(application)) {
        ScreenUtil.getDensity(application.applicationContext)
    } else {
        3f
    }

    /**
     * Deletes the resource directory and then clears all preferences. cacheDirPath is written
     * after clear(), so it is the one value that survives; written any earlier, the clear would
     * wipe it.
     */
    private fun clearHistoryData(context: Context) {
        // 清除之前的数据
        val dirPath = resolvePath(context, wallpaperDir)
        val isSuccess = FileUtils.deleteRecursively(File(dirPath))
        sharedPreferences.edit().clear().apply()
        cacheDirPath.setValue(dirPath)
        LogUtils.debug(logTag, "delete history data: $isSuccess cacheDir:$dirPath")
    }

    /**
     * Mutates the given engineInfo in place. Every image path is replaced by the path of its copy
     * in cacheDirPath before the info is stored and its bounds are decoded.
     */
    private fun applyEngineInfo(
        context: Context, engineInfo: EngineWallpaperInfo
    ) {
        LogUtils.debug(logTag, "engineInfo: $engineInfo")
        // 保存引擎传过来的壁纸图片
        val wallpaperImage = FileUtil.copyFileFromFileProvider(
            engineInfo.wallpaperImagePath, cacheDirPath.getValue(), context, "wallpaper_image"
        )
        // Later reads, including the bounds decode below, use the local copy and not the provider
        // path.
        engineInfo.wallpaperImagePath = wallpaperImage
        LogUtils.debug(logTag, "editorEngineInfo: wallpaperImagePath: $wallpaperImage")
        // 保存引擎传过来的壁纸图片, 保存完之后，用新的Path 替换原有的
        val frontImage = FileUtil.copyFileFromFileProvider(
            engineInfo.frontImagePath, cacheDirPath.getValue(), context, "front_image"
        )
        engineInfo.frontImagePath = frontImage
        LogUtils.debug(logTag, "editorEngineInfo: frontImagePath: $frontImage")


        // 保存引擎传过来的壁纸图片, 保存完之后，用新的Path 替换原有的
        if (!engineInfo.landFrontImagePath.isNullOrEmpty()) {
            val landFrontImage = FileUtil.copyFileFromFileProvider(
                engineInfo.landFrontImagePath, cacheDirPath.getValue(), context, "land_front_image"
            )
            engineInfo.landFrontImagePath = landFrontImage
            LogUtils.debug(logTag, "editorEngineInfo: landFrontImagePath: $landFrontImage")
        }

        val depthImage = FileUtil.copyFileFromFileProvider(
            engineInfo.depthImagePath, cacheDirPath.getValue(), context, "depth_image"
        )
        engineInfo.depthImagePath = depthImage
        LogUtils.debug(logTag, "editorEngineInfo: depthImagePath: $depthImage")

        // Stored before decoding so the saved info already holds the rewritten paths.
        engineWallpaperInfo.setValue(engineInfo)
        val optionsBg = BitmapUtil.decodeImageBounds(engineInfo.wallpaperImagePath)
        // If the bounds cannot be decoded, matrixContentInfo keeps its value, which after
        // clearHistoryData is the default.
        optionsBg?.also { boundsOptions ->
            val matrixInfo = MatrixContentInfo()
            matrixInfo.contentWidth = boundsOptions.outWidth
            matrixInfo.contentHeight = boundsOptions.outHeight
            matrixContentInfo.setValue(matrixInfo)
            LogUtils.debug(logTag, "editorEngineInfo wallpaperImagePath: matrixContentInfo: $matrixInfo")
        }

        // 根据贴片实际的尺寸，计算等比量纲下的尺寸
        val optionsFg = BitmapUtil.decodeImageBounds(engineInfo.frontImagePath)
        optionsFg?.also { boundsOptions ->
            val matrixInfo = MatrixContentInfo()
            // Phones scale to a 1080-wide reference. For example, a 1440-wide screen gives
            // 1080/1440 = 0.75, so a 1440x3200 front image is stored as 1080x2400. Tablets keep
            // the real size.
            val scaleFactor = if (ScreenUtil.isTablet() || ScreenUtil.isCouiFoldedTablet(application)) {
                1f
            } else {
                1080f / ScreenUtil.getScreenWidth(application.applicationContext)
            }
            matrixInfo.contentWidth = (boundsOptions.outWidth * scaleFactor).toInt()
            matrixInfo.contentHeight = (boundsOptions.outHeight * scaleFactor).toInt()
            matrixFrontContentInfo.setValue(matrixInfo)
            LogUtils.debug(logTag, "editorEngineInfo frontImagePath matrixFrontContentInfo: $matrixInfo")
        }

        // 根据贴片实际的尺寸，计算等比量纲下的尺寸
        val optionsLandFg = BitmapUtil.decodeImageBounds(engineInfo.landFrontImagePath)
        optionsLandFg?.also { boundsOptions ->
            val matrixInfo = MatrixContentInfo()
            // Same scaling as for the portrait front image, applied to the landscape front image
            // bounds.
            val scaleFactor = if (ScreenUtil.isTablet() || ScreenUtil.isCouiFoldedTablet(application)) {
                1f
            } else {
                1080f / ScreenUtil.getScreenWidth(application.applicationContext)
            }
            matrixInfo.contentWidth = (boundsOptions.outWidth * scaleFactor).toInt()
            matrixInfo.contentHeight = (boundsOptions.outHeight * scaleFactor).toInt()
            landMatrixFrontContentInfo.setValue(matrixInfo)
            LogUtils.debug(
                logTag,
                "editorEngineInfo scaleFactor: $scaleFactor landFrontImagePath landMatrixFrontContentInfo: $matrixInfo"
            )
        }


        // Only the wallpaper1 part of the parsed matrix is used; null becomes an empty string
        // before it is passed to the subclass.
        val unlockMatrixStr = MatrixUtil.parseMatrix(engineInfo.unlockMatrix).wallpaper1 ?: ""

        // All four matrix params below are computed against the background bounds, not the front
        // bounds.
        lockWallpaperMatrixParam.setValue(
            calcWallpaperMatrix(
                wallpaperMatrix = unlockMatrixStr,
                matrixContentInfo = matrixContentInfo.getValue() ?: MatrixContentInfo(),
                isLandScreen = false
            )
        )

        val desktopMatrixStr = MatrixUtil.parseMatrix(engineInfo.desktopMatrix).wallpaper1 ?: ""

        desktopWallpaperMatrixParam.setValue(
            calcWallpaperMatrix(
                wallpaperMatrix = desktopMatrixStr,
                matrixContentInfo = matrixContentInfo.getValue() ?: MatrixContentInfo(),
                isLandScreen = false
            )
        )

        //支持横向屏
        val unlockLandMatrixStr = MatrixUtil.parseMatrix(engineInfo.landUnlockMatrix).wallpaper1 ?: ""
        // The landscape params are computed even when the landscape strings are empty;
        // isLandScreen below records whether they came from real engine data.
        lockWallpaperMatrixLandParam.setValue(
            calcWallpaperMatrix(
                wallpaperMatrix = unlockLandMatrixStr,
                matrixContentInfo = matrixContentInfo.getValue() ?: MatrixContentInfo(),
                isLandScreen = true
            )
        )

        val desktopLandMatrixStr = MatrixUtil.parseMatrix(engineInfo.landDesktopMatrix).wallpaper1 ?: ""
        desktopWallpaperMatrixLandParam.setValue(
            calcWallpaperMatrix(
                wallpaperMatrix = desktopLandMatrixStr,
                matrixContentInfo = matrixContentInfo.getValue() ?: MatrixContentInfo(),
                isLandScreen = true
            )
        )

        // Landscape support needs both the lock and the desktop landscape matrices; if either is
        // missing the flag is false.
        if (engineInfo.landUnlockMatrix.isNullOrEmpty() || engineInfo.landDesktopMatrix.isNullOrEmpty()) {
            isLandScreen.setValue(false)
            LogUtils.warn(logTag, "editorLivePhotoData landWallpaperMatrix isNullOrEmpty")
        } else {
            isLandScreen.setValue(true)
        }
        // Called last, so the subclass sees the stored engine info and the computed params.
        shareThumbnailPath.setValue(getShareThumbnailPath())
        LogUtils.debug(logTag, "editorEngineInfo: $engineInfo")
    }

    /**
     * Builds filesDir/type/resource. For example, type "x" gives <filesDir>/x/resource.
     * canonicalPath can throw IOException, which is rethrown as a ColorfulException.
     */
    private fun resolvePath(context: Context, type: String): String {
        try {
            val path = context.filesDir.canonicalPath + File.separator + type + File.separator + "resource"
            LogUtils.debug(logTag, "getPath: $path")
            return path
        } catch (e: IOException) {
            throw ColorfulException("AbsSylaLiaViewModel Resolve canonical path failed! path: ${context.cacheDir}")
        }
    }

    abstract val preferencesName: String

    /**
     * The order is required: clearing first wipes the preferences and sets cacheDirPath, which
     * applyEngineInfo then needs as its copy destination. Returns this so calls can be chained.
     */
    open fun initialize(
        context: Context, flags: Int, engineInfo: EngineWallpaperInfo
    ): AbsSylaLiaViewModel {
        clearHistoryData(context)
        this.wallpaperFlags.setValue(flags)
        this.applyEngineInfo(context, engineInfo)
        return this
    }

    abstract val wallpaperDir: String

    abstract val logTag: String

    /**
     * Returns the PrefLiveData itself rather than its value, so callers can observe changes.
     */
    fun getEngineWallpaperInfo() = engineWallpaperInfo

    abstract fun calcWallpaperMatrix(
        wallpaperMatrix: String, matrixContentInfo: MatrixContentInfo, isLandScreen: Boolean
    ): WallpaperMatrixParam

    /**
     * Swaps the point's x and y when the requested orientation differs from the device's raw
     * orientation. For example, a point of 1080x2400 with isLandScreen true on a portrait device
     * gives screenWidth 2400 and screenHeight 1080. Any raw orientation other than portrait also
     * swaps for portrait requests.
     */
    protected fun buildWallpaperMatrix(
        point: Point, wallpaperMatrix: String, matrixContentInfo: MatrixContentInfo, isLandScreen: Boolean
    ): WallpaperMatrixParam {
        LogUtils.debug(
            logTag,
            "point:$point, isLandScreen:$isLandScreen, getWallpaperMatrix:${wallpaperMatrix}, matrixContentInfo:$matrixContentInfo"
        )
        return if (isLandScreen && ScreenUtil.getRawOrientation(
                application
            ) != Configuration.ORIENTATION_LANDSCAPE
        ) {
            MatrixUtil.computeMatrixParam(
                matrixValue = wallpaperMatrix,
                screenWidth = point.y,
                screenHeight = point.x,
                matrixContentInfo = matrixContentInfo
            )
        } else if (!isLandScreen && ScreenUtil.getRawOrientation(
                application
            ) != Configuration.ORIENTATION_PORTRAIT
        ) {
            MatrixUtil.computeMatrixParam(
                matrixValue = wallpaperMatrix,
                screenWidth = point.y,
                screenHeight = point.x,
                matrixContentInfo = matrixContentInfo
            )
        } else {
            MatrixUtil.computeMatrixParam(
                matrixValue = wallpaperMatrix,
                screenWidth = point.x,
                screenHeight = point.y,
                matrixContentInfo = matrixContentInfo
            )
        }
    }

    /**
     * Phone example with scaleFactor 3: leftMargin 66, middleMargin 66, topOffset 624,
     * bottomOffset 624, shadowOffset -18. On a tablet with density 2: 44, 40, 416, 480 and -12.
     * The middle and bottom base values check only isTablet, not the folded-tablet case.
     */
    open fun createSylaLiaParams(): PhotoGraffitiConfig {
        val leftMarginBase = 22f
        leftMargin = leftMarginBase * scaleFactor
        val middleMarginBase = if (ScreenUtil.isTablet()) 20f else leftMarginBase
        middleMargin = middleMarginBase * scaleFactor

        val topOffsetBase = 208f
        topOffset = topOffsetBase * scaleFactor
        val bottomOffsetBase = if (ScreenUtil.isTablet()) 240f else topOffsetBase
        bottomOffset = bottomOffsetBase * scaleFactor
        shadowOffset = -6f * scaleFactor
        // 创建 PhotoGraffitiConfig 对象
        return PhotoGraffitiConfig(
            sylaLiaFlags = wallpaperFlags.getValue() ?: 3,
            taskFilePath = "photo/photo_graffiti.coz",
            backImagePath = engineWallpaperInfo.getValue()?.wallpaperImagePath ?: "",
            frontImagePath = engineWallpaperInfo.getValue()?.frontImagePath ?: "",
            landFrontImagePath = engineWallpaperInfo.getValue()?.landFrontImagePath ?: "",
            depthImagePath = engineWallpaperInfo.getValue()?.depthImagePath ?: "",
            topOffset = topOffset,
            leftMargin = leftMargin,
            wallpaperMatrixParam = lockWallpaperMatrixParam.getValue()
                ?: WallpaperMatrixParam(1f, 0f, 0f),
            desktopWallpaperMatrixParam = desktopWallpaperMatrixParam.getValue()
                ?: WallpaperMatrixParam(1f, 0f, 0f),
            matrixContentInfo = matrixContentInfo.getValue() ?: MatrixContentInfo(),
            matrixFrontContentInfo = matrixFrontContentInfo.getValue() ?: MatrixContentInfo(),
            bottomOffset = bottomOffset,
            middleMargin = middleMargin,
            wallpaperMatrixParamLand = lockWallpaperMatrixLandParam.getValue()
                ?: WallpaperMatrixParam(1f, 0f, 0f),
            desktopWallpaperMatrixParamLand = desktopWallpaperMatrixLandParam.getValue()
                ?: WallpaperMatrixParam(1f, 0f, 0f),
            matrixContentInfoLand = matrixContentInfo.getValue() ?: MatrixContentInfo(),
            matrixFrontContentInfoLand = landMatrixFrontContentInfo.getValue() ?: MatrixContentInfo(),
            hasComponent = engineWallpaperInfo.getValue()?.hasComponent ?: false,
            shadowOffset = shadowOffset,
            isLandScreen = isLandScreen.getValue() ?: false
        )
    }

    /**
     * Logs only the lock matrix and the background bounds; apply returns this, so calls can be
     * chained.
     */
    open fun logWallpaperMatrices(context: Context): AbsSylaLiaViewModel = apply {
        LogUtils.debug(
            logTag,
            "lockWallpaperMatrixParam:${lockWallpaperMatrixParam.getValue()} matrixBgContentInfo:${matrixContentInfo.getValue()}"
        )
    }

    /**
     * Called from applyEngineInfo; the result is stored in shareThumbnailPath.
     */
    abstract fun getShareThumbnailPath(): String
}
