/*
 * Helpers for this app's four home-screen widget providers (Widget22, Widget41, Widget42 and
 * Widget44), kept in a companion object whose only shared state is a fixed array of their simple
 * class names. The code finds placed widget ids through AppWidgetManager and reads stored
 * per-widget data through WidgetKeys. It converts between provider classes, size tags such as
 * "w4_h2" and layout resource ids. It also calls the launcher's favorites content provider to add,
 * delete or query widgets, and builds JSON replace requests and compact tag strings. The size-tag
 * tables are repeated in several functions, so a new size has to be added to each of them.
 */
package app.display2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.SparseArray
import app.datastore.BaseInput
import app.datastore.LayoutIds
import app.datastore.PresentType
import app.datastore.SelectorInput
import app.datastore.TextInput
import app.datastore.WidgetKeys
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.home.Widget22
import com.heytap.widgetengine.home.Widget41
import com.heytap.widgetengine.home.Widget42
import com.heytap.widgetengine.home.Widget44
import com.heytap.widgetengine.home.model.WidgetResInfo
import com.heytap.widgetengine.util.WeLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import statistics.StatisticsUtils

class WidgetUtil {
    companion object WidgetHelper{
        /**
         * These are simple names, not fully qualified ones. In requestDeleteAllWidgets they are
         * paired with the package name to form the ComponentName.
         */
        private val widget22ClassName = Widget22::class.simpleName
        private val widget41ClassName = Widget41::class.simpleName
        private val widget42ClassName = Widget42::class.simpleName
        private val widget44ClassName = Widget44::class.simpleName

        /**
         * Entries may be null because simpleName is nullable. requestDeleteAllWidgets skips null
         * or empty entries.
         */
        private val widgetClassNames =
        arrayOf(widget22ClassName, widget41ClassName, widget42ClassName, widget44ClassName)


        /**
         * 获取指定组件已添加的小组件数量
         */
        private fun countWidgetIds(logTag: String, context: Context?, componentName: ComponentName?): Int {
            // With no component there is nothing to count, so the launcher is not queried.
            if (componentName == null) return 0

            return try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // A null id array counts as zero. Any exception is logged, reported as a warning
                // statistic, and also yields 0, so callers treat a failed lookup the same as
                // having no widgets.
                appWidgetManager.getAppWidgetIds(componentName)?.size ?: 0

            } catch (e: Exception) {
                WeLog.warn(logTag, "getWidgetNum catch e = ${e.message}")
                StatisticsUtils.sendWarningEvent(context, null, "data_access_error", "query widget ids failed! source: ${componentName.flattenToString()}, error: ${e.message}")
                0
            }
        }

        /**
         * 通过桌面的 OplusFavoritesProvider 请求删除已添加的小组件
         */
        private fun requestDeleteWidgets(logTag: String, context: Context?, componentClassName: String?, num: Int): Boolean {
            WeLog.debug(logTag, "requestDeleteWidget num = $num target = $componentClassName")
            if (context == null) {
                WeLog.warn(logTag, "requestDeleteWidget fail! context == null")
                return false
            }
            // Asking to delete zero widgets counts as success without acquiring the provider
            // client.
            if (num == 0) {
                return true
            }

            return try {
                val contentResolver: ContentResolver? = context.contentResolver
                val client: ContentProviderClient? = contentResolver?.acquireContentProviderClient("com.android.launcher.OplusFavoritesProvider")

                try {
                    // Each provider call asks the launcher to remove one widget of the component,
                    // so the loop runs once per counted widget. A per-call failure flag in the
                    // returned bundle is only logged, and the method still returns true.
                    for (i in 0 until num) {
                        val bundle = client?.call("requestDeleteWidget", componentClassName, null)
                        WeLog.debug(logTag, "requestDeleteWidget i = $i , target = $componentClassName , result = ${bundle?.getBoolean("is_request_success") ?: false}")
                    }
                } finally {
                    // The client is released even if a call throws. If the client could not be
                    // acquired (null), no call is made and the method still returns true.
                    client?.release()
                }

                true
            } catch (e: Exception) {
                WeLog.warnWithThrowable(logTag, "requestDeleteWidget  catch e = ${e.message}", e)
                StatisticsUtils.sendWarningEvent(context, null, "delete_widget_error", "request delete widget failed! target: ${componentClassName}, numb: ${num}, error: ${e.message}")
                false
            }
        }

        /**
         * 删除所有本包名的，自己的小组件
         * @return true means success, false fail
         */
        fun requestDeleteAllWidgets(tag: String, context: Context?): Boolean {
            val logTag = "WidgetUtil_$tag"

            // Without a context, a fixed package string is used. countWidgetIds then still runs
            // and its failure handling yields a count of 0.
            val packageName = context?.packageName ?: "com.heytap.colorfulengine"

            val classNames = widgetClassNames

            var result = true

            for (className in classNames) {
                if (className.isNullOrEmpty()) continue

                val componentName = ComponentName(packageName, className)
                val numb = countWidgetIds(logTag, context, componentName)
                val flattenToString = componentName.flattenToString()

                WeLog.warn(logTag, "requestDeleteWidget , flattenToString = $flattenToString")
                // Because of the && short-circuit, once one component fails, no deletion is
                // requested for the remaining components and the overall result stays false.
                result = result && requestDeleteWidgets(logTag, context, flattenToString, numb)
            }

            return result
        }

        /**
         * 排除桌面上已经存在的小组件
         */
        fun excludeExistingWidgetIds(context: Context, ids: Collection<Int>): List<Int> {
            // The same four provider classes as widgetClassNames, but here as Class objects, so
            // ComponentName gets the full class name from the context's package.
            val widgetClasses =
                arrayOf(Widget22::class.java, Widget41::class.java, Widget42::class.java, Widget44::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val existingIds = HashSet<Int>()

            widgetClasses.forEach { clazz ->
                appWidgetManager.getAppWidgetIds(ComponentName(context, clazz)).forEach {
                    existingIds.add(it)
                }
            }

            // The input order is kept. removeAll drops every occurrence of an id that is already
            // placed on the home screen, so for input [5, 7, 5] with 5 placed the result is [7].
            return ArrayList<Int>().apply {
                addAll(ids)
                removeAll(existingIds)
            }
        }

        fun getAllWidgetInfos(context: Context?): ArrayList<WidgetResInfo> {
            val widgetClasses =
                arrayOf(Widget22::class.java, Widget41::class.java, Widget42::class.java, Widget44::class.java)
            // A null context returns an empty list rather than throwing.
            val dataList = ArrayList<WidgetResInfo>()

            if (context != null) {
                widgetClasses.forEach { clazz ->
                    val componentName = ComponentName(context, clazz)
                    val ids: IntArray? = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName)

                    ids?.forEach {
                        // Placed widget ids that have no stored WidgetKeys entry are left out, so
                        // the list can be shorter than the number of placed widgets.
                        if (WidgetKeys.hasWidget(context, it)) {
                            val widgetData = WidgetKeys.getWidget(context, it).widgetData
                            dataList.add(
                                WidgetResInfo(
                                    widgetId = widgetData.widgetId,
                                    resId = widgetData.resId,
                                    resType = widgetData.resType,
                                    resUuid = widgetData.resUuid,
                                    resApplyStyle = widgetData.forceDefault,
                                    widgetZipEntryName = normalizeCellSize(widgetData.widgetZipEntryName),
                                    calendarInfo = widgetData.calendarInfo,
                                    imgId = widgetData.imgId,
                                    isInServerDataBase = widgetData.isInServerDataBase
                                )
                            )
                        }
                    }
                }
            }

            // The list is logged in full at debug level on every call.
            WeLog.debug("WidgetUtil", "getWidgetAllNum dataList = ${dataList}")
            return dataList
        }

        /** 获取本组件的尺寸标签 */
        fun getWidgetSizeTag(context: Context, widgetId: Int): String? {
            // Zero is treated as "no widget" and returns null at once.
            if (widgetId == 0) return null

            // 先尝试从 WidgetKeys 中读取
            if (WidgetKeys.hasWidget(context, widgetId)) {
                // Stored data takes priority over the provider lookup below, because it holds the
                // cellSize recorded for this widget.
                return WidgetKeys.getWidget(context, widgetId).widgetData.cellSize
            }

            // 兜底：通过 AppWidgetManager 查询各组件下的 widgetId
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // 比较 Widget22
            val ids22 = appWidgetManager.getAppWidgetIds(ComponentName(context, Widget22::class.java))
            // The fallback checks providers in the order 22, 42, 44, 41, and the first provider
            // whose placed ids contain widgetId decides the tag. An id found under none of them
            // returns null.
            if (ids22.contains(widgetId)) return "w2_h2"

            // 比较 Widget42
            val ids42 = appWidgetManager.getAppWidgetIds(ComponentName(context, Widget42::class.java))
            if (ids42.contains(widgetId)) return "w4_h2"

            // 比较 Widget44
            val ids44 = appWidgetManager.getAppWidgetIds(ComponentName(context, Widget44::class.java))
            if (ids44.contains(widgetId)) return "w4_h4"

            // 比较 Widget41
            val ids41 = appWidgetManager.getAppWidgetIds(ComponentName(context, Widget41::class.java))
            if (ids41.contains(widgetId)) return "w4_h1"

            return null
        }

        /** 批量获取 ids 对应的尺寸标签，未找到时使用第一个 */
        fun getWidgetNamesByIds(context: Context, ids: IntArray): SparseArray<String> {
            // Maps each requested id to the size tag of the provider that currently holds it.
            val result = SparseArray<String>()
            val widgetClasses = arrayOf(
                Widget22::class.java,
                Widget41::class.java,
                Widget42::class.java,
                Widget44::class.java
            )
            // The tags are computed from the full class names, in the same order as widgetClasses,
            // so index i of widgetNames matches index i of widgetIdsByClass.
            val widgetNames = widgetClasses.map { clazz ->
                getSizeTagForClass(clazz.name)
            }

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Each provider's ids are fetched once up front, so the per-id loop below makes no
            // further AppWidgetManager calls.
            val widgetIdsByClass = widgetClasses.map { clazz ->
                appWidgetManager.getAppWidgetIds(ComponentName(context, clazz))
            }

            ids.forEach { widgetId ->
                widgetIdsByClass.forEachIndexed { index, classIds ->
                    if (classIds.contains(widgetId)) {
                        result.put(widgetId, widgetNames[index])
                        // This return@forEach only ends the inner forEachIndexed. The outer loop
                        // then continues to the null check below, which is skipped because the id
                        // is already set.
                        return@forEach
                    }
                }
                if (result.get(widgetId) == null) {
                    // An id held by no provider gets the first tag, which is Widget22's "w2_h2".
                    result.put(widgetId, widgetNames[0])
                }
            }

            return result
        }

        /** 根据 cellSize 返回对应的资源 ID，无法识别时返回默认值 */
        fun getCellSizeResId(cellSize: String): Int = when (cellSize) {
            "w2_h2" -> LayoutIds.cellW2H2
            "w4_h1" -> LayoutIds.cellW4H1
            "w4_h2" -> LayoutIds.cellW4H2
            else -> LayoutIds.cellDefault
        }

        /**
         * Builds a compact tag from the resource id (plus style and widget id for style widgets),
         * a two-digit size and the version suffix of the zip entry. For example, resId 12, not a
         * style widget, with entry "themes/w4_h2/widget3/" gives "a12!" + "42" + "3" = "a12!423".
         */
        fun buildWidgetTag(widgetData: WidgetData): String {
            val resIdString = if (WidgetData.isStyleWidget(widgetData)) {
                // If calendarInfo is not valid JSON, the parse yields null and the tag shows
                // "null" in the style slot. A missing styleId key gives an empty slot, because
                // optString returns "".
                val styleId = runCatching {
                    JSONObject(widgetData.calendarInfo)
                }.getOrNull()?.optString("styleId")
                "a${widgetData.resId}-$styleId-${widgetData.widgetId}!"
            } else {
                "a${widgetData.resId}!"
            }

            val entryName = widgetData.widgetZipEntryName
            // "00" stays when the entry is null or contains none of the four size tags.
            var cellSize = "00"
            var versionName = ""
            if (entryName != null) {
                // The checks run in order, so an entry that contains several tags takes the first
                // one matched.
                when {
                    entryName.contains("w2_h2") -> cellSize = "22"
                    entryName.contains("w4_h1") -> cellSize = "41"
                    entryName.contains("w4_h2") -> cellSize = "42"
                    entryName.contains("w4_h4") -> cellSize = "44"
                }
                val pureName =
                    if (entryName.endsWith("/")) entryName.substring(0, entryName.lastIndexOf("/")) else entryName
                if (pureName != null) {
                    // If "/widget" does not occur, the whole stripped entry name becomes the
                    // version suffix.
                    versionName = pureName.substringAfterToken("/widget")
                }
            }

            return "$resIdString$cellSize$versionName"
        }

        /**
         * 获取输入类型标签。
         */
        fun getInputTypeLabel(present: PresentType, input: BaseInput): String {
            // The result is a Chinese UI label for the input kind. A TEXT or SELECTOR present type
            // whose input is not the matching subclass, and any other present type, gives "".
            return when (present) {
                PresentType.TEXT -> {
                    if (input is TextInput) {
                        when (input.uiStyle) {
                            "colorHSL" -> "颜色"
                            "sectionSeekBar" -> "透明度"
                            else -> "文本输入"
                        }
                    } else ""
                }

                PresentType.IMG, PresentType.MULTIIMG -> "本地图片"
                PresentType.DATE -> "日期时间"
                PresentType.SELECTOR -> {
                    if (input is SelectorInput) {
                        when (input.uiStyle) {
                            "switch" -> "开关"
                            "viewpager" -> "图片预览"
                            else -> "列表选项"
                        }
                    } else ""
                }

                else -> ""
            }
        }

        fun normalizeCellSize(entryName: String): String {
            WeLog.debug("WidgetUtil", "source entryName = $entryName")
            // An empty name is returned as is, without a search for size tags.
            if (entryName.isEmpty()) {
                return entryName
            }

            // 识别仅有的几个尺寸标签，否则原样返回
            val pattern = when {
                entryName.contains("w2_h2") -> "w2_h2"
                entryName.contains("w4_h1") -> "w4_h1"
                entryName.contains("w4_h2") -> "w4_h2"
                entryName.contains("w4_h4") -> "w4_h4"
                else -> return entryName
            }

            // For example, "res/abc/w4_h2/" becomes "w4_h2", and "res/w4_h1/widget2" becomes
            // "w4_h1/widget2".
            return extractEntryName(entryName, pattern)
        }

        /**
         * 存在 token 时取最后一个 token 之后的子串；否则原样返回。
         */
        private fun String.substringAfterToken(token: String): String {
            return if (contains(token)) {
                // The search uses the last occurrence, so "a/widget/b/widget5" gives "5". A token
                // at the very end, as in "a/widget", gives "".
                val startIndex = lastIndexOf(token) + token.length
                if (length > startIndex) {
                    substring(startIndex, length)
                } else {
                    ""
                }
            } else {
                this
            }
        }

        /**
         * 从尺寸标签所在位置开始截取入口名称，以 / 结尾时去掉末尾的 /
         */
        private fun extractEntryName(entryName: String, pattern: String): String {
            try {
                // A guard for direct callers. From normalizeCellSize the pattern is always
                // present.
                val patternIndex = entryName.indexOf(pattern)
                if (patternIndex < 0) return entryName

                val newName = if (entryName.endsWith("/")) {
                    // When the name ends in "/", the last "/" index is the final character and
                    // always lies after the tag, so the slice keeps the tag and drops only the
                    // trailing slash.
                    entryName.substring(patternIndex, entryName.lastIndexOf("/"))
                } else {
                    entryName.substring(patternIndex)
                }
                WeLog.debug("WidgetUtil", "source entryName = $entryName dest name = $newName")
                return newName
            } catch (e: Exception) {
                // On any substring failure, the untouched input is returned below.
                WeLog.warn("WidgetUtil", "substringEntryName catch e = ${e}")
            }

            return entryName
        }

        /**
         * 构建以卡片切换的请求json
         */
        @Throws(JSONException::class)
        fun buildSwitchCardRequest(widgetData: WidgetData, requestId: Int, themeStore: String, uri: Uri, title: String, mutable: String?): String {
            WeLog.debug("WidgetUtil", "getSwitchCardRequestJson currentData=$this requestId=$requestId themeStore=$themeStore")
            // themeStore must be a JSON object string, or JSONException propagates to the caller.
            // Missing keys fall back to the optInt or optString defaults (0 or "").
            val jsonObject = JSONObject(themeStore)
            val itemInfoId = jsonObject.optInt("itemInfoId")
            val itemType = jsonObject.optString("itemType")
            val spanSize = jsonObject.optString("spanSize")
            val cardType = jsonObject.optInt("cardType")
            val providerName = jsonObject.optString("providerName")

            val requestJsonObject = JSONObject()
            val replaceActionsArray = JSONArray()
            val replaceActionObject = JSONObject()

            // 源卡片
            val srcJsonObject = JSONObject()
            srcJsonObject.put("itemInfoId", itemInfoId)
            srcJsonObject.put("type", itemType)
            srcJsonObject.put("cardType", cardType)
            // The first and last characters of the stored providerName are removed. A value of
            // fewer than two characters becomes "".
            srcJsonObject.put("providerName", providerName.drop(1).dropLast(1))

            // 需要替换的卡片
            val targetJsonObject = JSONObject()
            targetJsonObject.put("type", "card")
            // The target provider follows the widget's cellSize. Any value other than the three
            // listed, including "w4_h4" or null, selects Widget44.
            val targetProviderName = when (widgetData.cellSize) {
                "w2_h2" -> "com.heytap.colorfulengine/${Widget22::class.simpleName}"
                "w4_h1" -> "com.heytap.colorfulengine/${Widget41::class.simpleName}"
                "w4_h2" -> "com.heytap.colorfulengine/${Widget42::class.simpleName}"
                else -> "com.heytap.colorfulengine/${Widget44::class.simpleName}"
            }
            targetJsonObject.put("providerName", targetProviderName)
            // The target card type depends on the source spanSize, not on the widget's cellSize.
            // Any span other than "2_2" or "4_2" takes the third constant.
            val targetCardType = when (spanSize) {
                "2_2" -> 200334
                "4_2" -> 200335
                else -> 200336
            }
            targetJsonObject.put("cardType", targetCardType)
            // With org.json, putting a null value removes the key, so "themeInfo" is absent from
            // the output. The same applies to "mutable" below when it is null.
            targetJsonObject.put("themeInfo", null)

            // 扩展信息，没有输入项时传入真实的 widgetZipEntryName，否则传入尺寸标签
            val entryName = if (widgetData.inputs.isEmpty()) widgetData.widgetZipEntryName else widgetData.cellSize
            val forThemeInfoObject =
                JSONObject().apply {
                    put("res_id", widgetData.resId)
                    put("res_packagename", widgetData.resUuid)
                    put("res_type", widgetData.resType)
                    put("res_applyied_style", 0)
                    put("pkg_uri", uri)
                    put("entry_name", entryName)
                    put("img_id", widgetData.imgId)
                    put("mutable", mutable)
                }

            // forThemeInfo is embedded as a JSON-encoded string, not as a nested object, so the
            // receiver has to parse it a second time.
            targetJsonObject.put("forThemeInfo", forThemeInfoObject.toString())
            targetJsonObject.put("editable", if (widgetData.isEditable) 1 else 0)
            targetJsonObject.put("title", title)

            requestJsonObject.put("requestId", requestId)
            replaceActionObject.put("src", srcJsonObject)
            replaceActionObject.put("target", targetJsonObject)
            replaceActionsArray.put(replaceActionObject)
            // The request always holds exactly one replace action, pairing the source item with
            // the target.
            requestJsonObject.put("replaceActions", replaceActionsArray)
            val result = requestJsonObject.toString()
            WeLog.debug("WidgetUtil", "getSwitchCardRequestJson transFromRequestJson $result")

            return result
        }

        /**
         * 构建以小组件切换的请求json
         */
        @Throws(JSONException::class)
        fun buildSwitchWidgetRequest(widgetData: WidgetData, requestId: Int, themeStore: String): String {
            WeLog.debug("WidgetUtil", "getSwitchWidgetRequestJson currentData=$this requestId=$requestId themeStore=$themeStore")
            // The fields are read in the same way as in buildSwitchCardRequest, but spanSize is
            // not used, because an app-widget target carries no card type.
            val jsonObject = JSONObject(themeStore)
            val itemInfoId = jsonObject.optInt("itemInfoId")
            val itemType = jsonObject.optString("itemType")
            jsonObject.optString("spanSize")
            val cardType = jsonObject.optInt("cardType")
            val providerName = jsonObject.optString("providerName")
            // The provider choice uses the same cellSize mapping as the card request, with
            // Widget44 as the fallback.
            val className = when (widgetData.cellSize) {
                "w2_h2" -> Widget22::class
                "w4_h1" -> Widget41::class
                "w4_h2" -> Widget42::class
                else -> Widget44::class
            }.simpleName

            val requestJsonObject = JSONObject()
            val replaceActionsArray = JSONArray()
            val replaceActionObject = JSONObject()

            // 源卡片
            val srcJsonObject = JSONObject()
            srcJsonObject.put("itemInfoId", itemInfoId)
            srcJsonObject.put("type", itemType)
            srcJsonObject.put("cardType", cardType)
            srcJsonObject.put("providerName", providerName.drop(1).dropLast(1))

            // 需要替换的卡片
            val targetJsonObject = JSONObject()
            targetJsonObject.put("type", "appwidget")
            targetJsonObject.put("providerName", "com.heytap.colorfulengine/${className}")
            // Both null puts remove their keys, so the target holds only "type" and
            // "providerName".
            targetJsonObject.put("cardType", null)
            targetJsonObject.put("themeInfo", null)

            requestJsonObject.put("requestId", requestId)
            replaceActionObject.put("src", srcJsonObject)
            replaceActionObject.put("target", targetJsonObject)
            replaceActionsArray.put(replaceActionObject)
            requestJsonObject.put("replaceActions", replaceActionsArray)
            val result = requestJsonObject.toString()
            WeLog.debug("WidgetUtil", "getSwitchWidgetRequestJson transFromRequestJson $result")

            return result
        }

        /**
         * The argument is compared against full class names (Class.name), not simple names. Any
         * other string returns "w4_h4".
         */
        fun getSizeTagForClass(cls: String): String {
            val sizeTag = when (cls) {
                Widget22::class.java.name -> "w2_h2"
                Widget41::class.java.name -> "w4_h1"
                Widget42::class.java.name -> "w4_h2"
                Widget44::class.java.name -> "w4_h4"
                else -> "w4_h4"
            }
            return sizeTag
        }

        fun getClassForSizeTag(name: String): Class<*> {
            val clazz = when {
                // Checks run top to bottom. Besides the exact tags, "w1_h2" and "w2_h1" map to
                // Widget22, and "w3_h2" and "w3_h1" map to Widget42. Unmatched names fall back to
                // Widget44.
                name.contains("w2_h2") || name.contains("w1_h2") || name.contains("w2_h1") -> Widget22::class.java

                name.contains("w4_h1") -> Widget41::class.java

                name.contains("w4_h2") || name.contains("w3_h2") || name.contains("w3_h1") -> Widget42::class.java

                name.contains("w4_h4") -> Widget44::class.java

                else -> Widget44::class.java
            }
            return clazz
        }

        fun queryWidgetIdsFromLauncher(context: Context, componentName: String): IntArray? {
            var cursor: Cursor? = null
            try {
                // The launcher provider is filtered by the appWidgetProvider column. The empty
                // sort string passes no ordering.
                cursor = context.contentResolver.query(
                    Uri.parse("content://com.android.launcher.OplusFavoritesProvider"),
                    arrayOf("appWidgetId", "appWidgetProvider"),
                    "appWidgetProvider=?",
                    arrayOf(componentName),
                    "")
                // A null cursor, no matching rows, and any exception all return null, never an
                // empty array, so callers must handle null.
                if (cursor == null || cursor.count <= 0) {
                    return null
                }
                val ids = IntArray(cursor.count)
                for (i in ids.indices) {
                    cursor.moveToPosition(i)
                    // Column 0 is appWidgetId, the first entry of the projection.
                    ids[i] = cursor.getInt(0)
                }
                return ids
            } catch (e: Exception) {
                WeLog.error("WidgetUtil", "getWidgetIdsFromLauncherDB e=${e.message}")
                return null
            } finally {
                try {
                    // The cursor is closed on every path, and a failure while closing is ignored.
                    cursor?.close()
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * 通过桌面的 OplusFavoritesProvider 请求添加指定组件的小组件
         */
        fun requestAddWidget(context: Context?, componentName: ComponentName, name: String): Boolean {
            return try {
                // The null check sits inside the try, so its early return and every exception path
                // return false.
                if (context == null) {
                    WeLog.warn("WidgetDateVM", "requestAddWidget fail! context = $context , componentName = $componentName")
                    return false
                }
                val target = componentName.flattenToString()
                WeLog.debug("WidgetDateVM", "requestAddWidget , name = $name , target = $target ")
                val contentResolver: ContentResolver? = context.contentResolver
                val client: ContentProviderClient? = contentResolver?.acquireContentProviderClient("com.android.launcher.OplusFavoritesProvider")

                // The client is released before the bundle is read. A null client or a missing
                // result flag gives false.
                val bundle = try {
                    client?.call("requestAddWidget", target, null)
                } finally {
                    client?.release()
                }
                val result = bundle?.getBoolean("is_request_success") ?: false
                WeLog.debug("WidgetDateVM", "requestAddWidget target = $target finish result = $result")
                return result
            } catch (e: Exception) {
                WeLog.warnWithThrowable("WidgetDateVM", "requestAddWidget  catch e = ${e.message}", e)
                false
            }
        }
    }
}
