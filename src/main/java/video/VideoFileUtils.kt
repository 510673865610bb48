/*
 * Builds paths under the app's files directory, creates and deletes those directories, and writes
 * a Bitmap to disk as a JPEG. getParentPath is the base that the other directory methods share:
 * ensureDirectory creates that path, deleteCacheDir removes it with everything inside, and getPath
 * names a "resource" folder inside it. A failure to resolve the path becomes a ColorfulException,
 * while saveBitmap reports every failure by returning an empty string rather than throwing.
 */
package video

import android.content.Context
import android.graphics.Bitmap
import app.common.FileUtils
import app.common.LogUtils
import com.heytap.colorfulengine.ColorfulException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * file helper for video cache directories and bitmaps.
 */
object VideoFileUtils {

    private const val TAG = "VideoFileUtils"

    /**
     * delete cache dir.
     *
     * @param context context
     * @param cacheDirPath cacheDirPath
     */
    @JvmStatic
    fun deleteCacheDir(context: Context, cacheDirPath: String) {
        // Removes filesDir/cacheDirPath itself with all contents, including the resource folder
        // from getPath; the result of the deletion is only logged.
        val parentPath = getParentPath(context, cacheDirPath)
        LogUtils.debug(TAG, "deleteCacheDir: " + FileUtils.deleteRecursively(File(parentPath)))
    }

    /**
     * get parent path.
     *
     * @param context context
     * @param cacheDirParentPath cacheDirParentPath
     */
    @JvmStatic
    fun getParentPath(context: Context, cacheDirParentPath: String): String {
        try {
            // Only the files directory is made canonical; the appended segment stays as written,
            // so "clips" gives the canonical files directory followed by "/clips".
            val canonicalPath: String = (context.filesDir.canonicalPath
                    + File.separator + cacheDirParentPath)
            LogUtils.debug(TAG, "getParentPath: $canonicalPath")
            return canonicalPath
        } catch (e: IOException) {
            // The IOException from canonicalPath is replaced, so callers never receive a partly
            // built path.
            throw ColorfulException(
                "Resolve canonical path failed!"
                        + " path: " + context.cacheDir
            )
        }
    }

    /**
     * get path.
     *
     * @param context context
     * @param cacheDirPath cacheDirPath
     */
    @JvmStatic
    fun getPath(context: Context, cacheDirPath: String): String {
        try {
            // Same base as getParentPath plus "/resource", so "clips" ends in "/clips/resource";
            // this method does not create the folder.
            val canonicalPath: String = (context.filesDir.canonicalPath
                    + File.separator + cacheDirPath + File.separator + "resource")
            LogUtils.debug(TAG, "getPath: $canonicalPath")
            return canonicalPath
        } catch (e: IOException) {
            throw ColorfulException(
                "Resolve canonical path failed!"
                        + " path: " + context.cacheDir
            )
        }
    }

    /**
     * ensure directory.
     *
     * @param context context
     * @param cacheDirPath cacheDirPath
     */
    @JvmStatic
    fun ensureDirectory(context: Context, cacheDirPath: String): Boolean {
        val parentPath = getParentPath(context, cacheDirPath)
        val directory = File(parentPath)
        // An existing path counts as success; mkdirs also creates missing parents, so false comes
        // only when the path is absent and creation fails.
        if (!directory.exists() && !directory.mkdirs()) {
            LogUtils.error(TAG, "make directory file failed:" + directory.path)
            return false
        }
        return true
    }

    /**
     * save the input bitmap to the specified directory.
     *
     * @param fileName The name of the image file to be saved.
     */
    @JvmStatic
    fun saveBitmap(
        bitmap: Bitmap?,
        dstPath: String?,
        fileName: String,
        createDirIfNotExist: Boolean = true
    ): String {
        // A null bitmap or a null or empty dstPath returns "" without touching the disk.
        if (bitmap == null || dstPath.isNullOrEmpty()) {
            LogUtils.error(TAG, "copy file not exit")
            return ""
        }
        var filePath = ""
        var outputStream: OutputStream? = null
        try {
            val time = System.currentTimeMillis()

            // When this is false and the directory is missing, createNewFile throws IOException,
            // which the catch below turns into "".
            if (createDirIfNotExist) {
                val dir = File(dstPath)
                if (!dir.exists() && !dir.mkdirs()) {
                    LogUtils.error(TAG, "make directory file failed:" + dir.path)
                    return filePath
                }
            }
            val dstFile = File("${dstPath}${File.separator}${fileName}")
            // createNewFile returns false when the file already exists, so an existing file with
            // this name is never overwritten and the call returns "".
            if (!dstFile.createNewFile()) {
                LogUtils.error(TAG, "make destination file failed:" + dstFile.path)
                return filePath
            }
            outputStream = FileOutputStream(dstFile)

            // Written as JPEG at quality 100, the highest setting.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                LogUtils.error(TAG, "Failed to compress bitmap.")
                return filePath
            }
            LogUtils.debug(TAG, "saveBitmap Time:" + (System.currentTimeMillis() - time))
            // filePath is set only here, so every early return and every exception yields "".
            filePath = dstFile.path
        } catch (e: IOException) {
            LogUtils.error(TAG, "copy file failed ex: $e")
        } finally {
            // Once the stream is open it is flushed and closed on every path; a failure there is
            // logged and does not change the returned path.
            if (outputStream != null) {
                try {
                    outputStream.flush()
                    outputStream.close()
                } catch (e: IOException) {
                    LogUtils.error(TAG, "copy file close stream failed ex: $e")
                }
            }
        }
        return filePath
    }
}
