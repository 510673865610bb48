/*
 * Handles widget broadcasts that carry a CommandList under "commands" for one appWidgetId and runs
 * those commands against the widget's ScreenElementRoot. onReceiveImpl first checks that stored
 * data exists for the widget, and if it does not, asks for an update instead. It may show a
 * permission activity instead of running anything. Otherwise it splits the commands: checkbox,
 * provider, variable, full-screen, intent and cancel-delay commands need a root, and every other
 * command runs at once with none. Root commands run on a new thread inside root.updateWidget,
 * using a cached root or a newly loaded one. Any DelayedCommand results are posted to a shared
 * AutoQuitTaskThread. Each path that gets as far as the commands ends with a self-update
 * broadcast: "8" when needRefreshView is set and "7" otherwise.
 */
package com.heytap.widgetengine.service

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcelable
import androidx.core.content.ContextCompat
import com.heytap.widgetengine.EngineCore
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.cmd.BinderCommand
import com.heytap.widgetengine.cmd.CancelDelayCommand
import com.heytap.widgetengine.cmd.CheckBoxResponseCommand
import com.heytap.widgetengine.cmd.CommandList
import com.heytap.widgetengine.cmd.DelayedCommand
import com.heytap.widgetengine.cmd.ForceUpdateCommand
import com.heytap.widgetengine.cmd.FullScreenCommand
import com.heytap.widgetengine.cmd.IntentCommand
import com.heytap.widgetengine.cmd.NamedWidgetCommand
import com.heytap.widgetengine.cmd.PermissionCommand
import com.heytap.widgetengine.cmd.ProviderCommand
import com.heytap.widgetengine.cmd.VariableCommand
import com.heytap.widgetengine.cmd.WidgetCommand
import com.heytap.widgetengine.home.ThemePermissionActivity
import com.heytap.widgetengine.util.AutoQuitTaskThread
import com.heytap.widgetengine.util.WeLog
import app.dataprovider.DataProviderUtils
import app.datastore.RenderContext
import app.datastore.WidgetKeys
import kotlin.jvm.internal.Ref
import statistics.StatisticsUtils
import app.widget4.updateWidget
import app.display2.WidgetUtil.WidgetHelper

class CommandReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WeLog.enableDebugIfDebuggable(context)
        try {
            // A failed statistics init is only logged, so command handling still goes ahead.
            StatisticsUtils.init(context)
        } catch (e: Exception) {
            WeLog.error(TAG, "onReceive static init e=" + e.message)
        }
        try {
            // Any exception from handling is logged and sent as a crash event rather than escaping
            // onReceive.
            onReceiveImpl(RenderContext(context, context), intent)
        } catch (e: Exception) {
            WeLog.error(TAG, "onReceive handle e=" + e.message)
            e.printStackTrace()
            StatisticsUtils.sendCrashEventNoTheme("CommandReceiver onReceive error!", e)
        }
        // Both services are started after every broadcast, even when handling failed or returned
        // early.
        EngineCore.startForegroundService(context, "CommandReceiver onReceive,")
        EngineCore.startBackgroundService(context, "CommandReceiver onReceive,")
    }

    private fun onReceiveImpl(engineContext: RenderContext, intent: Intent) {
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "CommandReceiver extras:" + intent.getExtras())
        }

        val root =
            runCatching {
                val commandList = if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU))
                    intent.getParcelableExtra<CommandList>(
                        "commands",
                        CommandList::class.java
                    ) else intent.getParcelableExtra<Parcelable>("commands") as? CommandList
                commandList?.commands
            }
        if (root.exceptionOrNull() != null) {
            WeLog.error(
                TAG, "commands parcelable exception, appWidgetId = "
                        + intent.getIntExtra("appWidgetId", 0)
            )
        }

        val commands = root.getOrNull()
        // With no readable command list, handling stops here and no update broadcast is sent.
        if ((commands == null)) return
        val checked = intent.getBooleanExtra("android.widget.extra.CHECKED", false)
        // A missing id defaults to 0.
        val appWidgetId = intent.getIntExtra("appWidgetId", 0)
        // Without stored widget data, all commands are dropped and an update "8" is requested. The
        // cell size comes from the intent, else from WidgetHelper, else "w4_h4". For example, no
        // cellSize extra and an empty helper result gives "w4_h4".
        if (!WidgetKeys.hasWidget(engineContext.sdkContext, appWidgetId)) {
            var cellSize = intent.getStringExtra("cellSize")
            WeLog.warn(
                TAG,
                "store file not exist, appWidgetId = " + appWidgetId + ", cellSize = " + cellSize
            )
            if ((cellSize.isNullOrEmpty())) {
                cellSize = WidgetHelper.getWidgetSizeTag(
                    engineContext.sdkContext,
                    appWidgetId
                )
                if ((cellSize.isNullOrEmpty())) cellSize = "w4_h4"
            }
            EngineCore.sendSelfUpdateBroadcast(
                engineContext.sdkContext,
                "8",
                appWidgetId,
                cellSize
            )
            return
        }
        val widgetData = WidgetKeys.getWidget(engineContext.sdkContext, appWidgetId).widgetData
        // Click statistics are reported only when the intent sets this flag.
        if (intent.getBooleanExtra("widgetEngine.isStatistic", false)) {
            StatisticsUtils.reportWidgetBehavior(
                engineContext.sdkContext, widgetData.resId, widgetData.imgId,
                "0", "click"
            )
        }
        // The permission check runs only when there is no cached root or that root reports
        // hasZeroStatusBinder; with any other cached root, permission commands are not checked
        // here.
        if (!commands.isEmpty()) {
            val widgetRoot = ScreenElementRoot.RootRegistry.getRoot(appWidgetId)
            WeLog.info(
                TAG, "onReceiveImpl: root = " + widgetRoot
                        + ", queryProviderFromOneFailed = "
                        + (if (widgetRoot != null) widgetRoot.hasZeroStatusBinder() else null)
            )
            if (widgetRoot == null || widgetRoot.hasZeroStatusBinder()) {
                val permissions =
                    filterPermissions(engineContext.sdkContext, commands)
                // When any requested permission is missing, the permission activity opens, no
                // command runs and no update broadcast is sent.
                if (permissions != null && permissions.isNotEmpty()) {
                    showPermissionActivity(
                        engineContext.sdkContext, permissions, appWidgetId
                    )
                    return
                }
            }
        }
        WeLog.debug(
            TAG, "commands = " + commands + " checked=" + checked
                    + " widgetData = " + widgetData.summary()
        )
        // A Ref.BooleanRef lets the thread lambdas below read the flag set in this loop.
        val needRefreshView = Ref.BooleanRef()
        val rootCommands = ArrayList<WidgetCommand>()
        val delayCommands = ArrayList<DelayedCommand>()
        for (wc in commands) {
            if (wc is CheckBoxResponseCommand) {
                // The checkbox command is rebuilt from its key and the checked flag taken from the
                // intent.
                rootCommands.add(CheckBoxResponseCommand(wc.key, checked))
            } else if (wc is ProviderCommand || wc is VariableCommand
                || wc is FullScreenCommand || wc is IntentCommand || wc is CancelDelayCommand
            ) {
                rootCommands.add(wc)
            } else {
                // All other commands run right away with a null root. A non-null result is a
                // follow-up that is scheduled later.
                val dc = wc.execute2(
                    engineContext, null, appWidgetId
                )
                if (dc != null) {
                    delayCommands.add(dc)
                } else {
                    WeLog.debug(
                        TAG,
                        "onReceiveImpl:  commands.forEach, cmd else : dc is null, " + wc.javaClass.getName()
                    )
                }
                // Only BinderCommand and ForceUpdateCommand request the full "8" update, and only
                // when no root commands are present (see below).
                if (wc is BinderCommand || wc is ForceUpdateCommand) {
                    needRefreshView.element = true
                }
            }
        }
        if (rootCommands.size > 0) {
            // Any root command clears the flag, so this path always ends with "7". For example,
            // [BinderCommand, VariableCommand] sets the flag, then clears it, and sends "7".
            needRefreshView.element = false
            val root = ScreenElementRoot.RootRegistry.getRoot(appWidgetId)
            if (root != null) {
                WeLog.debug(
                    TAG, ("onReceiveImpl: hit cache needExecuteInIO, handleCommandsExecute IO prepare, widgetId="
                            + appWidgetId) + ", commandsSize=" + rootCommands.size + ", delayCommandsSize=" + delayCommands.size
                )
                // With a cached root, the work runs on a new thread and onReceive returns without
                // waiting for it.
                Thread {
                    WeLog.debug(TAG, "onReceiveImpl: hit cache, handleCommandsExecute IO start: widgetId=" + appWidgetId)
                    root.updateWidget({
                        // Delayed results from root commands are appended to the same list that
                        // already holds those from the loop above, so both sets are scheduled
                        // together afterwards.
                        for (wc in rootCommands) {
                            val dc = wc.execute2(
                                engineContext, root, appWidgetId
                            )
                            if (dc != null) {
                                delayCommands.add(dc)
                            }
                        }
                    })

                    if (delayCommands.size > 0) {
                        dealWithDelayCommands(
                            engineContext, appWidgetId, delayCommands
                        )
                    }
                    WeLog.debug(
                        TAG, ("onReceiveImpl: hit cache, handleCommandsExecute IO end: widgetId="
                                + appWidgetId) + ",commandsSize=" + rootCommands.size + ", delayCommandsSize=" + delayCommands.size + ", needRefreshView=" + needRefreshView.element + " sendSelfUpdateBroadcast"
                    )

                    if (needRefreshView.element) EngineCore.sendSelfUpdateBroadcast(
                        engineContext.sdkContext, "8", appWidgetId,
                        widgetData.cellSize
                    ) else EngineCore.sendSelfUpdateBroadcast(
                        engineContext.sdkContext, "7", appWidgetId,
                        widgetData.cellSize
                    )
                }.start()
                return
            }
            WeLog.debug(
                TAG, (("onReceiveImpl: handleCommandsExecute IO prepare, widgetId="
                        + appWidgetId) + ", commandsSize=" + rootCommands.size) + ", delayCommandsSize=" + delayCommands.size
            )
            Thread {
                WeLog.debug(TAG, "onReceiveImpl: handleCommandsExecute IO start: widgetId=" + appWidgetId)
                // With no cached root, the root is loaded or created on the worker thread;
                // loaded.second is the root and loaded.first is only logged when loading fails.
                val loaded =
                    ScreenElementRoot.RootRegistry
                        .getOrCreate(
                            engineContext,
                            widgetData,
                            false,
                            EngineCore.createBinderDataCallback()
                        )
                val root = loaded.second
                if (root != null) {
                    WeLog.debug(
                        TAG,
                        "onReceiveImpl: handleCommandsExecute IO loadElements end: widgetId=" + appWidgetId + " "
                    )
                    root.updateWidget({
                        for (wc in rootCommands) {
                            val dc = wc.execute2(
                                engineContext, root, appWidgetId
                            )
                            if (dc != null) {
                                delayCommands.add(dc)
                            }
                        }
                    })
                    if (delayCommands.size > 0) {
                        dealWithDelayCommands(
                            engineContext, appWidgetId, delayCommands
                        )
                    }
                    WeLog.debug(
                        TAG, (("onReceiveImpl: handleCommandsExecute IO end: widgetId="
                                + appWidgetId) + ", commandsSize=" + rootCommands.size) + ", delayCommandsSize=" + delayCommands.size + ", needRefreshView=" + needRefreshView.element + " sendSelfUpdateBroadcast"
                    )
                } else {
                    WeLog.debug(
                        TAG,
                        "onReceiveImpl: handleCommandsExecute IO end: widgetId=" + appWidgetId
                            + " loadElements fail root.first=" + loaded.first + " root.second=null  needRefreshView=" + needRefreshView.element + " sendSelfUpdateBroadcast"
                    )
                }
                if (needRefreshView.element) EngineCore.sendSelfUpdateBroadcast(
                    engineContext.sdkContext, "8", appWidgetId,
                    widgetData.cellSize
                ) else EngineCore.sendSelfUpdateBroadcast(
                    engineContext.sdkContext, "7", appWidgetId,
                    widgetData.cellSize
                )
            }.start()
            return
        }
        // With no root commands, delayed commands are scheduled from the receiver's own thread and
        // the broadcast follows at once.
        if (delayCommands.size > 0) {
            WeLog.debug(
                TAG, (("onReceiveImpl: handleCommandsExecute main start, dealWithDelayCommands only, widgetId="
                        + appWidgetId) + ", commandsSize=" + rootCommands.size) + ", delayCommandsSize=" + delayCommands.size
            )
            dealWithDelayCommands(engineContext, appWidgetId, delayCommands)
        }
        WeLog.debug(
            TAG, (((("onReceiveImpl: handleCommandsExecute main end, widgetId=" + appWidgetId) + ", commandsSize="
                    + rootCommands.size) + ", delayCommandsSize=" + delayCommands.size) + ", needRefreshView=" + needRefreshView
                .element) + " sendSelfUpdateBroadcast"
        )
        if (needRefreshView.element) EngineCore.sendSelfUpdateBroadcast(
            engineContext.sdkContext, "8", appWidgetId,
            widgetData.cellSize
        ) else EngineCore.sendSelfUpdateBroadcast(
            engineContext.sdkContext, "7", appWidgetId,
            widgetData.cellSize
        )
    }

    /**
     * Gathers the permissions named by every PermissionCommand, skipping null arrays and null
     * entries. A set removes duplicates, and only the ungranted ones are returned. The result is
     * null when there is no PermissionCommand or when every permission is granted. For example,
     * [FINE_LOCATION, CAMERA] plus [FINE_LOCATION] gives {FINE_LOCATION, CAMERA}; if location is
     * granted, the result is [CAMERA]. The order comes from a HashSet and is not fixed.
     */
    private fun filterPermissions(
        context: Context,
        commands: List<WidgetCommand>
    ): Array<String>? {
        val cmds = ArrayList<PermissionCommand>()
        for (cmdObj in commands) {
            if (cmdObj is PermissionCommand) {
                cmds.add(cmdObj)
            }
        }
        if (cmds.isEmpty()) return null
        val permissionArrays = ArrayList<Array<out String?>>()
        for (cmd in cmds) {
            val permissions = cmd.permissions
            if (permissions != null) {
                permissionArrays.add(permissions)
            }
        }
        val allPermissionMap: MutableSet<String> = HashSet() //使用Set过滤掉重复的权限
        for (permissions in permissionArrays) {
            for (p in permissions) {
                if (p != null) {
                    allPermissionMap.add(p)
                }
            }
        }
        val filterPermissions = ArrayList<String>()
        for (permission in allPermissionMap) {
            // only permissions that are not granted yet are requested
            val granted = when (permission) {
                // Location, usage-stats and weather permissions are checked through
                // DataProviderUtils helpers; every other permission goes through
                // checkSelfPermission.
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION ->
                    DataProviderUtils.hasLocationPermission(context)
                Manifest.permission.PACKAGE_USAGE_STATS ->
                    DataProviderUtils.hasUsageStatsPermission(context)
                "com.oplus.dataprovider.permission.WEATHER_SERVICE" ->
                    DataProviderUtils.hasWeatherServicePermission(context)
                else ->
                    ContextCompat.checkSelfPermission(
                        context,
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
            }
            if (!granted) {
                filterPermissions.add(permission)
            }
        }
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(
                TAG,
                "filterPermissionArray: permissions=" + filterPermissions
            )
        }
        val permission =
            if (filterPermissions.isNotEmpty()) filterPermissions.toTypedArray() else null
        return permission
    }

    private fun showPermissionActivity(
        context: Context, permissions: Array<String>,
        appWidgetId: Int
    ) {
        ThemePermissionActivity.start(context, permissions, appWidgetId)
    }

    companion object {
        private const val TAG: String = "CommandReceiver"
        /**
         * A single thread shared by all receiver instances; it is read and replaced only inside
         * the synchronized obtainDelayThread.
         */
        private var delayThread: AutoQuitTaskThread? = null

        @Synchronized
        fun obtainDelayThread(): AutoQuitTaskThread {
            val thread = delayThread
            var needResume = false
            if (thread == null) {
                WeLog.debug(TAG, "getThreadHandler AutoQuitTaskThread null, make new one")
                delayThread = AutoQuitTaskThread("delayCommand")
                needResume = true
            } else {
                if (!thread.isRunning()) {
                    WeLog.debug(
                        TAG,
                        "getThreadHandler AutoQuitTaskThread not isAvailable, make new one"
                    )
                    thread.quitSafely()
                    delayThread = AutoQuitTaskThread("delayCommand")
                    needResume = true
                }
            }
            // Never null here, because both branches either keep a running thread or assign a new
            // one.
            val current = delayThread!!
            if (needResume) current.start()
            return current
        }
    }

    /**
     * Each runnable looks up the root when it runs, not when it is scheduled. If the widget has no
     * root by then, that delayed command is skipped.
     */
    private fun dealWithDelayCommands(
        engineContext: RenderContext, appWidgetId: Int,
        delayCommands: ArrayList<DelayedCommand>
    ) {
        for (dc in delayCommands) {
            val runnable = Runnable {
                val root =
                    ScreenElementRoot.RootRegistry
                        .getRoot(appWidgetId)
                if (root != null) root.updateWidget {
                    dc.command.execute2(engineContext, root, appWidgetId)
                }
            }
            // A positive delay on a NamedWidgetCommand goes through postTask with the widget id
            // and command name; every other delayed command uses plain postDelayed.
            if (dc.delay > 0 && dc.command is NamedWidgetCommand) {
                val commandName = dc.command.getCommandName()
                obtainDelayThread().postTask(appWidgetId, runnable, commandName, dc.delay)
            } else obtainDelayThread().postDelayed(runnable, dc.delay)
        }
    }
}
