/*
 * When the system binds the service, onCreate registers the lifecycle owners of the saved template
 * types and starts the engine; onDestroy tears them down only while the manager is enabled. Each
 * ColorfulEngine works out a flag and registers it with WallpaperTypeRegistry and
 * WallpaperTrigger. It then sends its surface, visibility and flag changes as messages through
 * route to the MessageBus handlers for that message class. Wallpaper colors are computed off the
 * main thread from the texture path stored for the engine's flag, and the system reads them back
 * through onComputeColors.
 */
package com.heytap.colorfulengine.wallpaper.service

import android.app.WallpaperColors
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.bus.MessageBus
import app.bus.MessageHandler
import app.common.LogUtils
import app.common.ScreenUtil
import app.wallpaper.CalibrationUtils
import app.wallpaper.ComputeColorsUtils
import app.wallpaper.WallpaperTypeRegistry
import app.wallpaper.message.SurfaceEventMessage
import app.wallpaper.message.WallpaperEventMessage
import app.wallpaper.message.WallpaperVisibleMessage
import app.wallpaper2.SurfaceCacheManager
import app.wallpaper2.WallpaperComputeColors
import app.wallpaper2.WallpaperTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lifecycle2.ColorfulLifecycleManager

/**
 * Hosts the multi-type wallpapers (clock_frame, wallpaper_video, wallpaper_photo_graffiti...).
 * The owners of the types saved by the last apply are registered again when the system binds
 * this service, and each engine routes its surface, visibility and flags to them by flag.
 */
class ColorfulWallpaperService : WallpaperService() {

    override fun onCreate() {
        super.onCreate()
        val lifecycleManager = ColorfulLifecycleManager
        lifecycleManager.refreshWallpaperFlags()
        val types = lifecycleManager.loadTemplateTypes()
        LogUtils.debug(TAG, "onCreate types:$types flags:${lifecycleManager.wallpaperFlags}")
        types.forEach {
            // Skipping owners that are already registered keeps a second onCreate from
            // registering, initialising and entering the same owner twice; those three calls are
            // kept in that order.
            if (!lifecycleManager.isOwnerRegistered(it)) {
                lifecycleManager.registerLifecycleOwner(it)
                lifecycleManager.initOwner(it, application)
                lifecycleManager.enterLifecycle(it)
            }
        }
        lifecycleManager.startEngine(application.applicationContext)
        // onDestroy reads this switch to decide whether to exit the lifecycles and destroy the
        // engine.
        lifecycleManager.setEnabled(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.debug(TAG, "onDestroy lifecycleExit, shouldDestroy:${ColorfulLifecycleManager.isEnabled()}")
        if (ColorfulLifecycleManager.isEnabled()) {
            ColorfulLifecycleManager.exitAllLifecycles()
            ColorfulLifecycleManager.destroyEngine(application.applicationContext)
        }
        // This runs even when the manager is disabled.
        WallpaperComputeColors.clearComputeColorsTexture()
    }

    override fun onCreateEngine(): Engine = ColorfulEngine()

    inner class ColorfulEngine : Engine(), WallpaperComputeColors.ComputeColorsListener {
        private var wallpaperColors: WallpaperColors? = null
        private var colorsJob: Job? = null
        // The key under which this engine is registered; it stays -1 until onCreate. Because it is
        // kept rather than read from flags again, onDestroy and onWallpaperFlagsChanged remove the
        // key that was actually added.
        private var cachedFlags = -1
        // 0 until the first onVisibilityChanged, then 1 for good.
        private var visibilityState = 0
        // A single instance, filled in again and routed on each surface and flag change.
        internal val eventMessage = WallpaperEventMessage()

        /**
         * The system flag (1 home, 2 lock, 3 both) mapped onto the flags of the last apply:
         * 17-19 or 33-35 when that apply named fold or large-screen variants.
         */
        val flags: Int
            get() {
                val applied = ColorfulLifecycleManager.wallpaperFlags
                // A flag above 3 in the last apply, such as 17, means that apply named screen
                // variants; when every applied flag is 1..3, the system flag goes to calibrateFlag
                // unchanged.
                val isLocal = applied.any { it > 3 }
                val flag = if (isLocal) {
                    CalibrationUtils.resolveFlag(wallpaperFlags, ScreenUtil.isFoldableLargeScreen(this@ColorfulWallpaperService))
                } else {
                    wallpaperFlags
                }
                return CalibrationUtils.calibrateFlag(flag, isLocal, applied)
            }

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            cachedFlags = flags
            eventMessage.flag = cachedFlags
            eventMessage.visible = isVisible
            eventMessage.currentScene = WallpaperTypeRegistry.currentType()
            WallpaperTypeRegistry.addType(cachedFlags)
            // With no stored texture the path is empty, which clears any colors.
            loadWallpaperColors(WallpaperComputeColors.getComputeColorsTexture(cachedFlags) ?: "")
            WallpaperComputeColors.addOnComputeColorsChangeListener(this)
            WallpaperTrigger.registerWallpaperTrigger(cachedFlags, ServiceFinishCallback())
            LogUtils.debug(TAG, "onCreate flags:$cachedFlags")
        }

        override fun onDestroy() {
            super.onDestroy()
            LogUtils.debug(TAG, "onDestroy engine flags:$cachedFlags")
            WallpaperComputeColors.removeOnComputeColorsChangeListener(this)
            // The trigger flag is set to false before the trigger is unregistered.
            WallpaperTrigger.putBooleanFlag(cachedFlags, false)
            WallpaperTrigger.unregisterWallpaperTrigger(cachedFlags)
            WallpaperTypeRegistry.removeType(cachedFlags)
            // Cancelling here stops a pending computation from notifying after destruction.
            colorsJob?.cancel()
            colorsJob = null
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // The first call after creation only records the state, as in BaseWallpaperService.
            if (visibilityState >= 1) {
                // eventMessage.flag equals cachedFlags, because onCreate and
                // onWallpaperFlagsChanged set both together.
                WallpaperTrigger.putBooleanFlag(eventMessage.flag, visible)
                route(WallpaperVisibleMessage(eventMessage.flag, visible), WallpaperVisibleMessage::class.java) {
                    ServiceVisibilityMessageDispatch(it)
                }
            }
            visibilityState = 1
            LogUtils.debug(TAG, "onVisibilityChanged [visible:$visible, flag:${eventMessage.flag}]")
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            eventMessage.surfaceHolder = holder
            eventMessage.width = width
            eventMessage.height = height
            eventMessage.visible = isVisible
            eventMessage.currentScene = WallpaperTypeRegistry.currentType()
            LogUtils.debug(TAG, "onSurfaceChanged width: $width, height: $height, flags:${eventMessage.flag}")
            // The engine's own surface is routed first, then any cached surfaces whose flag
            // matches.
            route(eventMessage, WallpaperEventMessage::class.java) { ServiceSurfaceMessageDispatch(it) }
            // Surfaces handed in through addSurface before this engine existed reach the renders
            // now.
            SurfaceCacheManager.getAllSurfaceCache().values.filter { it.flag == eventMessage.flag }.forEach { cached ->
                route(cached, SurfaceEventMessage::class.java) { ServiceMessageDispatch(it) }
            }
        }

        override fun onWallpaperFlagsChanged(which: Int) {
            super.onWallpaperFlagsChanged(which)
            // The old key must be removed before cachedFlags is overwritten, or it would stay in
            // the registry and trigger.
            WallpaperTrigger.unregisterWallpaperTrigger(cachedFlags)
            WallpaperTypeRegistry.removeType(cachedFlags)
            cachedFlags = flags
            WallpaperTypeRegistry.addType(cachedFlags)
            WallpaperTrigger.registerWallpaperTrigger(cachedFlags, ServiceFinishCallback())
            eventMessage.flag = cachedFlags
            // Taken from the engine, because the message may not yet hold a holder if
            // onSurfaceChanged has not run.
            eventMessage.surfaceHolder = surfaceHolder
            eventMessage.visible = isVisible
            loadWallpaperColors(WallpaperComputeColors.getComputeColorsTexture(cachedFlags) ?: "")
            LogUtils.debug(TAG, "onWallpaperFlagsChanged engine flags:$cachedFlags")
            route(eventMessage, WallpaperEventMessage::class.java) { ServiceFlagsMessageDispatch(it) }
        }

        // This stays null before the first computation finishes and after an empty path.
        override fun onComputeColors(): WallpaperColors? = wallpaperColors

        override fun onComputeColorsTextureChanged(flags: Int, path: String) {
            // Every engine listens for every flag, so each one keeps only changes to its own flag.
            if (flags == eventMessage.flag) {
                loadWallpaperColors(path)
            }
        }

        private fun loadWallpaperColors(path: String) {
            // Cancelling the previous job keeps an older path's result from landing after this
            // one.
            colorsJob?.cancel()
            colorsJob = null
            if (path.isEmpty()) {
                LogUtils.warn(TAG, "wallpaperComputeColors imagePath is empty, flags:${eventMessage.flag}")
                // The system is notified only when colors were set before, so repeated empty paths
                // stay silent.
                if (wallpaperColors != null) {
                    wallpaperColors = null
                    notifyColorsChanged()
                }
                return
            }
            // The job is not tied to the engine's lifetime; only colorsJob.cancel stops it.
            colorsJob = CoroutineScope(Dispatchers.Default).launch {
                val computedColors = ComputeColorsUtils.computeWallpaperColors(path)
                // The computation does not suspend, so a cancelled job only skips the result.
                if (isActive) {
                    wallpaperColors = computedColors
                    notifyColorsChanged()
                }
            }
        }
    }

    companion object {
        private const val TAG = "ColorfulWallpaperService"

        /**
         * Handlers run on the main thread; from other threads the dispatch is posted there.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T : Any> route(message: T, type: Class<T>, dispatch: (Any) -> Runnable) {
            LogUtils.debug("MessageRouter", "route [sender: $TAG, message: $message]")
            // On the main thread, handlers run at once, in turn, under the lock on the handler
            // map. Iterating over a copy of the list means a handler can register or unregister
            // during dispatch without breaking the loop; if the class has no handlers, nothing
            // runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                synchronized(MessageBus.handlers) {
                    MessageBus.handlers[type]?.toList()?.forEach { (it as MessageHandler<T>).handle(message) }
                }
            } else {
                // From other threads, the same message object is wrapped in the type's dispatch
                // Runnable and posted to the main handler.
                MessageBus.mainHandler.post(dispatch(message))
            }
        }
    }
}
