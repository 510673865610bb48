package com.heytap.widgetengine.util

import android.content.Context
import com.oplus.app.OplusAppEnterInfo
import com.oplus.app.OplusAppExitInfo
import com.oplus.app.OplusAppSwitchConfig
import com.oplus.app.OplusAppSwitchManager

/**
 * Observers are kept by callback tag. Registering the same tag again replaces and unregisters the previous observer.
 */
class AppTaskStatusManager {
    private val observers: MutableMap<String, OplusAppSwitchManager.OnAppSwitchObserver> =
        HashMap()
    private var appContext: Context? = null

    /**
     * Registers app task status callback
     * @param context The context.
     * @param packageList The list of packages need to register
     * @param appTaskStatusCallback The instance of AppTaskStatusCallback, called back when app task
     * status changes.
     */
    fun registerAppTaskStatus(
        context: Context,
        packageList: List<String>,
        appTaskStatusCallback: Logger2
    ) {
        try {
            val config = OplusAppSwitchConfig()
            // The package list is passed through unchanged.
            config.addAppConfig(
                2,
                packageList
            )
            val observer = AppSwitchObserver(appTaskStatusCallback)
            // The map entry is stored before the manager registration; if registration throws, the
            // entry stays in the map.
            appContext = context.applicationContext ?: context
            observers.put(appTaskStatusCallback.tag, observer)?.let {
                OplusAppSwitchManager.getInstance().unregisterAppSwitchObserver(context, it)
            }
            OplusAppSwitchManager.getInstance().registerAppSwitchObserver(context, observer, config)
        } catch (e: Throwable) {
            WeLog.warn("AppTaskStatusManager", "registerAppTaskStatus , Exception " + e.message)
        }
    }

    /**
     * Unregisters app task status callback
     * @param callback The instance of AppTaskStatusCallback to unregister.
     */
    fun unregisterAppTaskStatus(callback: Logger2) {
        // The map entry is removed and its observer is unregistered from OplusAppSwitchManager.
        try {
            val observer = observers.remove(callback.tag)
            val ctx = appContext
            if (observer != null && ctx != null) {
                OplusAppSwitchManager.getInstance().unregisterAppSwitchObserver(ctx, observer)
            }
        } catch (e: Exception) {
            WeLog.warnWithThrowable(
                "AppTaskStatusManager", "unregister appTaskStatusCallback: " + callback
                        + "; failed.", e
            )
        }
    }

    private class AppSwitchObserver // NOSONAR
    constructor(private val callback: Logger2) : OplusAppSwitchManager.OnAppSwitchObserver {
        override fun onActivityEnter(info: OplusAppEnterInfo?) {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("AppTaskStatusManager", "OnAppSwitchObserver: onActivityEnter, info=$info")
            }
        }

        override fun onActivityExit(info: OplusAppExitInfo?) {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("AppTaskStatusManager", "OnAppSwitchObserver: onActivityExit, info=$info")
            }
        }

        // App enter forwards the target name to logDebug and app exit forwards it to logError.
        // Activity events are only logged, and null info is ignored.
        override fun onAppEnter(info: OplusAppEnterInfo?) {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("AppTaskStatusManager", "OnAppSwitchObserver: onAppEnter, info=$info")
            }
            info?.let {
                callback.logDebug(it.targetName)
            }
        }

        override fun onAppExit(info: OplusAppExitInfo?) {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("AppTaskStatusManager", "OnAppSwitchObserver: onAppExit, info=$info")
            }
            info?.let {
                callback.logError(it.targetName)
            }
        }
    }

    companion object {

        private val instance: AppTaskStatusManager = AppTaskStatusManager()

        /**
         * GetInstance
         *
         * @return AppTaskStatusManager
         */
        fun getInstance(): AppTaskStatusManager {
            return instance
        }
    }
}
