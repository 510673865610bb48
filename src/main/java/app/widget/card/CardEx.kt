/*
 * Adds a theme card to the launcher, or replaces a card already there, by talking to the
 * launcher's content provider. Both entry points take the same steps in the same order. They
 * extract the card package into a directory keyed by a request id, and they repoint input files
 * into that directory through extractModule and relocateFiles. They check that the base directory
 * exists, store a rewritten WidgetData under the request id, and grant the launcher read access to
 * a FileProvider URI for that directory. Only then do they call the provider. Every result the
 * caller can see arrives as a WidgetActionResult through postEvent, alongside the Boolean return.
 */
package app.widget.card

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import app.datastore.BaseInput
import app.datastore.RenderContext
import app.display2.WidgetUtil
import app.datastore.GoodsImageInput
import app.datastore.ImageInput
import app.datastore.MultiImageInput
import app.datastore.RequestHelper
import app.widget2.WidgetActionResult
import com.heytap.widgetengine.CommonDataRepository
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Authority of the launcher content provider; both add and replace go through
 * ContentProviderClient.call on it.
 */
private const val LAUNCHER_PROVIDER = "com.android.launcher.OplusFavoritesProvider"
/**
 * FileProvider authority used to turn the extracted base directory into a content URI;
 * getUriForFile throws IllegalArgumentException if no provider with this authority covers the
 * directory.
 */
private const val FILE_PROVIDER_AUTHORITY = "com.heytap.colorfulengine.widgetengine.fileprovider"
/**
 * Package that receives, and later loses, read permission on the card URI.
 */
private const val LAUNCHER_PACKAGE = "com.android.launcher"

/**
 * Copies every existing file referenced by the inputs into [dir] and points the inputs at the copies.
 */
private fun relocateFiles(widgetDatas: MutableList<BaseInput>, dir: File) {
    // replaceAll swaps each element in place, so the caller's list ends up holding the relocated
    // copies. Elements of any other input type pass through unchanged. Paths that do not name an
    // existing file are kept as they are. copyTo runs without overwrite, so it throws
    // FileAlreadyExistsException when the destination already exists.
    widgetDatas.replaceAll { widgetData ->
        when (widgetData) {
            is ImageInput -> {
                // the first entry of values mirrors value, so it follows the relocated value
                val values = if (widgetData.values.firstOrNull() == widgetData.value) {
                    widgetData.values.toMutableList()
                } else null
                // An existing file is copied into dir under its own name. A missing path is
                // returned untouched.
                val path = widgetData.value.run {
                    val file = File(this)
                    if (file.exists()) {
                        val dst = File(dir, file.name)
                        // A file already inside dir has the same path as its destination, so no
                        // copy is made and the path is reused.
                        if (file.path != dst.path) {
                            val copied = file.copyTo(dst)
                            // Rewriting values[0] to dst makes the map below see a path equal to
                            // its destination. For example, value /a/img.png with values
                            // [/a/img.png, /a/b.png] and dir /d gives /d/img.png. values[0]
                            // becomes /d/img.png and is not copied again, while /a/b.png is copied
                            // to /d/b.png.
                            if (values != null && copied.exists()) {
                                values[0] = dst.path
                            }
                        }
                        dst.path
                    } else this
                }
                // Data-class copy; the original ImageInput object is not modified.
                widgetData.copy(
                    value = path,
                    values = (values ?: widgetData.values).map { v ->
                        val file = File(v)
                        if (file.exists()) {
                            val dst = File(dir, file.name)
                            if (file.path != dst.path) file.copyTo(dst)
                            dst.path
                        } else v
                    },
                    origin = widgetData.origin.map { v ->
                        val file = File(v)
                        if (file.exists()) {
                            val dst = File(dir, file.name)
                            if (file.path != dst.path) file.copyTo(dst)
                            dst.path
                        } else v
                    }
                )
            }
            is GoodsImageInput -> {
                // Entries here are nullable pairs whose second item is a file path. Only that path
                // is relocated; the first item is kept.
                widgetData.copy(
                    value = mutableListOf<Pair<String, String>?>().apply {
                        widgetData.value.forEach { present ->
                            if (present == null) {
                                // A null is kept so that later entries keep their positions.
                                add(null)
                                // Acts as continue for this element.
                                return@forEach
                            }
                            add(present.first to File(present.second).let { file ->
                                if (file.exists()) {
                                    val dst = File(dir, file.name)
                                    if (file.path != dst.path) file.copyTo(dst)
                                    dst.path
                                } else present.second
                            })
                        }
                    }
                )
            }
            is MultiImageInput -> {
                // Both value and origin are path lists, and each path is relocated on its own.
                widgetData.copy(
                    value = widgetData.value.map { v ->
                        val file = File(v)
                        if (file.exists()) {
                            val dst = File(dir, file.name)
                            if (file.path != dst.path) file.copyTo(dst)
                            dst.path
                        } else v
                    },
                    origin = widgetData.origin.map { v ->
                        val file = File(v)
                        if (file.exists()) {
                            val dst = File(dir, file.name)
                            if (file.path != dst.path) file.copyTo(dst)
                            dst.path
                        } else v
                    }
                )
            }
            else -> widgetData
        }
    }
}

/**
 * Replaces an existing launcher card with the card described by widgetData, using requestId as
 * both the storage key and the directory key. It returns false below API 26 (with no event), on a
 * missing base directory, or on any exception. It returns true on success and also when the
 * provider cannot be acquired. The result parameter only decides shouldSendBroadCast: values 1 to
 * 4 broadcast and anything else does not.
 */
internal suspend fun Context.dealSwitchCard(
    requestId: Int,
    switchInfo: String,
    uniqueKey: String,
    widgetData: WidgetData,
    openRuntime: Boolean,
    result: Int = 1,
): Boolean {
    // Below Android O nothing is posted, so callers get only the false return.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    var switchedData = widgetData
    WeLog.debug(
        "CardEX",
        "requestSwitchWidget dealSwitch2 widgetKey = $uniqueKey "
    )
    WeLog.debug(
        "CardEX",
        "requestSwitchWidget dealSwitchCard requestId=$requestId widgetData = $widgetData"
    )
    // acquireContentProviderClient returns null when no provider matches. Exceptions such as
    // SecurityException are also turned into null here.
    val client = try {
        contentResolver.acquireContentProviderClient(LAUNCHER_PROVIDER)

    } catch (e: Exception) {
        WeLog.error(
            "CardEX",
            "requestSwitchWidget dealSwitchCard requestId=$requestId, acquireContentProviderClient e=${e.message} "
        )
        null
    }
    // With no launcher provider, success is reported using the incoming data; nothing is extracted
    // or stored.
    if (client == null) {
        val widgetActionResult = WidgetActionResult()
        widgetActionResult.appWidgetId = widgetData.widgetId
        widgetActionResult.uniqueKey = uniqueKey
        widgetActionResult.result = true
        widgetActionResult.filePath = widgetData.filePath
        widgetActionResult.msg = "requestSwitchWidget"
        widgetActionResult.entryName = widgetData.widgetZipEntryName
        widgetActionResult.imgId = widgetData.imgId
        widgetActionResult.shouldSendBroadCast = result == 1 || result == 2 || result == 3 || result == 4
        WeLog.debug(
            "CardEX",
            "requestSwitchWidget dealSwitch2 requestId=$requestId, widgetKey=$uniqueKey"
        )
        postEvent(widgetActionResult)
        return true
    } else {
        try {
            // use closes the client when the block ends, including the early return and thrown
            // exceptions.
            client.use {
                // Cell size maps to a card type: w2_h2 gives 200334, w4_h2 gives 200335, and w4_h4
                // or any other value gives 200336. Here the type is only logged.
                val cardTypeInt = when (widgetData.cellSize) {
                    "w2_h2" -> {
                        200334
                    }
                    "w4_h2" -> {
                        200335
                    }
                    "w4_h4" -> {
                        200336
                    }
                    else -> 200336
                }
                WeLog.debug("CardEX", "cardType $cardTypeInt")

                // Supplies the card root directories, per-entry inputs, sub-card list, new entry
                // name and mutable config used in the steps below.
                val cardInfo = MutableCardInfo.fromWidgetData(this, widgetData, openRuntime)

                val cardsRootDirs = cardInfo.mutableCardsRootDirs
                val inputData = cardInfo.mutableInputData
                val widgetDataList = cardInfo.mutableWidgetDataList
                val cardEntryName = cardInfo.newEntryName
                val mutableConfig = cardInfo.mutableJson
                val (baseDir, newInputInfo) = extractModule(
                    widgetData,
                    this,
                    requestId,
                    cardsRootDirs,
                    inputData?.mapValues { it.value.orEmpty() }
                )
                // The main card's inputs are looked up by the new entry name, and each sub-card's
                // by its own entryName. Keys that are missing yield empty lists. In single-card
                // mode the only key is "advance/".
                val listCards = newInputInfo[cardEntryName] ?: emptyList()
                widgetDataList.forEach {
                    it.inputs = newInputInfo[it.entryName] ?: emptyList()
                }
                WeLog.debug("CardEX", "inputs ${widgetData.inputs} newInputs $listCards")

                // extractModule returns baseDir even if copying never created it, so its existence
                // is the success check.
                if (!baseDir.exists()) {
                    WeLog.error(
                        "CardEX",
                        "dealSwitch2 copyModule failed on base $requestId"
                    )
                    val widgetActionResult = WidgetActionResult()
                    widgetActionResult.appWidgetId = widgetData.widgetId
                    widgetActionResult.uniqueKey = uniqueKey
                    widgetActionResult.result = false
                    widgetActionResult.failReason = "-10044"
                    widgetActionResult.filePath = widgetData.filePath
                    widgetActionResult.msg = "addToLauncher"
                    widgetActionResult.entryName = widgetData.widgetZipEntryName
                    widgetActionResult.imgId = widgetData.imgId
                    widgetActionResult.shouldSendBroadCast = true
                    WeLog.debug(
                        "CardEX",
                        "dealSwitchCard widgetId=${widgetData.widgetId}, widgetKey=$uniqueKey , resultCode=${widgetActionResult.failReason}"
                    )
                    postEvent(widgetActionResult)
                    return false
                }
                // The grant happens before the provider call so that the launcher can read the
                // package when it handles the call.
                val uri =
                    FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, baseDir)
                grantLauncherAccess(uri)
                // optInt yields 0 when cardType is absent, which selects the else branch.
                // Malformed switchInfo makes JSONObject throw, and the catch below reports that
                // failure.
                when (JSONObject(switchInfo).optInt("cardType")) {
                    200334, 200335, 200336 -> {
                        // Stores the copy under requestId and keeps the original filePath.
                        val requestHelper = RequestHelper.newRequest(this, requestId)
                        val dataCopy = widgetData.copy(
                            widgetId = requestId,
                            widgetZipEntryName = cardEntryName,
                            inputs = listCards,
                            mutable = widgetDataList
                        )
                        WeLog.debug(
                            "CardEX",
                            "case1 dealSwitchCard copy = $dataCopy"
                        )
                        requestHelper.putWidgetDataSuspend(dataCopy)
                        WeLog.debug(
                            "CardEX",
                            "case1 requestId exists = ${RequestHelper.hasRequest(this, requestId)}"
                        )
                        switchedData = dataCopy
                    }
                    else -> {
                        // Same as above, except that the stored copy has an empty filePath.
                        val requestHelper = RequestHelper.newRequest(this, requestId)
                        val dataCopy = widgetData.copy(
                            widgetId = requestId,
                            filePath = "",
                            widgetZipEntryName = cardEntryName,
                            inputs = listCards,
                            mutable = widgetDataList
                        )
                        WeLog.debug(
                            "CardEX",
                            "case0 dealSwitchCard copy = $dataCopy"
                        )
                        requestHelper.putWidgetDataSuspend(dataCopy)
                        WeLog.debug(
                            "CardEX",
                            "case0 requestId exists = ${RequestHelper.hasRequest(this, requestId)}"
                        )
                        switchedData = dataCopy
                    }
                }
                val replaceArgs = WidgetUtil.buildSwitchCardRequest(
                    widgetData,
                    requestId,
                    switchInfo,
                    uri,
                    widgetData.title,
                    mutableConfig
                )
                // The entry name is the zip entry name for single-card packages and the cell size
                // when card root directories exist.
                val entryName =
                    if (cardsRootDirs.isEmpty()) widgetData.widgetZipEntryName else widgetData.cellSize
                // The extras carry the URI, theme info as a JSON string, editable as 1 or 0, and
                // the title.
                val args: Bundle = bundleOf(
                    "uri" to uri,
                    "forThemeInfo" to JSONObject().apply {
                        put("res_id", widgetData.resId)
                        put("res_packagename", widgetData.resUuid)
                        put("res_type", widgetData.resType)
                        put("res_applyied_style", 0)
                        put("pkg_uri", uri)
                        put("entry_name", entryName)
                        put("img_id", widgetData.imgId)
                        put("mutable", mutableConfig)
                    }.toString(),
                    "editable" to if (widgetData.isEditable) 1 else 0,
                    "title" to widgetData.title.also { WeLog.debug("CardEX", "title $it") },
                )
                WeLog.debug("CardEX", "dealSwitchCard: ${WeLog.bundleToString(args)}")
                // The provider's return value is not read; success is assumed when no exception is
                // thrown.
                client.call("replace_launcher_card_and_widget", replaceArgs, args)
            }
        } catch (e: Exception) {
            WeLog.error(
                "CardEX",
                "requestSwitchWidget dealSwitchCard requestId=$requestId, acquireContentProviderClient e=${e.message} "
            )
            val widgetActionResult = WidgetActionResult()
            widgetActionResult.appWidgetId = widgetData.widgetId
            widgetActionResult.uniqueKey = uniqueKey
            widgetActionResult.result = false
            widgetActionResult.failReason = "-10044"
            widgetActionResult.filePath = widgetData.filePath
            widgetActionResult.msg = "requestSwitchWidget"
            widgetActionResult.entryName = widgetData.widgetZipEntryName
            widgetActionResult.imgId = widgetData.imgId
            widgetActionResult.shouldSendBroadCast = true
            postEvent(widgetActionResult)
            return false
        }
    }
    // This is reached on success. switchedData is still the incoming
    // widgetData unless a stored copy was made, so the event then reports the old widget id and
    // entry name.
    val widgetActionResult = WidgetActionResult()
    // The success event reports switchedData, so its id, path and entry name come from the stored
    // copy.
    widgetActionResult.appWidgetId = switchedData.widgetId
    widgetActionResult.uniqueKey = uniqueKey
    widgetActionResult.result = true
    widgetActionResult.filePath = switchedData.filePath
    widgetActionResult.msg = "requestSwitchWidget"
    widgetActionResult.entryName = switchedData.widgetZipEntryName
    widgetActionResult.imgId = switchedData.imgId
    // Uses the same rule on result as the no-provider path.
    widgetActionResult.shouldSendBroadCast = result == 1 || result == 2 || result == 3 || result == 4
    WeLog.debug(
        "CardEX",
        "requestSwitchWidget dealSwitch2 requestId=$requestId, widgetKey=$uniqueKey"
    )
    postEvent(widgetActionResult)
    return true
}

/**
 * Runs the file work on the IO dispatcher. The card package goes into the base subdirectory of the
 * per-id advance directory, while input files are relocated into the advance directory itself. It
 * returns baseDir and a map from entry name to relocated inputs.
 */
private suspend fun extractModule(
    widgetData: WidgetData,
    context: Context,
    id: Int,
    cardsRootDirs: List<String>?,
    allInputData: Map<String, List<BaseInput>>?
): Pair<File, HashMap<String, MutableList<BaseInput>>> {
    return withContext(Dispatchers.IO) {
        val advanceDir = ResFileUtil.getAdvanceDir(context, id)
        val baseDir =
            File(advanceDir, "base")

        val inputInfo: HashMap<String, MutableList<BaseInput>> = HashMap()
        // Card roots that are null or empty select single-card mode.
        if (cardsRootDirs != null && cardsRootDirs.isNotEmpty()) {
            ResFileUtil.copyToMutableCards(
                widgetData.filePath,
                widgetData.widgetZipEntryName,
                baseDir,
                cardsRootDirs,
                allInputData ?: emptyMap()
            )
            allInputData?.forEach { (key, inputs) ->
                inputs.toMutableList().also {
                    relocateFiles(it, advanceDir)
                    inputInfo.put(key, it)
                }

            }

        } else {
            // In single-card mode the package and widgetData's own inputs are copied, and the
            // inputs are stored under the key "advance/".
            ResFileUtil.copyAdvanceAndInput(
                widgetData.filePath,
                widgetData.widgetZipEntryName,
                baseDir,
                widgetData.inputs
            )
            widgetData.inputs.toMutableList().run {
                relocateFiles(this, advanceDir)
                inputInfo.put("advance/", this)
            }
        }
        baseDir to inputInfo
    }
}

/**
 * Withdraws the read grant made by grantLauncherAccess; a null uri or an API level below O does
 * nothing.
 */
internal fun Context.revokeLauncherAccess(uri: Uri?) {
    if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        revokeUriPermission(
            LAUNCHER_PACKAGE,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }
}

/**
 * Grants read-only access to the launcher package; a null uri or an API level below O does
 * nothing.
 */
internal fun Context.grantLauncherAccess(uri: Uri?) {
    if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        grantUriPermission(
            LAUNCHER_PACKAGE,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }
}

/**
 * Adds a new card to the launcher under a freshly generated request id. It returns true only after
 * the provider call completes. Below O, without a client, or with a missing base directory, it
 * posts a failure event and returns false. Exceptions from acquiring the client or inside the
 * block are not caught here.
 */
internal suspend fun addToLauncher(
    context: Context,
    entryName: String,
    uniqueKey: String,
    widgetData: WidgetData,
    openRuntime: Boolean
): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val client =
            context.contentResolver.acquireContentProviderClient(LAUNCHER_PROVIDER)
        if (client != null) {
            client.use {
                // The generated id keys the extraction directory and the stored data, and it is
                // also sent in the extras as requestId.
                val requestId = CommonDataRepository.generateId(
                    RenderContext(
                        context,
                        context
                    )
                )
                // The cell size picks the type string passed to the provider, for example w4_h2
                // gives "200335". Unknown sizes fall back to the w4_h4 value.
                val cardTypeInt = when (widgetData.cellSize) {
                    "w2_h2" -> {
                        200334
                    }
                    "w4_h2" -> {
                        200335
                    }
                    "w4_h4" -> {
                        200336
                    }
                    else -> 200336
                }
                WeLog.debug("CardEX", "cardType $cardTypeInt")

                val cardInfo = MutableCardInfo.fromWidgetData(context, widgetData, openRuntime)

                val cardsRootDirs = cardInfo.mutableCardsRootDirs
                val inputData = cardInfo.mutableInputData
                val widgetDataList = cardInfo.mutableWidgetDataList
                val cardEntryName = cardInfo.newEntryName
                val mutableConfig = cardInfo.mutableJson
                val (baseDir, newInputInfo) = extractModule(
                    widgetData,
                    context,
                    requestId,
                    cardsRootDirs,
                    inputData?.mapValues { it.value.orEmpty() }
                )
                val listCards = newInputInfo[cardEntryName] ?: emptyList()
                widgetDataList.forEach {
                    it.inputs = newInputInfo[it.entryName] ?: emptyList()
                }
                WeLog.debug("CardEX", "inputs ${widgetData.inputs} newInputs $listCards")

                // On failure this only logs; control leaves use, which closes the client, and
                // reaches the failure event below.
                if (!baseDir.exists()) {
                    WeLog.error(
                        "CardEX",
                        "addToLauncher copyModule failed on base $requestId"
                    )
                } else {
                    val uri =
                        FileProvider.getUriForFile(
                            context,
                            FILE_PROVIDER_AUTHORITY,
                            baseDir
                        )
                    context.grantLauncherAccess(uri)
                    WeLog.debug(
                        "CardEX",
                        "addToLauncher $widgetData title ${widgetData.title.isEmpty()}"
                    )

                    val requestHelper = RequestHelper.newRequest(context, requestId)

                    WeLog.debug(
                        "CardEX",
                        "base ${baseDir.path}"
                    )
                    // Unlike the switch path, the stored copy points filePath at the extracted
                    // base directory.
                    val copy = widgetData.copy(
                        filePath = baseDir.path,
                        widgetZipEntryName = cardEntryName,
                        inputs = listCards,
                        isEditable = widgetData.isEditable,
                        cellSize = widgetData.cellSize,
                        mutable = widgetDataList
                    )
                    WeLog.debug("CardEX", "copy $copy")
                    requestHelper.putWidgetDataSuspend(copy)
                    WeLog.debug(
                        "CardEX",
                        "addToLauncher requestId exists = ${RequestHelper.hasRequest(context, requestId)}"
                    )
                    val args: Bundle = bundleOf(
                        "uri" to uri,
                        "forThemeInfo" to JSONObject().apply {
                            put("res_id", widgetData.resId)
                            put("res_packagename", widgetData.resUuid)
                            put("res_type", widgetData.resType)
                            put("res_applyied_style", 0)
                            put("pkg_uri", uri)
                            // The cell size is wrapped in slashes, so w2_h2 becomes /w2_h2/.
                            put("entry_name", "/${widgetData.cellSize}/")
                            put("img_id", widgetData.imgId)
                            put("mutable", mutableConfig)
                        }.toString(),
                        "editable" to if (widgetData.isEditable) 1 else 0,
                        "title" to widgetData.title.also { WeLog.debug("CardEX", "title $it") },
                        "requestId" to requestId,
                    )
                    // The bundle text is only built when debug logging is on.
                    if (WeLog.isDebugEnabled()) {
                        WeLog.debug("CardEX", "addToLauncher: extars=$args")
                    }
                    client.call("add_themecard_to_launcher", cardTypeInt.toString(), args)
                    // The success event carries the original widgetId, filePath and the entryName
                    // argument, and it never broadcasts.
                    val widgetActionResult = WidgetActionResult()
                    widgetActionResult.appWidgetId = widgetData.widgetId
                    widgetActionResult.uniqueKey = uniqueKey
                    widgetActionResult.result = true
                    widgetActionResult.filePath = widgetData.filePath
                    widgetActionResult.msg = "addToLauncher"
                    widgetActionResult.entryName = entryName
                    widgetActionResult.imgId = widgetData.imgId
                    widgetActionResult.shouldSendBroadCast = false
                    WeLog.debug(
                        "CardEX",
                        "addToLauncher widgetId=${widgetActionResult.appWidgetId}, widgetKey=$uniqueKey"
                    )
                    postEvent(widgetActionResult)
                    // Returning inside use still closes the client.
                    return true
                }
            }
        }
    }

    // Shared failure path for an API level below O, a missing provider client, and a missing base
    // directory; it always broadcasts.
    val widgetActionResult = WidgetActionResult()
    widgetActionResult.appWidgetId = widgetData.widgetId
    widgetActionResult.uniqueKey = uniqueKey
    widgetActionResult.result = false
    widgetActionResult.failReason = "-10044"
    widgetActionResult.filePath = widgetData.filePath
    widgetActionResult.msg = "addToLauncher"
    widgetActionResult.entryName = entryName
    widgetActionResult.imgId = widgetData.imgId
    widgetActionResult.shouldSendBroadCast = true

    WeLog.debug(
        "CardEX",
        "addToLauncher widgetId=${widgetActionResult.appWidgetId}, widgetKey=$uniqueKey , resultCode=${widgetActionResult.failReason}"
    )
    postEvent(widgetActionResult)

    return false
}
