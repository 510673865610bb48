package app.widget

/** A data source bound to a widget's variables (`<VariableBinders>` child of the manifest). */
interface VariableBinder {
    /** Name of the binder this one waits for, or null. */
    val dependencyName: String?
        get() = null

    fun init(id: Int, name: String, callback: BinderCallback): Boolean

    fun startQuery()

    fun matchColumn(checkName: String?, list: ArrayList<ContentProviderBinder2.ColumnVariable>?): String? = null
}
