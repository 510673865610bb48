/*
 * Converts widget input definitions between three forms: XML `Input` elements, JSON text, and
 * lists of `BaseInput` subclasses. The XML reader `parseXmlInputs` and the JSON reader
 * `parseInputs` both build inputs from a `present` kind. Each input gets `id` from its position
 * and `innerIndex` from a 1-based counter per kind, or per `uiStyle` for TEXT and SELECTOR.
 * `serializeInputs` writes the JSON that `parseInputs` reads back. `serializeMutableDataList` and
 * `jsonToMutableWidgetList` wrap that round trip for whole widget records, storing each record's
 * inputs as a nested JSON string. The other helpers normalise size labels, split formatted dates
 * and query DOM elements.
 */
package app.datastore

import android.content.Context
import android.text.format.DateFormat
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.DateFormatUtil
import com.heytap.widgetengine.util.WeLog
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.File

/**
 * 输入数据处理工具函数集合
 */

// 将 List<T> 转换为 JSONArray
fun <T> List<T>.toJsonArray(transform: (index: Int, item: T) -> JSONObject): JSONArray {
    // Calls transform once per element in list order and passes the list index, so the array keeps
    // the same positions as the list.
    val jsonArray = JSONArray()
    this.forEachIndexed { index, item -> jsonArray.put(transform(index, item)) }
    return jsonArray
}

// 将 JSONArray 转换为 List<T>
fun <T> JSONArray.toList(transform: (index: Int, jsonObj: JSONObject) -> T): List<T> {
    // Every element must be a JSON object: a string, number or null element makes the cast throw
    // `ClassCastException`, which reaches the caller.
    val list = mutableListOf<T>()
    for (i in 0 until this.length()) {
        val jsonObj = this.get(i) as JSONObject
        list.add(transform(i, jsonObj))
    }
    return list
}

//格式化Size字符串
fun String.toWidgetSize(): String {
    // Blank text is returned unchanged, without running the regex.
    if (isBlank()) return this
    // The separator and the H are optional and `\d+` backtracks, so "4x2", "W4_H2" and "4-h2" all
    // become w4_h2. Bare "42" splits into w4_h2, and "123" into w12_h3. Text with fewer than two
    // digits has no match and comes back as it was.
    return ("[Ww]?(\\d+)[Xx_\\-:]?[Hh]?(\\d+)").toRegex()
        .find(this)?.groupValues?.let { "w${it[1]}_h${it[2]}" } ?: this
}

/**
 * The formatted text is split at "@" into a date half and a time half. A date half that splits on
 * "-" into exactly three pieces is rewritten as year年month月day日. Any other count, such as a
 * month-day pattern giving two pieces, keeps its order with "-" replaced by "/". A pattern without
 * "@" gives an empty time string as the second element. The default pattern comes from
 * `getDateTimePattern`.
 */
fun formatDateParts(context: Context, timeStamp: Long, pattern: String = context.getDateTimePattern()): Array<String> {
    val formattedDate = DateFormatUtil.formatTime(timeStamp, pattern)
    val dateParts = formattedDate.split("@")
    val datePart = dateParts[0].split("-")

    return arrayOf(
        // 日期部分：始终处理中文格式替换
        if (datePart.size == 3) "${datePart[0]}年${datePart[1]}月${datePart[2]}日"
        else dateParts[0].replace("-", "/"),
        // 时间部分：保持原样或提供空字符串
        dateParts.getOrNull(1) ?: ""
    )
}


/**
 * 根据系统设置获取合适的日期时间格式
 */
fun Context.getDateTimePattern(): String {
    // Both patterns put "@" between date and time, which is the separator that `formatDateParts`
    // splits on. HH gives hours 0–23 and hh gives hours 1–12.
    return if (DateFormat.is24HourFormat(this)) {
        "yyyy-M-d@HH:mm" // 24小时制
    } else {
        "yyyy-M-d@hh:mm" // 12小时制
    }
}

/**
 * 扩展函数：简化从XML中获取子元素的逻辑
 */
fun Element.getChildElements(child: String): List<Element> {
    // `getElementsByTagName` matches all descendants in document order, not only direct children.
    // An `Item` nested at any depth below this element is therefore collected as well.
    val elements = mutableListOf<Element>()
    val nodeList = this.getElementsByTagName(child)
    for (i in 0 until nodeList.length) {
        val node = nodeList.item(i)
        if (node is Element) {
            elements.add(node)
        }
    }
    return elements.toList()
}


/**
 * 扩展函数：根据父标签查找嵌套的子元素
 *
 * @param parent 父元素标签名
 */
fun Element.getNestedElements(
    child: String,
    parent: String
): List<Element> {
    // Results are grouped by parent in document order: all matches under the first parent come
    // first, then those under the next one.
    val elements = mutableListOf<Element>()
    // This search also matches descendants at any depth. An element inside nested parents is found
    // once under each enclosing parent, so it appears more than once in the result.
    val inputGroupElements = this.getElementsByTagName(parent)

    // Non-element nodes are skipped at both levels, so the result holds only `Element` instances.
    for (i in 0 until inputGroupElements.length) {
        val node = inputGroupElements.item(i)
        if (node is Element) {
            val nestedElements = node.getElementsByTagName(child)
            for (j in 0 until nestedElements.length) {
                val element = nestedElements.item(j)
                if (element is Element) {
                    elements.add(element)
                }
            }
        }
    }

    return elements.toList()
}

/**
 * 检查当前文本是否不在primaryCards中
 */
fun String.isNotContainedIn(primaryCards: String) = !isContainedIn(primaryCards)

/**
 * 检查是否存在present为已知类型的输入元素
 */
fun Element.hasPresentAttribute(
    child: String = "Input",
    parent: String = "InputGroup"
): Boolean = getNestedElements(child, parent).firstOrNull { element ->
    element.getAttribute("present").uppercase().let {
        // UNKNOW is rejected before the enum check. An Input marked this way never counts, even if
        // `PresentType` has a constant of that name. The match is case-insensitive because the
        // attribute is uppercased first.
        if (it == "UNKNOW") return@firstOrNull false
        // A missing `present` attribute reads as an empty string, which matches no enum name. The
        // search moves on to the next Input.
        PresentType.values().map { enum -> enum.name }.contains(it)
    }
} != null

/**
 * 检查当前文本是否包含在primaryCards中
 */
fun String.isContainedIn(primaryCards: String) = primaryCards.contains(this)

/**
 * Reads the text written by `serializeMutableDataList`. Missing string fields become empty
 * strings, and a missing `isEditable` becomes false.
 */
fun String.jsonToMutableWidgetList(): MutableList<MutableWidgetData> {
    // The outer array is parsed before the try block. Text that is not a JSON array therefore
    // throws out of this method instead of being logged.
    val jsonArray = JSONArray(this)
    val mutableWidgetDataList = mutableListOf<MutableWidgetData>()

    // One bad record ends the loop. The exception is logged and the records parsed before it are
    // still returned.
    try {
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)

            val uuid = jsonObject.optString("uuid")
            val cellSize = jsonObject.optString("cellSize")
            val title = jsonObject.optString("title")
            val entryName = jsonObject.optString("entryName")

            // `inputs` is stored as a string holding a JSON array, not as a nested array. A
            // missing key yields an empty string, whose parse throws and stops the loop in the
            // catch below.
            val inputsStr = jsonObject.optString("inputs")
            val inputs = inputsStr.parseInputs()

            val isEditable = jsonObject.optBoolean("isEditable")

            val mutableWidgetData = MutableWidgetData(
                uuid = uuid,
                cellSize = cellSize,
                title = title,
                entryName = entryName,
                inputs = inputs,
                isEditable = isEditable
            )
            mutableWidgetDataList.add(mutableWidgetData)
        }
    } catch (e: Exception) {
        // Only the message is logged. The partial list is kept as the result.
        WeLog.error("WidgetData", "jsonToMutableList: ${e.message}")
    }
    return mutableWidgetDataList
}

/**
 * The text must be a JSON array. Empty or malformed text throws `JSONException` to the caller.
 */
fun parseGoodsImages(optString: String, maxNum: Int): List<Pair<String, String>?> {
    val jsonArray = JSONArray(optString)
    val mutableList = mutableListOf<Pair<String, String>?>()

    // An empty array becomes a list of placeholders with at least three entries. For example,
    // maxNum 5 gives five nulls, and 0 or 2 gives three.
    if (jsonArray.length() == 0) {
        repeat(maxNum.coerceAtLeast(3)) { mutableList.add(null) }
    } else {
        // Parse predefined goods images
        for (i in 0 until jsonArray.length()) {
            // Each element is re-parsed from its text, so the element must be a JSON object or
            // text that parses as one.
            val jsonObject = JSONObject(jsonArray[i].toString())

            // An `isNull` flag, written by `serializeInputs` for empty slots, restores a null
            // placeholder at the same position.
            if (jsonObject.optBoolean("isNull", false)) {
                mutableList.add(null)
            } else {
                // Both `goodsId` and `filePath` are required. `getString` throws if either is
                // missing.
                val goodsId = jsonObject.getString("goodsId")
                val filePath = jsonObject.getString("filePath")
                mutableList.add(Pair(goodsId, filePath))
            }
        }
    }

    return mutableList
}

// 从文本中提取尺寸标识，找不到时使用w4_h4
fun String.findWidgetSize() = Regex("w[0-9]_h[0-9]").find(this)?.value ?: "w4_h4"


/**
 * 将输入项JSON字符串解析为输入列表
 */
fun String.parseInputs(): List<BaseInput> {
    // 创建各类型输入的计数器
    var imageCount = 0
    // The counters start at zero and are incremented before use, so `innerIndex` is 1-based within
    // each kind. For present values IMG, TEXT, IMG, the ids are 0, 1, 2 and the `innerIndex`
    // values are 1, 1, 2.
    var multiImageCount = 0
    var textCount = 0
    var sectionSeekBarCount = 0
    var colorHslCount = 0
    var selectorCount = 0
    var switchCount = 0
    var viewpagerCount = 0
    var dateCount = 0
    var goodsImageCount = 0

    // `present` is uppercased, so "img" and "IMG" select the same branch. No try block surrounds
    // the mapping: a non-object element or a bad goods value throws to the caller.
    return JSONArray(this).toList { index, jsonObj ->
        val present = jsonObj.optString("present").uppercase()
        when (present) {
            "IMG" -> {
                imageCount++
                val value = jsonObj.optString("value")
                val alias = jsonObj.optString("alias")
                val type = jsonObj.optString("type")
                val name = jsonObj.optString("name")
                val valueInXml = jsonObj.optString("valueInXml")
                // 200 applies only when the key is absent. A key holding text that is not a number
                // reads as 0 through `optInt`.
                val outputX =
                    if (jsonObj.has("outputX")) jsonObj.optInt("outputX") else 200
                val outputY =
                    if (jsonObj.has("outputY")) jsonObj.optInt("outputY") else 200

                // An explicit `values` or `origin` array wins. Without one, a non-empty `value`
                // becomes a one-element list, and otherwise the list is empty. Each array element
                // is stored as its string form.
                val values = jsonObj.optJSONArray("values")?.toStringList { _, item -> item } ?: if (!value.isNullOrEmpty()) listOf(value) else emptyList()
                val origin = jsonObj.optJSONArray("origin")?.toStringList { _, item -> item } ?: if (!value.isNullOrEmpty()) listOf(value) else emptyList()

                ImageInput(
                    id = index,
                    alias = alias,
                    innerIndex = imageCount,
                    type = type,
                    name = name,
                    value = value,
                    outputX = outputX,
                    outputY = outputY,
                    valueInXml = valueInXml,
                    values = values,
                    origin = origin
                )
            }

            "MULTIIMG" -> {
                multiImageCount++
                val type = jsonObj.optString("type")
                val alias = jsonObj.optString("alias")
                val name = jsonObj.optString("name")

                // 解析value数组
                val valuesArray = jsonObj.optJSONArray("value")
                val values = valuesArray?.toStringList { _, item -> item } ?: emptyList()

                // 解析outputX, outputY和max
                val outputX = jsonObj.optInt("outputX")
                // Unlike the IMG branch, a missing `outputX` or `outputY` here reads as 0, not
                // 200. A missing `max` is also 0.
                val outputY = jsonObj.optInt("outputY")
                val max = jsonObj.optInt("max")

                // 解析origin数组
                val originArray = jsonObj.optJSONArray("origin")
                val origin = originArray?.toStringList { _, item -> item } ?: emptyList()

                MultiImageInput(
                    id = index,
                    alias = alias,
                    innerIndex = multiImageCount,
                    type = type,
                    name = name,
                    value = values,
                    outputX = outputX,
                    outputY = outputY,
                    max = max,
                    origin = origin
                )
            }

            "GOODSIMG" -> {
                goodsImageCount++
                val type = jsonObj.optString("type")
                val max = jsonObj.optInt("max")
                val alias = jsonObj.optString("alias")
                val name = jsonObj.optString("name")
                // `optString` returns a stored array as its JSON text, which is the form
                // `parseGoodsImages` expects. A missing value gives an empty string, which throws
                // there.
                val valueJson = jsonObj.optString("value")
                // An empty stored array expands to max nulls, with at least three, so a
                // round-tripped empty list comes back padded.
                val goodsImages = parseGoodsImages(valueJson, max)
                val outScaleX = jsonObj.optInt("outputX")
                val outScaleY = jsonObj.optInt("outputY")
                val selectUrl = jsonObj.optString("selectUrl")

                GoodsImageInput(
                    id = index,
                    alias = alias,
                    innerIndex = goodsImageCount,
                    type = type,
                    name = name,
                    value = goodsImages.toMutableList(),
                    outputX = outScaleX,
                    outputY = outScaleY,
                    max = max,
                    selectUrl = selectUrl
                )
            }


            "TEXT" -> {
                val type = jsonObj.optString("type")
                val uiStyle = jsonObj.optString("uiStyle")
                // TEXT inputs share three counters chosen by `uiStyle`. A sectionSeekBar and a
                // plain text field can therefore both have `innerIndex` 1.
                val currentCount = when(uiStyle) {
                    "sectionSeekBar" -> ++sectionSeekBarCount
                    "colorHSL" -> ++colorHslCount
                    else -> ++textCount
                }
                val alias = jsonObj.optString("alias")
                val name = jsonObj.optString("name")
                val valueInXml = jsonObj.optString("valueInXml")

                // 处理value可能需要根据type转换的情况
                val value: Any = if (type.lowercase() == "number") {
                    // 先获取为字符串，再转换为适当类型
                    val text = jsonObj.opt("value")?.toString()
                    // Numeric text becomes a typed number. For example, with the default style "3"
                    // gives Int 3 and "3.5" gives Double 3.5, while a sectionSeekBar turns "3"
                    // into 3.0. Text that fails to parse, such as "abc", falls through to 0.0.
                    when {
                        text.isNullOrEmpty() -> {
                            // 根据具体uiStyle来决定默认值类型
                            when (uiStyle) {
                                "sectionSeekBar" -> 0.0  // 使用Double类型
                                else -> 0  // 使用Int类型
                            }
                        }
                        // `text` is known to be non-empty here, so the sectionSeekBar case always
                        // yields a Double or null.
                        uiStyle == "sectionSeekBar" -> {
                            // sectionSeekBar 总是使用 Double 类型
                            text.toDoubleOrNull()
                        }
                        else -> {
                            // 尝试确定适当的数字类型
                            if (text.contains('.')) {
                                // 如果有小数点，使用Double
                                text.toDoubleOrNull()
                            } else {
                                // 否则使用Int
                                text.toIntOrNull()
                            }
                        }
                    } ?: 0.0   // 使用0.0作为默认值
                } else {
                    jsonObj.optString("value")
                }
                // `limitNum` defaults to 16 only when the key is absent.
                val limitNum = if (jsonObj.has("limitNum")) jsonObj.optInt("limitNum") else 16

                TextInput(
                    id = index,
                    alias = alias,
                    innerIndex = currentCount,
                    type = type,
                    name = name,
                    value = value,
                    limitNum = limitNum,
                    valueInXml = valueInXml,
                    uiStyle = uiStyle
                )
            }

            "SELECTOR" -> {
                val uiStyle = jsonObj.optString("uiStyle")
                // SELECTOR inputs are counted separately for switch, viewpager and all other
                // styles.
                val currentCount = when(uiStyle) {
                    "switch" -> ++switchCount
                    "viewpager" -> ++viewpagerCount
                    else -> ++selectorCount
                }
                val type = jsonObj.optString("type")
                val alias = jsonObj.optString("alias")
                val name = jsonObj.optString("name")
                // For the number type, `optDouble` yields NaN when `value` is missing or not
                // numeric. Item values below follow the same rule.
                val value = when (type.lowercase()) {
                    "number" -> jsonObj.optDouble("value")
                    else -> jsonObj.optString("value")
                }
                // `valueIndex` is read as stored. Its range against `items` is not checked here.
                val valueIndex = jsonObj.optInt("valueIndex")

                val itemsArray = jsonObj.optJSONArray("items")
                // A missing `items` array gives an empty list. Unlike the XML path, a selector is
                // kept even with no items.
                val items = itemsArray?.toList { _, item ->
                    NamedValue(
                        name = item.optString("name"),
                        value = when (type.lowercase()) {
                            "number" -> item.optDouble("value")
                            else -> item.optString("value")
                        },
                        alias = item.optString("alias")
                    )
                } ?: emptyList()

                SelectorInput(
                    id = index,
                    alias = alias,
                    innerIndex = currentCount,
                    type = type,
                    name = name,
                    value = value,
                    valueIndex = valueIndex,
                    items = items,
                    uiStyle = uiStyle
                )
            }

            "DATE" -> {
                dateCount++
                val alias = jsonObj.optString("alias")
                val type = jsonObj.optString("type")
                val name = jsonObj.optString("name")
                // A missing `value` reads as 0.
                val value = jsonObj.optLong("value")
                val pattern = jsonObj.optString("pattern")
                // The JSON path keeps `pattern` as stored, even when it is empty.
                DateInput(index, alias, dateCount, type, name, value, pattern, 0)
            }

            else -> {
                // Unrecognised or missing `present` values still take a slot, so later inputs keep
                // their array position as `id`. No counter advances.
                UnknownInput(index)
            }
        }
    }
}

/**
 * Collects every `Input` under an `InputGroup` and maps each one by its `present` attribute. `id`
 * is the position among all collected Inputs, including ones that become `UnknownInput`.
 */
fun Element.parseXmlInputs(): List<BaseInput> {
    // 创建各类型输入的计数器
    var imageCount = 0
    var multiImageCount = 0
    var textCount = 0
    var sectionSeekBarCount = 0
    var colorHslCount = 0
    var selectorCount = 0
    var switchCount = 0
    var viewpagerCount = 0
    var dateCount = 0
    var goodsImageCount = 0
    // The same Input is collected twice if it sits under nested InputGroups, and then gets two
    // ids.
    val inputNodes = getNestedElements("Input", "InputGroup")
    val inputsList = mutableListOf<BaseInput>()

    // The counters are captured and advanced inside this lambda, so counting follows document
    // order.
    inputNodes.forEachIndexed { index, inputElement ->
        val present = inputElement.getAttribute("present").uppercase()

        inputsList.add(
            when (present) {
                "IMG" -> {
                    // In XML the single `value` attribute is used for both `value` and
                    // `valueInXml`. `values` and `origin` are not set here.
                    imageCount++
                    val value = inputElement.getAttribute("value")
                    val alias = inputElement.getAttribute("alias")
                    val type = inputElement.getAttribute("type")
                    val name = inputElement.getAttribute("name")
                    // 200 is used when the attribute is absent, and it is also the value handed to
                    // `parseIntOrDefault` as its default.
                    ImageInput(
                        id = index,
                        alias = alias,
                        innerIndex = imageCount,
                        type = type,
                        name = name,
                        value = value,
                        valueInXml = value,
                        outputX = if (inputElement.hasAttribute("outputX")) AppUtils.parseIntOrDefault(
                            inputElement.getAttribute("outputX"),
                            200
                        ) else 200,
                        outputY = if (inputElement.hasAttribute("outputY")) AppUtils.parseIntOrDefault(
                            inputElement.getAttribute("outputY"),
                            200
                        ) else 200
                    )
                }

                "MULTIIMG" -> {
                    // Get max attribute; less than 1 becomes UnknownInput
                    val maxAttr = inputElement.getAttribute("max")
                    // A missing or non-numeric max reads as 0. Anything below 1 turns the input
                    // into UnknownInput without advancing multiImageCount.
                    val max = maxAttr.toIntOrNull() ?: 0

                    if (max < 1) {
                        UnknownInput(index)
                    } else {
                        // Only inputs with max 1 or more advance the counter, so `innerIndex`
                        // stays gap-free among valid multi-image inputs.
                        multiImageCount++
                        val alias = inputElement.getAttribute("alias")
                        val type = inputElement.getAttribute("type")
                        val name = inputElement.getAttribute("name")

                        // Parse outputX and outputY with defaults
                        val outputX = if (inputElement.hasAttribute("outputX")) {
                            AppUtils.parseIntOrDefault(inputElement.getAttribute("outputX"), 200)
                        } else {
                            200
                        }

                        val outputY = if (inputElement.hasAttribute("outputY")) {
                            AppUtils.parseIntOrDefault(inputElement.getAttribute("outputY"), 200)
                        } else {
                            200
                        }

                        MultiImageInput(
                            id = index,
                            alias = alias,
                            innerIndex = multiImageCount,
                            type = type,
                            name = name,
                            value = emptyList(),
                            outputX = outputX,
                            outputY = outputY,
                            max = max,
                            origin = emptyList()
                        )
                    }
                }

                "GOODSIMG" -> {
                    // Get max attribute and ensure it's at least 3
                    val maxAttr = inputElement.getAttribute("max")
                    // `max` is raised to at least 3, and a missing or non-numeric value also gives
                    // 3. For example, "2" becomes 3 and "5" stays 5.
                    val max = maxOf(maxAttr.toIntOrNull() ?: 3, 3)

                    // Unlike MULTIIMG, every GOODSIMG element yields a real input and advances the
                    // counter.
                    goodsImageCount++
                    val alias = inputElement.getAttribute("alias")
                    val type = inputElement.getAttribute("type")
                    val name = inputElement.getAttribute("name")

                    // Create a list of null values with size = max
                    val placeholderList = MutableList<Pair<String, String>?>(max) { null }

                    // Parse outputX and outputY with defaults
                    val outputX = if (inputElement.hasAttribute("outputX")) {
                        AppUtils.parseIntOrDefault(inputElement.getAttribute("outputX"), 200)
                    } else {
                        200
                    }

                    val outputY = if (inputElement.hasAttribute("outputY")) {
                        AppUtils.parseIntOrDefault(inputElement.getAttribute("outputY"), 200)
                    } else {
                        200
                    }
                    val selectUrl = inputElement.getAttribute("selectUrl")

                    GoodsImageInput(
                        id = index,
                        alias = alias,
                        innerIndex = goodsImageCount,
                        type = type,
                        name = name,
                        value = placeholderList,
                        outputX = outputX,
                        outputY = outputY,
                        max = max,
                        selectUrl = selectUrl
                    )
                }

                "TEXT" -> {
                    val uiStyle = inputElement.getAttribute("uiStyle")
                    // Uses the same per-style counters as the JSON parser. The value stays a
                    // string here, with no number conversion by type.
                    val currentCount = when(uiStyle) {
                        "sectionSeekBar" -> ++sectionSeekBarCount
                        "colorHSL" -> ++colorHslCount
                        else -> ++textCount
                    }
                    val alias = inputElement.getAttribute("alias")
                    val type = inputElement.getAttribute("type")
                    val name = inputElement.getAttribute("name")

                    val value = inputElement.getAttribute("value")
                    val valueInXml = inputElement.getAttribute("value")
                    // 16 is used when `limitNum` is absent, and it is also the value handed to
                    // `parseIntOrDefault` as its default.
                    val limitNum = if (inputElement.hasAttribute("limitNum")) {
                        AppUtils.parseIntOrDefault(inputElement.getAttribute("limitNum"), 16)
                    } else 16

                    TextInput(
                        id = index,
                        alias = alias,
                        innerIndex = currentCount,
                        type = type,
                        name = name,
                        value = value,
                        limitNum = limitNum,
                        valueInXml = valueInXml,
                        uiStyle = uiStyle
                    )
                }

                "SELECTOR" -> {
                    // Get items children
                    val itemNodes = inputElement.getChildElements("Item")
                    // `getChildElements` also matches deeper `Item` descendants. Item values are
                    // kept as strings even when the selector's type is number.
                    val itemsList = itemNodes.map { itemElement ->
                        NamedValue(
                            name = itemElement.getAttribute("name"),
                            value = itemElement.getAttribute("value"),
                            alias = itemElement.getAttribute("alias")
                        )
                    }

                    // If no items, convert to UnknownInput
                    if (itemsList.isEmpty()) {
                        // A selector without Item children becomes UnknownInput, and none of the
                        // selector counters advance.
                        UnknownInput(id = index)
                    } else {
                        val uiStyle = inputElement.getAttribute("uiStyle")
                        val currentCount = when(uiStyle) {
                            "switch" -> ++switchCount
                            "viewpager" -> ++viewpagerCount
                            else -> ++selectorCount
                        }
                        // Missing `valueIndex` means 0.
                        val valueIndex = if (inputElement.hasAttribute("valueIndex")) {
                            AppUtils.parseIntOrDefault(inputElement.getAttribute("valueIndex"), 0)
                        } else 0

                        val type = inputElement.getAttribute("type")
                        val alias = inputElement.getAttribute("alias")
                        val name = inputElement.getAttribute("name")

                        // The selected item's value becomes the current value. An out-of-range
                        // index falls back to 0.0 only when the type is exactly "number"
                        // (case-sensitive here), and to an empty string otherwise.
                        val value = itemsList.getOrNull(valueIndex)?.value ?: when (type) {
                            "number" -> 0.0
                            else -> ""
                        }

                        SelectorInput(
                            id = index,
                            alias = alias,
                            innerIndex = currentCount,
                            type = type,
                            name = name,
                            value = value,
                            valueIndex = valueIndex,
                            items = itemsList,
                            uiStyle = uiStyle
                        )
                    }
                }

                "DATE" -> {
                    dateCount++
                    val pattern = if (inputElement.hasAttribute("pattern"))
                        // The default pattern is the same as the 24-hour pattern from
                        // `getDateTimePattern`. The `value` attribute is read with the pattern
                        // chosen here.
                        inputElement.getAttribute("pattern") else "yyyy-M-d@HH:mm"

                    val value = DateFormatUtil.parseDateToMillis(
                        inputElement.getAttribute("value"),
                        pattern
                    )
                    val alias = inputElement.getAttribute("alias")
                    val type = inputElement.getAttribute("type")
                    val name = inputElement.getAttribute("name")
                    // The `dateCount` passed here is the 1-based `innerIndex` for date inputs.
                    DateInput(index, alias, dateCount, type, name, value, pattern, 0)
                }

                else -> UnknownInput(index)
            }
        )
    }

    // The result has one entry per collected Input element, in document order.
    return inputsList
}

/**
 * 以name为键导出各输入的值，已存在的图片文件只保留文件名
 */
fun List<BaseInput>.toValuesJson(): JSONObject {
    // Keys are input names. Two inputs with the same name leave only the later value.
    val jsonObject = JSONObject()
    forEach {
        // Non-image inputs, and image inputs whose value is not a String, are written unchanged.
        jsonObject.put(
            it.name,
            when {
                (it is ImageInput || it is MultiImageInput) && it.value is String -> {
                    // An image path that points to an existing file is reduced to its file name. A
                    // path with no file behind it is kept in full.
                    val file = File(it.value.toString())
                    if (file.exists()) file.name else it.value
                }

                else -> it.value
            }
        )
    }
    return jsonObject
}


/**
 * 序列化 List<BaseInput> 为 JSON 字符串
 */
fun List<BaseInput>.serializeInputs(): String {
    // `id` and `innerIndex` are never written. `parseInputs` rebuilds them from array order and
    // the per-kind counters, so the list order must be preserved.
    val jsonArray = JSONArray()

    // Each branch writes the keys that the matching `parseInputs` branch reads, with `present`
    // choosing the branch on the way back.
    forEach { input ->
        val jsonObj = when (input) {
            is ImageInput -> {
                JSONObject().apply {
                    put("present", input.present)
                    put("alias", input.alias)
                    put("type", input.type)
                    put("name", input.name)
                    put("value", input.value)
                    put("outputX", input.outputX)
                    put("outputY", input.outputY)
                    // `values` and `origin` are written as arrays. On reading, these take priority
                    // over the single `value`.
                    put("values", JSONArray(input.values))
                    put("origin", JSONArray(input.origin))
                    put("valueInXml", input.valueInXml)
                }
            }

            is MultiImageInput -> {
                JSONObject().apply {
                    put("present", input.present)
                    put("alias", input.alias)
                    put("type", input.type)
                    put("name", input.name)
                    // The list is written as a JSON array, which `parseInputs` reads back with
                    // `optJSONArray`.
                    put("value", JSONArray(input.value))
                    put("outputX", input.outputX)
                    put("outputY", input.outputY)
                    put("max", input.max)
                    put("origin", JSONArray(input.origin))
                }
            }

            is GoodsImageInput -> JSONObject().apply {
                put("present", input.present)
                put("alias", input.alias)
                put("type", input.type)
                put("name", input.name)
                // Process input.value
                put("value", JSONArray().apply {
                    // Each slot keeps its position. A filled slot is written as an object with
                    // `goodsId` and `filePath`.
                    input.value.forEach { pair ->
                        if (pair != null) {
                            put(JSONObject().apply {
                                put("goodsId", pair.first)
                                put("filePath", pair.second)
                            })
                        } else {
                            put(JSONObject().apply {
                                // An empty slot becomes an `isNull` marker, which
                                // `parseGoodsImages` turns back into null at the same index.
                                put("isNull", true)
                            })
                        }
                    }
                })
                put("outputX", input.outputX)
                put("outputY", input.outputY)
                put("max", input.max)
                put("selectUrl", input.selectUrl)
            }

            is TextInput -> JSONObject().apply {
                put("present", input.present)
                put("alias", input.alias)
                put("type", input.type)
                put("name", input.name)
                // A number value is stored as a JSON number. `parseInputs` reads it back through
                // its string form and restores an Int or a Double from whether the text contains a
                // decimal point.
                put("value", input.value)
                put("limitNum", input.limitNum)
                put("uiStyle", input.uiStyle)
                put("valueInXml", input.valueInXml)
            }

            is SelectorInput -> {
                JSONObject().apply {
                    put("present", input.present)
                    put("alias", input.alias)
                    put("type", input.type)
                    put("name", input.name)
                    // For number selectors, the value is stored as a number, and `optDouble` turns
                    // it back into a Double.
                    put("value", input.value)
                    put("valueIndex", input.valueIndex)
                    put("uiStyle", input.uiStyle)

                    // Items keep their order, so a stored `valueIndex` still points at the same
                    // item after reading.
                    val itemsArray = input.items.toJsonArray { _, item ->
                        JSONObject().apply {
                            put("name", item.name)
                            put("value", item.value)
                            put("alias", item.alias)
                        }
                    }
                    put("items", itemsArray)
                }
            }

            is DateInput -> JSONObject().apply {
                put("present", input.present)
                put("alias", input.alias)
                put("type", input.type)
                put("name", input.name)
                put("pattern", input.pattern)
                // The value is written as stored. `parseInputs` reads it with `optLong`.
                put("value", input.value)
            }

            is UnknownInput -> {
                // An empty object reads back with present "" and becomes UnknownInput at the same
                // array position. Later inputs therefore keep their index after a round trip.
                JSONObject()
            }
        }

        // Every input adds exactly one array element, so array positions match list positions.
        jsonArray.put(jsonObj)
    }

    // The compact array text is what `serializeMutableDataList` embeds as a string field.
    return jsonArray.toString()
}

// 将 JSONArray 中的每一项按字符串转换为 List<T>
fun <T> JSONArray.toStringList(transform: (index: Int, item: String) -> T): List<T> {
    // Unlike `toList`, elements of any type are accepted. Numbers and nested values are turned
    // into their text, and JSON null becomes the text "null".
    val list = mutableListOf<T>()
    for (i in 0 until this.length()) {
        list.add(transform(i, this.get(i).toString()))
    }
    return list
}

/**
 * 将可变数据列表序列化为JSON字符串
 */
fun serializeMutableDataList(dataList: MutableList<MutableWidgetData>?): String {
    // A null list gives "[]". `jsonToMutableWidgetList` reads that back as an empty list.
    val jsonArray = JSONArray()

    dataList?.forEach { data ->
        jsonArray.put(
            JSONObject().apply {
                put("uuid", data.uuid)
                put("cellSize", data.cellSize)
                put("title", data.title)
                put("entryName", data.entryName)
                // The inputs are stored as a string containing their own JSON array.
                // `jsonToMutableWidgetList` reads this string with `optString` and passes it to
                // `parseInputs`.
                put("inputs", data.inputs.serializeInputs())
                put("isEditable", data.isEditable)
            }
        )
    }

    // Records keep the list order, and no field is left out for empty values.
    return jsonArray.toString()
}
