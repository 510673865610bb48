package app.file.reader

import app.file2.FileDataSource

/**
 * Reads the live-photo header from the XMP packet of a motion photo: GCamera:MicroVideoOffset counts
 * the bytes of the embedded video from the end of the file, and
 * GCamera:MicroVideoPresentationTimestampUs is the cover frame time. A file without them is open
 * as a plain video: no cover time, no embedded range.
 */
class FileDataSourceAdapter(private val dataSource: FileDataSource) : DataSource {
    private val header: Source? by lazy { readHeader() }

    override fun isOpen(): Boolean = header?.micro != null

    override fun getSource(): Source = header ?: Source(0L, null)

    private fun readHeader(): Source? {
        val length = dataSource.length()
        val head = dataSource.openStream()?.use { stream ->
            val buffer = ByteArray(minOf(length, MAX_HEADER_BYTES).toInt())
            var read = 0
            while (read < buffer.size) {
                val n = stream.read(buffer, read, buffer.size - read)
                if (n < 0) break
                read += n
            }
            String(buffer, 0, read, Charsets.ISO_8859_1)
        } ?: return null
        val videoBytes = readLong(head, "MicroVideoOffset") ?: 0L
        val micro = if (videoBytes in 1..length) Source.Micro(length - videoBytes, videoBytes) else null
        return Source(readLong(head, "MicroVideoPresentationTimestampUs") ?: 0L, micro)
    }

    private fun readLong(text: String, name: String): Long? =
        Regex("GCamera:$name(?:=\"|>)(-?\\d+)").find(text)?.groupValues?.get(1)?.toLongOrNull()

    private companion object {
        const val MAX_HEADER_BYTES = 256L * 1024
    }
}
