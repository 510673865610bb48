/*
 * Decides whether a wallpaper package sent by another process is taken on by the engine, and
 * forwards surface registrations to the message bus. setWallpaper picks a type and toggles
 * ColorfulLifecycleManager. It then clears the trigger, color and surface caches and revokes
 * thumbnail access. Only for accepted types does it post a ColorfulAidlRunnable to the main
 * looper. addSurface2 caches each surface event and delivers it to the SurfaceEventMessage
 * handlers on the main thread, either inline or through DispatchTask.
 */
package com.heytap.colorfulengine

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Surface
import app.bus.MessageBus
import app.bus.MessageHandler
import app.common.LogUtils
import lifecycle2.ColorfulLifecycleManager
import app.wallpaper.message.SurfaceEventMessage
import app.wallpaper.ShareThumbnailUtils
import app.wallpaper2.SurfaceCacheManager
import app.wallpaper2.WallpaperComputeColors
import app.wallpaper2.WallpaperTrigger
import java.util.concurrent.ExecutorService

open class ColorfulAidlService : Service() {
    /**
     * Bound to the main looper, so work posted here runs on the UI thread after the binder call
     * has returned.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    val taskThreadPool: ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor()

    companion object {
        private const val TAG = "ColorfulAidlService"
        private const val KEY_TYPE = "type"
        private const val KEY_WALLPAPERINFO = "wallpaperInfo"
        private const val TYPE_COLORFUL_ENGINE = "colorful_engine"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Returns true only when the engine accepts the request, and only then posts work; the cache
     * resets run on every call. A null extra can never post, since posting also needs a non-null
     * extra.
     */
    fun setWallpaper(
        pkg: String,
        zipFileUri: Uri,
        listener: ColorfulResultListener,
        extra: Bundle?,
    ): Boolean {
        var type: String?
        val isConfigType: Boolean
        if (extra != null && !extra.containsKey(KEY_TYPE) && extra.containsKey(KEY_WALLPAPERINFO)) {
            // extra不含type参数且含WallpaperInfo参数，认定为colorful_engine类型
            ColorfulLifecycleManager.setEnabled(true)
            type = TYPE_COLORFUL_ENGINE
            isConfigType = true
        }else {
            type = extra?.getString(KEY_TYPE, "") ?: ""
            isConfigType = ColorfulLifecycleManager.isTypeConfigured(type)
            // Here the manager is enabled exactly when the type is not configured; in the first
            // branch it is enabled and the type counts as configured.
            ColorfulLifecycleManager.setEnabled(!isConfigType)
        }
        // These shared caches are reset before a new wallpaper is posted, so the runnable does not
        // start from the previous wallpaper's state.
        WallpaperTrigger.clearWallpaperTypeMap()
        WallpaperComputeColors.clearComputeColorsTexture()
        SurfaceCacheManager.clearSurfaceCache()
        val context = this.application
        val isDeleted = ShareThumbnailUtils.revokeThumbnailPermission(context)
        if (isConfigType && extra != null) {
            // Read here on the binder thread, because on the main looper there is no incoming
            // transaction and getCallingUid would give this process's own uid.
            val callingUid = Binder.getCallingUid()
            mainHandler.post(
                ColorfulAidlRunnable(
                    context,
                    pkg,
                    zipFileUri,
                    listener,
                    extra,
                    callingUid,
                    type,
                )
            )
        }
        LogUtils.debug(
            TAG,
            "setWallpaper [type:$type, result:$isConfigType, deleteThumbnail:$isDeleted]"
        )
        return isConfigType
    }

    /**
     * Reports 0 to the listener once caching and dispatch finish, or 401 if any Exception is
     * thrown on the way.
     */
    fun addSurface2(
        flag: Int,
        surfaceName: String,
        surface: Surface?,
        listener: ColorfulResultListener
    ) {
        try {
            LogUtils.debug(
                TAG,
                "addSurface [flag:$flag, surfaceName:$surfaceName, surface:$surface]"
            )
            val msg = SurfaceEventMessage(flag, surfaceName, surface)
            SurfaceCacheManager.addSurfaceCache(msg)
            // Hands the message to the handlers registered for its type, always on the main thread
            val isValidType = SurfaceEventMessage::class.java.isInstance(msg)
            if (!isValidType) {
                LogUtils.warn("MessageRouter", "Invalid message type: ${SurfaceEventMessage::class.java.name}")
            }
            if (isValidType) {
                LogUtils.debug("MessageRouter", "route [sender: $TAG, message: $msg]")
                // On the main thread, handlers run inline under the handlers-map lock, so their
                // exceptions reach the catch below. From a binder thread, delivery is posted as a
                // DispatchTask, and handler failures no longer affect the listener result.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    synchronized(MessageBus.handlers) {
                        val handlerList = MessageBus.handlers[SurfaceEventMessage::class.java]
                        if (handlerList != null) {
                            for (handler in handlerList) {
                                (handler as MessageHandler<SurfaceEventMessage>).handle(msg)
                            }
                        }
                    }
                } else {
                    MessageBus.mainHandler.post(DispatchTask(msg))
                }
            }
            listener.onResultCallback(0, "addSurface successful")
        } catch (e: java.lang.Exception) {
            listener.onResultCallback(401, "addSurface fail")
        }
    }
}
