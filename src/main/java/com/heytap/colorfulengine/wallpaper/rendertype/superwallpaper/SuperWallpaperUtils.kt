/*
 * Groups helpers that write the AOD content height to system settings and grant or revoke read
 * access to a thumbnail through a FileProvider. It also loads bitmaps and URIs from paths,
 * recycles bitmaps and asks KeyguardStyleManager for a screen state change. thumbnailUri is the
 * only state held between calls. shareThumbnail sets it and revokeThumbnailPermission reads it, so
 * revoking does nothing until a share has found the file.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.common.ContextUtils
import app.common.LogUtils
import app.common.SettingsUtil
import com.heytap.colorfulengine.R
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.SuperWallpaperRunnable
import com.oplus.keyguard.KeyguardStyleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * 业务逻辑功能类
 */
object SuperWallpaperUtils {
    private const val FILE_PROVIDER_AUTHORITY = "com.heytap.colorfulengine.fileprovider"
    private const val TAG = "SuperWallpaperUtils"

    /**
     * Set only when the thumbnail file exists, and never cleared here. A later share that finds no
     * file still grants on the previously stored uri.
     */
    private var thumbnailUri: Uri? = null

    /**
     * 设置aod壁纸内容高度
     */
    @JvmStatic
    fun setAodHeight(context: Context, height: Float, defaultHeight: Int) {
        // The same scaled pixel value is passed to CwpManager as the source type and stored as the
        // content height.
        val scaleDimen2Px = ContextUtils.scaleDimen2Px(context, height, defaultHeight).toInt()

        //设置源类型
        CwpManager.getInstance().setSourceType(scaleDimen2Px)
        // A setting value of 1 stores height 0; any other value, including the default 0 when the
        // setting is missing, stores the scaled height.
        val localHeight = if (SettingsUtil.getSystemInt(
                context.contentResolver,
                "oplus_customize_pictorial_auto_play",
                0
            ) == 1
        ) {
            //如果开启了画报自动播放，高度设置为 0
            0
        } else {
            //设置源内容高度
            scaleDimen2Px
        }
        SettingsUtil.putSystemInt(
            context.contentResolver,
            "oplus_keyguardstyle_aod_wallpaper_content_height",
            localHeight
        )
    }

    @JvmStatic
    fun shareThumbnail(context: Context) {
        val path = SuperWallpaperRunnable.getResourcePath(context)
        try {
            if (path.isEmpty()) {
                LogUtils.error(TAG, "path is empty")
                return
            }
            // The thumbnail is expected as a file named wallpaper_thumbnail directly inside the
            // resource path.
            val wallpaperFile = File(path, "wallpaper_thumbnail")
            if (wallpaperFile.exists()) {
                thumbnailUri = FileProvider.getUriForFile(
                    context, FILE_PROVIDER_AUTHORITY, wallpaperFile
                )
                LogUtils.debug(TAG, "shareThumbnail uri: $thumbnailUri")
            } else {
                LogUtils.error(TAG, "shareThumbnail no wallpaper file")
            }
            val uri = thumbnailUri ?: return
            val permissions =
                context.resources.getStringArray(R.array.super_wallpaper_thumbnail_permission)
            // Each package name in the resource array gets read access to the uri;
            // revokeThumbnailPermission walks the same array.
            for (permission in permissions) {
                context.grantUriPermission(permission, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (t: Throwable) {
            // Any failure, such as getUriForFile rejecting a file outside the provider's
            // configured roots, is logged and swallowed, so callers never see an exception.
            LogUtils.error(TAG, "shareThumbnail failed: " + t.message)
        }
    }

    @JvmStatic
    fun revokeThumbnailPermission(context: Context) {
        // Returns quietly when no share has stored a uri yet.
        val uri = thumbnailUri ?: return
        val permissions =
            context.resources.getStringArray(R.array.super_wallpaper_thumbnail_permission)
        for (permission in permissions) {
            context.revokeUriPermission(
                permission,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    @JvmStatic
    fun getBitmapFromPath(path: String?): Bitmap? {
        return try {
            if (path.isNullOrEmpty()) {
                LogUtils.error(TAG, "getBitmapFromPath path is null or empty, return")
                return null
            }
            val imageFile = File(path)
            // decodeFile returns null for a missing or undecodable file; that null goes to the
            // caller just like the empty path case.
            BitmapFactory.decodeFile(imageFile.absolutePath)
        } catch (t: Throwable) {
            LogUtils.error(TAG, "getBitmapFromPath failed: ${t.message}")
            null
        }
    }

    @JvmStatic
    fun getUriFromPath(path: String?): Uri? {
        return try {
            if (path.isNullOrEmpty()) {
                LogUtils.error(TAG, "getUriFromPath path is null or empty, return")
                return null
            }
            val imageFile = File(path)
            // Builds a plain file scheme uri from the path; no permission is granted for it.
            return Uri.fromFile(imageFile)
        } catch (t: Throwable) {
            LogUtils.error(TAG, "getUriFromPath failed: ${t.message}")
            null
        }
    }

    @JvmStatic
    fun releaseBitmap(bitmap: Bitmap?) {
        // Null and already recycled bitmaps are skipped, so calling this twice on one bitmap is
        // harmless.
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    @JvmStatic
    fun stateToDoze(oplusKeyguardStyleManager: KeyguardStyleManager?, previewType: Float) {
        if (oplusKeyguardStyleManager == null) {
            LogUtils.error(TAG, "oplusKeyguardStyleManager is null, return")
            return
        }
        // A new main thread scope is made on each call, so this method returns before
        // setScreenState runs. previewType is truncated by toInt, so 1.9f is sent as 1.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            oplusKeyguardStyleManager.setScreenState(3, previewType.toInt())
        }
    }
}
