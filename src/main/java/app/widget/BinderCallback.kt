package app.widget

/** Result of a data binder's load: the tag names the source, 200 means new data. */
fun interface BinderCallback {
    fun onResult(tag: String, resultCode: Int, forceQuery: Boolean)
}
