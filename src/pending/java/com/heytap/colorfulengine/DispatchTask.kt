package com.heytap.colorfulengine

import api.MessageHandler
import app.wallpaper.message.SurfaceEventMessage
import router.MessageRouter

class DispatchTask(private val message: Any?) : Runnable {
    override fun run() {
        val message = message

        synchronized(MessageRouter.handlers) {
            val handlerList =
                MessageRouter.handlers[SurfaceEventMessage::class.java]
            if (handlerList != null) {
                for (handler in handlerList) {
                    (handler as MessageHandler<Any?>).handle(message)
                }
            }

        }
    }
}
