/*
 * Extracts a zip archive into a directory, builds a resource directory path under the app's
 * private files directory, and writes a bitmap to disk as a JPEG. The three helpers share no state
 * and can be called in any order. unzip passes IOException on to its caller, getResourcePath
 * rethrows it as ColorfulException, and saveBitmap logs failures and returns an empty string in
 * place of a path.
 */
package wallpaper.clockframe

import android.content.Context
import android.graphics.Bitmap
import app.common.LogUtils
import com.heytap.colorfulengine.ColorfulException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ClockFrameFileUtils {

    @JvmStatic
    @Throws(IOException::class)
    fun unzip(zipFilePath: String, destDirectory: String) {
        // The destination is created first so that its canonical path below resolves against a
        // real directory.
        File(destDirectory).apply {
            if (!this.exists()) {
                this.mkdirs()
            }
        }
        // The trailing separator keeps a sibling from passing the prefix check. For "/data/out"
        // the prefix is "/data/out/", so "/data/out2/a" fails it, and an entry "../x" resolves to
        // "/data/x" and is skipped.
        val destCanonicalPath = File(destDirectory).canonicalPath + File.separator
        // One 1 KB copy buffer is reused for every entry.
        val buffer = ByteArray(1024)
        val fileInputStream = FileInputStream(zipFilePath)
        val zipInputStream = ZipInputStream(fileInputStream)
        var zipEntry: ZipEntry?
        try {
            // nextEntry returns null after the last entry. Until it is called again, reads on
            // zipInputStream return only the current entry's bytes.
            while (zipInputStream.nextEntry.also { zipEntry = it } != null) {
                LogUtils.debug("ClockFrameFileUtils", "zipEntry name = ${zipEntry!!.name}")
                val newFile = File(destDirectory + File.separator + zipEntry!!.name)
                // Skip entries whose names would resolve outside the destination directory
                if (!newFile.canonicalPath.startsWith(destCanonicalPath)) {
                    zipInputStream.closeEntry()
                    continue
                }
                if (!zipEntry!!.isDirectory) {
                    val parentFile = newFile.parentFile
                    // Archives can list a file without a separate directory entry, so missing
                    // parents are created here.
                    if (!parentFile.exists()) parentFile.mkdirs()
                    FileOutputStream(newFile).use {
                        var len: Int
                        // read returns -1 at the end of the current entry, which ends the loop.
                        // FileOutputStream replaces any file already at that path.
                        while (zipInputStream.read(buffer).also { len = it } > 0) {
                            it.write(buffer, 0, len)
                        }
                    }
                } else {
                    newFile.mkdirs()
                }
                zipInputStream.closeEntry()
            }
        } finally {
            // Runs even when an entry fails partway through, so both streams are released on every
            // exit.
            zipInputStream.close()
            fileInputStream.close()
        }
    }

    @JvmStatic
    fun getResourcePath(context: Context, cacheDirPath: String): String {
        try {
            // canonicalPath can throw IOException, which is why this is wrapped. With filesDir
            // "/data/user/0/pkg/files" and cacheDirPath "clock", the result is
            // "/data/user/0/pkg/files/clock/resource". The directory itself is not created here.
            val path =
                context.filesDir.canonicalPath + File.separator + cacheDirPath + File.separator + "resource"
            LogUtils.debug("ClockFrameFileUtils", "getPath: $path")
            return path
        } catch (exception: IOException) {
            throw ColorfulException("Resolve canonical path failed! path: ${context.cacheDir}")
        }
    }

    /**
     * 保存图片到指定目录
     * @param fileName 图片名称
     * @param pictureDir 文件路径
     **/
    @JvmStatic
    fun saveBitmap(
        bitmap: Bitmap?,
        pictureDir: String?,
        fileName: String,
        isCreateDir: Boolean = true
    ): String {
        // The empty string is the failure value returned by every early exit and by the catch
        // path.
        var os: OutputStream? = null
        var newFilePath = ""
        if (bitmap == null || pictureDir == null) {
            LogUtils.error("ClockFrameFileUtils", "copy file not exit")
            return newFilePath
        }
        val startTime = System.currentTimeMillis()
        try {
            if (isCreateDir) {
                val pictureDirFile = File(pictureDir)
                // The exists check comes first so that an existing directory is not treated as a
                // failed mkdirs.
                if (!pictureDirFile.exists() && !pictureDirFile.mkdirs()) {
                    LogUtils.error("ClockFrameFileUtils", "make directory file failed:${pictureDirFile.path}")
                    return newFilePath
                }
            }
            val destinationFile = File(pictureDir + File.separator + fileName)
            // createNewFile returns false when the file already exists, so an existing file is
            // never overwritten and the call fails instead. Callers need a fileName that is not
            // yet used in pictureDir.
            if (!destinationFile.createNewFile()) {
                LogUtils.error(
                    "ClockFrameFileUtils",
                    "make destination file failed:${destinationFile.path}"
                )
                return newFilePath
            }
            os = FileOutputStream(destinationFile)
            // Quality 100 is the highest JPEG setting. JPEG stores no alpha channel, so
            // transparency in the bitmap is not kept.
            val result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
            if (!result) {
                LogUtils.error("ClockFrameFileUtils", "Failed to compress bitmap.")
                return newFilePath
            }
            val endTime = System.currentTimeMillis()
            // The path is set only after compress succeeds, so any earlier exit or IOException
            // still returns "".
            newFilePath = destinationFile.path
            LogUtils.debug("ClockFrameFileUtils", "saveBitmap Time:${endTime - startTime}")
        } catch (e: IOException) {
            LogUtils.error("ClockFrameFileUtils", "copy file failed ex: $e")
        } finally {
            // The stream is flushed and closed here so that the early return after a failed
            // compress also releases it.
            try {
                os?.flush()
                os?.close()
            } catch (e: IOException) {
                LogUtils.error("ClockFrameFileUtils", "copy file close stream failed ex: $e")
            }
        }
        return newFilePath
    }
}
