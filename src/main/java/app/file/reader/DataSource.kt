/*
 * Declares a readable source with an open check; create wraps a file path in
 * FileDataSourceAdapter.
 */
package app.file.reader

import app.file2.FileDataSource

interface DataSource {
    fun isOpen(): Boolean

    fun getSource(): Source

    companion object {
        fun create(filePath: String): DataSource {
            return FileDataSourceAdapter(FileDataSource(filePath))
        }
    }

}
