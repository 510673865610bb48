package provider2

/** A data source behind a `content://data_provider/...` uri, queried like a content provider. */
interface ContextSource {
    fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult
}
