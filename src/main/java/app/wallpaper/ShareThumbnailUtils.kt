/*
 * Copies a wallpaper to a fixed file in the app's files directory and exposes it as a FileProvider
 * content URI with read grants to each package in a string array resource. The last URI built is
 * kept in sharedUri, shared across callers of this object, so revokeThumbnailPermission withdraws
 * the grants for the most recent share only. ensureCacheDir deletes the directory and recreates
 * it.
 */
package app.wallpaper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.common.FileUtils
import app.common.LogUtils
import app.file.FileUtil
import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.R
import java.io.File
import java.io.IOException

object ShareThumbnailUtils {

    private var sharedUri: Uri? = null

    @JvmStatic
    fun copyThumbnail(context: Context, wallpaperPath: String?): String {
        // A null or empty path returns an empty string without touching any file.
        if (!TextUtils.isEmpty(wallpaperPath)) {
            return if (wallpaperPath == null || wallpaperPath.isEmpty()) {
                LogUtils.error("ShareThumbnailUtils", "copyFiles failed: $wallpaperPath")
                ""
            } else {
                // The copy is always named wallpaper_thumbnail under
                // files/colorful_wallpaper/resource, so each call overwrites the previous copy;
                // that full path is returned.
                val thumbnailPath = getWpCachePath(context)
                val desFile = File(thumbnailPath, "wallpaper_thumbnail")
                FileUtil.copyFile(File(wallpaperPath), desFile)
                shareThumbnail(context, thumbnailPath)
                LogUtils.debug("ShareThumbnailUtils", "copyFiles wallpaperPath:$wallpaperPath")
                "$thumbnailPath/wallpaper_thumbnail"
            }
        }
        return ""
    }

    @JvmStatic
    fun getWpCachePath(context: Context?): String {
        if (context == null) {
            throw ColorfulException("getWpCachePath. context is null")
        } else {
            return try {
                context.filesDir.canonicalPath + File.separator + "colorful_wallpaper" + File.separator + "resource"
            } catch (e: IOException) {
                throw ColorfulException("Resolve canonical path failed! path: " + context.cacheDir)
            }
        }
    }

    @JvmStatic
    fun revokeThumbnailPermission(context: Context) {
        sharedUri?.let { uri ->
            context.resources.getStringArray(R.array.wallpaper_thumbnail_permission).forEach { packageName ->
                context.revokeUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            LogUtils.debug("ShareThumbnailUtils", "revokeThumbnailPermission uri: $uri")
        }
    }

    @JvmStatic
    fun shareThumbnail(context: Context, thumbnailPath: String) {
        try {
            if (thumbnailPath.isEmpty()) {
                LogUtils.error("ShareThumbnailUtils", "path is empty")
                return
            }
            val shareFile = File(thumbnailPath, "wallpaper_thumbnail")
            // If the file is missing, sharedUri keeps any earlier URI, and that URI is granted
            // again below.
            if (shareFile.exists()) {
                sharedUri =
                    FileProvider.getUriForFile(context, "com.heytap.colorfulengine.fileprovider", shareFile)
                LogUtils.debug("ShareThumbnailUtils", "shareThumbnail uri: $sharedUri")
            } else {
                LogUtils.error("ShareThumbnailUtils", "shareThumbnail no wallpaper file")
            }

            // Grants read access only, once for each package in the resource array.
            sharedUri?.let { uri ->
                context.resources.getStringArray(R.array.wallpaper_thumbnail_permission)
                    .forEach { packageName ->
                        context.grantUriPermission(
                            packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
            }
        } catch (e: Throwable) {
            // Any Throwable is logged and swallowed, so copyThumbnail still returns the copy's
            // path.
            LogUtils.error("ShareThumbnailUtils", "shareThumbnail failed: " + e.message)
        }
    }

    fun ensureCacheDir(context: Context): Boolean {
        val thumbnailPath = getWpCachePath(context)
        val thumbnailPathFile = File(thumbnailPath)
        // The result follows the deletion; if the directory is gone, a failed mkdirs forces false,
        // and if it still exists no mkdirs is tried.
        var result = FileUtils.deleteRecursively(thumbnailPathFile)
        if (!thumbnailPathFile.exists()) {
            if (!thumbnailPathFile.mkdirs()) {
                LogUtils.error("ShareThumbnailUtils", "make thumbnailPath directory file failed")
                result = false
            }
        }
        return result
    }
}
