package app.event

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listeners by key. dispatch calls them at once on the caller's thread; post calls them on the
 * main thread.
 */
class EventBus {
    private val listeners = ConcurrentHashMap<Int, CopyOnWriteArrayList<Callback>>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun addListener(key: Int, callback: Callback?) {
        if (callback == null) return
        listeners.getOrPut(key) { CopyOnWriteArrayList() }.addIfAbsent(callback)
    }

    fun removeListener(key: Int, callback: Callback?) {
        listeners[key]?.remove(callback)
    }

    fun dispatch(param: CallbackParam) {
        listeners[param.key]?.forEach { it.onCallback(param) }
    }

    fun post(param: CallbackParam) {
        mainHandler.post { dispatch(param) }
    }

    fun clear() {
        listeners.clear()
    }
}
