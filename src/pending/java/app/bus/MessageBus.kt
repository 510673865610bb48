package app.bus

import android.os.Handler
import android.os.Looper
import message.IMessageHandler
import java.util.Collections
import java.util.LinkedHashMap

/**
 * 消息总线
 */
object MessageBus {

    /**
     * 处理类型映射表，构造时初始化
     */
    private val handlers: MutableMap<Class<*>, MutableList<IMessageHandler<*>>> =
        Collections.synchronizedMap(LinkedHashMap())

    /**
     * This returns the live synchronized map. Iterating it still requires synchronized(map), per
     * Collections.synchronizedMap.
     */
    fun getHandlers(): MutableMap<Class<*>, MutableList<IMessageHandler<*>>> = handlers

    // 主线程的消息处理器
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Work posted here runs on the main looper.
     */
    fun getMainHandler(): Handler {
        return mainHandler;
    }

}
