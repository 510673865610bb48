/*
 * Copies content-URI data into local files and clears the widget, cache and install-temp
 * directories. saveImageToLocal and saveInstallTmpFile open a stream through the ContentResolver,
 * hand it to copyStreamToFile, close it, and judge success by whether the target file exists,
 * returning its absolute path or an empty string. Install-temp files are named prefix plus UUID
 * plus .zip, and clearByPrefix and clearInstallTmpFile later match them by that name prefix.
 * Directory locations come from ResFileUtil and recursive deletion from AppUtils.
 */
package app.display2

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object WidgetFileUtil {

    // 列出文件夹下所有文件名，用于日志提醒，不返回列表
    private fun listFileNames(dir: File) : String {
        val tmpFiles = dir.listFiles()
        val sb = StringBuilder("[")
        // A null listing, such as a missing directory, yields "[]"; each name is followed by a
        // space, e.g. "[a b ]".
        tmpFiles?.forEach {
            sb.append(it.name)
            sb.append(' ')
        }
        sb.append(']')
        return sb.toString()
    }

    /**
     * 将input中数据拷贝到targetFile中
     */
    private fun copyStreamToFile(input: InputStream?, targetFile: File?) {
        // Null input or target is ignored silently, leaving any existing target untouched.
        if (input == null || targetFile == null) {
            return
        }
        try {
            // Missing parent directories are created first; an existing target is deleted so each
            // copy starts from an empty file.
            if (!targetFile.exists()) {
                val parent = targetFile.parentFile
                if (parent != null && !parent.exists()) {
                    parent.mkdirs()
                }
            } else {
                targetFile.delete()
            }
            targetFile.createNewFile()
            // ignore ../ file
            if ("../" == targetFile.path) {
                return
            }
            FileOutputStream(targetFile).use { outputStream ->
                val buffer = ByteArray(4096)
                var count: Int
                // also() stores each read count; the loop ends when read returns 0 or -1 at end of
                // stream.
                while (input.read(buffer).also { count = it } > 0) {
                    outputStream.write(buffer, 0, count)
                }
            }
        } catch (t: Exception) {
            // Any failure removes the partial file, so callers that check exists() see the copy as
            // failed.
            targetFile.delete()
        }
    }

    // 清除缓存目录中的文件
    fun clearCacheDir(context: Context) {
        val tmpDir: File = ResFileUtil.getTempImageFile(context)
        // Only the directory's contents are deleted; the directory itself is kept.
        if (tmpDir.isDirectory) {
            tmpDir.listFiles()?.forEach {
                AppUtils.deleteRecursively(it)
            }
        }
    }

    // 按名称前缀清除安装临时目录中的文件，前缀为空则全部清除
    fun clearByPrefix(context: Context, prefix: String) {
        // 清除Widget Dir目录中文件和目录
        val widgetDir: File = ResFileUtil.getDefaultWidgetDir(context)
        // The widget directory is emptied whatever the prefix is.
        if (widgetDir.isDirectory) {
            widgetDir.listFiles()?.forEach {
                AppUtils.deleteRecursively(it)
            }
        }
        // 清除安装目录中与前缀匹配的文件
        val tmpDir: File = ResFileUtil.getWidgetCacheTmpDir(context)
        if (tmpDir.isDirectory) {
            tmpDir.listFiles()?.forEach {
                // `or` evaluates both sides; with an empty prefix every entry matches and is
                // deleted.
                if (TextUtils.isEmpty(prefix) or it.name.startsWith(prefix)) {
                    AppUtils.deleteRecursively(it)
                }
            }
        }
    }

    // 清除安装过程中临时文件
    fun clearInstallTmpFile(context: Context?, filePath: String?) {
        // A null context or path does nothing.
        if (context != null && filePath != null) {
            // 只能删除安装临时目录中文件
            val tmpDir: File = ResFileUtil.getWidgetCacheTmpDir(context)
            val seedFilePath = tmpDir.absolutePath
            // Paths outside the install temp directory are logged and left alone.
            if (filePath.startsWith(seedFilePath)) {
                val tmpFile = File(filePath)
                if (tmpFile.isDirectory) {
                    AppUtils.deleteRecursively(tmpFile)
                } else {
                    tmpFile.delete()
                }
                WeLog.debug("FileUtil", "clearInstallTmpFile delete ${tmpFile.name} from WidgetInstallTmpDir and remind ${listFileNames(tmpDir)}")
                // 检测并清除其他无效提醒文件，时间超过1天
                val tmpFiles = tmpDir.listFiles()
                tmpFiles?.forEach {
                    // Names of two characters or fewer get an empty prefix and are never swept.
                    val preStr = if (it.name.length > 2) it.name.substring(0, 2) else ""
                    if ((preStr == "2_") or (preStr == "3_") or (preStr == "4_") or (preStr == "5_")) {
                        // 24 * 3600 * 1000 is 86,400,000 ms, one day, within Int range; e.g. a
                        // "2_..." file last modified 25 hours ago is deleted.
                        if (System.currentTimeMillis() - it.lastModified() > 24 * 3600 * 1000) {
                            it.delete()
                            WeLog.warn("FileUtil", "clearInstallTmpFile delete invalid remind file:${it.name}")
                        }
                    }
                }
            } else {
                WeLog.warn("FileUtil", "clearInstallTmpFile not WidgetInstallTmpDir:$filePath")
            }
        }
    }

    // 保存图片到本地文件，返回路径，为空则失败
    fun saveImageToLocal(context: Context, fileUri: Uri, filePath: String): String {
        val resolver: ContentResolver = context.contentResolver
        // If opening the URI throws, it returns "" at once and no file is created.
        val fdInput: InputStream? = try {
            resolver.openInputStream(fileUri)
        } catch (e: Exception) {
            WeLog.warn("FileUtil", "save file, read $fileUri exception:" + e.message)
            return ""
        }
        val targetFile = File(filePath)
        copyStreamToFile(fdInput, targetFile)
        try {
            // Close errors are ignored; the result depends only on the target file.
            fdInput?.close()
        } catch (t: Throwable) {
        }
        // Copy failure leaves no target, so "" signals failure.
        if (!targetFile.exists()) {
            return ""
        }
        WeLog.debug("FileUtil", "saveImgToLocal $fileUri to ${targetFile.name}}")
        return targetFile.absolutePath
    }

    // 保存公共文件到临时目录，返回路径，为空则失败
    fun saveInstallTmpFile(context: Context, fileUri: Uri, prefix: String): String {
        val resolver: ContentResolver = context.contentResolver
        val fdInput: InputStream? = try {
            resolver.openInputStream(fileUri)
        } catch (e: Exception) {
            WeLog.warn("FileUtil", "save file, read $fileUri exception:" + e.message)
            return ""
        }
        val tmpDir = ResFileUtil.getWidgetCacheTmpDir(context)
        // E.g. prefix "2_" gives "2_<uuid>.zip", which clearInstallTmpFile's day-old sweep and
        // clearByPrefix("2_") both match.
        val tmpName = "$prefix${AppUtils.generateUuid()}.zip"
        val targetFile = File(tmpDir, tmpName)
        copyStreamToFile(fdInput, targetFile)
        try {
            fdInput?.close()
        } catch (t: Throwable) {
        }
        if (!targetFile.exists()) {
            return ""
        }
        WeLog.debug("FileUtil", "saveInstallTmpFile $fileUri to ${targetFile.name}, WidgetInstallTmpDir remind ${listFileNames(tmpDir)}")
        return targetFile.absolutePath
    }
}
