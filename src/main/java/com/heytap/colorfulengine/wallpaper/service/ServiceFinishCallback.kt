/*
 * Lifecycle callback whose onCreate calls ColorfulLifecycleManager.refreshWallpaperFlags and logs
 * the returned flags array; onTerminate does nothing.
 */
package com.heytap.colorfulengine.wallpaper.service

import android.app.Application
import app.common.LogUtils
import app.lifecycle.AppLifecycleCallback
import lifecycle2.ColorfulLifecycleManager

class ServiceFinishCallback : AppLifecycleCallback {
    override fun onCreate(application: Application) {
        LogUtils.debug("ColorfulWallpaperService",
            "service setWallpaperFinish flagsArray:${ColorfulLifecycleManager.refreshWallpaperFlags()}")
    }

    override fun onTerminate(application: Application) {
    }
}
