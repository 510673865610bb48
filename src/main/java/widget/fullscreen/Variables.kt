/*
 * Keeps the named number and string variables that theme expressions read and write for one
 * widget, layered over several sources. Writes are routed by address: "0" updates in-memory maps
 * only, "1" updates those maps and also persists to the widget's DataStore-backed repository with
 * a 500 ms bound, and any other address goes to a FullScreenVariables environment that addAddress
 * must have created first. Reads try memory, then the persisted store, then shared device and
 * common data for names registered as common keys, then the address environments in insertion
 * order. Construction seeds memory and store from the widget's inputs and identity, and
 * initDisplayData and putUpdateData later add screen metrics and bulk updates.
 */
package widget.fullscreen

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.text.TextUtils
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.datastore.BaseInput
import app.datastore.DateInput
import app.datastore.ExtraData
import app.datastore.GoodsImageInput
import app.datastore.ImageInput
import app.datastore.MultiImageInput
import app.datastore.RenderContext
import app.datastore.RootDisplay
import app.datastore.SelectorInput
import app.datastore.TextInput
import app.datastore.UnknownInput
import app.datastore.WidgetKeys
import app.datastore.WidgetSize
import app.datastore.commit
import app.display2.WidgetUtil
import app.widget.VariableBinder
import com.heytap.widgetengine.CommonDataRepository
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.WidgetDataRepository
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * 变量接口，
 *
 * 负责与Theme层的变量定义交互，包括展示变量的更新和各种模板变量的读取
 *
 */
public class Variables(
    private val engineContext: RenderContext,
    private val data: WidgetData,
) {
    /**
     * Widget id used only in log messages.
     */
    private val widgetId = data.widgetId

    private val context = engineContext.context

    /**
     * Store for persisted variables. A non-zero widget id gets that widget's repository. Id 0, the
     * non-widget case, uses slot 0, and that slot is cleared when hasWidget reported it already
     * existed, so values left by an earlier use are not read back. hasWidget is queried before
     * getWidget is called.
     */
    private val themeStore: WidgetDataRepository =
        if (0 != data.widgetId) {
            WidgetKeys.getWidget(context, data.widgetId)
        } else {
            // 非 Widget 场景，若已有数据则清理后使用
            val isInited = WidgetKeys.hasWidget(context, 0)
            WidgetKeys
                .getWidget(context, 0)
                .let { if (isInited) it.clear() else it }
        }

    /**
     * 展示数据源常量数据
     */
    private val commonKeys = HashSet<String>()

    /**
     * 内部使用，对应地址 0（程序内存-堆对象）
     */
    private val numbers: MutableMap<String, Double> = HashMap()

    /**
     * 内部使用，对应地址 0（程序内存-堆对象）
     */
    private val strings: MutableMap<String, String> = HashMap()

    /**
     * 对应地址 0、1 以外的变量环境
     */
    private val addressValues: MutableMap<String, FullScreenVariables> = LinkedHashMap()

    /**
     * Memory is seeded before the store, so these values stay readable even if the store edit
     * below times out. The identity variables are put at address 0 (memory only) and then written
     * to the store explicitly, in the same edit as the inputs.
     */
    init {
        // Fills commonKeys once. getNumber and getString consult common device data only for names
        // in this set.
        CommonDataRepository
            .getOrCreateInstance(engineContext)
            .processDefaultNames(commonKeys)
        // Memory copy of the inputs, under the same names that writeInputs persists in the edit
        // below.
        cacheInputs(data.inputs)

        val enterId = WidgetUtil.buildWidgetTag(data)
        putString("theme_enter_id", enterId, "0")
        putString("theme_res_id", data.resId, "0")
        // Resource type label: resTypeName when non-empty, otherwise "theme" for resType 0 and
        // "widget" for any other value. The same choice is repeated in the store edit below, and
        // both must agree.
        putString(
            "theme_res_type",
            if (!TextUtils.isEmpty(data.resTypeName)) {
                data.resTypeName
            } else {
                if (0 == data.resType) {
                    "theme"
                } else {
                    "widget"
                }
            },
            "0")
        // Blocks the constructing thread for at most 500 ms. On a timeout or any other exception
        // the error is only logged, and construction continues with the memory copies.
        runBlocking {
            try {
                withTimeout(500) {
                    themeStore.widgetDataStore.edit {
                        writeInputs(it, data.inputs)
                        it[stringPreferencesKey("theme_enter_id")] = enterId
                        it[stringPreferencesKey("theme_res_id")] = data.resId
                        if (!TextUtils.isEmpty(data.resTypeName)) {
                            it[stringPreferencesKey("theme_res_type")] = data.resTypeName
                        } else {
                            it[stringPreferencesKey("theme_res_type")] =
                                if (0 == data.resType) {
                                    "theme"
                                } else {
                                    "widget"
                                }
                        }
                    }
                }
            } catch (e: Exception) {
                WeLog.error(TAG, "initThemeStoreData: is timeout, ${data.summary()}, error:${e.message}")
            }
        }
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(
                TAG,
                "initThemeStoreData entryName=${data.widgetZipEntryName}, enterId=$enterId " +
                        "resType=${data.resType}, resTypeName=${data.resTypeName} widgetId:$widgetId",
            )
        }
    }

    /**
     * 更新展示变量
     * @param renderContext RenderContext
     * @param displayUpdate RootDisplay
     */
    public fun initDisplayData(
        renderContext: RenderContext,
        displayUpdate: RootDisplay,
    ) {
        // cellSize is a size key such as "w2_h2". The repository lookup may return null, in which
        // case the per-key defaults below apply.
        val widgetSize = data.cellSize
        val cellSize =
            CommonDataRepository
                .getOrCreateInstance(renderContext)
                .getWidgetSize(widgetSize)
        val widthDp: Float
        val heightDp: Float
        // Fallback dp sizes when the repository has none: w2_h2 gives 150x150, w4_h1 gives 318x84,
        // w4_h2 gives 318x150, and any other key gives 318x350. A non-null repository size wins
        // for every key.
        when (widgetSize) {
            "w2_h2" -> {
                widthDp = cellSize?.width ?: 150f
                heightDp = cellSize?.height ?: 150f
            }

            "w4_h1" -> {
                widthDp = cellSize?.width ?: 318f
                heightDp = cellSize?.height ?: 84f
            }

            "w4_h2" -> {
                widthDp = cellSize?.width ?: 318f
                heightDp = cellSize?.height ?: 150f
            }

            else -> {
                widthDp = cellSize?.width ?: 318f
                heightDp = cellSize?.height ?: 350f
            }
        }
        // Pixel sizes of the view. AppUtils.dpToPx receives the raw screen width as an extra
        // argument for both dimensions.
        val viewWidth =
            AppUtils.dpToPx(renderContext.context, widthDp, true, displayUpdate.rawWidth)
        val viewHeight =
            AppUtils.dpToPx(renderContext.context, heightDp, true, displayUpdate.rawWidth)
        // 普通变量
        putDouble("raw_screen_width", displayUpdate.rawWidth.toDouble(), "0")
        putDouble("raw_screen_height", displayUpdate.rawHeight.toDouble(), "0")
        // Logical screen size is the raw size divided by scale; for example, rawWidth 1080 with
        // scale 3 gives screen_width 360.
        putDouble("screen_width", (displayUpdate.rawWidth / displayUpdate.scale).toDouble(), "0")
        putDouble("screen_height", (displayUpdate.rawHeight / displayUpdate.scale).toDouble(), "0")
        putDouble("screen_density", displayUpdate.density.toDouble(), "0")
        // night_mode is 1.0 only when uiMode equals UI_MODE_NIGHT_YES exactly, and 0.0 for every
        // other value.
        putDouble("night_mode", (if (UI_MODE_NIGHT_YES == displayUpdate.uiMode) 1 else 0).toDouble(),
            "0")
        // The view size in pixels is divided by scale, so it is in the same units as screen_width.
        putDouble("view_width", (viewWidth / displayUpdate.scale).toDouble(), "0")
        putDouble("view_height", (viewHeight / displayUpdate.scale).toDouble(), "0")
        // Built from the dp values, not from the pixel sizes.
        val sizeString = WidgetSize(widthDp, heightDp).toSizeString()
        putString("theme.widgetengine.viewsize", sizeString, "0")

        // Persists the same nine values just written to memory, in one edit bounded by 500 ms.
        // Keys and expressions must match the calls above: reads prefer memory, so a mismatch
        // would only surface in a later instance that reads from the store. A timeout is logged,
        // and the memory values remain.
        runBlocking {
            try {
                withTimeout(500) {
                    themeStore.widgetDataStore.edit {
                        it[doublePreferencesKey("raw_screen_width")] =
                            displayUpdate.rawWidth.toDouble()
                        it[doublePreferencesKey("raw_screen_height")] =
                            displayUpdate.rawHeight.toDouble()
                        it[doublePreferencesKey("screen_width")] =
                            (displayUpdate.rawWidth / displayUpdate.scale).toDouble()
                        it[doublePreferencesKey("screen_height")] =
                            (displayUpdate.rawHeight / displayUpdate.scale).toDouble()
                        it[doublePreferencesKey("screen_density")] =
                            displayUpdate.density.toDouble()
                        it[doublePreferencesKey("night_mode")] =
                            (if (UI_MODE_NIGHT_YES == displayUpdate.uiMode) 1 else 0).toDouble()
                        it[doublePreferencesKey("view_width")] =
                            (viewWidth / displayUpdate.scale).toDouble()
                        it[doublePreferencesKey("view_height")] =
                            (viewHeight / displayUpdate.scale).toDouble()
                        it[stringPreferencesKey("theme.widgetengine.viewsize")] =
                            sizeString
                    }
                }
            } catch (e: Exception) {
                WeLog.error(TAG, "putUpdateData: is timeout, ${e.message}")
            }
        }
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(
                TAG,
                "updateWidgetSize widgetSize=$cellSize " +
                        "view_width=$viewWidth view_height=$viewHeight " +
                        "displayScale=${displayUpdate.scale}, widgetId:$widgetId",
            )
        }
    }

    /**
     * 添加表达式变量环境
     * @param address String
     */
    public fun addAddress(address: String) {
        // Idempotent: an existing environment and its values are kept.
        if (null == addressValues[address]) {
            addressValues[address] = FullScreenVariables()
        }
    }

    /**
     * 返回变量的绑定信息，当前始终返回 null
     *
     * @param variable String 变量名
     * @param valueType String
     * @return VariableBinder?
     */
    public fun getBinding(variable: String, valueType: String): VariableBinder? {
        // Returns null for every variable and value type.
        return null
    }

    /**
     * 返回数字值
     * @param variable String
     * @return Double?
     */
    public fun getNumber(variable: String): Double? {
        // Lookup order: the numbers map, then the persisted store, then common data for registered
        // names, then the address environments. The first non-null value wins, so a name in both
        // memory and the store returns the memory value.
        val result: Double?
        result =
            numbers[variable]?.also {
                WeLog.debug(TAG, "getNumber key:$variable mem-value:$it widgetId:$widgetId")
            }
                ?: themeStore.getDouble(variable)
                    ?.also {
                        (WeLog.debug(TAG,
                            "getNumber key:$variable widget-value:$it widgetId:$widgetId"))
                    }
                ?: if (commonKeys.contains(variable)) {
                    // Common sources, tried in order: deviceInfo, then getNumericValue, then the
                    // repository's getDouble. A name outside commonKeys skips straight to the
                    // address environments, even if common data holds it.
                    CommonDataRepository
                        .getOrCreateInstance(engineContext)
                        .deviceInfo
                        .getDouble(variable)
                        ?.also {
                            (WeLog.debug(TAG,
                                "getNumber key:$variable common-value:$it widgetId:$widgetId"))
                        }
                        ?: let {
                            CommonDataRepository
                                .getOrCreateInstance(engineContext)
                                .getNumericValue(variable)
                                ?: run {
                                    CommonDataRepository
                                        .getOrCreateInstance(engineContext)
                                        .getDouble(variable)
                                }
                        }
                        ?.also {
                            (WeLog.debug(TAG,
                                "getNumber key:$variable common-value:$it widgetId:$widgetId"))
                        }
                } else {
                    null
                }
                ?: addressValues.values.firstNotNullOfOrNull { it.getNumber(variable) }?.toDouble()
                ?: run {
                    // Reached only after the address environments also lack the name. They are
                    // searched in addAddress order, and the first non-null value is converted to
                    // Double.
                    WeLog.debug(TAG, "getNumber key:$variable not found widgetId:$widgetId")
                    null
                }
        return result
    }

    /**
     * 记录中一些变量数据
     * @param variable String
     * @param source Double
     */
    public fun putDouble(variable: String, source: Double, address: String) {
        // Address "0" is memory only, so the value lives as long as this instance.
        if ("0" == address) {
            numbers[variable] = source
        } else if ("1" == address) {
            numbers[variable] = source
            try {
                themeStore.putDoubleTimeout(variable, source, 500)
            } catch (e: Exception) {
                WeLog.error(TAG, "putDouble IO $variable $source is timeout, ${e.message}")
            }
        } else {
            // Any other address needs a prior addAddress; without one the write is silently
            // dropped.
            addressValues[address]?.putNumber(variable, source)
        }
    }

    /**
     * 读取字符变量值
     * @param variable String
     * @return String?
     */
    public fun getString(variable: String): String? {
        // Same lookup order as getNumber. The common fallback here tries deviceInfo, then
        // getCachedWidgetSize, then the repository's getString.
        val result =
            strings[variable]?.also {
                WeLog.debug(TAG, "getString key:$variable mem-value:$it widgetId:$widgetId")
            }
                ?: themeStore.getString(variable)
                    ?.also {
                        (WeLog.debug(TAG,
                            "getString key:$variable widget-value:$it widgetId:$widgetId"))
                    }
                ?: if (commonKeys.contains(variable)) {
                    CommonDataRepository
                        .getOrCreateInstance(engineContext)
                        .deviceInfo
                        .getString(variable)
                        ?.also {
                            (WeLog.debug(TAG,
                                "getString key:$variable common-value:$it widgetId:$widgetId"))
                        }
                        ?: let {
                            CommonDataRepository
                                .getOrCreateInstance(engineContext)
                                .getCachedWidgetSize(variable)
                                ?: run {
                                    CommonDataRepository
                                        .getOrCreateInstance(engineContext)
                                        .getString(variable)
                                }
                        }
                        ?.also {
                            (WeLog.debug(TAG,
                                "getString key:$variable common-value:$it widgetId:$widgetId"))
                        }
                } else {
                    null
                }
                ?: addressValues.values.firstNotNullOfOrNull { it.getString(variable) }
                ?: run {
                    WeLog.debug(TAG, "getString key:$variable not found widgetId:$widgetId")
                    null
                }
        return result
    }

    /**
     * 存入字符变量值
     * @param variable String
     * @param source String
     */
    public fun putString(variable: String, source: String, address: String) {
        // Address routing is the same as in putDouble: "0" writes memory only.
        if ("0" == address) {
            strings[variable] = source
        } else if ("1" == address) {
            // Memory first, then the store write bounded by 500; a failure leaves the memory value
            // in place.
            strings[variable] = source
            try {
                themeStore.putStringTimeout(variable, source, 500)
            } catch (e: Exception) {
                WeLog.error(TAG, "putDouble IO $variable $source is timeout, ${e.message}")
            }
        } else {
            // Dropped when addAddress was never called for this address.
            addressValues[address]?.putString(variable, source)
        }
    }

    /**
     * 批量更新变量数据
     * @param data ExtraData?
     */
    public suspend fun putUpdateData(data: ExtraData?) {
        // A null or empty update writes nothing to memory or to the store.
        if (null == data || data.isEmpty()) {
            return
        }
        // Memory is updated through address 0 first, so readers see the new values even if the
        // commit below times out.
        data.doubleData.forEach { (key, value) ->
            putDouble(key, value, "0")
        }
        data.stringData.forEach { (key, value) ->
            putString(key, value, "0")
        }
        // Runs inside the caller's coroutine without runBlocking and is bounded by 500 ms. A
        // failure is logged and the memory values are kept.
        try {
            withTimeout(500) {
                themeStore.widgetDataStore.commit(data)
            }
        } catch (e: Exception) {
            WeLog.error(TAG, "putUpdateData: is timeout, ${e.message}")
        }
    }

    /**
     * 更新数据源
     * @param inputs List<BaseInput>
     */
    public suspend fun updateInputs(inputs: List<BaseInput>) {
        // Memory first, then the store edit, for the same reason as in the constructor.
        cacheInputs(inputs)
        try {
            withTimeout(500) {
                themeStore.widgetDataStore.edit {
                    writeInputs(it, inputs)
                }
            }
        } catch (e: Exception) {
            WeLog.error(TAG, "updateInputs: is timeout, error:${e.message}")
        }
    }

    /**
     * Turns each input into memory entries, with names passed through
     * VariableNames.toFullName(..., false). Inputs of type "number" go to numbers, and everything
     * else goes to strings. writeInputs must produce the same names and kinds for the store, so a
     * change here has to be mirrored there. Later inputs with the same name overwrite earlier
     * ones.
     */
    private fun cacheInputs(inputs: List<BaseInput>) {
        for (initInput in inputs) {
            if (initInput is MultiImageInput) {
                val max = initInput.max
                // Indices run 0..max inclusive: name "img" with max 2 yields img0, img1 and img2.
                // A missing value becomes "", and a negative max writes nothing.
                if (max >= 0) {
                    val name = initInput.name
                    var i = 0
                    while (true) {
                        val realName = VariableNames.toFullName(VariableName(name + i), false)
                        val inputValue = initInput.value.getOrNull(i) ?: ""
                        strings[realName] = inputValue
                        if (i == max) {
                            break
                        }
                        i++
                    }
                }
            } else if (initInput is SelectorInput) {
                // The type is compared case-insensitively. The value's toString is parsed, and a
                // parse failure gives 0.0; for example, "12" gives 12.0 and "abc" gives 0.0.
                val type = initInput.type.lowercase()
                if ("number" == type) {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    numbers[name] =
                        runCatching {
                            initInput.value.toString().toDouble()
                        }.getOrDefault(0.0)
                } else {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    strings[name] = initInput.value.toString()
                }
                // Items use the parent's type and are written after the parent, so an item sharing
                // the parent's name replaces its value.
                initInput.items.forEach { inputItem ->
                    val type = initInput.type.lowercase()
                    if ("number" == type) {
                        val name = VariableNames.toFullName(VariableName(inputItem.name), false)
                        numbers[name] =
                            runCatching {
                                inputItem.value.toString().toDouble()
                            }.getOrDefault(0.0)
                    } else {
                        val name = VariableNames.toFullName(VariableName(inputItem.name), false)
                        strings[name] = inputItem.value.toString()
                    }
                }
            } else if (initInput is DateInput) {
                val name = VariableNames.toFullName(VariableName(initInput.name), false)
                numbers[name] = initInput.value.toDouble()
            } else if (initInput is ImageInput) {
                val name = VariableNames.toFullName(VariableName(initInput.name), false)
                val inputValue = initInput.value
                strings[name] = inputValue
            } else if (initInput is GoodsImageInput) {
                // Indices run 0 until max, exclusive, unlike MultiImageInput. For example, max 2
                // yields goods0.id, goods0.path, goods1.id and goods1.path. A missing pair gives
                // empty strings, and a max of zero or less writes nothing.
                val max = initInput.max
                var i = 0
                while (i < max) {
                    val idName = VariableNames.toFullName(VariableName(initInput.name + i + ".id"), false)
                    strings[idName] = initInput.value.getOrNull(i)?.first.orEmpty()
                    val pathName = VariableNames.toFullName(VariableName(initInput.name + i + ".path"), false)
                    strings[pathName] = initInput.value.getOrNull(i)?.second.orEmpty()
                    i++
                }
            } else if (initInput is TextInput) {
                // Same number and string rules as SelectorInput, with no items.
                val type = initInput.type.lowercase()
                if ("number" == type) {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    numbers[name] =
                        runCatching {
                            initInput.value.toString().toDouble()
                        }.getOrDefault(0.0)
                } else {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    strings[name] = initInput.value.toString()
                }
            } else if (initInput is UnknownInput) {
                // Unknown
            }
        }
    }

    /**
     * Store counterpart of cacheInputs. Number-typed inputs become doublePreferencesKey entries,
     * and all others become stringPreferencesKey entries. It runs inside a DataStore edit, so
     * every write from one call is committed together.
     */
    private fun writeInputs(editor: MutablePreferences, inputs: List<BaseInput>) {
        for (initInput in inputs) {
            if (initInput is MultiImageInput) {
                val max = initInput.max
                // Same inclusive 0..max range as in cacheInputs; a missing value becomes "".
                if (max >= 0) {
                    val name = initInput.name
                    var i = 0
                    while (true) {
                        val realName = VariableName(name + i)
                        val inputValue = initInput.value.getOrNull(i) ?: ""
                        val key = stringPreferencesKey(VariableNames.toFullName(realName, false))
                        editor[key] = inputValue
                        if (i == max) {
                            break
                        }
                        i++
                    }
                }
            } else if (initInput is SelectorInput) {
                val type = initInput.type.lowercase()
                // Parse failure stores 0.0, matching the memory copy.
                if ("number" == type) {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    val key = doublePreferencesKey(name)
                    val value = runCatching {
                        initInput.value.toString().toDouble()
                    }.getOrDefault(0.0)
                    editor[key] = value
                } else {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    val key = stringPreferencesKey(name)
                    val value = initInput.value.toString()
                    editor[key] = value
                }
                // Items follow the parent's type, as in cacheInputs.
                initInput.items.forEach { inputItem ->
                    val type = initInput.type.lowercase()
                    if ("number" == type) {
                        val name = VariableNames.toFullName(VariableName(inputItem.name), false)
                        val key = doublePreferencesKey(name)
                        val value =
                            runCatching {
                                inputItem.value.toString().toDouble()
                            }.getOrDefault(0.0)
                        editor[key] = value
                    } else {
                        val name = VariableNames.toFullName(VariableName(inputItem.name), false)
                        val key = stringPreferencesKey(name)
                        val value = inputItem.value.toString()
                        editor[key] = value
                    }
                }
            } else if (initInput is DateInput) {
                val name = VariableNames.toFullName(VariableName(initInput.name), false)
                val key = doublePreferencesKey(name)
                editor[key] = initInput.value.toDouble()
            } else if (initInput is ImageInput) {
                val name = VariableNames.toFullName(VariableName(initInput.name), false)
                val inputValue = initInput.value
                val key = stringPreferencesKey(name)
                editor[key] = inputValue
            } else if (initInput is GoodsImageInput) {
                val max = initInput.max
                var i = 0
                // Exclusive range 0 until max, as in cacheInputs.
                while (i < max) {
                    val idName = VariableNames.toFullName(VariableName(initInput.name + i + ".id"), false)
                    val idKey = stringPreferencesKey(idName)
                    editor[idKey] = initInput.value.getOrNull(i)?.first.orEmpty()
                    val pathName = VariableNames.toFullName(VariableName(initInput.name + i + ".path"), false)
                    val pathKey = stringPreferencesKey(pathName)
                    editor[pathKey] = initInput.value.getOrNull(i)?.second.orEmpty()
                    i++
                }
            } else if (initInput is TextInput) {
                val type = initInput.type.lowercase()
                // Parse failure stores 0.0, as in cacheInputs.
                if ("number" == type) {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    val key = doublePreferencesKey(name)
                    editor[key] = runCatching {
                        initInput.value.toString().toDouble()
                    }.getOrDefault(0.0)
                } else {
                    val name = VariableNames.toFullName(VariableName(initInput.name), false)
                    val key = stringPreferencesKey(name)
                    editor[key] = initInput.value.toString()
                }
            } else if (initInput is UnknownInput) {
                // Unknown
            }
        }
    }

    /**
     * 判断 Widget 数据中是否包含指定的number类型变量
     *
     * @param variable String
     * @return Boolean
     */
    public fun containsNumber(variable: String): Boolean {
        // Checks only the persisted store. A value put only at address "0", common data and the
        // address environments are not counted, so a name that getNumber finds can still give
        // false here.
        val number = themeStore.getDouble(variable)
        return null != number
    }

    /**
     * 判断 Widget 数据中是否包含指定string类型的变量
     *
     * @param variable String
     * @return Boolean
     */
    public fun containsString(variable: String): Boolean {
        // Checks only the persisted store, with the same limits as containsNumber.
        val string = themeStore.getString(variable)
        return null != string
    }

    /**
     * 移除指定地址的变量环境
     * @param address String
     */
    public fun removeAddress(address: String) {
        // An absent address is a no-op. Otherwise the environment is emptied and then dropped, so
        // later reads no longer search it.
        addressValues[address]?.clearAll()
        addressValues.remove(address)
    }

    public companion object {
        /**
         * Tag for all log lines of this class.
         */
        private const val TAG = "Variables"
    }
}
