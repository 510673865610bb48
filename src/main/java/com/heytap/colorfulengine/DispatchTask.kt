/*
 * Delivers one message to every handler registered under the SurfaceEventMessage key, whatever the
 * message's own class, holding the handlers-map lock throughout.
 */
package com.heytap.colorfulengine

import app.bus.MessageBus
import app.bus.MessageHandler
import app.wallpaper.message.SurfaceEventMessage

class DispatchTask(private val message: Any?) : Runnable {
    override fun run() {
        val message = message

        synchronized(MessageBus.handlers) {
            val handlerList =
                MessageBus.handlers[SurfaceEventMessage::class.java]
            if (handlerList != null) {
                for (handler in handlerList) {
                    (handler as MessageHandler<Any?>).handle(message)
                }
            }

        }
    }
}
