/*
 * Prepares live-photo wallpaper editing state in a LivePhotoViewModel and turns it into render
 * configs. edit runs first: it wipes the local cache and engine preferences, parses the engine
 * info passed in a Bundle, picks the wallpaper service name, then copies the engine's videos and
 * images into the cache and derives decoded video data, matrix strings and content sizes.
 * refreshEisAndMatrix then decodes the stored EIS and matrix strings into the view model's *Live
 * fields against the screen size. buildConfigs reads those fields to emit an empty list or one or
 * two VideoRenderConfig objects for the unlock, desktop or lock-cover cases. The view model is the
 * only shared state, so each step relies on fields an earlier step wrote.
 */
package app.livephoto

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import com.heytap.colorfulengine.video.model.LiveRetrieverData
import com.heytap.colorfulengine.wallpaper.livephoto.model.EngineWallpaperInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.EisInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import com.heytap.colorfulengine.wallpaper.livephoto.services.desktop.DesktopLivePhotoWallpaperService
import com.heytap.colorfulengine.wallpaper.livephoto.services.unlock.UnlockLivePhotoWallpaperService
import com.oplus.tblplayer.config.PlayerConfiguration
import app.common.FileUtils
import app.common.LogUtils
import app.common.ScreenUtil
import app.file.FileUtil
import app.wallpaper.ShareThumbnailUtils
import app.wallpaper2.WallpaperComputeColors
import coe.CoeOptions
import video.VideoDecoder
import video.VideoFileUtils
import video.render.config.VideoRenderConfig
import video3.VideoRetrieverUtils
import tags.WallpaperTagsProvider
import java.io.File

class LivePhotoViewModelEditor {
    companion object {
        private const val TAG = "LivePhotoViewModelEditor"
        /**
         * Every CoeOptions built here pairs this key with mode 2, including the lock-cover config,
         * which comes from createUnlockConfig.
         */
        private const val PARAM_DECRYPT_KEY = "GLGraffiti"
    }

    /**
     * Builds the desktop render config (flag 1, label "desktop"). It reads the desktop video,
     * retriever, olive, image, EIS and matrix fields filled by syncEngineInfo and
     * refreshEisAndMatrix, and is gated by unlockShowLive, which refreshEisAndMatrix sets only
     * when the desktop EIS string is non-empty.
     */
    private fun createDesktopConfig(
        vm: LivePhotoViewModel,
        tags: List<String>,
    ): VideoRenderConfig {
        val coeOptions = CoeOptions(2, PARAM_DECRYPT_KEY)
        // The same unlockShowLive flag picks the effect asset here and turns on the player's
        // video-effect mode below, so the two always agree.
        val videoFile = if (vm.unlockShowLive.value == true) "effect/livephoto.coz" else "video/video.coz"
        val videoFileDir = vm.desktopVideoPath.value ?: ""
        val videoRetriever = vm.desktopRetriever.value ?: LiveRetrieverData()
        val playerConfig =
            PlayerConfiguration
                .Builder()
                .setRendererMode(0)
                .setExtractorMode(1)
                .setVideoEffectModeEnabled(vm.unlockShowLive.value == true)
                .build()
        // All four timing and size values stay 0 when no olive was decoded, for example when the
        // desktop video copy returned an empty path.
        var videoStartRenderImageTime = 0L
        var microVideoStartRenderImageTime = 0L
        var microVideoOffset = 0L
        var microVideoSize = 0L
        val needProcessImage = vm.unlockShowLive.value == true
        val oLive = vm.desktopOlive.value
        if (needProcessImage && oLive != null) {
            // The start render time is 1500 ms before the cover time, so a cover at 2000 ms gives
            // 500. Both cover times are set only when live processing is on.
            videoStartRenderImageTime = oLive.coverTimeInMs - 1500
            microVideoStartRenderImageTime = oLive.coverTimeInUs
        }
        // Offset and length come from the olive whether or not live processing is on; only the
        // cover times and EIS info depend on it.
        if (oLive != null) {
            microVideoOffset = oLive.microOffset
            microVideoSize = oLive.length
        }
        val imageFilePath = vm.desktopImagePath.value
        val eisInfo: EisInfo? = if (needProcessImage) vm.desktopEisInfoLive.value else null
        val matrixParam = vm.desktopMatrixLive.value
        // A null or empty image path only disables the cover animation and logs a warning; the
        // config is still built.
        val needCoverAnim = !imageFilePath.isNullOrEmpty()
        if (!needCoverAnim) {
            LogUtils.warn(TAG, "desktopImageFilePath isNullOrEmpty")
        }

        // Matrix animation stays off for a single desktop config; the decoded desktop matrix goes
        // in as the default param.
        return VideoRenderConfig(
            1,
            "desktop",
            coeOptions,
            videoFile,
            -1,
            videoFileDir,
            videoRetriever,
            playerConfig,
            videoStartRenderImageTime,
            microVideoStartRenderImageTime,
            microVideoOffset,
            microVideoSize,
            needCoverAnim,
            imageFilePath,
            eisInfo,
            tags,
            enableMatrixAnim = false,
            defaultMatrixParam = matrixParam,
        )
    }

    /**
     * Mirrors createDesktopConfig for the unlock side with flag 2 and label "unlock". Its
     * live-processing gate is unlockDesktopShowLive, which refreshEisAndMatrix sets from the
     * unlock EIS string. createLockCoverConfig starts from this result.
     */
    private fun createUnlockConfig(
        vm: LivePhotoViewModel,
        tags: List<String>,
    ): VideoRenderConfig {
        val coeOptions = CoeOptions(2, PARAM_DECRYPT_KEY)
        val videoFile = if (vm.unlockDesktopShowLive.value == true) "effect/livephoto.coz" else "video/video.coz"
        val videoFileDir = vm.unlockVideoPath.value ?: ""
        val videoRetriever = vm.unlockRetriever.value ?: LiveRetrieverData()
        val playerConfig =
            PlayerConfiguration
                .Builder()
                .setRendererMode(0)
                .setExtractorMode(1)
                .setVideoEffectModeEnabled(vm.unlockDesktopShowLive.value == true)
                .build()
        var videoStartRenderImageTime = 0L
        var microVideoStartRenderImageTime = 0L
        var microVideoOffset = 0L
        var microVideoSize = 0L
        val needProcessImage = vm.unlockDesktopShowLive.value == true
        val oLive = vm.unlockOlive.value
        if (needProcessImage && oLive != null) {
            videoStartRenderImageTime = oLive.coverTimeInMs - 1500
            microVideoStartRenderImageTime = oLive.coverTimeInUs
        }
        if (oLive != null) {
            microVideoOffset = oLive.microOffset
            microVideoSize = oLive.length
        }
        val imageFilePath = vm.unlockImagePath.value
        val eisInfo: EisInfo? = if (needProcessImage) vm.unlockEisInfoLive.value else null
        val matrixParam = vm.unlockMatrixLive.value
        val needCoverAnim = !imageFilePath.isNullOrEmpty()
        if (!needCoverAnim) {
            LogUtils.warn(TAG, "lockImageFilePath isNullOrEmpty")
        }

        return VideoRenderConfig(
            2,
            "unlock",
            coeOptions,
            videoFile,
            -1,
            videoFileDir,
            videoRetriever,
            playerConfig,
            videoStartRenderImageTime,
            microVideoStartRenderImageTime,
            microVideoOffset,
            microVideoSize,
            needCoverAnim,
            imageFilePath,
            eisInfo,
            tags,
            enableMatrixAnim = false,
            defaultMatrixParam = matrixParam,
        )
    }

    // Unlock config reused for the lock cover, carrying both matrix params
    private fun createLockCoverConfig(
        vm: LivePhotoViewModel,
        tags: List<String>,
    ): VideoRenderConfig {
        // The unlock config is mutated in place: the flag becomes 3, matrix animation is turned
        // on, both decoded matrices are attached and the default matrix is cleared. The cover
        // animation is tied to the unlock image path.
        val config: VideoRenderConfig = createUnlockConfig(vm, tags)
        config.flag = 3
        config.enableMatrixAnim = true
        config.unlockMatrixParam = vm.unlockMatrixLive.value
        config.desktopMatrixParam = vm.desktopMatrixLive.value
        config.defaultMatrixParam = null
        val needCoverAnim = !(vm.unlockImagePath.value).isNullOrEmpty()
        if (!needCoverAnim) {
            LogUtils.warn(TAG, "lockImageFilePath isNullOrEmpty")
        }
        config.enableCoverAnim = needCoverAnim
        return config
    }

    /**
     * Deletes the whole live_photo_wallpaper cache directory and clears every key in the given
     * preferences. It then stores the directory path, which syncEngineInfo later uses as the copy
     * destination. The path is stored even if deletion fails; the result is only logged.
     */
    private fun clearHistory(
        context: Context,
        engineSharedPrefs: SharedPreferences,
        vm: LivePhotoViewModel,
    ) {
        val cacheDir = VideoFileUtils.getPath(context, "live_photo_wallpaper")
        val isDeleteHistoryData = FileUtils.deleteRecursively(File(cacheDir))
        // apply() commits the cleared preferences asynchronously, so the method does not wait for
        // the write to disk.
        engineSharedPrefs.edit().clear().apply()
        vm.cacheDirPath.setValue(cacheDir)
        LogUtils.debug(TAG, "delete history data: $isDeleteHistoryData cacheDir:$cacheDir")
    }

    private fun restoreEngineInfo(
        arguments: Bundle,
        vm: LivePhotoViewModel,
    ) {
        val engineInfoStr = arguments.getString("engineLivePhotoInfo", null)
        // Gson returns null for a missing string, and the fallback then stores an empty
        // EngineWallpaperInfo, so later steps never see a null engine info.
        val engineInfo = Gson().fromJson<EngineWallpaperInfo>(engineInfoStr, EngineWallpaperInfo::class.java)
        vm.engineWallpaperInfo.setValue(engineInfo ?: EngineWallpaperInfo())
        LogUtils.debug(TAG, "editorEngineInfo: $engineInfoStr")
    }

    /**
     * Copies engine data into view model fields. Order matters: the EIS strings are stored before
     * the videos because the retriever choice reads them, the retrievers are set before the
     * content-size fallback that reads their video sizes, and the image paths are set before
     * pickImagePath reads them back.
     */
    private fun syncEngineInfo(
        context: Context,
        vm: LivePhotoViewModel,
    ) {
        // 将引擎数据保存到ui
        val enginePreviewCacheDir = vm.cacheDirPath.value ?: ""
        val engineInfo = vm.engineWallpaperInfo.value ?: EngineWallpaperInfo()
        var videoPath: String
        var desktopImageSourcePath: String
        var unlockImageSourcePath: String
        // Null matrix, effect-type and EIS strings become "", so later checks can use
        // isNullOrEmpty or an equality test.
        vm.unlockMatrix.setValue(engineInfo.lockWallpaperMatrix ?: "")
        vm.unlockShouldFovEffect.setValue(engineInfo.shouldLockFovEffect)
        vm.unlockFovEffectType.setValue(engineInfo.lockFovEffectType ?: "")
        vm.unlockEisInfo.setValue(engineInfo.lockEisInfo ?: "")
        vm.desktopMatrix.setValue(engineInfo.desktopWallpaperMatrix ?: "")
        vm.desktopShouldFovEffect.setValue(engineInfo.shouldDesktopFovEffect)
        vm.desktopFovEffectType.setValue(engineInfo.desktopFovEffectType ?: "")
        vm.desktopEisInfo.setValue(engineInfo.desktopEisInfo ?: "")
        // The copy yields "" when there is nothing to copy. In that case the olive and retriever
        // fields are left untouched and keep whatever value they already had.
        videoPath = FileUtil.copyFileFromFileProvider(engineInfo.lockVideoPath, enginePreviewCacheDir, context, "unlock_live_photo")
        vm.unlockVideoPath.setValue(videoPath)
        if (videoPath != "") {
            val oLive = VideoDecoder.decodeOLive(videoPath)
            vm.unlockOlive.setValue(oLive)
            // With EIS info present, only the region at the olive's micro offset and length is
            // read; otherwise the whole file is retrieved.
            if (!vm.unlockEisInfo.value.isNullOrEmpty()) {
                vm.unlockRetriever.setValue(VideoRetrieverUtils.retrieveVideoData(videoPath, oLive.microOffset, oLive.length))
            } else {
                vm.unlockRetriever.setValue(VideoRetrieverUtils.retrieveVideoData(videoPath))
            }
        }

        videoPath = FileUtil.copyFileFromFileProvider(engineInfo.desktopVideoPath, enginePreviewCacheDir, context, "desktop_live_photo")
        vm.desktopVideoPath.setValue(videoPath)
        if (videoPath != "") {
            val oLive = VideoDecoder.decodeOLive(videoPath)
            vm.desktopOlive.setValue(oLive)
            if (!vm.desktopEisInfo.value.isNullOrEmpty()) {
                vm.desktopRetriever.setValue(VideoRetrieverUtils.retrieveVideoData(videoPath, oLive.microOffset, oLive.length))
            } else {
                vm.desktopRetriever.setValue(VideoRetrieverUtils.retrieveVideoData(videoPath))
            }
        }

        // Image copies are stored even when empty, which is what makes the needCoverAnim checks in
        // the config builders false.
        unlockImageSourcePath = FileUtil.copyFileFromFileProvider(engineInfo.lockImagePath, enginePreviewCacheDir, context, "unlock_cover_live_photo")
        vm.unlockImagePath.setValue(unlockImageSourcePath)
        desktopImageSourcePath = FileUtil.copyFileFromFileProvider(engineInfo.desktopImagePath, enginePreviewCacheDir, context, "desktop_cover_live_photo")
        vm.desktopImagePath.setValue(desktopImageSourcePath)

        // If either stored dimension is 0, both are replaced by the retriever's video size (0 when
        // there is no retriever). For example, 0x1920 with a 1080x1920 video becomes 1080x1920.
        if (engineInfo.lockMatrixContentInfo.contentWidth == 0 || engineInfo.lockMatrixContentInfo.contentHeight == 0) {
            val info = MatrixContentInfo().apply {
                contentWidth = vm.unlockRetriever.value?.videoWidth ?: 0
                contentHeight = vm.unlockRetriever.value?.videoHeight ?: 0
            }
            vm.unlockMatrixContent.setValue(info)
        } else {
            vm.unlockMatrixContent.setValue(engineInfo.lockMatrixContentInfo)
        }
        if (engineInfo.desktopMatrixContentInfo.contentWidth == 0 || engineInfo.desktopMatrixContentInfo.contentHeight == 0) {
            val info = MatrixContentInfo().apply {
                contentWidth = vm.desktopRetriever.value?.videoWidth ?: 0
                contentHeight = vm.desktopRetriever.value?.videoHeight ?: 0
            }
            vm.desktopMatrixContent.setValue(info)
        } else {
            vm.desktopMatrixContent.setValue(engineInfo.desktopMatrixContentInfo)
        }

        // The thumbnail is copied from the chosen image; when pickImagePath returns "" the copy is
        // made from an empty path.
        var validImagePath = pickImagePath(engineInfo, vm)
        val thumbnail: String = ShareThumbnailUtils.copyThumbnail(context, validImagePath)
        vm.shareThumbnailPath.setValue(thumbnail)
        LogUtils.debug(TAG, "shareThumbnailPath: $thumbnail")
    }

    /**
     * Chooses the wallpaper service name from the raw engine video paths, before any files are
     * copied, and sets unlockDesktopShow, which decides whether buildConfigs takes the lock-cover
     * branch.
     */
    private fun updateServiceState(vm: LivePhotoViewModel) {
        val engineInfo = vm.engineWallpaperInfo.value ?: EngineWallpaperInfo()
        var serviceName = UnlockLivePhotoWallpaperService::class.java.canonicalName
        val canonicalName = DesktopLivePhotoWallpaperService::class.java.canonicalName
        val hasLockVideo = !engineInfo.lockVideoPath.isNullOrEmpty()
        val hasDesktopVideo = !engineInfo.desktopVideoPath.isNullOrEmpty()
        // Lock and desktop video together give the two canonical names joined by "_". Desktop-only
        // and no-video cases both give the desktop service name, and lock-only keeps the unlock
        // name.
        if (hasLockVideo && hasDesktopVideo) {
            serviceName = "${serviceName}_${canonicalName}"
        } else if (!hasLockVideo) {
            serviceName = canonicalName
        }
        // This is true only when there is a lock video, no desktop video, and both matrix strings
        // are non-empty.
        vm.unlockDesktopShow.setValue(hasLockVideo && !hasDesktopVideo &&
            !engineInfo.lockWallpaperMatrix.isNullOrEmpty() && !engineInfo.desktopWallpaperMatrix.isNullOrEmpty())
        vm.wallpaperServiceName.setValue(serviceName)
    }

    /**
     * Returns the copied desktop image when the engine has both a desktop matrix and a desktop
     * image path. It returns the copied unlock image when only the desktop matrix is present, and
     * "" when there is no desktop matrix. The returned paths are the view model's cached copies,
     * not the engine's originals.
     */
    private fun pickImagePath(
        engineInfo: EngineWallpaperInfo,
        vm: LivePhotoViewModel,
    ): String? {
        val desktopImagePath: String? = engineInfo.desktopImagePath
        val desktopMatrixJson: String? = engineInfo.desktopWallpaperMatrix
        if (!TextUtils.isEmpty(desktopMatrixJson) && !TextUtils.isEmpty(desktopImagePath)) {
            return vm.desktopImagePath.value
        } else if (!TextUtils.isEmpty(desktopMatrixJson)) {
            return vm.unlockImagePath.value
        }
        return ""
    }

    /**
     * Runs the four editing steps in a fixed order. The cache path from clearHistory and the
     * engine info from restoreEngineInfo are read by the later steps, so they must come first.
     */
    fun edit(
        context: Context,
        sp: SharedPreferences,
        bundle: Bundle,
        viewModel: LivePhotoViewModel,
    ) {
        // Wall-clock start time, used only for the elapsed-time log at the end.
        val startTime = System.currentTimeMillis()
        // 清理历史缓存
        clearHistory(context, sp, viewModel)
        // 恢复引擎初始化传入的数据
        restoreEngineInfo(bundle, viewModel)
        // 更新被动壁纸的Service
        updateServiceState(viewModel)
        // 同步引擎的数据，一些本地文件从fp获取
        syncEngineInfo(context, viewModel)

        val endTime = System.currentTimeMillis()
        LogUtils.debug(TAG, "editor end time: ${endTime - startTime}")
    }

    /**
     * Tags are chosen per side: effect on with type "0" gives fovEffectTags, effect on with any
     * other type gives customFovEffectTags, and effect off or null gives noEffectTags. The configs
     * read the *Live fields, which in this class only refreshEisAndMatrix writes.
     */
    fun buildConfigs(viewModel: LivePhotoViewModel): ArrayList<VideoRenderConfig> {
        val unlockTags: List<String> =
            if (viewModel.unlockShouldFovEffect.value == true) {
                // Compared as a string. A null type with the effect on falls through to customFovEffectTags.
                if (viewModel.unlockFovEffectType.value == "0") {
                    WallpaperTagsProvider.fovEffectTags()
                } else {
                    WallpaperTagsProvider.customFovEffectTags()
                }
            } else {
                WallpaperTagsProvider.noEffectTags()
            }
        val desktopTags: List<String> =
            if (viewModel.desktopShouldFovEffect.value == true) {
                if (viewModel.desktopFovEffectType.value == "0") {
                    WallpaperTagsProvider.fovEffectTags()
                } else {
                    WallpaperTagsProvider.customFovEffectTags()
                }
            } else {
                WallpaperTagsProvider.noEffectTags()
            }

        val configs = ArrayList<VideoRenderConfig>()
        // The lock-cover case yields exactly one config, and its color texture uses slot 3,
        // matching the config flag. The other branches likewise pair slot 2 with the unlock config
        // and slot 1 with the desktop config.
        if (viewModel.unlockDesktopShow.value == true) {
            configs.add(createLockCoverConfig(viewModel, unlockTags))
            WallpaperComputeColors.setComputeColorsTexture(3, viewModel.unlockImagePath.value ?: "")
        } else {
            val unlockFilePath = viewModel.unlockVideoPath.value
            val desktopFilePath = viewModel.desktopVideoPath.value
            // When both videos exist, the unlock config is added before the desktop config. With
            // no video on either side, the list is returned empty and no color texture is set.
            if (!unlockFilePath.isNullOrEmpty() && !desktopFilePath.isNullOrEmpty()) {
                configs.add(createUnlockConfig(viewModel, unlockTags))
                configs.add(createDesktopConfig(viewModel, desktopTags))
                WallpaperComputeColors.setComputeColorsTexture(2, viewModel.unlockImagePath.value ?: "")
                WallpaperComputeColors.setComputeColorsTexture(1, viewModel.desktopImagePath.value ?: "")
            } else if (!unlockFilePath.isNullOrEmpty()) {
                configs.add(createUnlockConfig(viewModel, unlockTags))
                WallpaperComputeColors.setComputeColorsTexture(2, viewModel.unlockImagePath.value ?: "")
            } else if (!desktopFilePath.isNullOrEmpty()) {
                configs.add(createDesktopConfig(viewModel, desktopTags))
                WallpaperComputeColors.setComputeColorsTexture(1, viewModel.desktopImagePath.value ?: "")
            }
        }
        return configs
    }

    /**
     * Decodes the EIS and matrix strings stored by syncEngineInfo into the *Live fields read by
     * the config builders, using the screen size adjusted by ScreenUtil.
     */
    fun refreshEisAndMatrix(context: Context, viewModel: LivePhotoViewModel) {
        val textureSize = ScreenUtil.getRealScreenSize(context)
        val screenPoint = ScreenUtil.adjustScreenPoint(context, textureSize)

        val unlockEisInfoStr = viewModel.unlockEisInfo.value
        // A null EIS string is decoded as "", and a null decode result becomes an empty EisInfo,
        // so the live EIS field is never null.
        viewModel.unlockEisInfoLive.value = VideoDecoder.decodeEisInfo(unlockEisInfoStr ?: "") ?: EisInfo()
        // Each show-live flag is true exactly when its EIS string is non-empty. The unlock string
        // drives unlockDesktopShowLive and the desktop string drives unlockShowLive.
        viewModel.unlockDesktopShowLive.value = unlockEisInfoStr != null && unlockEisInfoStr.isNotEmpty() 
        val desktopEisInfoStr = viewModel.desktopEisInfo.value
        viewModel.desktopEisInfoLive.value = VideoDecoder.decodeEisInfo(desktopEisInfoStr ?: "") ?: EisInfo()
        viewModel.unlockShowLive.value = desktopEisInfoStr != null && desktopEisInfoStr.isNotEmpty() 

        val unlockMatrixContent = MatrixContentInfo()
        var contentInfo = viewModel.unlockMatrixContent.value ?: unlockMatrixContent
        // Unlike syncEngineInfo, the retriever size is used here only when both stored dimensions
        // are 0. For example, a 0x0 content with a 1080x1920 retriever becomes 1080x1920, while
        // any other stored size is copied unchanged into a fresh MatrixContentInfo.
        if (contentInfo.contentWidth == 0 && contentInfo.contentHeight == 0) {
            unlockMatrixContent.contentWidth = viewModel.unlockRetriever.value?.videoWidth ?: 0
            unlockMatrixContent.contentHeight = viewModel.unlockRetriever.value?.videoHeight ?: 0
        } else {
            unlockMatrixContent.contentWidth = contentInfo.contentWidth
            unlockMatrixContent.contentHeight = contentInfo.contentHeight
        }
        val unlockMatrixJson = viewModel.unlockMatrix.value ?: ""
        viewModel.unlockMatrixLive.value = VideoDecoder.decodeMatrix(unlockMatrixJson, screenPoint.x, screenPoint.y, unlockMatrixContent)

        // The desktop side gets its own content size only when a copied desktop video path exists.
        if (!viewModel.desktopVideoPath.value.isNullOrEmpty()) {
            val desktopMatrixContent = MatrixContentInfo()
            contentInfo = viewModel.desktopMatrixContent.value ?: desktopMatrixContent
            if (contentInfo.contentWidth == 0 && contentInfo.contentHeight == 0) {
                desktopMatrixContent.contentWidth = viewModel.desktopRetriever.value?.videoWidth ?: 0
                desktopMatrixContent.contentHeight = viewModel.desktopRetriever.value?.videoHeight ?: 0
            } else {
                desktopMatrixContent.contentWidth = contentInfo.contentWidth
                desktopMatrixContent.contentHeight = contentInfo.contentHeight
            }
            val desktopMatrixJson = viewModel.desktopMatrix.value ?: ""
            viewModel.desktopMatrixLive.value = VideoDecoder.decodeMatrix(desktopMatrixJson, screenPoint.x, screenPoint.y, desktopMatrixContent)
        } else {
            // Without a desktop video the unlock content size is reused
            val desktopMatrixJson = viewModel.desktopMatrix.value ?: ""
            viewModel.desktopMatrixLive.value = VideoDecoder.decodeMatrix(desktopMatrixJson, screenPoint.x, screenPoint.y, unlockMatrixContent)
        }
    }
}
