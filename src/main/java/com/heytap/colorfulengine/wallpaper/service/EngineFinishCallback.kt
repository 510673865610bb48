/*
 * Handles a lifecycle onCreate for one engine: it stamps the engine's current flags onto its
 * shared event message and routes the message to WallpaperEventMessage handlers. On the main
 * thread it calls them directly under the handlers lock; elsewhere it posts a
 * FinishMessageDispatch to the main handler.
 */
package com.heytap.colorfulengine.wallpaper.service

import android.app.Application
import android.os.Looper
import app.bus.MessageHandler
import app.bus.MessageBus as MessageRouter
import app.common.LogUtils
import app.lifecycle.AppLifecycleCallback
import app.wallpaper.message.WallpaperEventMessage

class EngineFinishCallback(
    private val service: BaseWallpaperService,
    private val engine: BaseWallpaperService.ColorfulEngine
) : AppLifecycleCallback {
    override fun onCreate(application: Application) {
        LogUtils.debug(service.logTag(), "setWallpaperFinish")
        // Only the flag is refreshed; the other fields keep what the engine last wrote.
        engine.eventMessage.flag = engine.flags
        val sender = service.logTag()
        val message = engine.eventMessage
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
                MessageRouter.mainHandler.post(FinishMessageDispatch(message))
            }
        }
    }

    /**
     * There is nothing to undo on terminate.
     */
    override fun onTerminate(application: Application) {
    }
}
