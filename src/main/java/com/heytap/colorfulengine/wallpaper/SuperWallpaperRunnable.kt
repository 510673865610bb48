/*
 * Imports a super wallpaper in one pass of run(). First it parses an EngineWallpaperInfo from the
 * bundle's JSON. It then wipes the resource directory and the "SuperWallpaper" preferences, and
 * copies every referenced content URI into app storage. The copy step rewrites the info object's
 * fields to the local paths, so it must finish before any resource loader reads those fields.
 * Next, a template-specific loader runs its bitmap and video loads concurrently under runBlocking
 * and registers the result with CwpManager. Finally the listener registered for the calling
 * package receives a result code and the wallpaper service class name, and is then removed.
 */
package com.heytap.colorfulengine.wallpaper

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.edit
import androidx.core.net.toUri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.heytap.colorfulengine.ColorfulResultListener
import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.FrontElementConfig
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.GraffitiResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PatternGlassResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import com.heytap.colorfulengine.wallpaper.services.GraffitiSuperWallpaper
import com.heytap.colorfulengine.wallpaper.services.PatternGlassWallpaperService
import com.heytap.colorfulengine.wallpaper.services.PhotoFrameSuperWallpaper
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.PatternType
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import app.common.LogUtils
import app.common.FileUtils
import app.common.ScreenUtil
import app.common.StatisticsUtils
import app.common.AppUtils
import app.common.uxThreadCoroutineScope
import video3.VideoRetrieverUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Imports a super wallpaper. It copies resources into app storage, records their paths and
 * settings in "SuperWallpaper", loads the render resource for the template and reports the
 * result.
 */
class SuperWallpaperRunnable(
    appContext: Context?,
    private val packageName: String,
    private val fileUri: Uri,
    private val bundle: Bundle
) : Runnable {

    /**
     * The constructor argument is nullable, but this property is not: a null context throws
     * ColorfulException at construction time. Every method below can therefore use appContext
     * without checking it.
     */
    val appContext: Context =
        appContext ?: throw ColorfulException("SuperWallpaperRunnable construct appContext is null")

    /**
     * The CwpManager singleton is looked up lazily on first use. It holds the result listeners,
     * the enabled flag and the loaded render resources that run() updates.
     */
    private val manager by lazy { CwpManager.getInstance() }
    /**
     * The preferences file is opened lazily in private mode. run() clears it at the start of each
     * import, so every key read later was written during the current import.
     */
    private val preferences: SharedPreferences by lazy { AppUtils.getSharedPreferences(this.appContext, "SuperWallpaper", Context.MODE_PRIVATE) }

    /**
     * Named companion, so getResourcePath can be called without an instance. copyFiles uses it for
     * the thumbnail directory, and run() uses it for the root that is wiped and refilled.
     */
    companion object ResourcePathProvider {
        private const val TAG = "SuperWallpaperRunnable"
        private const val EMPTY = ""

        /**
         * Returns "<canonical filesDir>/super_wallpaper/resource". For example, a canonical
         * filesDir of /data/x/files gives /data/x/files/super_wallpaper/resource. A null context,
         * or an IOException while resolving the canonical path, is turned into a
         * ColorfulException.
         */
        fun getResourcePath(context: Context?): String {
            if (context == null) {
                throw ColorfulException("getWpCachePath. context is null")
            }
            return try {
                context.filesDir.canonicalPath + File.separator + "super_wallpaper" +
                    File.separator + "resource"
            } catch (e: IOException) {
                throw ColorfulException("Resolve canonical path failed! path: ${context.cacheDir}")
            }
        }
    }

    /**
     * Copies the diff variant's files into resourcePath (run passes "<resource>/diff"). It stores
     * each result under a preference key ending in "2" and points the diffInfo fields at the local
     * copies. It runs after the main copies in copyFiles, so a fallback to an engineWallpaperInfo
     * field picks up the main set's local copy whenever that copy succeeded.
     */
    private fun copyDiffFiles(resourcePath: String, context: Context, engineWallpaperInfo: EngineWallpaperInfo) {
        val diffInfo = engineWallpaperInfo.diffInfo
        // Without diff info no "2" keys are written here at all. copyFiles also skips its diff
        // block in that case.
        if (diffInfo == null) {
            LogUtils.error(TAG, "diffInfo is null")
            return
        }
        var coverPath = EMPTY
        // Cover and video have no fallback. On a failed copy the key is stored empty, while
        // diffInfo keeps the source URI string it came with.
        if (diffInfo.coverPath.isNotEmpty()) {
            coverPath = copyFile(diffInfo.coverPath.toUri(), resourcePath, context)
            if (coverPath.isNotEmpty()) {
                preferences.edit { putString("cover_path2", coverPath) }
                diffInfo.coverPath = coverPath
            } else {
                preferences.edit { putString("cover_path2", EMPTY) }
                LogUtils.error(TAG, "copy live photo cover failed")
            }
        }

        var videoPath = EMPTY
        if (diffInfo.videoPath.isNotEmpty()) {
            videoPath = copyFile(diffInfo.videoPath.toUri(), resourcePath, context)
            if (videoPath.isNotEmpty()) {
                preferences.edit { putString("video_path2", videoPath) }
                diffInfo.videoPath = videoPath
            } else {
                preferences.edit { putString("video_path2", EMPTY) }
                LogUtils.error(TAG, "copy video path failed")
            }
        }

        var lockWallpaper = EMPTY
        if (diffInfo.lockWallpaper.isNotEmpty()) {
            lockWallpaper = copyFile(diffInfo.lockWallpaper.toUri(), resourcePath, context)
            // A failed diff copy falls back to the main set's lock wallpaper, so the "2" key still
            // names a usable file whenever the main copy worked.
            if (lockWallpaper.isEmpty()) {
                lockWallpaper = engineWallpaperInfo.lockWallpaper
                LogUtils.error(TAG, "copy lockWallpaper failed")
            }
            preferences.edit { putString("lock_wallpaper2", lockWallpaper) }
            diffInfo.lockWallpaper = lockWallpaper
        } else {
            // An empty diff source stores an empty key and leaves diffInfo.lockWallpaper empty.
            // Unlike the masks below, it does not inherit the main value.
            preferences.edit {
                putString("lock_wallpaper2", EMPTY)
            }
            LogUtils.error(TAG, "diff lockWallpaper is empty")
        }

        var aiUnitCoreWallpaper = EMPTY
        if (diffInfo.aiUnitCoreWallpaper.isNotEmpty()) {
            aiUnitCoreWallpaper = copyFile(diffInfo.aiUnitCoreWallpaper.toUri(), resourcePath, context)
            if (aiUnitCoreWallpaper.isEmpty()) {
                aiUnitCoreWallpaper = engineWallpaperInfo.aiUnitCoreWallpaper
                LogUtils.error(TAG, "copy aiUnitCoreWallpaper failed")
            }
            preferences.edit { putString("aiUnit_core_wallpaper2", aiUnitCoreWallpaper) }
            diffInfo.aiUnitCoreWallpaper = aiUnitCoreWallpaper
        } else {
            preferences.edit { putString("aiUnit_core_wallpaper2", EMPTY) }
            LogUtils.error(TAG, "diff aiUnitCoreWallpaper is empty")
        }

        // Masks are only handled for the photo_frame template. For other templates, front_mask2
        // and back_mask2 are left to the tablet branch of copyFiles and run().
        if (engineWallpaperInfo.templateType == "photo_frame") {
            var frontMask = EMPTY
            if (diffInfo.frontMask.isNotEmpty()) {
                frontMask = copyFile(diffInfo.frontMask.toUri(), resourcePath, context)
                if (frontMask.isEmpty()) {
                    frontMask = engineWallpaperInfo.frontMask
                    LogUtils.error(TAG, "copy frontMask failed")
                }
                preferences.edit { putString("front_mask2", frontMask) }
                diffInfo.frontMask = frontMask
            } else {
                // An empty diff mask inherits the main mask, in both the preference and diffInfo.
                // A diff variant without its own mask therefore reuses the main one.
                preferences.edit { putString("front_mask2", engineWallpaperInfo.frontMask) }
                diffInfo.frontMask = engineWallpaperInfo.frontMask
                LogUtils.error(TAG, "diff frontMask is empty")
            }

            var backMask = EMPTY
            if (diffInfo.backMask.isNotEmpty()) {
                backMask = copyFile(diffInfo.backMask.toUri(), resourcePath, context)
                if (backMask.isEmpty()) {
                    backMask = engineWallpaperInfo.backMask
                    LogUtils.error(TAG, "copy backMask failed")
                }
                preferences.edit { putString("back_mask2", backMask) }
                diffInfo.backMask = backMask
            } else {
                preferences.edit { putString("back_mask2", engineWallpaperInfo.backMask) }
                diffInfo.backMask = engineWallpaperInfo.backMask
                LogUtils.error(TAG, "diff backMask is empty")
            }
        }
        var originWallpaper = EMPTY
        if (diffInfo.originWallpaper.isNotEmpty()) {
            originWallpaper = copyFile(diffInfo.originWallpaper.toUri(), resourcePath, context)
            // Same fallback rule as lockWallpaper: a failed copy reuses the main set's origin
            // wallpaper value.
            if (originWallpaper.isEmpty()) {
                originWallpaper = engineWallpaperInfo.originWallpaper
                LogUtils.error(TAG, "copy originWallpaper failed")
            }
            preferences.edit { putString("origin_wallpaper2", originWallpaper) }
            diffInfo.originWallpaper = originWallpaper
        } else {
            preferences.edit { putString("origin_wallpaper2", EMPTY) }
            LogUtils.error(TAG, "diff originWallpaper is empty")
        }
        var originDepthWallpaper = EMPTY
        if (diffInfo.originDepthWallpaper.isNotEmpty()) {
            originDepthWallpaper = copyFile(diffInfo.originDepthWallpaper.toUri(), resourcePath, context)
            if (originDepthWallpaper.isEmpty()) {
                originDepthWallpaper = engineWallpaperInfo.originDepthWallpaper
                LogUtils.error(TAG, "copy originDepthWallpaper failed")
            }
            preferences.edit { putString("origin_depth_wallpaper2", originDepthWallpaper) }
            diffInfo.originDepthWallpaper = originDepthWallpaper
        } else {
            // This is the only branch that also clears the diffInfo field on an empty source. It
            // leaves no stale depth value for the loaders that read it later.
            preferences.edit { putString("origin_depth_wallpaper2", EMPTY) }
            diffInfo.originDepthWallpaper = EMPTY
            LogUtils.error(TAG, "diff originDepthWallpaper is empty")
        }
        // Stores the updated diffInfo back on engineWallpaperInfo. loadGraffitiResource,
        // loadPatternGlassResource and loadPhotoFrameResource read the diff paths from there.
        engineWallpaperInfo.diffInfo = diffInfo
    }

    /**
     * Streams one content URI into resourcePath under the URI's last path segment. It returns the
     * destination path, or EMPTY when the directory, the name check, file creation or the copy
     * fails. Because run() wipes the tree first and createNewFile refuses existing files, two
     * sources with the same last segment in one directory cannot both be copied: the second
     * returns EMPTY.
     */
    private fun copyFile(uri: Uri?, resourcePath: String?, context: Context): String {
        if (uri == null || resourcePath == null) {
            LogUtils.error(TAG, "copy file not exit")
            return EMPTY
        }
        var inputStream: InputStream? = null
        var os: FileOutputStream? = null
        try {
            val file = File(resourcePath)
            // mkdirs also creates missing parents, so a nested target such as ".../resource/diff"
            // works even when "resource" does not exist yet.
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    LogUtils.error(TAG, "make directory file failed")
                    return EMPTY
                }
            }

            // The file name comes only from the URI's last path segment; the rest of the URI path
            // is dropped.
            val destinationFile = File(resourcePath + File.separator + uri.lastPathSegment)
            // Compares canonical paths so the file must land strictly inside the directory. A last
            // segment of ".." resolves to the parent, which does not start with "<dir>/", so the
            // call returns EMPTY.
            if (!destinationFile.canonicalPath.startsWith(file.canonicalPath + File.separator)) {
                LogUtils.error(TAG, "destination file is outside resource directory")
                return EMPTY
            }
            // createNewFile returns false when the file already exists. This is how a name
            // collision within one import surfaces as EMPTY.
            if (!destinationFile.createNewFile()) {
                LogUtils.error(TAG, "make destination file failed")
                return EMPTY
            }
            // The output file is opened before the input stream. If openInputStream throws a
            // SecurityException, that exception is not an IOException: it leaves this method, the
            // finally block closes the output, and run() handles it.
            os = FileOutputStream(destinationFile)
            inputStream = context.contentResolver.openInputStream(uri)
            val buffer = ByteArray(1024)
            var count = -1
            if (inputStream != null) {
                // Copies in 1024-byte chunks until read returns -1, writing only count bytes each
                // time. A 2500-byte source takes writes of 1024, 1024 and 452.
                while (inputStream.read(buffer).also { count = it } != -1) {
                    os.write(buffer, 0, count)
                }
            } else {
                LogUtils.error(TAG, "open uri inputStream is null")
            }
            // Returning from inside try still runs the finally block, so both streams are closed
            // before the caller sees the path.
            return destinationFile.path
        } catch (e: IOException) {
            LogUtils.error(TAG, "copy file failed ex: $e")
        } finally {
            try {
                inputStream?.close()
                os?.flush()
                os?.close()
            } catch (e: IOException) {
                LogUtils.error(TAG, "copy file close stream failed ex: $e")
            }
        }
        return EMPTY
    }

    /**
     * Copies the main resource set and stores each local path under a key without the "2" suffix.
     * It replaces the engineWallpaperInfo fields with local paths, which the loaders and run() use
     * afterwards. Each field is handled on its own, so one failed copy does not stop the others.
     */
    private fun copyFiles(resourcePath: String, context: Context, engineWallpaperInfo: EngineWallpaperInfo) {
        val lockWallpaper = engineWallpaperInfo.lockWallpaper

        var coverPath = EMPTY
        if (engineWallpaperInfo.coverPath.isNotEmpty()) {
            coverPath = copyFile(engineWallpaperInfo.coverPath.toUri(), resourcePath, context)
            if (coverPath.isNotEmpty()) {
                preferences.edit { putString("cover_path", coverPath) }
                engineWallpaperInfo.coverPath = coverPath
            } else {
                preferences.edit { putString("cover_path", EMPTY) }
                LogUtils.error(TAG, "copy aiUnitCoreWallpaper failed")
            }
        }

        var videoPath = EMPTY
        if (engineWallpaperInfo.videoPath.isNotEmpty()) {
            videoPath = copyFile(engineWallpaperInfo.videoPath.toUri(), resourcePath, context)
            if (videoPath.isNotEmpty()) {
                preferences.edit { putString("video_path", videoPath) }
                engineWallpaperInfo.videoPath = videoPath
            } else {
                preferences.edit { putString("video_path", EMPTY) }
                LogUtils.error(TAG, "copy lockWallpaper failed")
            }
        }

        // Besides the normal copy, a copied lock wallpaper is passed with a "wallpaper_thumbnail"
        // directory under the resource root to FileUtils.copyFile.
        // SuperWallpaperUtils.shareThumbnail is called afterwards.
        if (engineWallpaperInfo.lockWallpaper.isNotEmpty()) {
            var file = copyFile(engineWallpaperInfo.lockWallpaper.toUri(), resourcePath, context)
            if (file.isNotEmpty()) {
                preferences.edit { putString("lock_wallpaper", file) }
                engineWallpaperInfo.lockWallpaper = file
                val resourceDirPath = getResourcePath(context)
                val resourceDir = File(resourceDirPath, "wallpaper_thumbnail")
                FileUtils.copyFile(File(file), resourceDir)
                SuperWallpaperUtils.shareThumbnail(context)
            } else {
                preferences.edit { putString("lock_wallpaper", EMPTY) }
                LogUtils.error(TAG, "copy lockWallpaper failed")
            }
        }

        if (engineWallpaperInfo.aiUnitCoreWallpaper.isNotEmpty()) {
            var file = copyFile(engineWallpaperInfo.aiUnitCoreWallpaper.toUri(), resourcePath, context)
            if (file.isNotEmpty()) {
                preferences.edit { putString("aiUnit_core_wallpaper", file) }
                engineWallpaperInfo.aiUnitCoreWallpaper = file
            } else {
                preferences.edit { putString("aiUnit_core_wallpaper", EMPTY) }
                LogUtils.error(TAG, "copy aiUnitCoreWallpaper failed")
            }
        }

        // Front and back masks are only copied for photo_frame, matching the same check in
        // copyDiffFiles.
        if (engineWallpaperInfo.templateType == "photo_frame") {
            if (engineWallpaperInfo.frontMask.isNotEmpty()) {
                val file = copyFile(engineWallpaperInfo.frontMask.toUri(), resourcePath, context)
                if (file.isNotEmpty()) {
                    preferences.edit { putString("front_mask", file) }
                    engineWallpaperInfo.frontMask = file
                } else {
                    preferences.edit { putString("front_mask", EMPTY) }
                    LogUtils.error(TAG, "copy frontMask failed")
                }
            }

            if (engineWallpaperInfo.backMask.isNotEmpty()) {
                val file = copyFile(engineWallpaperInfo.backMask.toUri(), resourcePath, context)
                if (file.isNotEmpty()) {
                    preferences.edit { putString("back_mask", file) }
                    engineWallpaperInfo.backMask = file
                } else {
                    preferences.edit { putString("back_mask", EMPTY) }
                    LogUtils.error(TAG, "copy backMask failed")
                }
            }
        }

        // The two transition videos are optional. Each is copied and recorded only when its source
        // string is non-empty.
        if (engineWallpaperInfo.aod2LockVideo.isNotEmpty()) {
            val file = copyFile(engineWallpaperInfo.aod2LockVideo.toUri(), resourcePath, context)
            if (file.isNotEmpty()) {
                preferences.edit { putString("aod_2_lock_Video", file) }
                engineWallpaperInfo.aod2LockVideo = file
            } else {
                preferences.edit { putString("aod_2_lock_Video", EMPTY) }
                LogUtils.error(TAG, "copy aod2LockVideo failed")
            }
        }

        if (engineWallpaperInfo.lock2AodVideo.isNotEmpty()) {
            val file = copyFile(engineWallpaperInfo.lock2AodVideo.toUri(), resourcePath, context)
            if (file.isNotEmpty()) {
                preferences.edit { putString("lock_2_aod_Video", file) }
                engineWallpaperInfo.lock2AodVideo = file
            } else {
                preferences.edit { putString("lock_2_aod_Video", EMPTY) }
                LogUtils.error(TAG, "copy lock2AodVideo failed")
            }
        }

        if (engineWallpaperInfo.originWallpaper.isNotEmpty()) {
            val file = if (lockWallpaper == engineWallpaperInfo.originWallpaper) {
                engineWallpaperInfo.lockWallpaper
            } else {
                copyFile(engineWallpaperInfo.originWallpaper.toUri(), resourcePath, context)
            }
            if (file.isNotEmpty()) {
                preferences.edit { putString("origin_wallpaper", file) }
                engineWallpaperInfo.originWallpaper = file
                // For pattern_glass the origin wallpaper, not the lock wallpaper, is also placed
                // into the thumbnail directory and shared.
                if (engineWallpaperInfo.templateType == "pattern_glass") {
                    val resourceDirPath = getResourcePath(context)
                    val resourceDir = File(resourceDirPath, "wallpaper_thumbnail")
                    FileUtils.copyFile(File(file), resourceDir)
                    SuperWallpaperUtils.shareThumbnail(context)
                    LogUtils.debug(TAG, "load deskPreview as thumbnail")
                }
            } else {
                preferences.edit { putString("origin_wallpaper", EMPTY) }
                LogUtils.error(TAG, "copy originWallpaper failed")
            }
        }

        if (engineWallpaperInfo.originDepthWallpaper.isNotEmpty()) {
            val file = copyFile(engineWallpaperInfo.originDepthWallpaper.toUri(), resourcePath, context)
            if (file.isNotEmpty()) {
                preferences.edit { putString("origin_depth_wallpaper", file) }
                engineWallpaperInfo.originDepthWallpaper = file
            } else {
                preferences.edit { putString("origin_depth_wallpaper", EMPTY) }
                LogUtils.error(TAG, "copy originDepthWallpaper failed")
            }
        }

        if (engineWallpaperInfo.thumbnail.isNotEmpty()) {
            // The thumbnail is copied into the base resource directory from getResourcePath, which
            // run() also passes in as resourcePath.
            val file = copyFile(engineWallpaperInfo.thumbnail.toUri(), getResourcePath(appContext), context)
            if (file.isNotEmpty()) {
                preferences.edit { putString("thumbnail", file) }
                engineWallpaperInfo.thumbnail = file
            } else {
                preferences.edit { putString("thumbnail", EMPTY) }
                LogUtils.error(TAG, "copy originDepthWallpaper failed")
            }
        }

        // On tablets the alternate masks are recorded under front_mask2 and back_mask2.
        // copyDiffFiles later writes the same keys for photo_frame, and run() writes them again
        // from otherFrontMask and otherBackMask. The value written last is the one that stays.
        if (ScreenUtil.isTablet()) {
            if (engineWallpaperInfo.otherBackMask.isNotEmpty()) {
                val file = copyFile(engineWallpaperInfo.otherBackMask.toUri(), getResourcePath(appContext), context)
                if (file.isNotEmpty()) {
                    preferences.edit { putString("back_mask2", file) }
                    engineWallpaperInfo.otherBackMask = file
                } else {
                    preferences.edit { putString("back_mask2", EMPTY) }
                    LogUtils.error(TAG, "copy otherBackMask failed")
                }
            }

            if (engineWallpaperInfo.otherFrontMask.isNotEmpty()) {
                val file = copyFile(engineWallpaperInfo.otherFrontMask.toUri(), getResourcePath(appContext), context)
                if (file.isNotEmpty()) {
                    preferences.edit { putString("front_mask2", file) }
                    engineWallpaperInfo.otherFrontMask = file
                } else {
                    preferences.edit { putString("front_mask2", EMPTY) }
                    LogUtils.error(TAG, "copy otherFrontMask failed")
                }
            }
        }

        // diffInfo is read once here. The settings below are taken from this same object after
        // copyDiffFiles has updated its paths.
        val diffInfo = engineWallpaperInfo.diffInfo
        if (diffInfo != null) {
            LogUtils.debug(TAG, "diff data:$diffInfo")
            // A separate "diff" subdirectory keeps diff files apart from the main copies. A diff
            // file sharing a last path segment with a main file therefore does not collide at
            // createNewFile.
            copyDiffFiles("$resourcePath/diff",
                context,
                engineWallpaperInfo)
            preferences.edit {
                // has_diff_data marks that the "2" keys were filled from diff info. If diffInfo is
                // null, the flag is never written and stays absent after the clear in run().
                putBoolean("has_diff_data", true)
                putString("lock_wallpaper_matrix2", diffInfo.lockWallpaperMatrix)
                putString("desktop_wallpaper_matrix2", diffInfo.desktopWallpaperMatrix)
                putBoolean("use_same_wallpaper2",
                    diffInfo.isLockAndDesktopSameWallpaper)
                putFloat("scale_factor2",
                    diffInfo.scaleFactor)
                putString("start_color2", diffInfo.startColor)
                putString("end_color2", diffInfo.endColor)
                putInt("live_matrix_infoX2",
                    diffInfo.matrixContentInfo.contentWidth)
                putInt("live_matrix_infoY2",
                    diffInfo.matrixContentInfo.contentHeight)
            }
        }
        LogUtils.debug(TAG, "copyFiles finish")
    }

    /**
     * Returns the installed versionCode of the package, or -1 if it is not installed. run()
     * compares the result with its threshold, so a missing wallpaper app also drops the diff info.
     */
    private fun getVersionCode(context: Context, targetPackageName: String): Int = try {
        context.packageManager.getPackageInfo(targetPackageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        LogUtils.error(TAG, "Package not found.")
        -1
    }

    /**
     * Builds a GraffitiResource. Six loaders run concurrently, and each receives this resource as
     * this@apply. Scalar fields are assigned around the loads, and the matrices depend on whether
     * the device is a tablet.
     */
    private suspend fun loadGraffitiResource(engineWallpaperInfo: EngineWallpaperInfo): GraffitiResource = GraffitiResource().apply {
        // Diff values are used only when the COUI feature check passes and diff info is present;
        // otherwise every field comes from the main set.
        val useDiffInfo = ScreenUtil.isCouiFeatureEnabled(appContext) && engineWallpaperInfo.diffInfo != null
        LogUtils.debug(TAG, "use diffInfo:$useDiffInfo")
        hasComponent = engineWallpaperInfo.hasComponent
        // The diff start color is used only when diff info is in use and its startColor is
        // non-null. Otherwise the main startColor is used.
        color = if (useDiffInfo && engineWallpaperInfo.diffInfo != null && (engineWallpaperInfo.diffInfo)?.startColor != null) {
            (engineWallpaperInfo.diffInfo)?.startColor ?: EMPTY
        } else {
            engineWallpaperInfo.startColor
        }
        // Gson parses the animation config JSON into FrontElementConfig. A null JSON string makes
        // fromJson return null.
        frontElementConfig =
            Gson().fromJson(engineWallpaperInfo.frontMaskAnimConfig, FrontElementConfig::class.java)
        // awaitAll suspends until all six loads finish and throws if any of them fails. In that
        // case the exception reaches run()'s catch blocks and no resource is registered.
        awaitAll(
            uxThreadCoroutineScope { loadWallpaperBitmap(useDiffInfo,
                engineWallpaperInfo,
                this@apply) },
            uxThreadCoroutineScope { loadOriginDepthWallpaper(useDiffInfo,
                engineWallpaperInfo,
                this@apply) },
            uxThreadCoroutineScope { loadLock2AodVideo(this@apply,
                engineWallpaperInfo,
                this@SuperWallpaperRunnable) },
            uxThreadCoroutineScope { loadAod2LockVideo(this@apply,
                engineWallpaperInfo,
                this@SuperWallpaperRunnable) },
            uxThreadCoroutineScope { loadOriginWallpaper(useDiffInfo,
                engineWallpaperInfo,
                this@apply) },
            uxThreadCoroutineScope { loadDepthBitmap(useDiffInfo, engineWallpaperInfo, this@apply) }
        )
        if (!ScreenUtil.isTablet()) {
            lockWallpaperMatrix = if (useDiffInfo) {
                engineWallpaperInfo.diffInfo?.lockWallpaperMatrix ?: EMPTY
            } else {
                engineWallpaperInfo.lockWallpaperMatrix
            }
            LogUtils.debug(TAG, "lockWallpaperMatrix -> $lockWallpaperMatrix")

            desktopWallpaperMatrix = if (useDiffInfo) {
                engineWallpaperInfo.diffInfo?.desktopWallpaperMatrix ?: EMPTY
            } else {
                engineWallpaperInfo.desktopWallpaperMatrix
            }
            LogUtils.debug(TAG, "desktopWallpaperMatrix -> $desktopWallpaperMatrix")
        }
        scaleFactor = if (useDiffInfo) {
            engineWallpaperInfo.diffInfo?.scaleFactor ?: 1f
        } else {
            engineWallpaperInfo.scaleFactor
        }
        // Without diff the height comes from the main set. With diff it falls back to 0 only if
        // diffInfo became null.
        fillBitmapHeight = if (useDiffInfo) {
            engineWallpaperInfo.diffInfo?.fillBitmapHeight ?: 0
        } else {
            engineWallpaperInfo.fillBitmapHeight
        }
        // Tablets also get the screen state, the per-orientation depth flags and the alternate
        // matrices. These match what run() stores under the tablet-only keys.
        if (ScreenUtil.isTablet()) {
            infoSetState = engineWallpaperInfo.curScreenState
            isVerticalShowWallpaper = engineWallpaperInfo.isVerticalShowDepth
            isHorizontalShowWallpaper = engineWallpaperInfo.isHorizontalShowDepth
            lockWallpaperMatrix = engineWallpaperInfo.lockWallpaperMatrix
            desktopWallpaperMatrix = engineWallpaperInfo.desktopWallpaperMatrix
            otherLockWallpaperMatrix = engineWallpaperInfo.otherLockWallpaperMatrix
            otherDesktopWallpaperMatrix = engineWallpaperInfo.otherHomeWallpaperMatrix
        }
        LogUtils.debug(TAG, "loadGraffitiResource from wallpaper, $this")
    }

    /**
     * Builds a PatternGlassResource. The bitmaps are loaded concurrently into local variables
     * through setter lambdas and chosen afterwards. The blur and pattern settings are parsed from
     * JSON strings.
     */
    private suspend fun loadPatternGlassResource(engineWallpaperInfo: EngineWallpaperInfo): PatternGlassResource = PatternGlassResource().apply {
        val useDiffInfo = ScreenUtil.isCouiFeatureEnabled(appContext) && engineWallpaperInfo.diffInfo != null
        LogUtils.debug(TAG, "use diffInfo:$useDiffInfo")
        // Locals are captured by the loader lambdas. Each stays null unless its loader calls the
        // setter.
        var keyGuardWallpaper: Bitmap? = null
        var deskPreviewImage: Bitmap? = null
        var subKeyGuardWallpaper: Bitmap? = null
        var subDeskPreviewImage: Bitmap? = null
        awaitAll(
            uxThreadCoroutineScope { loadKeyGuardWallpaper({ keyGuardWallpaper = it }, engineWallpaperInfo) },
            uxThreadCoroutineScope { loadDeskPreviewImage({ deskPreviewImage = it }, engineWallpaperInfo) }
        )
        infoSetState = engineWallpaperInfo.curScreenState
        padApplyOrientation = engineWallpaperInfo.padApplyOrientation
        // Only folded tablets load the sub bitmaps. All four bitmaps are then published to
        // CwpManager under fixed names, alongside the resource itself.
        if (ScreenUtil.isCouiFoldedTablet(appContext)) {
            awaitAll(
                uxThreadCoroutineScope { SubKeyGuardBitmapLoader({ subKeyGuardWallpaper = it }, engineWallpaperInfo).load() },
                uxThreadCoroutineScope { loadSubDeskPreviewImage({ subDeskPreviewImage = it }, engineWallpaperInfo) }
            )
            CwpManager.getInstance().setPatternGlassBitmap("subKeyGuardWallpaper", subKeyGuardWallpaper)
            CwpManager.getInstance().setPatternGlassBitmap("subDeskPreviewImage", subDeskPreviewImage)
            CwpManager.getInstance().setPatternGlassBitmap("keyGuardWallpaper", keyGuardWallpaper)
            CwpManager.getInstance().setPatternGlassBitmap("deskPreviewImage", deskPreviewImage)
        }
        // With diff info the sub bitmaps are used, otherwise the main ones. The sub bitmaps are
        // non-null only if the folded-tablet branch above loaded them.
        if (useDiffInfo) {
            this.keyGuardWallpaper = subKeyGuardWallpaper
            this.deskPreviewImage = subDeskPreviewImage
        } else {
            this.keyGuardWallpaper = keyGuardWallpaper
            this.deskPreviewImage = deskPreviewImage
        }
        defaultDensity = engineWallpaperInfo.density
        LogUtils.debug(TAG, "default density is: ${engineWallpaperInfo.density}")
        // useDiffInfo was computed as "feature on and diffInfo != null", so the !! relies on
        // diffInfo not being cleared between that check and here.
        lockWallpaperMatrix = if (useDiffInfo) engineWallpaperInfo.diffInfo!!.lockWallpaperMatrix else engineWallpaperInfo.lockWallpaperMatrix
        LogUtils.debug(TAG, "lockWallpaperMatrix -> ${this.lockWallpaperMatrix}")
        desktopWallpaperMatrix = if (useDiffInfo) engineWallpaperInfo.diffInfo!!.desktopWallpaperMatrix else engineWallpaperInfo.desktopWallpaperMatrix
        LogUtils.debug(TAG, "desktopWallpaperMatrix -> ${this.desktopWallpaperMatrix}")
        // The effect type strings are parsed as PatternType JSON; a null string yields null.
        lockPatternType = Gson().fromJson(engineWallpaperInfo.lockEffectType, PatternType::class.java)
        LogUtils.debug(TAG, "lockpage patternType:$lockPatternType")
        deskPatternType = Gson().fromJson(engineWallpaperInfo.desktopEffectType, PatternType::class.java)
        LogUtils.debug(TAG, "desk page patternType:$deskPatternType")
        // TypeToken keeps the List<PatternArgs.Blur> element type, which Gson needs to build Blur
        // objects instead of generic maps.
        val patternArgsType = object : TypeToken<List<PatternArgs.Blur>>() {}.type
        // A null or empty JSON gives an empty list. Only the first entry is used, and only when
        // its radius is above 0: "[{radius:0}]" leaves lockPatternArgs at its default.
        val lockBlur = Gson().fromJson<List<PatternArgs.Blur>>(engineWallpaperInfo.lockPatternArgs, patternArgsType) ?: emptyList<PatternArgs.Blur>()
        if (lockBlur.isNotEmpty() && lockBlur[0].radius > 0) {
            this.lockPatternArgs = lockBlur[0]
        }
        LogUtils.debug(TAG, "lock page blurArg:$lockPatternArgs")
        val deskBlur = Gson().fromJson<List<PatternArgs.Blur>>(engineWallpaperInfo.desktopPatternArgs, patternArgsType) ?: emptyList<PatternArgs.Blur>()
        if (deskBlur.isNotEmpty() && deskBlur[0].radius > 0) {
            this.deskPatternArgs = deskBlur[0]
        }
        LogUtils.debug(TAG, "desk page blurArg:$deskPatternArgs")
        scaleFactor = if (useDiffInfo) engineWallpaperInfo.diffInfo!!.scaleFactor else engineWallpaperInfo.scaleFactor
        LogUtils.debug(TAG, "matrix scale factory: $scaleFactor")
        // Unlike scaleFactor and useSameWallpaper, fillBitmapHeight here always comes from the
        // main set, even when diff info is in use.
        fillBitmapHeight = engineWallpaperInfo.fillBitmapHeight
        useSameWallpaper = if (useDiffInfo) engineWallpaperInfo.diffInfo!!.isLockAndDesktopSameWallpaper else engineWallpaperInfo.isLockAndDesktopSameWallpaper
        LogUtils.debug(TAG, "is lock and use same wallpaper:$useSameWallpaper")
        LogUtils.debug(TAG, "load PatternGlassResource from wallpaper, $this")
    }

    /**
     * Builds a PhotoFrameResource from either the diff or the main set. The cover load starts
     * first and nine bitmap loads are awaited together, after which the matrices, scale and layout
     * fields are set.
     */
    private suspend fun loadPhotoFrameResource(engineWallpaperInfo: EngineWallpaperInfo): PhotoFrameResource = PhotoFrameResource().apply {
        val useDiffInfo = ScreenUtil.isCouiFeatureEnabled(appContext) && engineWallpaperInfo.diffInfo != null
        LogUtils.debug(TAG, "use diffInfo:$useDiffInfo")
        matrixContentInfo = if (useDiffInfo) {
            engineWallpaperInfo.diffInfo?.matrixContentInfo ?: MatrixContentInfo()
        } else {
            engineWallpaperInfo.matrixContentInfo
        }
        // coverPath must be set before the cover loader starts, because the loader is handed this
        // resource.
        coverPath = if (useDiffInfo) engineWallpaperInfo.diffInfo?.coverPath ?: EMPTY else engineWallpaperInfo.coverPath
        // The cover load starts right away and is awaited together with the other loads
        val coverJob = uxThreadCoroutineScope { CoverBitmapLoader(useDiffInfo, engineWallpaperInfo, this@apply).load() }
        videoPath = if (useDiffInfo) engineWallpaperInfo.diffInfo?.videoPath ?: EMPTY else engineWallpaperInfo.videoPath
        // The video metadata goes onto the manager as well as the resource. A null videoPath is
        // passed as an empty string.
        manager.liveRetrieverData = VideoRetrieverUtils.retrieveVideoData(videoPath ?: "")
        hasComponent = engineWallpaperInfo.hasComponent
        // The gradient colors follow the same rule as the graffiti color: use the diff value only
        // when diff info is in use and the value is non-null.
        colorGradientStart = if (useDiffInfo && engineWallpaperInfo.diffInfo != null && (engineWallpaperInfo.diffInfo)?.startColor != null) (engineWallpaperInfo.diffInfo)?.startColor else engineWallpaperInfo.startColor
        colorGradientEnd = if (useDiffInfo && engineWallpaperInfo.diffInfo != null && (engineWallpaperInfo.diffInfo)?.endColor != null) (engineWallpaperInfo.diffInfo)?.endColor else engineWallpaperInfo.endColor
        // coverJob joins this awaitAll, so all nine loads, including the cover started earlier,
        // are complete before any matrix is assigned.
        awaitAll(
            uxThreadCoroutineScope { WallpaperBitmapLoader(useDiffInfo, engineWallpaperInfo, this@apply).load() },
            uxThreadCoroutineScope { DepthBitmapLoader(useDiffInfo, engineWallpaperInfo, this@apply).load() },
            uxThreadCoroutineScope { WallpaperMaskBitmapLoader(useDiffInfo, engineWallpaperInfo, this@apply).load() },
            uxThreadCoroutineScope { DepthMaskBitmapLoader(useDiffInfo, engineWallpaperInfo, this@apply).load() },
            uxThreadCoroutineScope { WallpaperMaskReplaceLoader(this@apply, engineWallpaperInfo).load() },
            uxThreadCoroutineScope { DepthMaskReplaceLoader(this@apply, engineWallpaperInfo).load() },
            uxThreadCoroutineScope { OriginWallpaperLoader(useDiffInfo, engineWallpaperInfo, this@apply).load() },
            uxThreadCoroutineScope { OriginDepthWallpaperLoader(useDiffInfo, engineWallpaperInfo, this@apply).load() },
            coverJob
        )
        if (!ScreenUtil.isTablet()) {
            lockWallpaperMatrix = if (!useDiffInfo || engineWallpaperInfo.diffInfo == null || (engineWallpaperInfo.diffInfo)?.lockWallpaperMatrix == null) {
                engineWallpaperInfo.lockWallpaperMatrix
            } else {
                (engineWallpaperInfo.diffInfo)?.lockWallpaperMatrix
            }
            desktopWallpaperMatrix = if (!useDiffInfo || engineWallpaperInfo.diffInfo == null || (engineWallpaperInfo.diffInfo)?.desktopWallpaperMatrix == null) {
                engineWallpaperInfo.desktopWallpaperMatrix
            } else {
                (engineWallpaperInfo.diffInfo)?.desktopWallpaperMatrix
            }
        }
        scaleFactor = if (useDiffInfo) {
            engineWallpaperInfo.diffInfo?.scaleFactor ?: 1.0f
        } else {
            engineWallpaperInfo.scaleFactor
        }
        fillBitmapHeight = if (useDiffInfo) {
            engineWallpaperInfo.diffInfo?.fillBitmapHeight ?: 0
        } else {
            engineWallpaperInfo.fillBitmapHeight
        }
        // photoFrameUseStyle was set in run(): it is true when the copied lock and origin paths
        // are equal.
        useStyle = engineWallpaperInfo.photoFrameUseStyle
        if (ScreenUtil.isTablet()) {
            infoSetState = engineWallpaperInfo.curScreenState
            isVerticalShowWallpaper = engineWallpaperInfo.isVerticalShowDepth
            isHorizontalShowWallpaper = engineWallpaperInfo.isHorizontalShowDepth
            lockWallpaperMatrix = engineWallpaperInfo.lockWallpaperMatrix
            desktopWallpaperMatrix = engineWallpaperInfo.desktopWallpaperMatrix
            otherLockWallpaperMatrix = engineWallpaperInfo.otherLockWallpaperMatrix
            otherDesktopWallpaperMatrix = engineWallpaperInfo.otherHomeWallpaperMatrix
        }
        LogUtils.debug(TAG, "loadPhotoFrameResource from wallpaper, $this")
    }
    /**
     * Executes one import. Only the success path and a SecurityException notify the listener.
     * RemoteException, ColorfulException and other exceptions are only logged and reported, while
     * ChangeWallpaperException goes to the unzip error report. Every path, including early
     * returns, passes through the finally block.
     */
    override fun run() {
        // Holds the template type of the previous import, read before the preferences are cleared,
        // so the end of run can tell whether the type changed.
        var superWallpaperType: String? = EMPTY
        var callback: ColorfulResultListener? = null
        var serviceName = EMPTY
        try {
            val engineWallpaperInfoString = bundle.getString("engineWallpaperInfo")
            if (engineWallpaperInfoString != null) {
                // Malformed JSON makes Gson throw, which is handled by the generic Exception
                // catch; no callback is made in that case.
                val engineWallpaperInfo = Gson().fromJson(engineWallpaperInfoString, EngineWallpaperInfo::class.java)
                LogUtils.error(TAG, "engineWallpaperInfo jsonContent -> $engineWallpaperInfo")

                if (engineWallpaperInfo.templateType != EMPTY) {
                    // A version of -1 (wallpaper app not installed) is also below the threshold,
                    // so the diff info is dropped then as well.
                    val oplusWallpaperVc = getVersionCode(appContext, "com.oplus.wallpapers")
                    if (oplusWallpaperVc < 15060000) {
                        // Wallpaper app versions below 15060000 get no diff info
                        engineWallpaperInfo.diffInfo = null
                        LogUtils.error(TAG, "old wallpaper version:$oplusWallpaperVc, set diffInfo to null")
                    }
                    val resourcePath = getResourcePath(appContext)
                    superWallpaperType = preferences.getString("super_wallpaper_type", "")
                    // Old files are deleted first, so each createNewFile in copyFile starts from
                    // an empty directory.
                    val result = FileUtils.deleteRecursively(File(resourcePath))
                    preferences.edit().clear().apply()
                    LogUtils.debug(TAG, "delete history data: $result")
                    // After this call, engineWallpaperInfo holds local paths wherever a copy
                    // succeeded. Both the preference writes and the loaders below depend on that.
                    copyFiles(resourcePath, appContext, engineWallpaperInfo)
                    // Compares the paths after copying. They are equal when copyFiles reused the
                    // lock copy for the origin wallpaper, or when both ended up with the same
                    // unchanged value.
                    engineWallpaperInfo.photoFrameUseStyle = (engineWallpaperInfo.lockWallpaper == engineWallpaperInfo.originWallpaper)
                    LogUtils.debug(TAG, "copyFiles finish")
                    
                    callback = manager.getResultListener(packageName)
                    // Records the main settings, including video_path and cover_path again with
                    // their final values. On tablets, lock_wallpaper_matrix2,
                    // desktop_wallpaper_matrix2, front_mask2 and back_mask2 are overwritten with
                    // the alternate values, replacing any diff values written in copyFiles.
                    preferences.edit {
                        putString("super_wallpaper_type", engineWallpaperInfo.templateType)
                        putString("start_color", engineWallpaperInfo.startColor)
                        putString("end_color", engineWallpaperInfo.endColor)
                        putString("front_element_anim_config", engineWallpaperInfo.frontMaskAnimConfig)
                        putString("lock_wallpaper_matrix", engineWallpaperInfo.lockWallpaperMatrix)
                        putString("desktop_wallpaper_matrix", engineWallpaperInfo.desktopWallpaperMatrix)
                        putFloat("scale_factor", engineWallpaperInfo.scaleFactor)
                        putInt("fillHeight", engineWallpaperInfo.fillBitmapHeight)
                        putString("lock_pattern_type", engineWallpaperInfo.lockEffectType)
                        putString("desk_pattern_type", engineWallpaperInfo.desktopEffectType)
                        putString("lock_pattern_args", engineWallpaperInfo.lockPatternArgs)
                        putString("desk_pattern_args", engineWallpaperInfo.desktopPatternArgs)
                        putBoolean("use_same_wallpaper", engineWallpaperInfo.isLockAndDesktopSameWallpaper)
                        putFloat("wallpaper_set_density", engineWallpaperInfo.density)
                        putBoolean("photo_frame_use_style", engineWallpaperInfo.photoFrameUseStyle)
                        putBoolean("has_component", engineWallpaperInfo.hasComponent)
                        putString("video_path", engineWallpaperInfo.videoPath)
                        putInt("live_matrix_infoX", engineWallpaperInfo.matrixContentInfo.contentWidth)
                        putInt("live_matrix_infoY", engineWallpaperInfo.matrixContentInfo.contentHeight)
                        putString("cover_path", engineWallpaperInfo.coverPath)
                        if (ScreenUtil.isTablet()) {
                            putString("lock_wallpaper_matrix2", engineWallpaperInfo.otherLockWallpaperMatrix)
                            putString("desktop_wallpaper_matrix2", engineWallpaperInfo.otherHomeWallpaperMatrix)
                            putBoolean("is_vertical_show_depth", engineWallpaperInfo.isVerticalShowDepth)
                            putBoolean("is_horizontal_show_depth", engineWallpaperInfo.isHorizontalShowDepth)
                            putInt("info_set_state", engineWallpaperInfo.curScreenState)
                            putInt("padApplyOrientation", engineWallpaperInfo.padApplyOrientation)
                            putString("front_mask2", engineWallpaperInfo.otherFrontMask)
                            putString("back_mask2", engineWallpaperInfo.otherBackMask)
                        }
                    }

                    // An unrecognized template type matches no branch. serviceName stays EMPTY and
                    // is still reported with code 0.
                    when (engineWallpaperInfo.templateType) {
                        "graffiti" -> {
                            // runBlocking holds this thread until the concurrent loads inside the
                            // loader have finished.
                            runBlocking {
                                val resource = loadGraffitiResource(engineWallpaperInfo)
                                LogUtils.debug(TAG, "loadGraffitiResource finish")
                                // Folded tablets release the existing graffiti resource before
                                // storing the new one under the key from getResourceKey.
                                if (ScreenUtil.isCouiFoldedTablet(appContext)) {
                                    manager.releaseSuperWallpaperResource("graffiti")
                                }
                                manager.setSuperWallpaperResource(manager.getResourceKey(appContext, "graffiti"), resource)
                            }
                            serviceName = GraffitiSuperWallpaper::class.java.canonicalName
                        }

                        "pattern_glass" -> {
                            runBlocking {
                                val resource = loadPatternGlassResource(engineWallpaperInfo)
                                LogUtils.debug(TAG, "loadPatternGlassResource finish")
                                // Pattern glass is stored under a fixed key, without the release
                                // step or getResourceKey.
                                manager.setSuperWallpaperResource("pattern_glass", resource)
                            }
                            serviceName = PatternGlassWallpaperService::class.java.canonicalName
                        }

                        "photo_frame" -> {
                            runBlocking {
                                val resource = loadPhotoFrameResource(engineWallpaperInfo)
                                LogUtils.debug(TAG, "loadPhotoframeResource finish")
                                if (ScreenUtil.isCouiFoldedTablet(appContext)) {
                                    manager.releaseSuperWallpaperResource("photo_frame")
                                }
                                manager.setSuperWallpaperResource(manager.getResourceKey(appContext, "photo_frame"), resource)
                            }
                            serviceName = PhotoFrameSuperWallpaper::class.java.canonicalName
                        }
                    }
                    // The manager is notified only when the new type matches the previous one; a
                    // changed type skips the notification. A null previous type never matches a
                    // non-empty template type.
                    if (superWallpaperType.equals(engineWallpaperInfo.templateType)) {
                        manager.notifySuperWallpaperChanged()
                    }
                    manager.isEnabled = true
                    // Code 0 together with the service class name is the success report. The
                    // listener is removed afterwards, so each registration gets at most one
                    // callback.
                    callback?.onResultCallback(0, serviceName)
                    manager.removeResultListener(packageName)
                    return
                } else {
                    LogUtils.error(TAG, "template_type is empty return")
                }
            } else {
                LogUtils.error(TAG, "resourceJson is null return")
            }
        } catch (e: RemoteException) {
            LogUtils.error(TAG, "run failed: $e")
            StatisticsUtils.reportJavaException(e)
        } catch (e: SecurityException) {
            LogUtils.error(TAG, "run failed: $e")
            // Raised, for example, by openInputStream in copyFile when the URI cannot be read. The
            // caller receives code 1001 with a fixed reason string and the listener is removed.
            callback = manager.getResultListener(packageName)
            callback?.onResultCallback(1001, "RCODE_SUPER_WALLPAPER_URI_PERMISSION_FAIL")
            manager.removeResultListener(packageName)
            return
        } catch (e: ChangeWallpaperException) {
            LogUtils.error(TAG, "run failed: $e")
            // Reports the error code, message, package and file URI. No callback is made and the
            // listener stays registered.
            StatisticsUtils.handleUnzipError(e.errorCode, e.message, packageName, fileUri)
            return
        } catch (e: ColorfulException) {
            LogUtils.error(TAG, "run failed: $e")
            StatisticsUtils.reportJavaException(e)
        } catch (e: Exception) {
            LogUtils.error(TAG, "run failed: $e")
            StatisticsUtils.reportJavaException(e)
        } finally {
            // The manager is enabled on every exit, including the early returns from the success
            // path and from the SecurityException and ChangeWallpaperException handlers.
            manager.isEnabled = true
        }
    }

}
