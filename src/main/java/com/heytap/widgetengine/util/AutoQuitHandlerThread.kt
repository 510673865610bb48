/*
 * Runs messages on a HandlerThread that stops itself when it has no tracked work left. The first
 * delayed message creates the handler on the thread's looper. After each dispatch, the thread
 * quits safely if none of the four tracked message ids is pending. Subclasses supply
 * handleMessage, and start and quit keep the running flag.
 */
package com.heytap.widgetengine.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process

// 带自动退出的 HandlerThread
open class AutoQuitHandlerThread(name: String, priority: Int = Process.THREAD_PRIORITY_DEFAULT) : HandlerThread(name, priority) {

    private var running = false
    private var handler: Handler? = null

    companion object {
        /**
         * Only these four what values keep the thread alive. Messages with any other what never
         * delay the quit.
         */
        private const val messageIdFirst = 111483118
        private const val messageIdSecond = 111542699
        private const val messageIdThird = 111542700
        private const val messageIdFourth = 111542702

        fun getMessageIdFirst() = messageIdFirst
        fun getMessageIdSecond() = messageIdSecond
        fun getMessageIdThird() = messageIdThird
        fun getMessageIdFourth() = messageIdFourth
    }

    /**
     * True only between start() and quit(), and only while the thread is still alive.
     */
    val isRunning: Boolean
        get() = running && isAlive

    @Synchronized
    fun sendDelayedMessage(message: Message?, delayMillis: Long) {
        if (message == null) return
        WeLog.debug("AutoQuitHandlerThread", "sendMessageDelayed() called with: message = ${message.what}")
        // The looper is null before start(), so the message is dropped with an error.
        if (handler == null) {
            val runningLooper = looper
            if (runningLooper == null) {
                WeLog.error("AutoQuitHandlerThread", "sendMessageDelayed: looper is null")
                return
            }
            handler = AutoQuitHandler(runningLooper, this)
        } else {
            // Keeps at most one pending message per what. Sending what X with a 1000 ms delay
            // twice, 200 ms apart, runs only the second, about 1200 ms after the first send.
            handler!!.removeMessages(message.what)
        }
        handler!!.sendMessageDelayed(message, delayMillis)
    }

    /**
     * Subclasses must override this, because the base version throws.
     */
    open fun handleMessage(message: Message) {
        throw NullPointerException()
    }

    override fun quit(): Boolean {
        running = false
        WeLog.debug("AutoQuitHandlerThread", "quit")
        return super.quit()
    }

    override fun quitSafely(): Boolean {
        running = false
        WeLog.debug("AutoQuitHandlerThread", "quitSafely")
        return super.quitSafely()
    }

    @Synchronized
    override fun start() {
        super.start()
        running = true
    }

    // Handler of the looper thread
    private class AutoQuitHandler(looper: Looper, private val thread: AutoQuitHandlerThread) : Handler(looper) {
        override fun dispatchMessage(msg: Message) {
            try {
                super.dispatchMessage(msg)
            } finally {
                // Runs in finally, so the check happens even when handling throws. quitSafely
                // still delivers messages that are already due but drops later delayed ones.
                if (!hasMessages(getMessageIdFirst()) && !hasMessages(getMessageIdSecond()) && !hasMessages(getMessageIdThird()) && !hasMessages(getMessageIdFourth())) {
                    thread.quitSafely()
                }
            }
        }

        override fun handleMessage(msg: Message) {
            thread.handleMessage(msg)
        }
    }
}
