/*
 * Runs a live wallpaper whose engines keep one shared WallpaperEventMessage up to date and route
 * it to the handlers registered on the message bus. The service's onCreate sets up
 * ColorfulLifecycleManager in full only when its wallpaper type is not yet configured, and
 * onDestroy tears it down only while the manager reports enabled. Each engine publishes its state
 * on surface and flag changes, publishes a WallpaperVisibleMessage on every visibility change
 * after the first, and registers a finish callback with WallpaperTrigger under its current flags.
 * Colors are computed from a texture path off the main thread, then reported through
 * notifyColorsChanged so the system asks onComputeColors for them.
 */
package com.heytap.colorfulengine.wallpaper.service

import android.app.WallpaperColors
import android.os.Looper
import android.os.Process
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.bus.MessageHandler
import app.bus.MessageBus as MessageRouter
import app.common.LogUtils
import app.common.UIFirstUtil
import app.wallpaper.ComputeColorsUtils
import app.wallpaper.message.WallpaperEventMessage
import app.wallpaper.message.WallpaperVisibleMessage
import app.wallpaper.WallpaperTypeRegistry
import app.wallpaper2.WallpaperComputeColors
import app.wallpaper2.WallpaperTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import lifecycle2.ColorfulLifecycleManager

/**
 * Subclasses supply the log tag and the type key; that key decides whether onCreate performs the
 * full lifecycle setup or only registers.
 */
abstract class BaseWallpaperService : WallpaperService() {
    abstract fun logTag(): String
    abstract fun wallpaperType(): String

    override fun onCreate() {
        super.onCreate()
        // The same call is repeated in engine onCreate, onSurfaceChanged and
        // onWallpaperFlagsChanged, each for the thread that runs it.
        UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
        LogUtils.debug(logTag(), "onCreate")
        // Order matters: isTypeConfigured is read before registering, so for a new type any old
        // lifecycles are exited, the owner is registered, then all owners are initialised and
        // entered and the engine is destroyed and started again; a configured type only registers
        // and re-enables.
        ColorfulLifecycleManager.let { lifecycleManager ->
            val isTypeConfigured = lifecycleManager.isTypeConfigured(wallpaperType())
            if (!isTypeConfigured) {
                LogUtils.debug(logTag(), "lifecycle exit")
                lifecycleManager.exitAllLifecycles()
            }
            lifecycleManager.registerLifecycleOwner(wallpaperType())
            if (!isTypeConfigured) {
                LogUtils.debug(logTag(), "lifecycle onInit")
                lifecycleManager.initAllOwners(application)
                lifecycleManager.enterAllLifecycles()
                lifecycleManager.destroyEngine(application.applicationContext)
                lifecycleManager.startEngine(application.applicationContext)
            }
            // Enabled is what onDestroy checks before it exits lifecycles and destroys the engine.
            lifecycleManager.setEnabled(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ColorfulLifecycleManager.let { lifecycleManager ->
            val isEnabled = lifecycleManager.isEnabled()
            LogUtils.debug(logTag(), "onDestroy lifecycleExit, shouldDestroy:${isEnabled}")
            // Teardown runs only while the manager is enabled; the compute-colors texture is
            // cleared in either case.
            if (isEnabled) {
                lifecycleManager.exitAllLifecycles()
                lifecycleManager.destroyEngine(application.applicationContext)
            }
        }
        WallpaperComputeColors.clearComputeColorsTexture()
    }

    /**
     * Mirrors its state into eventMessage for bus handlers and serves colors computed from a
     * texture path; as a compute-colors listener it recomputes when a new texture arrives for its
     * own flags.
     */
    abstract inner class ColorfulEngine : Engine(), WallpaperComputeColors.ComputeColorsListener {
        private var wallpaperColors: WallpaperColors? = null
        /**
         * Stays 0 until the first onVisibilityChanged and is 1 afterwards, so the first call only
         * records state and publishes nothing.
         */
        private var visibilityState = 0

        /**
         * Selects the texture, the trigger's boolean flag and the message flag; it defaults to the
         * engine's current wallpaperFlags, and subclasses may override it.
         */
        open val flags: Int
            get() = wallpaperFlags

        /**
         * One instance is reused for every event this engine sends, so handlers receive the same
         * object each time, with its fields changed in place.
         */
        internal val eventMessage = WallpaperEventMessage()
        /**
         * Latest color computation; each new texture path cancels it and replaces it.
         */
        private var colorsJob: Job? = null
        /**
         * Key the finish callback is registered under; it is kept so that the same key is
         * unregistered after wallpaperFlags changes, and is -1 until onCreate.
         */
        private var cachedFlags = -1
        private val finishCallback = EngineFinishCallback(this@BaseWallpaperService, this)

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
            // Capture the flags before registering so that onDestroy and onWallpaperFlagsChanged
            // unregister the same key.
            cachedFlags = wallpaperFlags
            eventMessage.flag = flags
            eventMessage.visible = isVisible
            eventMessage.currentScene = WallpaperTypeRegistry.currentType()
            // A missing texture turns into an empty path, which loadWallpaperColors only logs.
            loadWallpaperColors(
                WallpaperComputeColors.getComputeColorsTexture(eventMessage.flag) ?: ""
            )
            WallpaperComputeColors.addOnComputeColorsChangeListener(this)
            WallpaperTrigger.registerWallpaperTrigger(cachedFlags, finishCallback)
            LogUtils.debug(logTag(), "onCreate flags:${eventMessage.flag}")
        }

        override fun onDestroy() {
            super.onDestroy()
            LogUtils.debug(logTag(), "onDestroy engine flags:${eventMessage.flag}")
            WallpaperComputeColors.removeOnComputeColorsChangeListener(this)
            // Clears the trigger's flag for these flags before the registration under cachedFlags
            // is dropped.
            WallpaperTrigger.putBooleanFlag(flags, false)
            WallpaperTrigger.unregisterWallpaperTrigger(cachedFlags)
            // A computation still running sees the cancellation at its isActive check and discards
            // its result.
            colorsJob?.cancel()
            colorsJob = null
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // Example: the first call after creation publishes nothing, and a later hide publishes
            // WallpaperVisibleMessage(flags, false) and sets the trigger flag to false.
            if (visibilityState >= 1) {
                WallpaperTrigger.putBooleanFlag(flags, visible)
                val sender = logTag()
                val message = WallpaperVisibleMessage(
                    flags, visible
                )
                val isValidMessage = WallpaperVisibleMessage::class.java.isInstance(message)
                if (!isValidMessage) {
                    LogUtils.warn("MessageRouter", "Invalid message type: ${WallpaperVisibleMessage::class.java.name}")
                }
                if (isValidMessage) {
                    LogUtils.debug("MessageRouter", "route [sender: $sender, message: $message]")
                    // Handlers run on the main thread; other threads post to it
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // On the main thread the handlers run here while the handlers map is
                        // locked; on any other thread the same dispatch is posted to mainHandler
                        // as a Runnable.
                        synchronized(MessageRouter.handlers) {
                            MessageRouter.handlers[WallpaperVisibleMessage::class.java]?.forEach { handler ->
                                (handler as MessageHandler<WallpaperVisibleMessage>).handle(message)
                            }
                        }
                    } else {
                        MessageRouter.mainHandler.post(VisibilityMessageDispatch(message))
                    }
                }
            }
            // Set only after the check, so the call that first moves it from 0 to 1 is never
            // published.
            visibilityState = 1
            LogUtils.debug(
                logTag(),
                "onVisibilityChanged [visible:$visible, flag:$wallpaperFlags, wallpaperEventMessage:$eventMessage]"
            )
        }

        override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
            // The surface fields are refreshed before routing, because handlers read them from the
            // shared message.
            eventMessage.surfaceHolder = holder
            eventMessage.width = width
            eventMessage.height = height
            eventMessage.visible = isVisible
            eventMessage.currentScene = WallpaperTypeRegistry.currentType()
            LogUtils.debug(
                logTag(),
                "onSurfaceChanged format: $format, width: $width, height: $height, flags:${eventMessage.flag}"
            )
            val sender = logTag()
            val message = eventMessage
            val isValidMessage = WallpaperEventMessage::class.java.isInstance(message)
            if (!isValidMessage) {
                LogUtils.warn("MessageRouter", "Invalid message type: ${message.javaClass.name}")
            }
            if (isValidMessage) {
                LogUtils.debug("MessageRouter", "route [sender: $sender, message: $message]")
                // Handlers run on the main thread; other threads post to it
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    synchronized(MessageRouter.handlers) {
                        MessageRouter.handlers[WallpaperEventMessage::class.java]?.forEach { handler ->
                            (handler as MessageHandler<WallpaperEventMessage>).handle(message)
                        }
                    }
                } else {
                    // The posted Runnable holds the shared eventMessage, so handlers see the field
                    // values it has when the Runnable runs, not when it was posted.
                    MessageRouter.mainHandler.post(SurfaceMessageDispatch(message))
                }
            }
        }

        override fun onWallpaperFlagsChanged(flags: Int) {
            super.onWallpaperFlagsChanged(flags)
            UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
            // Unregister the old key before registering the new one; otherwise the callback would
            // stay registered under the previous flags.
            WallpaperTrigger.unregisterWallpaperTrigger(cachedFlags)
            cachedFlags = wallpaperFlags
            WallpaperTrigger.registerWallpaperTrigger(cachedFlags, finishCallback)
            // this.flags is the property, not the parameter, so an overriding subclass decides the
            // value sent.
            eventMessage.flag = this.flags
            eventMessage.surfaceHolder = surfaceHolder
            eventMessage.visible = isVisible
            eventMessage.currentScene = WallpaperTypeRegistry.currentType()
            // Colors are reloaded because the texture is looked up by flag.
            loadWallpaperColors(
                WallpaperComputeColors.getComputeColorsTexture(eventMessage.flag) ?: ""
            )
            LogUtils.debug(logTag(), "onWallpaperFlagsChanged engine flags:${flags}")
            val sender = logTag()
            val message = eventMessage
            val isValidMessage = WallpaperEventMessage::class.java.isInstance(message)
            if (!isValidMessage) {
                LogUtils.warn("MessageRouter", "Invalid message type: ${message.javaClass.name}")
            }
            if (isValidMessage) {
                LogUtils.debug("MessageRouter", "route [sender: $sender, message: $message]")
                // Handlers run on the main thread; other threads post to it
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    synchronized(MessageRouter.handlers) {
                        MessageRouter.handlers[WallpaperEventMessage::class.java]?.forEach { handler ->
                            (handler as MessageHandler<WallpaperEventMessage>).handle(message)
                        }
                    }
                } else {
                    MessageRouter.mainHandler.post(FlagsMessageDispatch(message))
                }
            }
        }

        /**
         * Returns null until the first computation finishes and assigns wallpaperColors.
         */
        override fun onComputeColors(): WallpaperColors? {
            LogUtils.debug(logTag(), "onComputeColors")
            return wallpaperColors
        }

        override fun onComputeColorsTextureChanged(flags: Int, path: String) {
            // Textures for other flags are ignored, since this listener receives changes for every
            // flag value.
            if (flags == this.flags) {
                LogUtils.debug(logTag(), "onTexturePathChanged engine flags:${flags}")
                loadWallpaperColors(path)
            }
        }

        private fun loadWallpaperColors(path: String) {
            // With an empty path no job is cancelled or started, and the colors stay unchanged.
            if (path.isNotEmpty()) {
                // Cancel the previous job so that an older, slower computation cannot overwrite
                // newer colors.
                colorsJob?.cancel()
                colorsJob = CoroutineScope(Dispatchers.Default).async {
                    val startTime = System.currentTimeMillis()
                    Thread.currentThread().name = "UIThread"
                    // Paired with removeKeyThread2 below on the same thread id.
                    UIFirstUtil.reportKeyThread2(Process.myTid(), "UIThread", 5012)
                    UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
                    val computedColors = ComputeColorsUtils.computeWallpaperColors(path)
                    // The result is dropped if the job was cancelled while computing.
                    if (isActive) {
                        wallpaperColors = computedColors
                        notifyColorsChanged()
                    }
                    UIFirstUtil.removeKeyThread2(Process.myTid(), 5012)
                    val endTime = System.currentTimeMillis()
                    LogUtils.debug(
                        logTag(),
                        "getPathWallpaperColors [tid:${Process.myTid()}, time:${endTime - startTime}, wallpaperFlags:${wallpaperFlags}]"
                    )
                    // The field is cleared only if it still points to this job, so a newer job
                    // started meanwhile is left in place.
                    if (colorsJob === coroutineContext[Job]) {
                        colorsJob?.cancel()
                        colorsJob = null
                    }
                }
            } else {
                LogUtils.warn(logTag(), "onSurfaceChanged wallpaperFlags:${wallpaperFlags}, wallpaperComputeColors imagePath is empty !!!")
            }
        }
    }

    companion object
}
