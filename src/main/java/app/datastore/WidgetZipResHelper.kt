/*
 * Lists the widget cards packed in a theme zip and reads their settings. getCardList finds each
 * theme folder that holds size-folder manifests. It builds cards from that folder's
 * description.xml when usable Card entries exist, and otherwise from the folder layout alone. For
 * each card it parses the manifest and sets isEditable through hasValidPresent. Card groups take
 * two pull-parser passes over description.xml: findCardsForGroup and then getMutableCardConfig.
 * buildMutableCardMap turns the group's folders into input lists, and loadCardList runs
 * getCardList on the IO dispatcher, turning any failure into an empty list.
 */
package app.datastore

import android.os.Build
import android.util.Xml
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import java.io.IOException
import java.io.StringReader
import java.nio.file.Paths
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Description: 卡片zip包资源相关工具类
 */
object WidgetZipResHelper {

    /**
     * 获取卡片列表所有卡片 cellSize， script路径 包裹在 WidgetCard 数据中
     */
    @JvmStatic
    fun getCardList(path: String?): List<WidgetCard> {

        // A null or empty path returns an empty list before any zip is opened.
        if (path.isNullOrEmpty()) {
            return emptyList()
        }
        // 匹配 /widget....../
        val pattern = Regex("/widget[0-9]+/")

        // Keeps only manifests inside a size folder. For example,
        // "x/theme-widget3/w4_h2/widget12/manifest.xml" matches, and the digits after
        // "theme-widget" are optional.
        val pattern2 = Regex(
            "^.*theme-widget([0-9]+)?/(w2_h2|w4_h1|w4_h2|w4_h4)/widget[0-9]+/manifest.xml"
        )
        // The greedy ".*" makes find stop after the last "theme-widget…/" in a name, giving
        // "x/theme-widget3/" for the example above. The later !! cannot fail, because every entry
        // kept has already matched pattern2, which starts with the same prefix.
        val basePattern = Regex("^.*theme-widget([0-9]+)?/")

        // The zip stays open until sorting ends and is closed by use, even when an exception
        // escapes.
        return ZipFile(path).use { zip ->
            val zipEntries = Collections.list(zip.entries())
            // distinct means each theme folder is handled once, however many manifests it holds.
            val widgetManifestEntries = zipEntries.filter { pattern2.containsMatchIn(it.name) }
            val manifestBasePaths = widgetManifestEntries.map { entry ->
                basePattern.find(entry.name, 0)!!.value
            }.distinct()

            // Holds one list of cards per theme folder; the lists are joined and sorted at the
            // end.
            val cardGroups = mutableListOf<List<WidgetCard>>()

            for (basePath in manifestBasePaths) {
                // description.xml is only looked for directly under the theme folder.
                val descriptorEntry = zip.getEntry(basePath + "description.xml")

                // With no descriptor, cards come from the folder layout, with empty titles and
                // generated preview paths.
                cardGroups += if (descriptorEntry == null) {
                    collectWidgetCards(zipEntries, pattern, path, basePath)
                } else {
                    // Parse description.xml
                    val dbFactory = DocumentBuilderFactory.newInstance()
                    val dBuilder = dbFactory.newDocumentBuilder()
                    // External entities and DTDs resolve to empty input, so parsing never fetches
                    // anything outside the zip entry.
                    dBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                    val doc = zip.getInputStream(descriptorEntry).use { zipStream ->
                        dBuilder.parse(zipStream)
                    }
                    // A Card is kept only if both its manifest and its preview exist in the zip.
                    // The manifest path is normalized, so "./" and "../" in the script attribute
                    // are resolved, while the preview path is joined as raw text.
                    doc.documentElement.let { root ->
                        // Parse <Card> tags
                        val cards = root.findChildElements("Card", "Cards").filter { element ->
                            val manifestPath = Paths.get(
                                basePath,
                                element.getAttribute("script"),
                                "manifest.xml"
                            ).normalize().toString()
                            val previewPath = basePath + element.getAttribute("preview")
                            zip.getEntry(manifestPath) != null && zip.getEntry(previewPath) !=
                                    null
                        }
                        // If no Card survives the filter, the folder scan is used, so a descriptor
                        // with broken paths still yields cards.
                        if (cards.isNotEmpty()) {
                            cards.map { element ->
                                // Construct card object
                                val scriptPath =
                                    element.getAttribute("script").let {
                                        // Adds a trailing slash so that "manifest.xml" can be
                                        // appended straight after it.
                                        if (it.endsWith("/")) it else "$it/"
                                    }
                                val fullScriptPath = basePath + scriptPath
                                WidgetCard(
                                    id = element.getAttribute("uuid"),
                                    title = element.getAttribute("title"),
                                    description = element.getAttribute("description"),
                                    script = fullScriptPath,
                                    preview = basePath + element.getAttribute("preview"),
                                    cellSize = Regex("/(w2_h2|w4_h1|w4_h2|w4_h4)/").find(fullScriptPath)!!.value.let {
                                        // Cuts off the slashes around the size match, so "/w4_h2/"
                                        // becomes "w4_h2". If the script path has no size folder,
                                        // the !! throws out of getCardList.
                                        it.substring(startIndex = 1, endIndex = it.length - 1)
                                    },
                                    // 只有打开 zip 失败时视为不支持输入，解析异常继续抛出
                                    isEditable = runCatching { ZipFile(path) }.getOrNull()?.use { zip2 ->
                                        val manifestPath = fullScriptPath +
                                                "manifest.xml"
                                        // The manifest is looked up by plain string joining,
                                        // without normalizing. Parse errors are not caught here
                                        // and end the whole call.
                                        val manifestElement = zip2.getInputStream(zip2.getEntry(manifestPath)).use { manifestInputStream ->
                                            val factory = DocumentBuilderFactory.newInstance()
                                            val dBuilder = factory.newDocumentBuilder()
                                            dBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                                            val manifestDoc2 =
                                                dBuilder.parse(manifestInputStream)

                                            manifestDoc2.documentElement
                                        }
                                        // A card counts as editable when any Input under an
                                        // InputGroup has a supported present value.
                                        manifestElement.hasValidPresent()
                                    } ?: false
                                )
                            }
                        } else {
                            collectWidgetCards(zipEntries, pattern, path, basePath)
                        }
                    }
                }
            }

            // Cards are sorted by cellSize as strings, giving w2_h2, w4_h1, w4_h2, w4_h4. Ties are
            // broken by widget number.
            cardGroups.flatten()
                .sortedWith(Comparator { card1, card2 ->
                    // 按照大小 排序
                    var result = compareValues(card1.cellSize, card2.cellSize)
                    // For "t/theme-widget/w4_h2/widget12/", the text after "/widget" is "12/",
                    // which trims to 12. So widget2 sorts before widget10, and a non-numeric
                    // suffix gives null, which sorts first.
                    if (result == 0) {
                        // 当大小一样时，按照 widget 编号排序
                        result = compareValues(
                            card1.script.substringAfter("/widget").let {
                                // Only one trailing slash is removed.
                                if (it.isNotEmpty() && it.last() == '/') {
                                    it.substring(startIndex = 0, endIndex = it.length - 1)
                                } else {
                                    it
                                }
                            }.toIntOrNull(), card2.script.substringAfter("/widget").let {
                                if (it.isNotEmpty() && it.last() == '/') {
                                    it.substring(startIndex = 0, endIndex = it.length - 1)
                                } else {
                                    it
                                }
                            }.toIntOrNull()
                        )
                    }
                    result
                })
        }
    }

    /**
     * find the type attribute which can be used to identify widget cards from cards array which
     * agree with group defined in description.xml
     */
    private fun findCardsForGroup(
        zipMainFile: ZipFile,
        descriptionEntry: ZipEntry,
        group: String?
    ): Array<String>? {
        // The entry is read fully into memory and its stream closed before parsing, so the parser
        // never holds the zip stream.
        val xpp = Xml.newPullParser()
        // Item tags count only after a CardGroups start tag has been seen.
        var groupStarted = false
        xpp.setInput(zipMainFile.getInputStream(descriptionEntry).use { it.readBytes() }.inputStream(), "UTF-8")
        var eventType = xpp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = xpp.name
            when (eventType) {
                // Returns the card list of the first Item whose comma-separated "cards" holds
                // group. Returns null if CardGroups closes or the document ends with no match.
                XmlPullParser.START_TAG -> if ("CardGroups" == name) {
                    groupStarted = true
                } else if (groupStarted && "Item" == name) {
                    val cardsStr = xpp.getAttributeValue(null, "cards")
                    if (cardsStr == null || cardsStr.isEmpty()) {
                        // The parser has to advance before continue; otherwise the loop would see
                        // the same tag forever.
                        eventType = xpp.next()
                        continue
                    }
                    // For cards="a, b,a" this gives ["a","b"]. Trimming and distinct matter
                    // because getMutableCardConfig compares how many cards it found with this
                    // array's size.
                    val cardsInGroup = Regex(",").split(cardsStr)
                        .map { it.trim() }
                        .distinct()
                        .toTypedArray()
                    for (cardNode in cardsInGroup) {
                        if (group == cardNode) {
                            return cardsInGroup
                        }
                    }
                }

                // Reaching the end of CardGroups stops the search, so Items elsewhere are ignored.
                XmlPullParser.END_TAG -> if (groupStarted && "CardGroups" == name) {
                    return null
                }
            }
            eventType = xpp.next()
        }
        return null
    }

    /**
     * 收集以基础路径组织的小部件卡片
     * 匹配给定模式的清单条目，并构建具有预览路径和跨度信息的 WidgetCard 对象。
     */
    @JvmStatic
    private fun collectWidgetCards(
        zipEntries: List<ZipEntry>,
        pattern: Regex,
        path: String,
        basePath: String,
    ): List<WidgetCard> {
        // Matches manifests under this theme folder only, in any supported size folder, with a
        // numbered widget folder.
        val pattern2 = Regex(
            "$basePath(w2_h2|w4_h1|w4_h2|w4_h4)/widget[0-9]+/manifest.xml"
        )

        return zipEntries.filter { pattern2.containsMatchIn(it.name) }
            .map { zipEntry -> // 获取 manifest 下的
                val zipEntryName = zipEntry.name
                val script = zipEntryName.dropLast(12) // the card's folder: the entry without "manifest.xml" (12 characters)
                // Preview path example: "t/theme-widget/w4_h2/widget7/manifest.xml" gives the base
                // "t/theme-widget/w4_h2/" and the number "7". That yields
                // "t/theme-widget/w4_h2/preview/preview_7.png", and no check is made that this
                // entry exists.
                val scriptBaseInfo = Regex("^.*theme-widget([0-9]+)?/(w2_h2|w4_h1|w4_h2|w4_h4)/").find(zipEntryName)!!.value
                val scriptNumberInfo = pattern.find(zipEntryName)!!.value.let { it.substring(1, it.length - 1) }
                val previewBase = "${scriptBaseInfo}preview/preview_${scriptNumberInfo}.png"

                // Finds the size folder the same way as the description-based path, so both
                // sources give the same cellSize values.
                val spanInfo = Regex("/(w2_h2|w4_h1|w4_h2|w4_h4)/").find(zipEntryName)!!.value.let { spanString ->
                    spanString.substring(1, spanString.length - 1)
                }

                // Title and description are left empty, since the folder layout gives no text for
                // them.
                WidgetCard(
                    title = "",
                    description = "",
                    script = script,
                    preview = previewBase,
                    cellSize = spanInfo,
                    isEditable = runCatching { ZipFile(path) }.getOrNull()?.use { zip ->
                        val manifestElement = zip.getInputStream(zipEntry).use { inputStream2 ->
                            val dBuilderFactory2 = DocumentBuilderFactory.newInstance()
                            val dBuilder2 = dBuilderFactory2.newDocumentBuilder()
                            // External entities resolve to empty input, as in every DOM parse
                            // here.
                            dBuilder2.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                            dBuilder2.parse(inputStream2).documentElement
                        }
                        manifestElement.hasValidPresent()
                    } ?: false
                )
            }
    }

    /**
     * Builds cards for one theme folder from its description.xml, and returns an empty list when
     * that entry is missing or on API levels below O, where java.nio.file.Paths is not available.
     * Existence is checked by joining themePath with the raw script text. The stored script is
     * normalized and ends in "/". Unlike getCardList, any failure while reading a manifest only
     * makes that card not editable.
     */
    fun getThemeCards(
        zipFile: ZipFile, themePath: String, sortCards: Boolean
    ): List<WidgetCard> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val descriptionEntry =
                zipFile.getEntry(Paths.get(themePath, "description.xml").toString())
                    ?: return emptyList()

            val dbFactory = DocumentBuilderFactory.newInstance()
            val dBuilder = dbFactory.newDocumentBuilder()
            dBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            val doc = zipFile.getInputStream(descriptionEntry).use { zipStream ->
                dBuilder.parse(zipStream)
            }
            val root = doc.documentElement
            // Keeps only Card entries whose script and preview entries both exist under themePath.
            val cards =
                root.findChildElements("Card", "Cards").filter { element ->
                    zipFile.getEntry(themePath + element.getAttribute("script")) != null &&
                            zipFile.getEntry(themePath + element.getAttribute("preview")) !=
                            null
                }

            val result = cards.map { element ->
                val script = Paths.get(themePath, element.getAttribute("script")).normalize().toString() + "/"
                WidgetCard(
                    id = element.getAttribute("uuid"),
                    title = element.getAttribute("title"),
                    description = element.getAttribute("description"),
                    script = script,
                    preview = themePath + element.getAttribute("preview"),
                    cellSize = script.findWidgetSize(),
                    isEditable = runCatching {
                        // A missing manifest entry makes getInputStream fail, and runCatching
                        // turns that into false.
                        val manifestEntry = zipFile.getEntry("${script}manifest.xml")
                        val manifestElement = zipFile.getInputStream(manifestEntry).use { zipStream ->
                            val dbFactory = DocumentBuilderFactory.newInstance()
                            val dBuilder = dbFactory.newDocumentBuilder()
                            dBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                            dBuilder.parse(zipStream).documentElement
                        }
                        manifestElement.hasValidPresent()
                    }.getOrNull() ?: false,
                )
            }
            // Copies the cards into a new list; with sortCards false they keep document order.
            mutableListOf<WidgetCard>().apply {
                addAll(result)
            }.let {
                if (sortCards) {
                    val cellSizeComparator = Comparator { item1: WidgetCard, item2: WidgetCard ->
                        compareValues(item1.cellSize, item2.cellSize)
                    }
                    // Same order as getCardList, except that trimEnd removes every trailing slash
                    // before the widget number is parsed.
                    it.sortedWith(Comparator { item1, item2 ->
                        val cellSizeOrder = cellSizeComparator.compare(item1, item2)
                        if (cellSizeOrder == 0) {
                            compareValues(
                                item1.script.substringAfter("/widget").trimEnd('/').toIntOrNull(),
                                item2.script.substringAfter("/widget").trimEnd('/').toIntOrNull()
                            )
                        } else {
                            cellSizeOrder
                        }
                    })
                } else {
                    it
                }
            }
        } else {
            emptyList()
        }
    }

    /**
     * Reads the input definitions from the manifest in the entryName folder. Any exception,
     * including a missing entry or bad XML, is logged and gives an empty list.
     */
    @JvmStatic
    fun getInputDataList(inputFile: ZipFile, entryName: String): List<BaseInput> {
        return try {
            // A new ZipEntry is used only to look the entry up by name. Paths.get joins with or
            // without a trailing slash on entryName.
            val manifestEntry = ZipEntry(Paths.get(entryName, "manifest.xml").toString())
            val doc = inputFile.getInputStream(manifestEntry).use { zipStream ->
                val dbFactory = DocumentBuilderFactory.newInstance()
                val dBuilder = dbFactory.newDocumentBuilder()
                dBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                dBuilder.parse(zipStream)
            }
            // Turning the root element into inputs is left to parseXmlInputs.
            doc.documentElement.parseXmlInputs()
        } catch (e: Exception) {
            WeLog.error("WidgetZipResHelper", "getInputDataList: ${e.message}")
            emptyList()
        }
    }

    // 从全局的 description 文件中找到哪些卡片是属于同一组的，并添加到集合中。
    @JvmStatic
    fun getMutableCardConfig(
        inputFile: ZipFile, entryName: String, group: String?
    ): List<String> {
        // With no group to look up, there are no sibling cards.
        if (group.isNullOrEmpty()) {
            return emptyList()
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return emptyList()
        }
        try {
            // Uses only the first path segment as the theme root, so "theme-widget/w4_h2/widget1/"
            // gives "theme-widget/".
            val parentDirs = entryName.split("/")[0] + "/"
            val descriptionEntry =
                inputFile.getEntry(parentDirs + "description.xml") ?: return emptyList()
            // First pass: which card uuids share the group. Second pass below: map those uuids to
            // script folders.
            val cardsArray = findCardsForGroup(inputFile, descriptionEntry, group) ?: return emptyList()
            if (cardsArray.isEmpty()) return emptyList()
            val groupCards: MutableList<String> = ArrayList()
            val xpp = Xml.newPullParser()
            xpp.setInput(inputFile.getInputStream(descriptionEntry)
                .use { it.readBytes() }.inputStream(), "UTF-8")
            var eventType = xpp.eventType
            // Card tags count only after a Cards start tag has been seen.
            var groupStarted = false
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = xpp.name
                when (eventType) {
                    XmlPullParser.START_TAG -> if ("Cards" == name) {
                        groupStarted = true
                    } else if (groupStarted && "Card" == name) {
                        val uuid = xpp.getAttributeValue(null, "uuid")
                        if (uuid == null || uuid.isEmpty()) {
                            eventType = xpp.next()
                            continue
                        }
                        // For example, with cardsArray ["a","b"], the Card with uuid "b" and
                        // script "w4_h2/widget3" adds "theme-widget/w4_h2/widget3/". Results
                        // follow document order, not the order in the group.
                        if (cardsArray.firstOrNull { it == uuid } != null) {
                            val script = xpp.getAttributeValue(null, "script")
                            if (script != null && script.isNotEmpty()) {
                                groupCards.add(
                                    Paths.get(parentDirs, script).normalize().toString() + "/"
                                )
                            }
                        }
                        // Stops early once as many folders have been collected as the group lists
                        // uuids.
                        if (groupCards.size == cardsArray.size) {
                            return groupCards
                        }
                    }

                    // A Card listed in the group but missing from Cards just makes the list
                    // shorter.
                    XmlPullParser.END_TAG -> if (groupStarted && "Cards" == name) {
                        return groupCards
                    }
                }
                eventType = xpp.next()
            }
            return groupCards
        } catch (e: XmlPullParserException) {
            WeLog.error("ResFileUtil", "getMutableCardConfig: parser config error!" + e.message)
            return emptyList()
        } catch (e: IOException) {
            WeLog.error("ResFileUtil", "getMutableCardConfig: parser config error!" + e.message)
            return emptyList()
        }
    }

    /**
     * Maps each group card folder, keyed by ResFileUtil.resolveRootDir, to its input list. The
     * folder being installed reuses installInputData instead of parsing its manifest again.
     */
    fun buildMutableCardMap(
        inputFile: ZipFile,
        entryName: String,
        installInputData: List<BaseInput>,
        mutableCardsRootDirs: List<String>
    ): Map<String, List<BaseInput>> {
        // Presized for one entry per folder; folders with the same key overwrite earlier ones.
        val inputDataMap = HashMap<String, List<BaseInput>>(mutableCardsRootDirs.size)

        if (mutableCardsRootDirs.isNotEmpty()) {
            mutableCardsRootDirs.forEach { item ->
                val mutableInputData = if (Paths.get(item).normalize() == Paths.get(entryName).normalize()) {
                    installInputData
                } else {
                    getInputDataList(inputFile, item)
                }
                inputDataMap[ResFileUtil.resolveRootDir(item)] = mutableInputData
            }
        }
        return inputDataMap
    }

    /**
     * Returns null or empty input unchanged; otherwise keeps digits only, so "v1.2-3" becomes
     * "123".
     */
    @JvmStatic
    fun stripNonDigits(token: String?): String? {
        return if (token.isNullOrEmpty()) {
            token
        } else {
            val regex = Regex("[^0-9]")
            regex.replace(token, "")
        }
    }

    /**
     * Null on either side gives false; otherwise "a1b2" and "12" match, because only their digits
     * are compared.
     */
    @JvmStatic
    fun digitsMatch(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        return stripNonDigits(a) == stripNonDigits(b)
    }

    @JvmStatic
    fun digitsEqual(x: String?, y: String?): Boolean {
        // Uses the same rule as digitsMatch: null gives false, and otherwise only the digits are
        // compared.
        if (x == null || y == null) return false
        return stripNonDigits(x) == stripNonDigits(y)
    }

    @JvmStatic
    fun Element.hasValidPresent(child: String = "Input", parent: String = "InputGroup"): Boolean {
        val allowedValues = PresentType.values().map { it.name }
        return findChildElements(child, parent).any { node ->
            node.getAttribute("present").uppercase() != "UNKNOW" && node.getAttribute("present").uppercase() in allowedValues
        }
    }

    /**
     * getElementsByTagName searches descendants at any depth in document order. A child inside
     * nested parent elements is therefore added once for each enclosing parent.
     */
    @JvmStatic
    fun Element.findChildElements(child: String, parent: String): List<Element> {
        val result = mutableListOf<Element>()
        val parents = getElementsByTagName(parent)
        for (i in 0 until parents.length) {
            val parentElement = parents.item(i)
            if (parentElement is Element) {
                val nodeList = parentElement.getElementsByTagName(child)
                for (j in 0 until nodeList.length) {
                    val node = nodeList.item(j)
                    if (node is Element) {
                        result.add(node)
                    }
                }
            }
        }
        return result.toList()
    }

    private val SUPPORTED_SIZE_DIRS = listOf("w2_h2", "w4_h1", "w4_h2", "w4_h4")

    /**
     * Runs getCardList on the IO dispatcher so that zip and XML work stays off the caller's
     * thread.
     */
    suspend fun loadCardList(path: String?, error: ((Throwable) -> Unit)?): List<WidgetCard> {
        return withContext(Dispatchers.IO) {
            runCatching {
                getCardList(path)
            }.onFailure {
                WeLog.warn("WidgetZipResHelper", "getCardList fail catch exception = $it")
                error?.invoke(it)
            }.getOrNull() ?: emptyList()
        }
    }
}
