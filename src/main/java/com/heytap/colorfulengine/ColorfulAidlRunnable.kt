/*
 * Runs one wallpaper-apply request on a worker thread and reports a result code and message
 * through ColorfulResultListener. run picks a multi-type path when type is "colorful_engine" and a
 * single-type path otherwise, after telling ColorfulLifecycleManager which mutex mode to release.
 * The multi-type path parses a JSON wallpaperInfo payload with Gson, groups entries by
 * templateType and exits owners of types no longer requested. It then registers and enters new
 * owners, or restores and resumes existing ones. Both paths then restart the engine, notify
 * WallpaperTrigger and send the callback; any exception reports 401, exits all lifecycles and is
 * rethrown as ColorfulException.
 */
package com.heytap.colorfulengine

import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Process
import androidx.lifecycle.Lifecycle
import app.bundle.BundleInfo
import app.common.LogUtils
import app.common.UIFirstUtil
import app.wallpaper2.WallpaperTrigger
import com.google.gson.Gson
import com.heytap.colorfulengine.lifecycle.model.ColorfulEngineInfo
import com.heytap.colorfulengine.lifecycle.model.WallpaperInfo
import lifecycle2.ColorfulLifecycleManager

class ColorfulAidlRunnable(
    private val application: Application,
    private val pkg: String,
    private val zipFileUri: Uri,
    private val listener: ColorfulResultListener,
    private val bundle: Bundle,
    private val callingUid: Int,
    private val type: String
) : Runnable {
    companion object {
        const val TAG = "ColorfulAidlRunnable"

    }

    /**
     * 线程执行初始化
     */
    override fun run() {
        // Marks the current process and thread with UIFirstUtil before any lifecycle work; the
        // numeric state is passed through unchanged.
        UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
        val start = System.currentTimeMillis()

        try {
            if (type == "colorful_engine") {
                //多类型生命周期
                ColorfulLifecycleManager.releaseMutexType(true)
                multiTypeHandle(bundle)
            } else {
                //单类型生命周期
                ColorfulLifecycleManager.releaseMutexType(false)
                singleTypeHandle(bundle)
            }
        } catch (e: Exception) {
            LogUtils.errorWithCause(TAG, "run failed: ${e.message}", e)
            listener.onResultCallback(401, "RCODE_UNKNOW_ERROR")
            ColorfulLifecycleManager.exitAllLifecycles()
            throw ColorfulException(e)
        }
        val runTime = System.currentTimeMillis() - start
        LogUtils.debug(TAG, "run end [type:$type, time:$runTime]")
    }

    /**
     * 多类型生命周期处理函数
     */
    private fun multiTypeHandle(bundle: Bundle) {
        // Stays 0 unless the engine reports no wallpaper service name.
        var code = 0
        LogUtils.debug(TAG, "multiTypeHandle")
        // A missing key falls back to the empty default, so a missing key and an empty value both
        // take the 401 early return and no lifecycle is touched.
        val wallpaperInfoData = bundle.getString("wallpaperInfo", "")
        if (wallpaperInfoData.isEmpty()) {
            LogUtils.error(TAG, "wallpaperInfo is empty")
            listener.onResultCallback(401, "wallpaperInfo is empty")
            return
        }

        val gson = Gson()
        val colorfulEngineInfo = gson.fromJson(wallpaperInfoData, ColorfulEngineInfo::class.java)
        val data = HashMap<String, ArrayList<WallpaperInfo>>()
        val flagsArray = arrayListOf<Int>()
        // Example: entries with templateType A, B, A give data {A:[e1,e3], B:[e2]} and flagsArray
        // with all three flags in input order; an entry with a null or empty templateType is
        // skipped and its flag is not recorded.
        for (info in colorfulEngineInfo.wallpaperInfo) {
            val templateType = info.templateType
            if (templateType.isNullOrEmpty()) {
                LogUtils.error(TAG, "templateType is empty")
                continue
            }
            if (data.containsKey(templateType)) {
                data[templateType]?.add(info)
            } else {
                data[templateType] = arrayListOf(info)
            }
            flagsArray.add(info.flag)
        }
        // The order of types follows the HashMap key order, not the order of the input entries.
        val types = data.keys.toList()
        val lifecycleManager = ColorfulLifecycleManager
        lifecycleManager.saveTemplateTypes(types)
        lifecycleManager.saveWallpaperFlags(flagsArray)

        // Owners whose template type is absent from this request are exited before any requested
        // type is registered or restored.
        val list = lifecycleManager.getRuntimeLifecycleOwners().keys.toList()
        list.forEach {
            if (!types.contains(it)) {
                LogUtils.debug(TAG, "unregisterRuntimeLifecycleOwner [type:$it]")
                lifecycleManager.exitLifecycle(it)
            }
        }

        types.forEach {
            if (it.isEmpty()) {
                LogUtils.error(TAG, "templateType is empty")
                return@forEach
            }
            var infos = data[it]
            if (infos == null) {
                infos = arrayListOf()
            }
            if (!lifecycleManager.isOwnerRegistered(it)) {
                //未创建
                LogUtils.debug(TAG, "registerRuntimeLifecycleOwner [type:$it]")
                lifecycleManager.registerLifecycleOwner(it)
                //初始化生命周期对象
                lifecycleManager.initOwner(it, application)
                //注入获取对应的生命周期 生命周期携带的数据
                lifecycleManager.restoreOwner(application, it, BundleInfo(bundle, infos))
                //切换生命周期到OnCreate 回调onInit
                lifecycleManager.enterLifecycle(it)
            } else {
                //已经存在生命周期
                //更新数据后主动回调 onRestore
                lifecycleManager.restoreOwner(application, it, BundleInfo(bundle, infos))

                //回调onResume
                lifecycleManager.dispatchState(it, Lifecycle.State.STARTED)
                // STARTED is dispatched before RESUMED so an existing owner steps through the
                // states in order after receiving its new data.
                lifecycleManager.dispatchState(it, Lifecycle.State.RESUMED)
            }
        }

        //整体变更后，重启引擎
        ColorfulLifecycleManager.destroyEngine(application.applicationContext)
        // The engine is destroyed and restarted only after every requested owner has been updated.
        ColorfulLifecycleManager.startEngine(application.applicationContext)
        WallpaperTrigger.notifyWallpaperFinish(application)
        var wallpaperServiceName = ColorfulLifecycleManager.getWallpaperServiceName()
        // A null or empty service name is reported as code 401 with a fixed message instead of the
        // name; otherwise the listener gets code 0 and the name.
        if (wallpaperServiceName.isNullOrEmpty()) {
            wallpaperServiceName = "wallpaperServiceName empty"
            code = 401
        }
        listener.onResultCallback(code, wallpaperServiceName)
        LogUtils.debug(
            TAG,
            "setWallpaper [templateType:$types, flagsArray:$flagsArray, code:$code, serviceName:$wallpaperServiceName]"
        )
    }

    /**
     * 单类型生命周期处理函数
     */
    private fun singleTypeHandle(bundle: Bundle) {
        LogUtils.debug(TAG, "singleTypeHandle")
        val lifecycleManager = ColorfulLifecycleManager

        // An unconfigured type exits all lifecycles and returns without calling the listener.
        if (!lifecycleManager.isTypeConfigured(type)) {
            LogUtils.debug(TAG, "have not type")
            lifecycleManager.exitAllLifecycles()
            return
        }
        // haveOwner is read before registerLifecycleOwner so the later branches can tell a fresh
        // start from an update; on a fresh start all running lifecycles are exited before this
        // type is registered.
        val haveOwner = lifecycleManager.isOwnerRegistered(type)
        if (!haveOwner) {
            LogUtils.debug(TAG, "lifecycleExit")
            lifecycleManager.exitAllLifecycles()
        }
        lifecycleManager.registerLifecycleOwner(type)
        if (!haveOwner) {
            //注册结束后，初始化生命周期对象
            LogUtils.debug(TAG, "onInit")
            lifecycleManager.initAllOwners(application)
        }
        //注入获取对应的生命周期 生命周期携带的数据，调用对应生命周期的onRestore回调
        lifecycleManager.restoreAllOwners(application, bundle)
        if (!haveOwner) {
            //注入完数据后 正式通知进入生命周期
            LogUtils.debug(TAG, "lifecycleEnter")
            lifecycleManager.enterAllLifecycles()
        } else {
            //生命周期已存在 直接回调Resume生命周期
            LogUtils.debug(TAG, "lifecycleResume")
            lifecycleManager.dispatchStateToAll(Lifecycle.State.STARTED)
            lifecycleManager.dispatchStateToAll(Lifecycle.State.RESUMED)
        }

        //整体变更后，重启引擎
        ColorfulLifecycleManager.destroyEngine(application.applicationContext)
        ColorfulLifecycleManager.startEngine(application.applicationContext)
        WallpaperTrigger.notifyWallpaperFinish(application)
        // This path always reports code 0, with the message taken from getOwnerValue for this
        // type.
        listener.onResultCallback(0, lifecycleManager.getOwnerValue(0, type))
        LogUtils.debug(TAG, "setWallpaper [type:$type haveOwner:$haveOwner]")
    }

}
