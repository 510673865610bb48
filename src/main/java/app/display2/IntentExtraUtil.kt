package app.display2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.home.AppWidgetPinnedReceiver
import com.heytap.widgetengine.util.WeLog

/**
 * 与 intent 额外数据（extra）相关的工具方法集合
 *
 * **用途**：统一获取 Intent 中各类类型的额外数据，并创建跳转主题商店、小组件更新等 Intent / PendingIntent。
 *
 * **设计约束**：
 * - 无状态工具类，全方法为 object 成员；
 * - 获取额外数据抛出异常时记录错误日志；字符串返回调用者传入的默认值，其他类型返回 0 / false。
 *
 * @see Intent
 */
internal object IntentExtraUtil {

    /**
     * 创建跳转到主题商店的 Intent。
     *
     * Android 12 (S) 及以上使用 oaps://theme/ scheme；否则使用显式 ComponentName。
     *
     * @param context 上下文
     * @param widgetId 关联的小部件 ID；0 表示不传递
     * @param detailCardId 需要跳转到指定卡片详情时传入；为空则进入下载记录
     * @param enterId 入口统计 id，与 [detailCardId] 一起传入详情跳转链接
     * @param shouldGoHome 为 true 时跳转主题商店首页（仅 Android 12 及以上生效）
     * @return 配置好的 Intent
     */
    fun createThemeIntent(context: Context, widgetId: Int, detailCardId: String? = null, enterId: String? = null, shouldGoHome: Boolean = false): Intent {
        val applyIntent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyIntent.action = Intent.ACTION_VIEW
            applyIntent.addCategory(Intent.CATEGORY_DEFAULT)
            applyIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            val hasDetailId = !detailCardId.isNullOrBlank()
            val oapsLink = when {
                // 仅当传入 detailCardId 时才需要用到 enterId；没有 id 的话就直接走“下载记录”即可
                shouldGoHome -> "oaps://theme/home?m=70&key=12728"
                hasDetailId -> "oaps://theme/detail?rtp=widget&id=$detailCardId&enterId=$enterId"
                else -> "oaps://theme/download/history?rtp=widget&tab=2&showSnackBar=1"
            }
            applyIntent.data = Uri.parse(oapsLink)
        } else {
            applyIntent.action = Intent.ACTION_MAIN
            // Before Android 12 the activity class name is fixed and only the package changes, as
            // chosen by PkgUtil.getThemeStorePackage.
            applyIntent.component = ComponentName(PkgUtil.getThemeStorePackage(context), "com.nearme.themespace.activities.ThemeActivity")
        }

        // A widgetId of 0 means no widget, so the extra is left out and the receiving activity
        // finds no widget id.
        if (widgetId != 0) {
            applyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        }

        // Assigning replaces all earlier flags, so CLEAR_TOP is the only flag the returned Intent
        // carries.
        applyIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        return applyIntent
    }

    fun getApplyKey(intent: Intent): String {
        var key = getStringExtraSafe(intent, "apply_unique_key")
        // If apply_unique_key is missing or empty, res_packagename is used instead. If both are
        // absent the result is an empty string, never null.
        if (key.isEmpty()) {
            WeLog.warn("IntentExtraUtil", "apply unique key is empty !")
            key = getStringExtraSafe(intent, "res_packagename")
        }
        WeLog.debug("IntentExtraUtil", "getApplyKey key = $key")
        return key
    }

    fun getStringExtraSafe(intent: Intent, key: String, defaultValue: String = ""): String =
        try {
            intent.getStringExtra(key) ?: defaultValue
        } catch (e: Exception) {
            WeLog.error("IntentExtraUtil", "getStringExtra catch e = ${e.message}")
            defaultValue
        }

    /**
     * If reading the extra throws, this returns 0, not [default]. The Boolean and Long versions
     * below also return false / 0L instead of their default.
     */
    fun getIntExtraSafe(intent: Intent, key: String, default: Int): Int =
        try {
            intent.getIntExtra(key, default)
        } catch (e: Exception) {
            WeLog.error("IntentExtraUtil", "getIntExtra catch e = ${e.message}")
            0
        }

    fun getBooleanExtraSafe(intent: Intent, key: String, default: Boolean): Boolean =
        try {
            intent.getBooleanExtra(key, default)
        } catch (e: Exception) {
            WeLog.error("IntentExtraUtil", "getBooleanExtra catch e = ${e.message}")
            false
        }

    fun getLongExtraSafe(intent: Intent, key: String, default: Long): Long =
        try {
            intent.getLongExtra(key, default)
        } catch (e: Exception) {
            WeLog.error("IntentExtraUtil", "getLongExtra catch e = ${e.message}")
            0L
        }

    /**
     * 为 Widget Unique Key 创建 Pinned 广播 PendingIntent
     *
     * 用于处理小部件固定成功后的回调事件。
     *
     * @param context 应用上下文
     * @param widgetKey Widget 唯一标识
     * @param widgetData Widget 数据
     * @return 配置好的广播 PendingIntent
     */
    fun createPinnedBroadcast(
        context: Context,
        widgetKey: String,
        widgetData: WidgetData,
    ): PendingIntent {
        val intent =
            Intent(context, AppWidgetPinnedReceiver::class.java).apply {
                putExtra("apply_unique_key", widgetKey)
                putExtra("apply_widget_data_key", widgetData)
            }
        // The request code is fixed, so every call refers to the same PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the latest widgetKey and widgetData, and an earlier pin
        // callback then delivers the newest extras.
        return PendingIntent
            .getBroadcast(
                context,
                214748364,
                intent,
                // Android 12+ 需要显式指定 MUTABLE 标志
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                },
            )
    }

    /**
     * 创建跳转到主题商店下载记录的 PendingIntent，不关联任何 Widget，使用固定的 requestCode。
     *
     * @param context 上下文
     * @return 配置好的 PendingIntent
     */
    fun createDefaultThemePendingIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            21474836,
            createThemeIntent(context, 0),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * 为指定 WidgetId 创建跳转到主题商店的 PendingIntent，requestCode 即 [widgetId]。
     *
     * @param context 上下文
     * @param widgetId Widget ID
     * @return 配置好的 PendingIntent
     */
    fun createThemePendingIntent(
        context: Context,
        widgetId: Int,
    ): PendingIntent =
        PendingIntent.getActivity(
            context,
            widgetId,
            createThemeIntent(context, widgetId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * 为指定 WidgetId 创建更新广播的 PendingIntent。
     *
     * 广播包含 appWidgetIds、cellSizes、可选 statisticSceneFrom / imgIds、
     * 是否跳转主题商店 jumpToThemeStoreApp 及相关 extra。
     *
     * @param context 上下文
     * @param widgetId Widget ID
     * @param jumpToThemeStoreApp 是否跳转主题商店；为 true 时额外放入 themeStoreRegain、enterIds、masterIds
     * @param cellSize 格子大小
     * @param overwriteThemeStoreToComponent 放入 themeStoreRegain extra
     * @param detailCardId 非空白时放入 masterIds
     * @param enterId 放入 enterIds
     * @param localThemeResUid 非空时放入 imgIds
     * @param statisticSceneFrom 非空时放入 statisticSceneFrom
     * @param isCalCard 放入 isCalCard extra
     * @return 配置好的 PendingIntent
     */
    fun createWidgetUpdateBroadcast(
        context: Context,
        widgetId: Int,
        jumpToThemeStoreApp: Boolean,
        cellSize: String,
        overwriteThemeStoreToComponent: Boolean,
        detailCardId: String?,
        enterId: String?,
        localThemeResUid: String?,
        statisticSceneFrom: String?,
        isCalCard: Boolean,
    ): PendingIntent {
        // The scaling leaves a gap so the jump and no-jump intents of one widget get different
        // request codes and do not overwrite each other under FLAG_UPDATE_CURRENT. For example,
        // widgetId 5 gives 5000 without the jump and 5001 with it, while widgetId 6 starts at
        // 6000.
        val pendingIntentId = generatePendingIntentId(widgetId) + if (jumpToThemeStoreApp) 1 else 0
        val intent =
            Intent("widgetengine.action.APPWIDGET_UPDATE").apply {
                // Setting the package limits this implicit broadcast to receivers in this app.
                setPackage(context.packageName)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                // The arrays have one entry each, placed at the same index as the single widget id
                // in appWidgetIds.
                putExtra("cellSizes", arrayOf(cellSize))
                if (jumpToThemeStoreApp) {
                    putExtra("jumpToThemeStoreApp", true)
                    putExtra("themeStoreRegain", overwriteThemeStoreToComponent)
                    // This is always a one-element array, even when enterId is null.
                    putExtra("enterIds", arrayOf(enterId))
                    if (!detailCardId.isNullOrBlank()) {
                        putExtra("masterIds", arrayOf(detailCardId))
                    }
                }
                if (!statisticSceneFrom.isNullOrEmpty()) {
                    putExtra("statisticSceneFrom", statisticSceneFrom)
                }
                if (!localThemeResUid.isNullOrEmpty()) {
                    putExtra("imgIds", arrayOf(localThemeResUid))
                }
                putExtra("isCalCard", isCalCard)
            }

        return PendingIntent.getBroadcast(
            context,
            pendingIntentId,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            },
        )
    }

    /**
     * 生成 PendingIntent 的唯一ID
     *
     * 按 widgetId 所在区间放大，乘积不会超出 Int 范围；负数按 0 处理。
     *
     * @param widgetId Widget ID
     * @return PendingIntent ID
     */
    private fun generatePendingIntentId(widgetId: Int): Int =
        when {
            // Each range is picked so the product stays within Int. For example, 2147482 * 1000 =
            // 2147482000 and 21474835 * 100 = 2147483500, both below 2147483647. Negative ids all
            // map to 0.
            widgetId < 0 -> 0
            widgetId < 2147483 -> widgetId * 1000
            widgetId < 21474836 -> widgetId * 100
            else -> widgetId
        }

    /**
     * 创建小部件卡片切换 Intent
     *
     * 主题商店能处理卡片切换 action 时返回该 Intent，否则回退到 [createThemeIntent]。
     *
     * @param context 应用上下文
     * @param widgetId 小部件 ID
     * @param masterId 主卡片ID，可空
     * @param enterId 入口ID
     * @param shouldGoHome 回退到 [createThemeIntent] 时是否跳转主题商店首页
     * @return 配置好的 Intent
     */
    fun createWidgetCardSwitchIntent(
        context: Context,
        widgetId: Int,
        masterId: String?,
        enterId: String?,
        shouldGoHome: Boolean,
    ): Intent {
        val componentIntent =
            Intent("com.oplus.themestore.action.widgetcard_switch").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                setPackage(PkgUtil.getThemeStorePackage(context))
            }
        // The card-switch extras are only added when the theme store resolves this action.
        // Otherwise the fallback Intent does not carry from or card_id.
        return if (componentIntent.resolveActivity(context.packageManager) != null) {
            componentIntent.apply {
                putExtra("from", 2)
                // The widget id is sent as a string here, while createThemeIntent puts it in as an
                // Int.
                putExtra("card_id", widgetId.toString())
                putExtra("master_id", masterId)
                putExtra("enter_id", enterId)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        } else {
            createThemeIntent(context, widgetId, detailCardId = masterId, enterId = enterId, shouldGoHome = shouldGoHome)
        }
    }

    fun Bundle.toExtrasMap(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (key in keySet()) {
            // Bundle.getString with a default returns "" for null values and for values that are
            // not Strings, so every key stays in the map. The LinkedHashMap keeps the keys in
            // bundle iteration order, and toMap returns a copy.
            map[key] = getString(key, "")
        }
        return map.toMap()
    }

    /**
     * This returns a new map, replacing any existing img_id; the receiver map is not changed.
     */
    fun Map<String, String>.withImgId(imgId: String): Map<String, String> =
        toMutableMap().apply { put("img_id", imgId) }

    fun Map<String, String>.withExtras(vararg keyValues: Pair<String, String>): Map<String, String> {
        // With no pairs the same instance is returned, not a copy. Otherwise later pairs overwrite
        // earlier pairs and existing keys.
        if (keyValues.isEmpty()) return this
        val map = toMutableMap()
        for (pair in keyValues) {
            map[pair.first] = pair.second
        }
        return map
    }
}
