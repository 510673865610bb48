/*
 * Singleton that keeps its own listener sets per sensor type and, while enabled, forwards removals
 * to a SensorDispatcher it creates.
 */
package sensors

import android.content.Context
import android.hardware.SensorEvent

/**
 * Sensor 管理中枢（单例）。
 *
 * 按传感器类型维护监听器；启用时，移除监听器会同步交给 [SensorDispatcher] 处理，
 * 由其在无监听器时反注册底层传感器。
 */
class SensorHub private constructor(context: Context) {

    private val sensorDispatcher: SensorDispatcher = SensorDispatcher(context)

    private val listeners = LinkedHashMap<Int, LinkedHashSet<(SensorEvent) -> Unit>>()

    private val enabledDelegate = EnabledProperty(true, this)

    var isEnabled: Boolean by enabledDelegate
        private set

    fun removeListener(type: Int, listener: (SensorEvent) -> Unit): SensorHub {
        listeners[type]?.remove(listener)

        // When disabled, the dispatcher is not told, so its entry for this listener stays.
        if (isEnabled) {
            sensorDispatcher.removeListener(type, listener)
        }

        if (listeners[type]?.isEmpty() == true) {
            listeners.remove(type)
        }
        // Returns itself so calls can be chained.
        return this
    }

    companion object {
        @Volatile
        private var instance: SensorHub? = null

        fun getOrCreate(context: Context): SensorHub {
            return instance ?: synchronized(this) {
                // Double-checked locking on the volatile field, and the singleton keeps only the
                // application context.
                instance ?: SensorHub(context.applicationContext).also { instance = it }
            }
        }
    }
}
