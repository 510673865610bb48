/*
 * Receives the broadcast about a widget pin request, completes the pin through EngineCore and
 * reports the outcome as a WidgetActionResult on the default EventBus. onReceive reads the widget
 * id, a unique key and a parcelled WidgetData from the intent on the calling thread, then does the
 * rest in a coroutine on the Default dispatcher. A result code of 0 means success. Other codes
 * come from a missing payload, an exception in onPinSuccess, or a mismatch between the widget ids
 * known to AppWidgetManager and those found in the launcher database. The result event is posted
 * at the end of the coroutine.
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import app.display2.IntentExtraUtil
import app.display2.WidgetUtil
import app.widget2.WidgetActionResult
import com.heytap.widgetengine.EngineCore
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.PhoneProperty
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * AppWidgetPinnedReceiver
 * 接收桌面添加Widget状态信息
 */
open class AppWidgetPinnedReceiver : BroadcastReceiver() {

    /**
     * MainScope serves only as the parent scope; each broadcast's work is launched with
     * Dispatchers.Default, so it runs off the main thread.
     */
    private val scope: CoroutineScope = MainScope()

    companion object

    /**
     * post dispatch事件
     */
    private fun postEvent(event: WidgetActionResult?) {
        // Subscribers receive the event through the default EventBus instance; this receiver does
        // not wait for any reply.
        EventBus.getDefault().post(event)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(
                "AppWidgetPinnedReceiver",
                " call fun onReceive action: [" + intent.action + "], flags: [" + intent.flags + "]"
            )
        }
        // A missing id extra defaults to 0, and that value is still reported in the result.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        val uniqueKey =
            IntentExtraUtil.getStringExtraSafe(intent, "apply_unique_key")
        // Android 13 (TIRAMISU) adds the type-safe getParcelableExtra; older versions cast the
        // untyped result and get null when it is not a WidgetData.
        val widgetData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                "apply_widget_data_key",
                WidgetData::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("apply_widget_data_key") as? WidgetData
        }
        scope.launch(Dispatchers.Default) {

            var resultCode = 0
            if (null == widgetData) {
                WeLog.warn("AppWidgetPinnedReceiver", "onReceive widgetData is null appWidgetId=$appWidgetId")
                // With no payload, onPinSuccess is not called and the later id check is skipped as
                // well.
                resultCode = -10041
            } else {
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(
                        "AppWidgetPinnedReceiver", "onReceive widgetData="
                                + widgetData.summary() + " appWidgetId=" + appWidgetId
                    )
                }

                try {
                    resultCode = EngineCore.onPinSuccess(context, appWidgetId, widgetData)
                } catch (e: Exception) {
                    // Any exception from onPinSuccess becomes -10040 instead of escaping the
                    // coroutine.
                    resultCode = -10040
                }
            }

            // The id check runs only after a successful pin; WidgetUtil chooses the component from
            // the widget's zip entry name.
            if (0 == resultCode && null != widgetData) {
                //检查widgetIds
                val widgetHelper = WidgetUtil
                val componentName = ComponentName(
                    context, widgetHelper.getClassForSizeTag(widgetData.widgetZipEntryName)
                )
                val appWidgetManagerWidgetIds =
                    AppWidgetManager.getInstance(context).getAppWidgetIds(componentName)
                // An empty id list from AppWidgetManager is only logged, and resultCode stays 0.
                if (null == appWidgetManagerWidgetIds || appWidgetManagerWidgetIds.isEmpty()) {
                    WeLog
                        .error(
                            "WidgetDateVM",
                            "requestPinAppWidget invalid, appWidgetManager_widgetCount=0"
                        )
                } else {
                    val componentNameStr = componentName.flattenToString()
                    val launcherDB_widgetIds = widgetHelper.queryWidgetIdsFromLauncher(
                        context,
                        componentNameStr
                    )
                    // Only a launcher database with fewer ids than AppWidgetManager is examined; a
                    // null list, or an equal or larger count, leaves the result unchanged.
                    if (launcherDB_widgetIds != null && launcherDB_widgetIds.size < appWidgetManagerWidgetIds.size) {
                        val containInLauncher =
                            launcherDB_widgetIds.contains(appWidgetId)
                        // Example: AppWidgetManager reports 3 ids, the launcher database has 2
                        // that include this id, and PhoneProperty reports version 30, so only a
                        // warning is logged. The same counts with version 29, or with the id
                        // absent, turn the result into -10021.
                        if (containInLauncher && PhoneProperty.getColorOsVersion() >= 30) {
                            WeLog
                                .warn(
                                    "WidgetDateVM",
                                    ("requestPinAppWidget valid, "
                                            + "containInLauncher true " + componentNameStr
                                            + " launcherDB_widgetCount=" + launcherDB_widgetIds.size
                                            + " appWidgetManager_widgetCount="
                                            + appWidgetManagerWidgetIds.size)
                                )
                        } else {
                            WeLog
                                .error(
                                    "WidgetDateVM",
                                    ("requestPinAppWidget invalid, "
                                            + "containInLauncher " + containInLauncher + " " + componentNameStr
                                            + " launcherDB_widgetCount=" + launcherDB_widgetIds.size
                                            + " appWidgetManager_widgetCount="
                                            + appWidgetManagerWidgetIds.size)
                                )
                            resultCode = -10021
                        }
                    }
                }
            }
            val widgetResult = WidgetActionResult().also {
                it.appWidgetId = appWidgetId
                it.uniqueKey = uniqueKey
                // result is true only for code 0, and failReason is set only on failure, as the
                // code's decimal text such as "-10021".
                it.result = 0 == resultCode
                if (0 != resultCode) {
                    it.failReason = resultCode.toString()
                }
                it.needFinishAllActivity = true
                it.msg = "AppWidgetPinnedReceiver"
                // Widget file details are copied only when a payload arrived, so a -10041 result
                // carries just the id and the key.
                widgetData?.let { data ->
                    it.entryName = data.widgetZipEntryName
                    it.filePath = data.filePath
                    it.dataFilePath = data.dataFilePath
                    it.imgId = data.imgId
                }
            }

            // 发出去结果
            postEvent(widgetResult)
        }
    }
}
