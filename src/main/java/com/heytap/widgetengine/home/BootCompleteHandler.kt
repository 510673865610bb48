/*
 * Caches the ids and cell sizes of widgets that failed to be added before the user first unlocks
 * the device. On the first USER_PRESENT after registration, it sends those entries to this app in
 * one broadcast and then empties the cache. bootState moves from DEFAULT to REG on registration,
 * to READY when sending starts, and to COMPLETE after clearing. Once the state passes REG, add and
 * remove calls do nothing.
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.heytap.widgetengine.util.WeLog

class BootCompleteHandler {
    companion object {
        private const val TAG = "BootCompleteHandler"

        private const val STATE_DEFAULT = 0
        private const val STATE_BOOT_REG = 1
        private const val STATE_BOOT_READY = 2
        private const val STATE_BOOT_COMPLETE = 3

        private var bootState = STATE_DEFAULT
        private val failedWidgets = HashMap<Int, String>()

        /**
         * 窗口添加缓存
         */
        fun addFailedWidgetId(id: Int, cellSize: String) {
            // This unlocked check is a fast path; the same check is repeated under the lock so
            // that nothing is added once broadcastWidgetUpdate has set READY.
            if (bootState > STATE_BOOT_REG) return
            synchronized(failedWidgets) {
                if (bootState <= STATE_BOOT_REG) {
                    WeLog.debug(TAG, "addFailedWidgetId $id")
                    // A repeated id overwrites its earlier cell size.
                    failedWidgets[id] = cellSize
                }
            }
        }

        /**
         * 窗口移除缓存
         */
        fun removeFailedWidgetId(id: Int) {
            if (bootState > STATE_BOOT_REG) return
            synchronized(failedWidgets) {
                if (bootState <= STATE_BOOT_REG) {
                    failedWidgets.remove(id)?.let {
                        WeLog.debug(TAG, "removeFailedWidgetId $id")
                    }
                }
            }
        }

        private fun broadcastWidgetUpdate(context: Context) {
            synchronized(failedWidgets) {
                // READY is set under the same lock that add and remove use, so the map cannot
                // change while it is read below without the lock.
                bootState = STATE_BOOT_READY
            }
            if (failedWidgets.isNotEmpty()) {
                WeLog.debug(TAG, "actionBootComplete, send self APPWIDGET_UPDATE broadcast $failedWidgets")

                val intent = Intent("widgetengine.action.APPWIDGET_UPDATE")
                // Restricts delivery to this app's own package.
                intent.setPackage(context.packageName)
                // A single snapshot keeps both arrays in the same order, so index i in each
                // describes one widget: {5:"2x2", 9:"4x2"} gives ids [5,9] and cellSizes
                // ["2x2","4x2"].
                val list = failedWidgets.toList()
                val array = list.map { it.first }.toIntArray()
                val cellSizes = list.map { it.second }.toTypedArray()
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, array)
                intent.putExtra("cellSizes", cellSizes)
                context.sendBroadcast(intent)
            } else {
                WeLog.debug(TAG, "actionBootComplete, no widgets need to Update")
            }
            synchronized(failedWidgets) {
                // With the state at COMPLETE, later calls to add, remove and register all return
                // early.
                failedWidgets.clear()//防止多次通知
                bootState = STATE_BOOT_COMPLETE
            }
        }

        /**
         * 注册 USER_PRESENT 广播接收器
         * 收到广播后立即注销，防止多次接收
         */
        fun registerBootCompleteReceiver(context: Context) {
            // Only the first call registers; the state is set to REG before the try, so a failed
            // registration is not retried.
            if (bootState > STATE_DEFAULT) return
            bootState = STATE_BOOT_REG
            try {
                val applicationContext = context.applicationContext
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        WeLog.debug(TAG, "onReceive:${intent.action}")
                        if (Intent.ACTION_USER_PRESENT == intent.action) {
                            broadcastWidgetUpdate(context)
                            try {
                                // The receiver unregisters through the application context that
                                // registered it, so it handles at most one USER_PRESENT.
                                applicationContext.unregisterReceiver(this)
                            } catch (e:Exception) {
                                WeLog.error(TAG, "unregisterReceiver e=${e.message}")
                            }
                        }
                    }
                }
                WeLog.debug(TAG, "registerReceiver ACTION_USER_PRESENT")
                val intentFilter = IntentFilter()
                intentFilter.addAction(Intent.ACTION_USER_PRESENT)
                applicationContext.registerReceiver(receiver, intentFilter)
            } catch (e:Exception) {
                WeLog.error(TAG, "registerBootCompleteReceiver e=${e.message}")
            }
        }
    }
}
