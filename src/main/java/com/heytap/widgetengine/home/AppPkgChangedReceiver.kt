/*
 * Listens for package install, replace and removal broadcasts, and when one concerns the single
 * package name it checks for, asks PkgUtil to re-check that package's validity. The companion
 * keeps one process-wide receiver. register creates it and registers it against the application
 * context only on Android 12 (S) and later. onReceive hands its work to a main-thread coroutine
 * scope.
 */
package com.heytap.widgetengine.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.display2.PkgUtil
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AppPkgChangedReceiver : BroadcastReceiver() {
    private val coroutineScope by lazy {
        MainScope()
    }

    companion object {
        private var instance: AppPkgChangedReceiver? = null

        fun getInstance(): AppPkgChangedReceiver? {
            return instance
        }

        fun setInstance(instance: AppPkgChangedReceiver?) {
            this.instance = instance
        }

        /**
         * The instance is set before registering, so a second call does nothing; if registration
         * throws, the instance is cleared so a later call can try again.
         */
        fun register(context: Context?) {
            context ?: return
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return
            }
            if (getInstance() == null) {
                setInstance(AppPkgChangedReceiver())
                try {
                    val intentFilter = IntentFilter().apply {
                        addAction(Intent.ACTION_PACKAGE_REPLACED)
                        addAction(Intent.ACTION_PACKAGE_ADDED)
                        addAction(Intent.ACTION_PACKAGE_REMOVED)
                        // The package data scheme is required for these package actions to match
                        // the filter.
                        addDataScheme("package")
                    }
                    context.applicationContext.registerReceiver(
                        getInstance(),
                        intentFilter
                    )
                } catch (e: Exception) {
                    setInstance(null)
                    WeLog.warn("PkgUtil", "registerPkgChangeReceiver catch e = $e")
                }
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        coroutineScope.launch {
            val action = intent?.action ?: ""
            if (Intent.ACTION_PACKAGE_ADDED == action ||
                Intent.ACTION_PACKAGE_REMOVED == action ||
                Intent.ACTION_PACKAGE_REPLACED == action
            ) {
                try {
                    // For package broadcasts the data URI has the form package:<name>, so the
                    // scheme-specific part is the bare package name.
                    val pkgName: String? = intent?.data?.schemeSpecificPart
                    if ("com.heytap.themestore" == pkgName) {
                        PkgUtil.checkThemeStoreIsValidWithPkgChanged(
                            "AppPkgChangedReceiver",
                            context!!
                        )
                    }
                } catch (e: Exception) {
                    WeLog.warn("AppPkgChangedReceiver", "onReceive catch e = $e")
                }
            }
        }
    }
}
