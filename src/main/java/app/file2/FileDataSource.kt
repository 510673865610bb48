package app.file2

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class FileDataSource(private val filePath: String) : DataSource {
    private var file: File = File(filePath)
    /**
     * The length is read once, on the first length() call, and then cached. A missing file gives
     * 0.
     */
    private val size: Long by lazy { if (!File(filePath).exists()) 0L else File(filePath).length() }


    override fun openStream(): InputStream? {
        if (!file.exists()) {
            return null
        }
        return FileInputStream(filePath)
    }

    override fun length(): Long {
        return size
    }
}
