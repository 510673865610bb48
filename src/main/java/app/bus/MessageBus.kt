package app.bus

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.LinkedHashMap

/**
 * 消息总线
 */
object MessageBus {

    /**
     * 处理类型映射表，构造时初始化
     */
    val handlers: MutableMap<Class<*>, MutableList<MessageHandler<*>>> =
        Collections.synchronizedMap(LinkedHashMap())

    // 主线程的消息处理器
    val mainHandler: Handler = Handler(Looper.getMainLooper())

}
