/*
 * Exposes sensor readings as shared variable expressions and keeps them updated from the
 * gyroscope, the gravity sensor and a step-count query to a content provider. Callers first
 * request expressions through getSensorExpression, which marks the matching sensors as needed.
 * register then attaches listeners for those sensors and starts the step read. unRegister detaches
 * them. Each expression is stored once under its upper-cased name plus index, for example
 * "GRAVITY2", and that one instance is written by the sensor callbacks and the step task. A sensor
 * first requested while registered is not attached until the next unRegister and register.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model

import android.content.Context
import android.database.Cursor
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import app.common.LogUtils
import app.common.StatisticsUtils
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.sensor.GyroProcessor
import com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.data.DeepThinkerDataManager
import report.CrashType
import report.ErrorLevel
import report.StatisticEvent
import java.util.Timer
import java.util.TimerTask

/**
 * The instance itself is the SensorEventListener, so the same object is passed to both
 * registerListener and unregisterListener.
 */
class SensorModel : SensorEventListener {
    // Holds a list of variables which is related to sensors.

    companion object {
        private const val TAG = "SensorVarModel"
        private const val TABLE_NAME = "health"
        private const val QUERY_KEY = "query_func"
        private const val QUERY_STEP = "step"
        private const val AUTHORITY_EXPOSITOR = "deepthinker_data_expositor"
        internal val URI = Uri.parse("content://$AUTHORITY_EXPOSITOR")
    }

    private val sensorExpressions = HashMap<String, VariableExpression>()
    private var context: Context? = null
    private var stepTimer: Timer? = null
    private var needRegisterGravity = false
    private var sensorRegistered = false

    private var needRegisterGyroscope = false
    var gyroscopeAvailable = false

    private var needRegisterStep = false
    var stepAvailable = false
    private var totalStepCount = 0L

    private val gyroProcessor: GyroProcessor by lazy { GyroProcessor() }
    private val queryUri: Uri by lazy {
        URI.buildUpon().appendEncodedPath(TABLE_NAME)
            .appendQueryParameter(QUERY_KEY, QUERY_STEP).build()
    }

    /**
     * 清除所有的有关计步器的操作
     */
    fun clearSensorData() {
        // Only the pending step read is stopped here; sensor listeners stay attached until
        // unRegister.
        cancelLastStepTask()
    }

    private fun cancelLastStepTask() {
        // Cancelling and then nulling the field lets scheduleNextStepData start from a clean
        // state.
        stepTimer?.cancel()
        stepTimer?.purge()
        stepTimer = null
    }

    /**
     * 创建任务类
     */
    private fun createTask(): TimerTask = object : TimerTask() {
        override fun run() {
            LogUtils.debug(TAG, "read step data... has context ? ${context != null}")
            // Runs on the Timer thread and reads context at run time, so after unRegister clears
            // it the task does nothing.
            context?.let { context ->
                try {
                    val result = DeepThinkerDataManager.getInstance().queryBySdk(
                        context,
                        "",
                        queryUri,
                        null,
                        null
                    )
                    if (result != null && result.isSuccess) {
                        val cursor: Cursor? = result.cursor
                        LogUtils.debug(TAG, "get cursor success? ${cursor != null}")
                        if (cursor == null) {
                            return
                        }
                        // Reads the first column of the first row as the step count and stores it
                        // as a float in the "STEP0" expression.
                        if (cursor.moveToFirst()) {
                            cursor.use {
                                LogUtils.debug(TAG, "get step : ${it.getInt(0)}")
                                this@SensorModel.getSensorExpression("STEP").setValue(it.getInt(0).toFloat())
                            }
                        }
                        // use has already closed the cursor when a row was read; this line also
                        // closes it when the result had no rows.
                        cursor.close()
                    } else {
                        LogUtils.warn(TAG, "get step query result error")
                        StatisticsUtils.reportData(
                            "deepthinker_data_unavailable",
                            "get step error, uri: $queryUri, err: $result"
                        )
                    }
                } catch (e: Exception) {
                    // Failures are logged and reported rather than rethrown, so the timer thread
                    // ends quietly.
                    LogUtils.error(TAG, "get step error: ${e.message}")
                    StatisticsUtils.reportData("deepthinker_data_unavailable", "get step error, uri: $queryUri, err: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns the existing instance for a key, or stores a new one starting at 0f, so callers can
     * bind before any reading arrives.
     */
    private fun getExpressionInner(key: String, map: HashMap<String, VariableExpression>): VariableExpression {
        return if (map.containsKey(key)) {
            map[key]!!
        } else {
            val expression = VariableExpression(0f)
            map[key] = expression
            expression
        }
    }

    /**
     * 绑定传感器
     */
    private fun registerSensorListener(context: Context) {
        // Stops a second registration from attaching duplicate listeners while already registered.
        if (sensorRegistered) {
            return
        }
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        /**
         * Step sensor.
         */
        if (needRegisterStep) {
            LogUtils.debug(TAG, "register step")
            // The step count is read once per registration, with no delay.
            scheduleNextStepData(0L)
        }
        /**
         * Gyroscope.
         */
        if (needRegisterGyroscope) {
            // An empty list means the device has no gyroscope, so gyroscopeAvailable stays false
            // and an error is reported.
            if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).isEmpty()) {
                gyroscopeAvailable = false
                LogUtils.error(TAG, "Gyroscope sensor is unavailable")
                statisticSensorError("Gyroscope sensor not found.")
            } else {
                // The first sensor of the type is used at game rate, and the registration result
                // becomes the availability flag.
                gyroscopeAvailable = sensorManager.registerListener(
                    this,
                    sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE)[0],
                    SensorManager.SENSOR_DELAY_GAME
                )
                LogUtils.debug(TAG, "gyro sensor listener set result: $gyroscopeAvailable")
                if (!gyroscopeAvailable) {
                    statisticSensorError("Gyroscope sensor register failed.")
                }
            }
        }
        /**
         * Gravity.
         */
        if (needRegisterGravity) {
            // Gravity has no availability flag; a missing sensor or a failed registration is only
            // logged and reported.
            if (sensorManager.getSensorList(Sensor.TYPE_GRAVITY).isEmpty()) {
                LogUtils.error(TAG, "device do not support gravity sensor")
                statisticSensorError("Gravity sensor not found.")
            } else {
                val registerResult = sensorManager.registerListener(
                    this,
                    sensorManager.getSensorList(Sensor.TYPE_GRAVITY)[0],
                    SensorManager.SENSOR_DELAY_GAME
                )
                LogUtils.debug(TAG, "gravity sensor listener set result: $registerResult")
                if (!registerResult) {
                    statisticSensorError("Gravity sensor register failed.")
                }
            }
        }
    }

    private fun scheduleNextStepData(delay: Long) {
        // Cancelling first means at most one step Timer and its thread exist at a time.
        cancelLastStepTask()
        val timer = Timer()
        timer.schedule(createTask(), delay)
        stepTimer = timer
    }

    private fun statisticSensorError(errorMessage: String) {
        val statisticEvent = StatisticEvent(CrashType.INTERACT, ErrorLevel.WARNING)
        statisticEvent.subType = "sensor_error"
        statisticEvent.desc = errorMessage
        StatisticsUtils.reportThemeError(statisticEvent)
    }

    /**
     * Names are matched case-insensitively, so ("gravity", 2) maps to key "GRAVITY2". An unknown
     * name still gets an expression, but no sensor feeds it.
     */
    fun getSensorExpression(sensorName: String, idx: Int = 0): VariableExpression {
        // Need-flags change only while unregistered, so the lookups in onSensorChanged and
        // unRegister leave them as they are.
        if (!sensorRegistered) {
            val sensorKey = sensorName.uppercase()
            LogUtils.debug(TAG, "get sensor: $sensorKey")
            when (sensorKey) {
                "GYROSCOPE" -> {
                    needRegisterGyroscope = true
                }

                "STEP" -> {
                    needRegisterStep = true
                }

                "GRAVITY" -> {
                    needRegisterGravity = true
                }
            }
        }
        return getExpressionInner(sensorName.uppercase() + idx, sensorExpressions)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // ignore
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> {
                // Passes x and y rotation rates with a fixed third argument of 1f, and copies the
                // processor's offsets to GYROSCOPE0 and GYROSCOPE1 only when it signals a change.
                gyroProcessor.updateGyroscope(event.values[0], event.values[1], 1f)
                if (gyroProcessor.mNeedsUpdate) {
                    getSensorExpression("GYROSCOPE").setValue(gyroProcessor.gyroOffset.x)
                    getSensorExpression("GYROSCOPE", 1).setValue(gyroProcessor.gyroOffset.y)
                }
            }

            Sensor.TYPE_GRAVITY -> {
                for (i in 0 until 3) {
                    // Only gravity axes that a caller has already requested are written, so unused
                    // axes do not create entries; values[0..2] map to GRAVITY0..2.
                    if (sensorExpressions.containsKey("GRAVITY$i")) {
                        sensorExpressions["GRAVITY$i"]?.setValue(event.values[i])
                    }
                }
            }
        }
    }

    /**
     * register sensors
     */
    fun register(context: Context) {
        // Nothing is attached when no sensor was requested, and sensorRegistered stays false.
        if (needRegisterGravity || needRegisterGyroscope || needRegisterStep) {
            LogUtils.debug(TAG, "register sensor on resume")
            // has used sensor, then listen
            this.context = context
            registerSensorListener(context)
            // Set after registerSensorListener because its guard returns at once if the flag is
            // already true.
            sensorRegistered = true
        }
    }

    /**
     * unregister sensors
     */
    fun unRegister(context: Context) {
        // Cleared even when nothing was registered, so a pending step task skips its query.
        this.context = null
        if (sensorRegistered) {
            LogUtils.debug(TAG, "unregister sensor on pause")
            // has used sensor, then unregister
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Removes this listener from every sensor it was attached to in one call.
            sensorManager.unregisterListener(this)
            sensorRegistered = false
            if (needRegisterGyroscope) {
                // Resets the gyro state and writes the reset offsets, so bound values return to
                // their rest position while paused.
                gyroProcessor.reset()
                getSensorExpression("GYROSCOPE").setValue(gyroProcessor.gyroOffset.x)
                getSensorExpression("GYROSCOPE", 1).setValue(gyroProcessor.gyroOffset.y)
            }
        }
    }
}
