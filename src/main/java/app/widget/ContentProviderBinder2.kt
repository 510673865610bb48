/*
 * Binds one XML query definition to data-store variables: it parses columns, a where clause, args,
 * order and the Variable children, watches the URI with a content observer, and runs queries on
 * the IO dispatcher. Data-provider URIs go through DataProviderManager, and a failed SDK query
 * falls back to a ContentResolver query. Other URIs use the ContentResolver directly. initBinder
 * is the entry point: it counts references for observer registration, then decides whether a query
 * is due from the dependency wait, the first-load state and a ten-minute staleness window. Cursors
 * flow through handleResult into updateVariables, which fills one ExtraData batch and pushes it to
 * the data store. onQueryDone then stamps the time and status and notifies the callback.
 */
package app.widget

import android.database.ContentObserver
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import app.datastore.ExtraData
import app.dataprovider.DataProviderUtils
import app.display2.DataProviderUtil
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.SizeSpec
import com.heytap.widgetengine.util.WeLog
import expression.BaseExpression
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.w3c.dom.Element
import provider.DataProviderManager
import statistics.StatisticsUtils
import statistics.TrackItem
import widget.element.ImageWidget
import widget.fullscreen.Variables

/** Binds content provider query results to runtime variables. */
class ContentProviderBinder2(node: Element,
                             private val mRoot: ScreenElementRoot,
                             val mUri: String,
                             private val mainScope: CoroutineScope) : VariableBinder {

    companion object {
        private const val TAG = "ContentProviderBinder"

        /**
         * Builds a bracketed, comma-joined list with no spaces; null gives "[]". For example,
         * ["temp","city"] becomes "[temp,city]".
         */
        private fun joinColumns(columns: Array<String>?): String {
            val builder = StringBuilder().append("[")
            columns?.let {
                it.forEachIndexed { index, column ->
                    if (index > 0) {
                        builder.append(",")
                    }
                    builder.append(column)
                }
            }
            return builder.append("]").toString()
        }
    }

    /**
     * Replaced on every initBinder call and notified from onQueryDone after each finished or
     * failed query.
     */
    private var callback: BinderCallback? = null
    private var contentObserver: ContentObserver? = null
    /**
     * Counts initBinder calls; the observer is registered only while this is 0, and destroy or a
     * failed registration resets it to 0.
     */
    private var refCount = 0
    /**
     * elapsedRealtime of the last finished query, stamped on failure as well as success; 0 means
     * no query has finished yet.
     */
    private var lastQueryTime = 0L
    private val variables = ArrayList<ColumnVariable>()
    /**
     * Set when a query starts; while lastQueryTime is still 0 this means the first query is in
     * flight, and initBinder refuses to start another.
     */
    private var firstLoading = false
    /**
     * Hex identity hash used only to tag log lines from this instance.
     */
    val hashId = Integer.toHexString(hashCode())
    val name: String = node.getAttribute("name")
    /**
     * Null when the attribute is empty, so the query passes no projection.
     */
    private val columns: Array<String>? = splitList(node.getAttribute("columns"))
    /**
     * Holds the raw where text, the format, its params and two parsed expressions; the where
     * getter rebuilds the clause from the data store on every access.
     */
    private val whereBuilder = SizeSpec(node.getAttribute("where"),
        node.getAttribute("whereFormat"),
        node.getAttribute("whereParas"),
        BaseExpression.parse(node.getAttribute("whereExp"), mRoot),
        BaseExpression.parse(node.getAttribute("whereFormatExp"), mRoot),
        mRoot)
    private val order: String? =
        node.getAttribute("order").takeIf { it.isNotEmpty() }
    var args: Array<String>? = splitList(node.getAttribute("args"))
        private set
    private val countName: String? =
        node.getAttribute("countName").takeIf { it.isNotEmpty() }
    /**
     * A missing DOM attribute reads as an empty string, so waitingDependency starts true only for
     * a non-empty dependency that differs from this binder's own name.
     */
    private val dependency: String? = node.getAttribute("dependency")
    private var waitingDependency = !TextUtils.isEmpty(dependency) && dependency != name
    /**
     * Stays -1 until a query on a data-provider URI finishes; onQueryDone then sets 1 for status
     * 200 and 0 otherwise.
     */
    private var lastResultCode: Int = -1

    init {
        parseVariables(mRoot, node)
    }

    /**
     * Recomputed on each read, so it reflects the data store's current values at query time.
     */
    val where: String? get() = whereBuilder.buildWhere(mRoot.dataStore)

    val whereType get() = whereBuilder.whereType()

    val status: Int get() = lastResultCode

    /**
     * Reports the dependency only while still waiting; setDependencyPending(false) makes this
     * null.
     */
    override val dependencyName: String? get() = if (waitingDependency) dependency else null

    /**
     * Empty input gives null, and a single item with no comma is kept untrimmed. Comma lists are
     * trimmed and stripped of blanks: "a, b,,c" gives [a,b,c], while " , " gives null.
     */
    private infix fun splitList(list: String) =
        when {
            TextUtils.isEmpty(list) -> null
            list.contains(",") -> list.split(",").toTypedArray()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .takeIf { it.isNotEmpty() }
                ?.toTypedArray()
            else -> arrayOf(list)
        }

    /**
     * Logs the request and runs it on the IO dispatcher. A successful result with a cursor goes to
     * handleResult; any other result re-runs the same query through queryData and sends a warning
     * carrying the result's error key.
     */
    private fun sdkQuery2(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) {
        val desc = "Query(uri=$uri, columns=${columns?.contentToString()}, where=$where, args=${args?.contentToString()}, order=$order)"
        WeLog.debug(TAG, "sdkQuery() called with: $desc")

        mainScope.launch(Dispatchers.IO) {
            val queryResult = DataProviderManager.getOrCreate(mRoot.engineContext.sdkContext).query(uri, columns, where, args, order)
            val desc = "data query failed! uri: $uri columns: ${joinColumns(columns)} where: $where args: ${argsToString(args)} order：$order"
            val cursor = queryResult.cursor
            if (queryResult.isSuccess && cursor != null) {
                Log.d(TAG, "sdkQuery: query success, $desc")
                handleResult(cursor, uri, columns, where, args, order)
            } else {
                queryData(uri, columns, where!!, args, order)
                val ext = DataProviderUtil.queryToJson(uri.toString(), columns, where, args, order, queryResult.code, queryResult.message)
                WeLog.debug(TAG, "sdkQuery: query failed, result = [$queryResult], desc = [$desc], ext = [$ext]")
                StatisticsUtils.sendWarningEventWithUri(TrackItem.fromWidget(mRoot.widgetData), DataProviderUtil.run { queryResult.getErrorKey() }, desc, uri.toString(), ext)
            }
        }
    }

    /**
     * A null or empty cursor writes 0 to the count variable and resets every variable through
     * applyEmpty, then returns early. Otherwise all values go into one ExtraData that is pushed
     * once at the end.
     */
    private suspend fun updateVariables(cursor: Cursor?, where: String?, args: Array<String>?) {
        val cnt  = cursor?.count ?: 0
        if (cursor == null || cnt == 0) {
            val data = ExtraData()
            countName?.let { data.putInt(it, 0) }
            variables.forEach { v -> v.applyEmpty(data, mRoot) }
            mRoot.dataStore.putUpdateData(data)
            WeLog.warn(TAG, "$hashId $name query $mUri where:$where args:${argsToString(args)} result count:$cnt")
            return
        }

        val dumpd = StringBuilder(hashId).append(" ").append(name).append(" query ").append(mUri)
            .append(" where:").append(where).append(" args:").append(argsToString(args))
            .append(" result count:").append(cnt)
        // Per-variable details are appended only for a debuggable app, but the dump is logged only
        // when debug logging is on.
        val dumpLog = WeLog.isAppDebuggable(mRoot.engineContext.sdkContext)
        onCursorRead(cursor)

        val data = ExtraData()
        countName?.let { data.putInt(it, cnt) }
        // Each variable moves the cursor to its own row. A row out of range, such as row 3 in a
        // 2-row result, skips that variable, so it gets no entry in this batch.
        variables.forEach { v ->
            if (!cursor.moveToPosition(v.getRowIndex())) {
                return@forEach
            }
            val absColumn = resolveColumn(v.getColumnName())
            try {
                // A missing column throws IllegalArgumentException, which is caught below so that
                // one bad variable does not stop the rest.
                val columnIndex = cursor.getColumnIndexOrThrow(absColumn)
                if (dumpLog) {
                    dumpd.append(",[name:").append(v.name()).append(" type:").append(v.type())
                        .append(" row:").append(v.getRowIndex()).append(" column:").append(absColumn)
                        .append(" value:")
                }
                // variable types: 2 string, 3 int, 4 long, 5 float, 6 double, 1001 bitmap from blob
                when (v.type()) {
                    2 -> {
                        val value = cursor.getString(columnIndex)
                        if (dumpLog) {
                            dumpd.append(value).append("]")
                        }
                        v.putString(data, value)
                    }
                    3 -> {
                        val value = cursor.getInt(columnIndex)
                        if (dumpLog) {
                            dumpd.append(value).append("]")
                        }
                        v.putInt(data, value)
                    }
                    4 -> {
                        val value = cursor.getLong(columnIndex)
                        if (dumpLog) {
                            dumpd.append(value).append("]")
                        }
                        v.putLong(data, value)
                    }
                    5 -> {
                        val value = cursor.getFloat(columnIndex)
                        if (dumpLog) {
                            dumpd.append(value).append("]")
                        }
                        v.putFloat(data, value)
                    }
                    6 -> {
                        val value = cursor.getDouble(columnIndex)
                        if (dumpLog) {
                            dumpd.append(value).append("]")
                        }
                        v.putDouble(data, value)
                    }
                    // The blob is decoded and set directly on the ImageWidget matching the
                    // variable's name; a decode failure gives a null bitmap, logged as "bmp-non".
                    1001 -> {
                        val buff = cursor.getBlob(columnIndex)
                        val img = v.getImageElement(mRoot)
                        val bmp = BitmapFactory.decodeByteArray(buff, 0, buff.size)
                        if (dumpLog) {
                            if (bmp == null) {
                                dumpd.append("bmp-non]")
                            } else {
                                dumpd.append("bmp-").append(bmp.width).append("x").append(bmp.height).append("]")
                            }
                        }
                        v.applyEmpty(data, mRoot)
                        img?.setBitmap(bmp)
                    }
                    else -> {
                        WeLog.warn(TAG, "$hashId invalide type ${v.typeName()}")
                        v.applyEmpty(data, mRoot)
                    }
                }
            } catch (e : OutOfMemoryError) {
                // This and the next two handlers cover a single variable: each logs the error,
                // sends a "data_update_error" warning, and lets the loop go on to the next
                // variable.
                WeLog.errorWithThrowable(TAG, "image blob column decode error: $absColumn", e)
                StatisticsUtils.sendWarningEventWithUri(TrackItem.fromWidget(mRoot.widgetData), "data_update_error",
                    "ContentProviderBinder out of memory error. name: $name, uri: $mUri, column: $absColumn, err: ${e.message}", mUri, null)
            } catch (e : NumberFormatException) {
                WeLog.errorWithThrowable(TAG, "column does not exist: $absColumn", e)
                StatisticsUtils.sendWarningEventWithUri(TrackItem.fromWidget(mRoot.widgetData), "data_update_error",
                    "ContentProviderBinder number format error. name: $name, uri: $mUri, column: $absColumn, err: ${e.message}", mUri, null)
            } catch (e: IllegalArgumentException) {
                WeLog.warnWithThrowable(TAG, "failed to get value from cursor", e)
                StatisticsUtils.sendWarningEventWithUri(TrackItem.fromWidget(mRoot.widgetData), "data_update_error",
                    "ContentProviderBinder illegal argument error. name: $name, uri: $mUri, column: $absColumn, err: ${e.message}", mUri, null)
            }
        }
        // One store update per query, after every variable has been read.
        mRoot.dataStore.putUpdateData(data)
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, dumpd.toString())
        }
    }

    /**
     * Called once for each non-empty cursor, before any variable is read from it.
     */
    protected fun onCursorRead(cursor: Cursor) {
        // no extra cursor handling
    }

    /**
     * Joins args with a trailing space each, so ["1","2"] gives "[1 2 ]"; null gives "[]".
     */
    private fun argsToString(args: Array<String>?): String {
        val sb = StringBuilder("[")
        args?.forEach {
            sb.append(it).append(" ")
        }
        sb.append("]")

        return sb.toString()
    }

    /**
     * Describes one Variable child element: a column name and a row index, with the row defaulting
     * to 0.
     */
    class ColumnVariable(varNode: Element, variables: Variables) :
        VariableBinderBase(varNode, variables) {
        companion object {

        }
        private var column: String? = null
        private var row = 0
        private var imageElement: ImageWidget? = null

        fun getColumnName() = column
        fun getRowIndex() = row

        override fun onParseAttributes(varNode: Element) {
            column = varNode.getAttribute("column")
            row = AppUtils.getIntAttribute(varNode, "row", 0)
        }

        override fun onParseComplete() {
            super.onParseComplete()
            // The type name "blob.bitmap", matched case-insensitively, maps to type 1001, which
            // updateVariables decodes as an image.
            if ("blob.bitmap".equals(typeName(), true)) {
                setType(1001)
            }
        }

        /**
         * Returns null unless checkName equals this variable's name. With prefixColumnName set and
         * a column present, prefix "p_" and column "temp" give "p_temp"; otherwise checkName comes
         * back unchanged.
         */
        fun matchName(checkName: String?, prefixColumnName: Boolean, prefix: String?): String? {
            if (checkName != null && checkName == name()) {
                return if (prefixColumnName && !TextUtils.isEmpty(column)) {
                    (prefix ?: "") + column
                } else {
                    checkName
                }
            }
            return null
        }

        /**
         * Caches the first ImageWidget found under the variable's name; when no match or no
         * ImageWidget is found, the lookup runs again on the next call.
         */
        fun getImageElement(root: ScreenElementRoot): ImageWidget? {
            if (imageElement == null) {
                val pair = root.findElement(name())
                if (pair != null) {
                    val ele = pair.second
                    if (ele is ImageWidget) {
                        imageElement = ele
                    }
                }
            }
            return imageElement
        }

        /**
         * String variables get null and number types get 0.0. Any other type clears the bitmap of
         * the matching image widget.
         */
        fun applyEmpty(data: ExtraData,  root: ScreenElementRoot) {
            if (type() == 2) {
                putString(data, null)
            } else if (isNumberType()) {
                putDouble(data, 0.0)
            } else {
                val img = getImageElement(root)
                img?.setBitmap(null)
            }
        }

    }

    /**
     * Because the time is stamped on failure too, a failed query also starts the ten-minute wait
     * in initBinder. The retry flag is passed to the callback unchanged.
     */
    private fun onQueryDone(name: String, uri: Uri, status: Int, retry: Boolean) {
        if (DataProviderUtils.isDataProviderUri(uri)) {
            lastResultCode = if (status == 200) 1 else 0
        }
        lastQueryTime = SystemClock.elapsedRealtime()
        callback?.onResult(name, status, retry)
    }

    private fun resolveColumn(column: String?): String? {
        return column
    }

    /**
     * A null cursor reports 400 without retry. An exception while updating reports 400 with retry
     * and sends a "data_access_error" warning. The cursor is closed in finally on every path, and
     * close errors are only logged.
     */
    private suspend fun handleResult(cursor: Cursor?, uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) {
        try {
            try {
                if (cursor != null) {
                    updateVariables(cursor, where, args)
                    onQueryDone(name, uri, 200, true)
                } else {
                    WeLog.warn(TAG, "$hashId query $uri failed cursor is null")
                    onQueryDone(name, uri, 400, false)
                }
            } catch (e: Exception) {
                WeLog.error(TAG, "updateVariablesAndRequestRender error. e = $e")
                onQueryDone(name, uri, 400, true)
                StatisticsUtils.sendWarningEventWithUri(TrackItem.fromWidget(mRoot.widgetData),
                    "data_access_error",
                    "data query failed! uri: $uri columns: ${joinColumns(columns)} where: $where args: ${argsToString(args)} order：$order",
                    uri.toString(),
                    DataProviderUtil.queryToJson(uri.toString(), columns, where, args, order))
            }
        } finally {
            try {
                cursor?.close()
            } catch (e: Exception) {
                WeLog.error(TAG, "updateVariablesAndRequestRender error. e = $e")
            }
        }
    }


    /**
     * On the IO dispatcher, this rewrites the selection for forecast and attention-city URIs, then
     * queries the ContentResolver. A thrown query reports 400 and returns without calling
     * handleResult.
     */
    private fun queryData(uri: Uri, columns: Array<String>?, where: String, args: Array<String>?, order: String?) {
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "$hashId start queryData: $name query $uri columns：${joinColumns(columns)} where：$where args：${argsToString(args)} order：$order")
        }
        mainScope.launch(Dispatchers.IO) {
            var realWhere = where
            var realArgs = args
            val cursor = try {
                if (DataProviderUtil.isForecastUri(uri)) {
                    // Forecast queries always use a date range; its two bounds come from
                    // getDateIndex applied to the original where and args.
                    realWhere = "date >= ? and date < ?"
                    realArgs = DataProviderUtil.getDateIndex(where, args)
                } else if (DataProviderUtil.isAttentCityUri(uri)) {
                    val newCond = DataProviderUtil.buildCurrentCityQuery(where, args)
                    realWhere = newCond.first
                    realArgs = newCond.second
                }
                mRoot.engineContext.sdkContext.contentResolver.query(uri, columns, realWhere, realArgs, order)
            } catch (e: Exception) {
                WeLog.error(TAG, "$hashId query failed: $uri ${e.message}")
                onQueryDone(name, uri, 400, false)
                // The warning records the original where and args, while handleResult below
                // receives the rewritten ones.
                StatisticsUtils.sendWarningEventWithUri(TrackItem.fromWidget(mRoot.widgetData),
                    "data_access_error",
                    "data query failed! uri: $uri columns: ${joinColumns(columns)} where: $where args: ${argsToString(args)} order：$order",
                    uri.toString(), DataProviderUtil.queryToJson(uri.toString(), columns, where, args, order))
                    return@launch
            }
            handleResult(cursor, uri, columns, realWhere, realArgs, order)
        }
    }

    /**
     * Reuses one observer instance across registrations, updating its flag to the caller's id each
     * time, and registers it on mUri with descendant notification on.
     */
    private fun registerObserver(id: Int) {
        val realUri = Uri.parse(mUri)
        try {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(TAG, "$id $name registerContentObserver $mUri $hashId")
            }
            if (contentObserver == null) {
                contentObserver = ContentProviderObserver(this@ContentProviderBinder2)
            }
            (contentObserver as? ContentProviderObserver)?.setFlag(id)
            contentObserver?.let {
                mRoot.engineContext.sdkContext.contentResolver.registerContentObserver(realUri, true, it)
            }
        } catch (e: Exception) {
            // initBinder increments right after this call, so refCount becomes 1 after a failed
            // registration.
            refCount = 0
            WeLog.error(TAG, "$id $name registerContentObserver $realUri $hashId e:$e")
        }
    }

    /**
     * Waiting can only be re-enabled when a real, non-self dependency exists.
     */
    fun setDependencyPending(pending: Boolean) {
        waitingDependency = pending && !TextUtils.isEmpty(dependency) && dependency != name
    }

    /**
     * Plain init neither ignores the dependency nor forces a query.
     */
    override fun init(id: Int, name: String, callback: BinderCallback): Boolean {
        val prefixed = "$id VariableBinderManager init: "
        return initBinder(id, callback, false, false, prefixed)
    }

    /**
     * getElementsByTagName matches Variable elements at any depth, not only direct children. Each
     * one is appended to the shared variables list, which is also returned; the constructor calls
     * this once.
     */
    fun parseVariables(root: ScreenElementRoot, node: Element): ArrayList<ColumnVariable> {
        val varList = node.getElementsByTagName("Variable")
        val count = varList.length
        for (index in 0 until count) {
            val varNode = varList.item(index) as Element
            val variable = ColumnVariable(varNode, this@ContentProviderBinder2.mRoot.dataStore)
            variables.add(variable)
        }
        return variables
    }

    /**
     * Falls back to this binder's own variables when list is null; because no prefixing is
     * requested, a match returns checkName itself.
     */
    override fun matchColumn(checkName: String?, list: ArrayList<ColumnVariable>?): String? {
        (list ?: variables).forEach {
            val columnName = it.matchName(checkName, false, null)
            if (columnName != null) {
                return columnName
            }
        }
        return null
    }

    /**
     * 异步查询
     */
    override fun startQuery() {
        // The where clause and args are read once, so both query paths see the same snapshot.
        val realUri = Uri.parse(mUri)
        val where = this.where
        val args = this.args
        if (DataProviderUtils.isDataProviderUri(realUri)) {
            sdkQuery2(realUri, columns, where, args, order)
        } else {
            queryData(realUri, columns, where!!, args, order)
        }
    }

    /**
     * Unregisters whatever refCount is, and resets refCount to 0 on success.
     */
    fun destroy(id: Int) {
        // Unregisters once regardless of refCount and resets it to 0 on both paths. The observer
        // object is kept, so a later registerObserver reuses it.
        val observer = contentObserver
        if (observer != null) {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug(TAG, "$id $name destroy unregisterContentObserver $hashId")
            }
            try {
                mRoot.engineContext.sdkContext.contentResolver.unregisterContentObserver(observer)
                refCount = 0
            } catch (e: Exception) {
                refCount = 0
                WeLog.error(TAG, "$id $name destroy unregisterContentObserver $hashId e=$e")
            }
        } else {
            callback@ {
                if(WeLog.isDebugEnabled()) {
                    WeLog.debug(TAG, "$id $name destroy contentObserver is null, unregisterContentObserver $hashId")
                }
            }
        }
    }

    /**
     * Registration and counting always come first, even when no query follows. The checks then run
     * in this order: waiting on a dependency (skipped when ignored or forced); the first query
     * still in flight, which forceQuery does not bypass; and staleness. Returns true only when a
     * query was started.
     */
    fun initBinder(id: Int, callback: BinderCallback?, ignoreDependency: Boolean, forceQuery: Boolean, logTag: String): Boolean {
        this.callback = callback
        if (refCount == 0) { // register the observer only for the first reference
            registerObserver(id)
        }
        refCount++

        if (waitingDependency && !ignoreDependency && !forceQuery) {
            if (!WeLog.isDebugEnabled()) {
                return false
            }
            WeLog.debug(TAG, "$logTag $hashId $name init ignore, wait for dependency finish:$dependency")
            return false
        }
        if (lastQueryTime == 0L && firstLoading) {
            if(WeLog.isDebugEnabled()) {
                WeLog.warn(TAG, "$logTag $hashId $name init ignore, in first loading")
            }
            return false
        }
        // 10 * 60 * 1000 is 600,000 ms. For example, a last query at 1,000,000 checked at
        // 1,500,000 differs by 500,000, so no query starts unless forced.
        if (lastQueryTime < 1L || SystemClock.elapsedRealtime() - lastQueryTime > 10 * 60 * 1000 || forceQuery) {
            firstLoading = true
            if(WeLog.isDebugEnabled()) {
                WeLog.debug(TAG, "$logTag $hashId $name init startQuery")
            }
            startQuery()
            return true
        } else if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "$logTag $hashId $name init ignore, time pass less")
        }
        return false
    }
}
