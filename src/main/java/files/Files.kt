/*
 * Lists the directory entries matching a glob, by default all, and closes the stream before
 * returning.
 */
package files

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * 获取文件夹下的文件
 * <p>
 * 注意文件夹上的文件是没有顺序的，需要自己排序
 */
@Throws(IOException::class)
fun Path.listFiles(glob:String = "*"): List<Path> {
    return Files.newDirectoryStream(this, glob).use { it.toList() }
}
