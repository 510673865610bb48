/*
 * Runnable that, when run, passes its message to every handler registered for SurfaceEventMessage
 * while holding the handlers lock; it does nothing if none are registered.
 */
package com.heytap.colorfulengine.wallpaper.service

import app.bus.MessageHandler
import app.bus.MessageBus as MessageRouter
import app.wallpaper.message.SurfaceEventMessage

class ServiceMessageDispatch(val message: Any) : Runnable {
    override fun run() {
        synchronized(MessageRouter.handlers) {
            (MessageRouter.handlers.get(SurfaceEventMessage::class.java))?.forEach { handler ->
                (handler as MessageHandler<Any>).handle(message)
            }
        }
    }
}
