/*
 * Copies file content into app storage, either from another File or from a content Uri read
 * through the ContentResolver, and clears directories. copyFileFromFileProvider parses a Uri
 * string and hands off to copyFileFromUri. copyFileFromUri creates the target directory on
 * request, uses isInsideDirectory to reject names that resolve outside it, and then streams the
 * bytes across. Failures are logged rather than thrown: copyFile reports them as false, and the
 * Uri variants report them as an empty string in place of the written path.
 */
package app.file

import android.content.Context
import android.net.Uri
import app.common.FileUtils
import app.common.LogUtils
import app.common.StreamUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileUtil {
    /**
     * 拷贝文件
     * @param srcFile 源文件
     * @param dstFile 目标文件
     * @return 拷贝是否成功
     */
    @JvmStatic
    fun copyFile(srcFile: File, dstFile: File): Boolean {
        // Both streams start null and are assigned late so the finally block can close whatever
        // was actually opened, whichever exit is taken.
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            // parentFile is null for a bare relative name such as File("a.txt"), which leaves no
            // directory to create, so the copy is refused.
            val directory = dstFile.parentFile
            if (directory == null) {
                LogUtils.error("FileUtil", "directory is null")
                return false
            }
            // The existing destination goes to FileUtils.deleteRecursively before anything is
            // written; its result is only logged, so a failed delete does not stop the copy.
            val deleteResult = FileUtils.deleteRecursively(dstFile)
            if (!directory.exists() && !directory.mkdirs()) {
                LogUtils.error("FileUtil", "make thumbnailPath directory file failed")
                return false
            }
            LogUtils.debug("FileUtil", "deleteResult:$deleteResult")
            // A missing or unreadable source throws FileNotFoundException here, an IOException,
            // which leads to the false return at the end.
            inputStream = FileInputStream(srcFile)
            outputStream = FileOutputStream(dstFile)
            StreamUtils.copyStream(inputStream, outputStream)
            LogUtils.debug("FileUtil", "copyFile. success dstFile:${dstFile.path}!")
            // Reached only after copyStream returns without throwing.
            return true
        } catch (e: IOException) {
            LogUtils.errorWithCause("FileUtil", "copyFile. failed!", e)
        } catch (e: Exception) {
            LogUtils.errorWithCause("FileUtil", "copyFile. failed!", e)
        } finally {
            // Runs on every exit, including the early returns taken before either stream exists.
            StreamUtils.closeQuietly(inputStream, outputStream)
        }
        return false
    }

    /**
     * Returns dirPath + separator + fileName on success and an empty string on every failure, so
     * callers test for emptiness instead of catching exceptions.
     */
    @JvmStatic
    fun copyFileFromUri(
        uri: Uri?,
        dirPath: String?,
        context: Context,
        fileName: String?,
        directoryCreate: Boolean
    ): String {
        if (uri == null || dirPath == null || fileName.isNullOrEmpty()) {
            LogUtils.error("FileUtil", "copy file not exit")
            return ""
        }
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            // With directoryCreate false the directory must already exist, or createNewFile below
            // throws an IOException and the result is empty.
            if (directoryCreate) {
                val imageDirectory = File(dirPath)
                if (!imageDirectory.exists()) {
                    val isDirectoryFileSuccess = imageDirectory.mkdirs()
                    if (!isDirectoryFileSuccess) {
                        LogUtils.error("FileUtil", "make directory file failed:${imageDirectory.path}")
                        return ""
                    }
                }
            }
            val destinationFile = File(dirPath + File.separator + fileName)
            // A name such as "../other" under dirPath "/data/cache" canonicalizes to
            // "/data/other", which lacks the "/data/cache/" prefix and is refused before any file
            // is created.
            if (!isInsideDirectory(File(dirPath + File.separator), destinationFile)) {
                LogUtils.error("FileUtil", "destination file outside directory:$fileName")
                return ""
            }
            // createNewFile returns false when the file already exists; that case continues, and
            // FileOutputStream then truncates and overwrites it.
            val isSuccess = destinationFile.createNewFile()
            if (!isSuccess) {
                if (!destinationFile.exists()) {
                    LogUtils.error("FileUtil", "make destination file failed:${destinationFile.path}")
                    return ""
                }
            }
            outputStream = FileOutputStream(destinationFile)
            // The ContentResolver may return null here instead of throwing, so that case is
            // checked separately.
            inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                LogUtils.error("FileUtil", "open uri inputStream is null")
                return ""
            }
            val buffer = ByteArray(1024)
            var read: Int
            // also() stores each read count in read; -1 marks end of stream, and only the bytes
            // actually read are written.
            while (-1 != inputStream.read(buffer).also { read = it }) {
                outputStream.write(buffer, 0, read)
            }
            return destinationFile.path
        } catch (e: IOException) {
            LogUtils.error("FileUtil", "copy file failed ex: $e")
        } catch (e: Exception) {
            LogUtils.error("FileUtil", "copy file failed ex: $e")
        } finally {
            try {
                inputStream?.close()
                outputStream?.flush()
                outputStream?.close()
            } catch (e: IOException) {
                LogUtils.error("FileUtil", "copy file close stream failed ex: $e")
            }
        }
        return ""
    }

    /**
     * canonicalPath resolves "." and ".." segments and symbolic links. The separator is appended
     * so that "/data/cache2/a" is not accepted for directory "/data/cache", and the directory
     * itself does not count as inside.
     */
    private fun isInsideDirectory(directory: File, file: File): Boolean {
        val directoryPath = directory.canonicalPath
        val prefix = if (directoryPath.endsWith(File.separator)) directoryPath else directoryPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    @JvmStatic
    fun copyFileFromFileProvider(
        fileProviderUri: String?,
        uriDirPath: String?,
        context: Context,
        fileName: String?,
        directoryCreate: Boolean = true
    ): String {
        // fileName is not checked here; copyFileFromUri rejects it when null or empty.
        if (fileProviderUri.isNullOrEmpty() || uriDirPath.isNullOrEmpty()) {
            LogUtils.error("FileUtil", "copy copyFileFromFileProvider isNullOrEmpty fileName:$fileName")
            return ""
        }
        val uri = Uri.parse(fileProviderUri)
        return copyFileFromUri(uri, uriDirPath, context, fileName, directoryCreate)
    }

    /**
     * 清除指定目录下面的所有文件
     *
     * @param cacheDirPath 目录绝对路径
     */
    @JvmStatic
    fun deleteCacheDir(context: Context, cacheDirPath: String) {
        // The directory path itself is passed to deleteRecursively, and the outcome is only
        // logged, never returned.
        val isSuccess = FileUtils.deleteRecursively(File(cacheDirPath))
        LogUtils.debug("FileUtil", "deleteCacheDir: $isSuccess cacheDirPath:$cacheDirPath")
    }
}
