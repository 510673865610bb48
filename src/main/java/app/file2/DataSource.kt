package app.file2

import java.io.InputStream

/**
 * Bytes that can be read from the start any number of times, with their total length.
 */
interface DataSource {
    fun openStream(): InputStream?

    fun length(): Long
}
