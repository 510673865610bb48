/*
 * Reads files from the app's assets through an AssetManager stored by init, which must run before
 * any read. openAsset is the throwing core, and the public readers wrap it. loadBitmap decodes the
 * stream into a Bitmap, while openAssetSafe and openAssetOrNull return null instead of throwing.
 */
package effects

import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.io.InputStream

object FileUtil {
    private var assetManager: AssetManager? = null

    private var resources: Resources? = null

    private fun openAsset(filename: String): InputStream? {
        // Without init this throws rather than returning null, and an I/O failure is rethrown as
        // RuntimeException, so callers never see an IOException from here.
        assetManager ?: throw RuntimeException("FileUtil have not init.")
        return try {
            assetManager?.open(filename)
        } catch (e: IOException) {
            throw RuntimeException("Error reading internal file: $e")
        }
    }

    /** 设置 AssetManager，供后续读取 assets 使用 */
    fun init(assetManager: AssetManager?, resources: Resources?) {
        FileUtil.assetManager = assetManager
        FileUtil.resources = resources
    }

    /**
     * 从 assets 目录加载 Bitmap。
     * @param filename assets 下的相对路径
     * @return Bitmap 或 null
     */
    fun loadBitmap(filename: String, inPremultiplied: Boolean = true): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            openAsset(filename).use {
                val options = BitmapFactory.Options().apply {
                    // inScaled=false keeps the decoded pixel size equal to the file, with no
                    // density scaling.
                    inScaled = false
                    this.inPremultiplied = inPremultiplied
                }
                bitmap = BitmapFactory.decodeStream(it, null, options)
            }
        } catch (e: IOException) {
            EffectsLogger.error("FileUtil", "loadBitmapFromAssets: $e")
        }
        return bitmap
    }

    fun openAssetSafe(filename: String): InputStream? {
        return try {
            openAsset(filename)
        } catch (e: Exception) {
            EffectsLogger.error("FileUtil", "internalPkmInputStream: $e")
            null
        }
    }

    /**
     * 打开 assets 文件，失败时返回 null 而不抛出异常。
     */
    fun openAssetOrNull(filename: String): InputStream? {
        // The outer catch turns any remaining Throwable into null, so this method does not throw.
        return try {
            try {
                openAsset(filename)
            } catch (e: IOException) {
                EffectsLogger.error("FileUtil", "internal: ")
                null
            } catch (e: Resources.NotFoundException) {
                EffectsLogger.error("FileUtil", "Asset not found: $filename,error:$e")
                null
            }
        } catch (t: Throwable) {
            null
        }
    }
}
