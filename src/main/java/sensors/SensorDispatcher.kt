/*
 * Keeps listener sets per sensor type and implements the platform sensor callback, reposting each
 * event to the main thread for the listeners of its type. removeListener unregisters this
 * dispatcher from a sensor once that type has no listeners left.
 */
package sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

/**
 * 基于原生传感器实现的分发器。
 *
 * 按传感器类型维护监听器，并在主线程把 [SensorEvent] 分发给对应类型的监听器。
 * 某类型的最后一个监听器被移除后，会自动从底层 SensorManager 反注册该传感器。
 *
 * @param context 应用上下文，用于获取 SensorManager。
 */
class SensorDispatcher(context: Context) : SensorEventListener {

    /**
     * The SensorManager is looked up only on first use.
     */
    private val sensorManagerLazy = lazy { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    private val sensorManager: SensorManager
        get() = sensorManagerLazy.value
    private val listenersByType = mutableMapOf<Int, LinkedHashSet<(SensorEvent) -> Unit>>()
    private val sensorsByType = mutableMapOf<Int, Sensor>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sensorDelay = SensorManager.SENSOR_DELAY_GAME

    fun removeListener(type: Int, listener: (SensorEvent) -> Unit): Boolean {
        // Lambdas are matched by equality, so removal needs the same instance that was stored; the
        // result is true only if it was present.
        val removed = listenersByType[type]?.remove(listener) == true
        if (removed) {
            if (listenersByType[type]?.isEmpty() == true) {
                sensorsByType[type]?.let {
                    sensorManager.unregisterListener(this, it)
                    sensorsByType.remove(type)
                }
                listenersByType.remove(type)
            }
        }
        return removed
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        mainHandler.post {
            listenersByType[sensor.type]?.forEach {

            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Listeners run later on the main thread, not on the thread that delivered the event.
        mainHandler.post {
            listenersByType[event.sensor.type]?.forEach {
                it(event)

            }
        }
    }

    companion object {
        private const val INVALID_TYPE = -1
    }
}
