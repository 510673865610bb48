package com.heytap.colorfulengine.wallpaper.service

import app.bus.MessageHandler
import app.bus.MessageBus
import app.wallpaper.message.SurfaceEventMessage

/**
 * Routes to handlers keyed by SurfaceEventMessage, not WallpaperEventMessage.
 */
class ServiceMessageDispatch(val message: Any) : Runnable {
    override fun run() {
        synchronized(MessageBus.handlers) {
            (MessageBus.handlers.get(SurfaceEventMessage::class.java))?.forEach { handler ->
                (handler as MessageHandler<Any>).handle(message)
            }
        }
    }
}
