/*
 * Runs one render-design command read from a Bundle and reports the result through a
 * ColorfulResultListener. run hands the bundle to RenderDesignManager, routes app.util2.LogUtils
 * output to the app's LogUtils, and records the caller's package in the "UseRenderDesign"
 * preferences. It then branches on the "command" string. For "set_wallpaper", CwpManager is asked
 * to reload only when the stored resource set changes. The other commands answer with code 0 when
 * CwpManager's resource id is "render_design", and 1003 otherwise.
 */
package com.heytap.colorfulengine.wallpaper

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.ColorfulResultListener

import app.common.AppUtils
import app.common.CwpUtils
import app.common.LogUtils
import app.wallpaper3.RenderDesignManager
import logging.Logger2

class ChangeRenderDesignRunnable(
    private val appContext: Context,
    private val pkg: String,
    private val bundle: Bundle,
    private val listener: ColorfulResultListener
) : Runnable {
    private val manager by lazy { CwpManager.getInstance() }
    /**
     * Created lazily on first use in run; the stored package and resource set persist across runs
     * and are compared on the next call.
     */
    private val preferences by lazy {
        AppUtils.getSharedPreferences(appContext, "UseRenderDesign", Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * Called on every run, so the logger is replaced each time rather than installed once.
         */
        private fun installLogger() {
            app.util2.LogUtils.setLogger(object : Logger2 {
                override fun error(tag: String, msg: String) {
                    LogUtils.error(tag, msg)
                }

                override fun debug(tag: String, msg: String) {
                    LogUtils.debug(tag, msg)
                }

                override fun info(tag: String, msg: String) {
                    LogUtils.info(tag, msg)
                }

            })
        }
    }

    override fun run() {
        val instance = RenderDesignManager
        instance.cachedBundle = bundle
        installLogger()
        val startTime = SystemClock.elapsedRealtime()
        // A missing command throws before anything is written to preferences, and the listener
        // gets no callback.
        val command: String = bundle.getString("command")
            ?: throw ColorfulException("ChangeRenderDesignRunnable command is null")
        preferences.edit().putString("render_design_pkg", pkg).apply()
        if (command == "set_wallpaper") {
            instance.handleCommand(command, appContext)
            // Bundle.getInt gives 0 for absent keys; role_id 3, res1 10, res2 20 yields "3_10_20",
            // while missing keys yield "0_0_0".
            val currentSet = "${bundle.getInt("role_id")}_" +
                    "${bundle.getInt("res1")}_${bundle.getInt("res2")}"
            val lastSet = preferences.getString("render_design_res", "")
            // First run: nothing is stored yet (the default is empty), so the set is saved and
            // reported without a reload.
            if (TextUtils.isEmpty(lastSet)) {
                preferences.edit().putString("render_design_res", currentSet).apply()
                notifyRenderDesignApplied()
            } else if (lastSet == currentSet) {
                notifyRenderDesignApplied()
            } else {
                // resource set changed: store it and reload the render design engine
                preferences.edit().putString("render_design_res", currentSet).apply()
                // Only this branch asks for a reload, and only when the new set differs from the
                // stored one.
                manager.notifyResourceChanged(pkg, "render_design", false, 0)
                notifyRenderDesignApplied()
            }
        } else if (command == "query_render_design_status") {
            if (TextUtils.equals("render_design", manager.resourceId)) {
                listener.onResultCallback(0, "current engine is renderDesign")
            } else {
                listener.onResultCallback(1003, "current engine is not renderDesign")
            }
        } else {
            // The manager's response goes into "command;response;true" or "...;false", with the
            // flag matching the result code.
            val response = instance.handleCommand(command, appContext)
            if (TextUtils.equals("render_design", manager.resourceId)) {
                listener.onResultCallback(0, "$command;$response;true")
            } else {
                listener.onResultCallback(1003, "$command;$response;false")
            }
        }
        LogUtils.debug(
            "ChangeRenderDesignRunnable",
            "render design time is = ${SystemClock.elapsedRealtime() - startTime}"
        )
    }

    /**
     * Every set_wallpaper path ends here: it reports the component name with code 0, then enables
     * the manager.
     */
    private fun notifyRenderDesignApplied() {
        val componentName =
            CwpUtils.getComponentName("render_design", false, 0)
        listener.onResultCallback(0, componentName)
        manager.setEnabled(true)
    }
}
