/*
 * Keeps an in-memory table of device and clock values (battery, storage, RAM, radio states, and
 * Gregorian and lunar date fields) under string keys. Numbers go in one map and text in another,
 * and registered widget callbacks are told when values change. The constructor fills the values
 * once; broadcast and timer listeners then refresh them by calling the same init and update
 * routines, which write the maps under a lock on the instance. Three callback maps, keyed by
 * widget id, each drive one receiver: the first registration in a map creates and registers its
 * receiver, and a registration that leaves the map empty tears it down. Refreshes and
 * notifications run in coroutines on the given scope, and a pending device notification is
 * cancelled and restarted, so bursts of broadcasts mostly collapse into one.
 */
package com.heytap.widgetengine

import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateFormat
import app.datastore.HourlyTickHandler
import app.datastore.RenderContext
import app.datastore.UpdateListener
import app.widget.BinderCallback
import com.heytap.widgetengine.util.PhoneProperty
import com.heytap.widgetengine.util.WeLog
import com.heytap.widgetengine.util.getAirplaneModeValue
import com.heytap.widgetengine.util.getBatteryCapacity
import com.heytap.widgetengine.util.getBluetoothState
import com.heytap.widgetengine.util.getDataFreeSpace
import com.heytap.widgetengine.util.getDataTotalSpace
import com.heytap.widgetengine.util.getDeviceName
import com.heytap.widgetengine.util.getMemoryTotalAndAvailable
import com.heytap.widgetengine.util.getMinCpuFreq
import com.heytap.widgetengine.util.getNetworkState
import com.heytap.widgetengine.util.getScreenBrightness
import com.heytap.widgetengine.util.getScreenDiagonalInches
import lunar.LunarCalendar
import lunar.LunarInfoProvider
import statistics.StatisticsUtils
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two maps are the store that getDouble and getString read, and passing them in lets the
 * caller share them. Every job started here is launched on mainScope, so cancelling that scope
 * stops all pending refreshes and notifications.
 */
class DeviceInfoVariables(
    private val engineContext: RenderContext,
    private val doubleMemData: HashMap<String, Double> = HashMap(),
    private val stringMemData: HashMap<String, String> = HashMap(),
    private val mainScope: CoroutineScope = MainScope()
) {

    /**
     * Packed year, month, day, hour and minute value of the last minute reported to tick
     * callbacks. Both the tick listener and getTickDelay write it, so each minute is notified
     * once.
     */
    private var lastTimeValue: Long = 0
    val context = engineContext.sdkContext
    /**
     * elapsedRealtime of the last finished system info refresh; updateSysInfo does nothing within
     * 300000 ms (five minutes) of it.
     */
    private var lastSysInfoTime = 0L

    /**
     * Each receiver exists only while its matching callback map is non-empty; null means it is not
     * registered.
     */
    private var timeSetReceiver: CommonDataReceiver? = null
    private var timeTickReceiver: CommonDataReceiver? = null
    private var deviceReceiver: CommonDataReceiver? = null

    // 用于各个广播更新的防多次刷新job
    private var networkJob: Job? = null
    private var bluetoothJob: Job? = null
    /**
     * Cancelled and replaced on every notifyDeviceWidgetUIChanged call, so only the latest
     * notification round keeps running.
     */
    private var widgetUiJob: Job? = null

    /**
     * The init block runs before the property initializers below it, so these calls must not touch
     * deviceBroadcastListener, mainHandler or the callback maps. The null-intent battery path
     * stores values without notifying, which keeps that rule.
     */
    init {
        initBattery(engineContext, null)
        updateTime(engineContext)
        initSysInfo(engineContext)
    }

    /**
     * Routes device broadcasts by action: battery to handleBattery, Bluetooth state to
     * handleBluetooth, and the Wi-Fi, connectivity and airplane mode actions to handleNetwork. A
     * null intent, a null action or any other action is ignored.
     */
    private val deviceBroadcastListener = object : UpdateListener {
        override fun onUpdate(intent: Intent?) {
            WeLog.debug("CommonDataRepository", "onDeviceBroadcastReceiver intent: $intent")
            val action = intent?.action
            if (intent == null || action == null) return

            when (action) {
                Intent.ACTION_BATTERY_CHANGED -> handleBattery(intent)
                BluetoothAdapter.ACTION_STATE_CHANGED -> handleBluetooth(intent)
                WifiManager.WIFI_STATE_CHANGED_ACTION,
                WifiManager.NETWORK_STATE_CHANGED_ACTION,
                ConnectivityManager.CONNECTIVITY_ACTION,
                Intent.ACTION_AIRPLANE_MODE_CHANGED -> handleNetwork(intent)
            }
        }
    }

    /**
     * Main-thread handler passed to every CommonDataReceiver created here.
     */
    private val mainHandler = HourlyTickHandler(Looper.getMainLooper())

    /**
     * Keyed by widget id. Concurrent maps let the coroutines below iterate them while entries are
     * being added or removed.
     */
    private val callbacksDevice = ConcurrentHashMap<Int, BinderCallback>()
    private val callbacksTimeSet = ConcurrentHashMap<Int, BinderCallback>()
    private val callbacksTimeTick = ConcurrentHashMap<Int, BinderCallback>()

    /**
     * Debounces device notifications: a new call cancels the running round, and the round waits
     * delay milliseconds before each callback. With three widgets and the default 200 ms, the last
     * callback is called about 600 ms later. Each callback receives "5", 200 and true.
     */
    internal fun notifyDeviceWidgetUIChanged(delay: Long = 200L) {
        WeLog.debug("CommonDataRepository", "notifyDeviceWidgetUIChanged: ")

        widgetUiJob?.cancel()
        widgetUiJob = mainScope.launch {
            callbacksDevice.forEach {
                delay(delay)
                it.value.onResult(
                    "5",
                    200,
                    true
                )
            }
        }
    }

    /**
     * Null values are dropped, so a failed read keeps the previous value instead of clearing the
     * key.
     */
    private fun putDouble(key: String, value: Double?) {
        if (value != null) {
            doubleMemData[key] = value
        }
    }

    fun getDouble(key: String): Double? {
        return doubleMemData[key]
    }

    /**
     * Integers share the number map with doubles, so callers read them back with getDouble.
     */
    private fun putInt(key: String, value: Int?) {
        if (value != null) {
            doubleMemData[key] = value.toDouble()
        }
    }

    private fun putString(key: String, value: String?) {
        if (value != null) {
            stringMemData[key] = value
        }
    }

    fun getString(key: String): String? {
        return stringMemData[key]
    }

    /**
     * Returns whether the stored level or charge state changed. With isCompare false it overwrites
     * both and reports a change. With true it writes only the fields that differ, and a missing
     * old value compares unequal, so the first compare also reports a change. The instance lock
     * keeps the read-compare-write steps from being split by another battery update.
     */
    private fun updateBattery(isCompare: Boolean, level: Int, chargeState: Int): Boolean {
        synchronized(this) {
            var isChange = false
            if (isCompare) {
                val oldLevel = getDouble("battery_level")
                val oldChargeState = getDouble("battery_state")

                WeLog.debug(
                    "CommonDataRepository",
                    "oldLevel = $oldLevel newLevel = $level oldState = $oldChargeState newState = $chargeState"
                )
                if (level.toDouble() != oldLevel) {
                    putDouble("battery_level", level.toDouble())
                    isChange = true
                }

                if (chargeState.toDouble() != oldChargeState) {
                    putDouble("battery_state", chargeState.toDouble())
                    isChange = true
                }
            } else {
                putDouble("battery_level", level.toDouble())
                putDouble("battery_state", chargeState.toDouble())
                isChange = true
            }

            return isChange
        }
    }

    /**
     * Converts a solar date to lunar and stores numeric and text lunar fields. monthData is the
     * zero-based Calendar month, so it is increased by one: Calendar month 0 becomes solar month
     * 1.
     */
    private fun setLunarTime(yearData: Int, monthData: Int, date: Int) {


        val lunarParams = LunarCalendar.SolarDate()
        val lunarResult = LunarCalendar.LunarDate()

        lunarParams.year = yearData
        lunarParams.month = monthData + 1
        lunarParams.day = date
        LunarCalendar.solarToLunar(lunarParams, lunarResult)

        val lunarYear = lunarResult.year
        val lunarMonth = lunarResult.month
        val lunarDay = lunarResult.day
        // The leap-year flag is computed from the solar year passed in, while the leap-month flag
        // comes from the conversion result.
        val leapYearValue = if (LunarCalendar.isLeapYear(yearData)) 1 else 0
        val leapMonthValue = if (lunarResult.isLeapMonth) 1 else 0
        // 你可以通过 lunarResult.monthName、lunarResult.dayName 获取农历月份和日的中文表示
        val monthLunarStr = "${lunarResult.monthName}月" // 月份
        val dayLunarStr = lunarResult.dayName // 农历日期

        putInt("year_lunar", lunarYear)
        putInt("year_lunar1864", lunarYear - 1864)
        putInt("year_lunar_leap", leapYearValue)
        putInt("month_lunar_leap", leapMonthValue)
        putInt("lunarMonth", lunarMonth)
        putInt("lunarDay", lunarDay)
        putString("month_lunar", monthLunarStr)
        putString("lunarMonthStr", monthLunarStr)
        putString("date_lunar", dayLunarStr)
        putString("lunarDayStr", dayLunarStr)

        WeLog.debug(
            "CommonDataRepository",
            "setLunarTime lunar y=$lunarYear m=$lunarMonth d=$lunarDay " +
                    "leapYear=$leapYearValue leapMonth=$leapMonthValue lunarMonth=$monthLunarStr lunarDay=$dayLunarStr"
        )
    }

    /**
     * Battery broadcast path: initBattery compares the new values and notifies on change. The
     * system info refresh that follows is throttled and only does work once five minutes have
     * passed.
     */
    private fun handleBattery(intent: Intent) {
        WeLog.debug("CommonDataRepository", "BatteryBroadCast  onReceive")

        initBattery(engineContext, intent)
        updateSysInfo()
    }

    /**
     * The Bluetooth state is stored at once. The notification waits 500 ms in a job that each new
     * broadcast cancels, so rapid toggles produce one notify, plus the 200 ms per callback that
     * notifyDeviceWidgetUIChanged adds.
     */
    private fun handleBluetooth(intent: Intent) {
        val bluetoothState = context.getBluetoothState()
        synchronized(this) { doubleMemData["bluetooth_state"] = bluetoothState.toDouble() }

        bluetoothJob?.cancel()
        bluetoothJob = mainScope.launch {
            delay(500L)
            WeLog.debug("CommonDataRepository", "BlueToothBroadCast  onReceive, callbacks notify ")
            notifyDeviceWidgetUIChanged()
        }
    }

    /**
     * Mobile data and Wi-Fi states are re-read on every call. Airplane mode is re-read only for a
     * null intent or an airplane mode action; otherwise the stored value is reused, defaulting to
     * 0 when unset.
     */
    private fun handleNetwork(intent: Intent?) {
        val dataState = context.getNetworkState(ConnectivityManager.TYPE_MOBILE)
        val wifiState = context.getNetworkState(ConnectivityManager.TYPE_WIFI)
        synchronized(this) {
            doubleMemData["data_state"] = dataState.toDouble()
            doubleMemData["wifi_state"] = wifiState.toDouble()
        }

        var airplaneModeValue: Int = doubleMemData["airplanemode_state"]?.toInt() ?: 0
        if (intent == null || intent.action == Intent.ACTION_AIRPLANE_MODE_CHANGED) {
            airplaneModeValue = context.getAirplaneModeValue()
            synchronized(this) { doubleMemData["airplanemode_state"] = airplaneModeValue.toDouble() }
        }

        networkJob?.cancel()
        networkJob = mainScope.launch {
            // Delay before notifying: after an airplane mode action, a value of 0 notifies at once
            // and any other value waits 1200 ms. Every other network action waits 300 ms. A newer
            // broadcast cancels the wait.
            val delay: Long = if (intent?.action == Intent.ACTION_AIRPLANE_MODE_CHANGED) {
                if (airplaneModeValue == 0) {
                    0L
                } else {
                    1200L
                }
            } else {
                300L
            }

            delay(delay)
            WeLog.debug("CommonDataRepository", "NetWorkBroadCast  onReceive, callback notify")
            notifyDeviceWidgetUIChanged()
        }
    }


    /**
     * 初始化电池信息
     */
    private fun initBattery(engineContext: RenderContext, intent: Intent?) {
        // With a null intent, registerReceiver with a null receiver returns the current sticky
        // battery intent. If that is also null, nothing is stored.
        WeLog.debug("CommonDataRepository", "battery data init start")
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryState = intent
            ?: engineContext.sdkContext.registerReceiver(null, intentFilter)
        batteryState?.let {
            val level = it.getIntExtra("level", 0)
            val plugged = it.getIntExtra("plugged", 0)
            // Charge state codes: when plugged in, level 100 or more gives 3 and below that gives
            // 1. When unplugged, level 20 or less gives 2 and above that gives 0. For example,
            // level 15 unplugged gives 2 and level 100 plugged gives 3.
            val chargingState = if (plugged != 0) {
                if (level >= 100) 3 else 1
            } else {
                if (level <= 20) 2 else 0
            }
            // A broadcast intent is compared on the IO dispatcher and notifies only on change. The
            // null path (construction and the first device registration) stores values
            // unconditionally and synchronously, without notifying.
            if (intent != null) {
                mainScope.launch(Dispatchers.IO) {
                    if (updateBattery(true, level, chargingState)) {
                        notifyDeviceWidgetUIChanged()
                    }
                    WeLog.debug("CommonDataRepository", "battery init end")
                }
            } else {
                updateBattery(false, level, chargingState)
                WeLog.debug("CommonDataRepository", "battery init end")
            }
        }
    }

    /**
     * Reads a full system snapshot on the IO dispatcher. lastSysInfoTime is set only after the
     * snapshot finishes, back on the scope's dispatcher.
     */
    private fun initSysInfo(engineContext: RenderContext) {
        WeLog.debug("CommonDataRepository", "initSysInfo: ")
        mainScope.launch {
            withContext(Dispatchers.IO) {
                val ramInfo = getMemoryTotalAndAvailable()

                val totalStorageSize = getDataTotalSpace(context)
                val freeStorageSize = getDataFreeSpace()
                // Used storage is total minus free only when total is positive and free is
                // non-negative, otherwise 0. For example, total 128 and free 40 give 88, and total
                // 0 gives 0.
                val usedStorageSize =
                    if (totalStorageSize > 0 && freeStorageSize >= 0) totalStorageSize - freeStorageSize else 0

                // this@DeviceInfoVariables locks the instance, the same monitor that updateBattery
                // and updateTime use; a plain this inside withContext would refer to the coroutine
                // scope.
                synchronized(this@DeviceInfoVariables) {
                    doubleMemData["total_storage_size"] = totalStorageSize.toDouble()
                    doubleMemData["free_storage_size"] = freeStorageSize.toDouble()
                    doubleMemData["used_storage_size"] = usedStorageSize.toDouble()
                    stringMemData["device_name"] = context.getDeviceName()
                    stringMemData["hardware"] = Build.HARDWARE
                    doubleMemData["cpu_min_freq"] = getMinCpuFreq().toDouble()
                    // ramInfo is read as total at index 0 and available at index 1.
                    doubleMemData["ram_total_size"] = ramInfo[0].toDouble()
                    doubleMemData["ram_avail_size"] = ramInfo[1].toDouble()
                    stringMemData["model"] = Build.MODEL
                    doubleMemData["screen_brightness"] = context.getScreenBrightness().toDouble()

                    doubleMemData["screen_size"] =
                        context.getScreenDiagonalInches().toDouble()
                    stringMemData["android_version"] = Build.VERSION.RELEASE
                    stringMemData["color_version"] = PhoneProperty.getOplusRomVersion()
                    doubleMemData["battery_capacity"] =
                        context.getBatteryCapacity().toDouble()
                    doubleMemData["bluetooth_state"] = context.getBluetoothState().toDouble()
                    doubleMemData["data_state"] = context.getNetworkState(ConnectivityManager.TYPE_MOBILE).toDouble()
                    doubleMemData["wifi_state"] = context.getNetworkState(ConnectivityManager.TYPE_WIFI).toDouble()
                    doubleMemData["airplanemode_state"] =
                        context.getAirplaneModeValue().toDouble()
                }
            }
            lastSysInfoTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Fills every clock key from one Calendar snapshot, so fields such as hour and minute agree
     * with each other. The only caller, updateTime, holds the instance lock during this.
     */
    private fun initTime(engineContext: RenderContext, calendar: Calendar) {
        val contentResolver: ContentResolver = engineContext.sdkContext.contentResolver
        val currentContext = engineContext.sdkContext
        WeLog.debug("CommonDataRepository", "time data init start")
        // time_format is 1 when the system uses 24-hour time and 0 otherwise. date_format stores
        // the raw system setting string, and a null result leaves the previous value in place.
        val isFormat24 = DateFormat.is24HourFormat(currentContext)
        val timeFormat = if (isFormat24) 1 else 0
        putInt("time_format", timeFormat)
        putString("date_format", Settings.System.getString(contentResolver, "time_12_24"))
        val yearData = calendar.get(Calendar.YEAR)
        val monthData = calendar.get(Calendar.MONTH)
        val date = calendar.get(Calendar.DATE)
        putInt("ampm", calendar.get(Calendar.AM_PM))
        val hour24Data = calendar.get(Calendar.HOUR_OF_DAY)
        putInt("hour24", hour24Data)
        // Calendar.HOUR runs from 0 to 11, so midnight and noon map to 12: at 00:30 and at 12:30
        // hour12 is 12, and at 13:05 it is 1.
        val hourData = calendar.get(Calendar.HOUR)
        var hour12Data = hourData
        if (hour24Data == 0 || hour24Data == 12) {
            hour12Data = 12
        }
        WeLog.debug(
            "CommonDataRepository",
            "initTime isFormat24=${timeFormat} hour=${hourData} hour24=$hour24Data hour12=${hour12Data}"
        )
        putInt("hour12", hour12Data)
        putInt("minute", calendar.get(Calendar.MINUTE))
        putInt("year", yearData)
        // month keeps Calendar's zero-based month, unlike the lunar calls, which add 1.
        putInt("month", monthData)
        putInt("date", date)
        putInt("day_of_week", calendar.get(Calendar.DAY_OF_WEEK))
        putInt("second", calendar.get(Calendar.SECOND))
        putDouble("time", System.currentTimeMillis().toDouble())
        setLunarTime(yearData, monthData, date)

        // getLunarInfos takes a one-based month. When it returns null, the feast and solar term
        // keys keep their previous values.
        val lunarInfos = LunarInfoProvider.getInstance(engineContext.lunarConfig).getLunarInfos(yearData, monthData + 1, date)
        if (lunarInfos != null) {
            WeLog.debug("CommonDataRepository", "initTime lunarStrings=${lunarInfos.contentToString()}")
            // 取前三项中第一个非空的值
            val feastValue = lunarInfos.take(3).firstOrNull { !it.isNullOrEmpty() } ?: ""
            putString("feast", feastValue)
            // The fourth entry is stored as the solar term, so the returned array must have at
            // least four entries.
            putString("lunar_solar_term", lunarInfos[3])
        }
        WeLog.debug("CommonDataRepository", "time data init end")
    }

    /**
     * A null callback removes the widget; a non-null one is stored under the widget id.
     */
    fun registerDeviceBroadcast(widgetId: Int, callback: BinderCallback?) {
        WeLog.debug("CommonDataRepository", "registerDeviceBroadcast widgetId=${widgetId}")

        if (callback == null) {
            callbacksDevice.remove(widgetId)
        } else if (!callbacksDevice.contains(widgetId)) {
            callbacksDevice[widgetId] = callback
        }

        // When the map is empty, the device receiver is unregistered and dropped. The first
        // registration instead refreshes battery and system info, then creates one receiver that
        // feeds deviceBroadcastListener. A registration failure triggers a warning statistics
        // event.
        if (callbacksDevice.size < 1) {
            deviceReceiver?.unregisterReceiver(engineContext.sdkContext)
            deviceReceiver = null
        } else if (deviceReceiver == null) {
            initBattery(engineContext, null)
            initSysInfo(engineContext)

            deviceReceiver = CommonDataReceiver(
                mainHandler,
                deviceBroadcastListener
            )
            deviceReceiver?.registerNetworkReceiver(this.engineContext.sdkContext) {
                StatisticsUtils.sendWarningEventWithUriNoTheme(
                    "data_observe_error",
                    "deviceReceiver register failed! ${it.message}",
                    "registerAllDevices",
                    null
                )
            }
        }
    }

    /**
     * This callback is not kept in any callback map, so unregisterWidget does not detach it. Each
     * listener call refreshes the clock values on the IO dispatcher, then sends "6", 200 and true
     * to the callback if it is non-null.
     */
    fun registerTimeSecondWatch(timeTick: TimeTick, callback: BinderCallback?) {
        timeTick.setListener {
            mainScope.launch(Dispatchers.IO) {
                updateTime(engineContext)
                callback?.onResult("6", 200, true)
            }
        }
    }

    /**
     * Follows the same add, remove and receiver lifecycle as registerDeviceBroadcast, but for the
     * time set receiver; teardown also calls resetCallback. The first registration refreshes the
     * time before the receiver is created.
     */
    fun registerTimeSetAndHourWatch(widgetId: Int, callback: BinderCallback?) {
        WeLog.debug("CommonDataRepository", "registerTimeSetAndHourWatch widgetId=${widgetId}")

        if (callback == null) {
            callbacksTimeSet.remove(widgetId)
        } else if (!callbacksTimeSet.contains(widgetId)) {
            callbacksTimeSet[widgetId] = callback
        }

        if (callbacksTimeSet.size < 1) {
            timeSetReceiver?.unregisterReceiver(engineContext.sdkContext)
            timeSetReceiver?.resetCallback()
            timeSetReceiver = null
        } else if (timeSetReceiver == null) {
            updateTime(engineContext)
            timeSetReceiver = CommonDataReceiver(
                mainHandler,
                object : UpdateListener {
                    override fun onUpdate(intent: Intent?) {
                        // A null intent is logged as the full-hour arrival and a non-null one as a
                        // broadcast. Both cases refresh the time on the IO dispatcher and notify
                        // every time set callback with "6".
                        if (intent == null) {
                            WeLog.debug(
                                "CommonDataRepository",
                                "TimeSetAndHourWatch fullHour arrive"
                            )
                        } else {
                            WeLog.debug(
                                "CommonDataRepository",
                                "TimeSetAndHourWatch broadcast onReceive"
                            )
                        }

                        mainScope.launch(Dispatchers.IO) {
                            updateTime(engineContext)
                            callbacksTimeSet.forEach {
                                it.value.onResult(
                                    "6",
                                    200,
                                    true
                                )
                            }
                        }
                    }
                }
            )
            timeSetReceiver?.registerTimeReceiver(
                engineContext.sdkContext
            ) {
                StatisticsUtils.sendWarningEventWithUriNoTheme(
                    "data_observe_error",
                    "timeSetReceiver register failed! ${it.message}",
                    "registerTimeSetAndHourWatch",
                    null
                )
            }
        }
    }

    /**
     * Follows the same lifecycle pattern for minute ticks, except that teardown calls stopTimeTick
     * instead of unregistering the receiver.
     */
    fun registerTimeTickBroadcast(widgetId: Int, callback: BinderCallback?) {
        WeLog.debug(
            "CommonDataRepository",
            "registerTimeTickBroadcast widgetId=$widgetId"
        )

        if (callback == null) {
            callbacksTimeTick.remove(widgetId)
        } else if (!callbacksTimeTick.contains(widgetId)) {
            callbacksTimeTick[widgetId] = callback
        }

        if (callbacksTimeTick.size < 1) {
            timeTickReceiver?.stopTimeTick(this.engineContext.sdkContext)
            timeTickReceiver = null
        } else if (timeTickReceiver == null) {
            updateTime(this.engineContext)
            val timeTickBroadcast = object : UpdateListener {
                override fun onUpdate(intent: Intent?) {
                    val instance = Calendar.getInstance()
                    instance.timeInMillis = System.currentTimeMillis()
                    // Packs the current time into one number to detect a new minute:
                    // year×100000000 + month index×1000000 + day×10000 + 12-hour hour×100 +
                    // minute. For example, month index 4, day 9 and 3:07 add 4090307 to
                    // year×100000000. A tick within the same minute matches lastTimeValue and is
                    // ignored.
                    val timeValue: Long =
                        (instance.get(Calendar.YEAR) * 100000000L
                                + instance.get(Calendar.MONTH) * 1000000L
                                + instance.get(Calendar.DATE) * 10000L
                                + instance.get(Calendar.HOUR) * 100L
                                + instance.get(Calendar.MINUTE))
                    if (timeValue != lastTimeValue) {
                        WeLog.debug(
                            "CommonDataRepository",
                            "TimeTickBroadCast onReceive action, timeValue:$timeValue old:$lastTimeValue"
                        )
                        lastTimeValue = timeValue
                        mainScope.launch(Dispatchers.IO) {
                            updateTime(engineContext)
                            callbacksTimeTick.forEach {
                                it.value.onResult(
                                    "6",
                                    200,
                                    true
                                )
                            }
                        }
                    } else {
                        WeLog.debug(
                            "CommonDataRepository",
                            "TimeTickBroadCast onReceive ignore, timeValue:$timeValue same with old"
                        )
                    }
                }
            }

            // getTickDelay is overridden to run the same new-minute check as the listener and
            // shares lastTimeValue with it. Whichever path first sees a new minute refreshes the
            // time and notifies, and the other then ignores that minute.
            val timeTickBroadReceiver = object : CommonDataReceiver(mainHandler, timeTickBroadcast) {

                override fun getTickDelay(): Long {
                    val instance = Calendar.getInstance()
                    instance.timeInMillis = System.currentTimeMillis()
                    val timeValue: Long =
                        (instance.get(Calendar.YEAR) * 100000000L
                                + instance.get(Calendar.MONTH) * 1000000L
                                + instance.get(Calendar.DATE) * 10000L
                                + instance.get(Calendar.HOUR) * 100L
                                + instance.get(Calendar.MINUTE))
                    // Milliseconds left until the next whole minute, floored at 0, and the return
                    // value caps it at 1000. For example, at 42.300 s the gap is 17700 and 1000 is
                    // returned; at 59.600 s, 400 is returned.
                    val delay = 0.coerceAtLeast(60000 - instance.get(Calendar.SECOND) * 1000 - instance.get(Calendar.MILLISECOND))
                    if (timeValue != lastTimeValue) {
                        WeLog.debug(
                            "CommonDataRepository",
                            "TimeTickBroadCast handleTimeTickMessage action, timeValue:$timeValue  old:$lastTimeValue, delay $delay check again"
                        )
                        lastTimeValue = timeValue
                        mainScope.launch(Dispatchers.IO) {
                            updateTime(engineContext)
                            callbacksTimeTick.forEach {
                                it.value.onResult(
                                    "6",
                                    200,
                                    true
                                )
                            }
                        }
                    } else {
                        WeLog.debug(
                            "CommonDataRepository",
                            "TimeTickBroadCast handleTimeTickMessage ignore, timeValue:$timeValue same with old, delay $delay check again"
                        )
                    }
                    return 1000L.coerceAtMost(delay.toLong())
                }
            }


            timeTickReceiver = timeTickBroadReceiver
            timeTickReceiver?.registerTimeTick(
                this.engineContext.sdkContext
            ) {
                StatisticsUtils.sendWarningEventWithUriNoTheme(
                    "data_observe_error",
                    "timeTickReceiver register failed! ${it.message}",
                    "registerTimeTick",
                    null
                )
            }
        }
    }

    /**
     * Throttled refresh: returns at once if the last snapshot is less than 300000 ms old.
     * Otherwise it reads storage, RAM, brightness, name and version fields on the IO dispatcher,
     * notifies device callbacks, and records the time. Unlike initSysInfo, it leaves radio states,
     * model, hardware, CPU frequency and screen size unchanged.
     */
    fun updateSysInfo() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastSysInfoTime < 300000L) {
            return
        }

        WeLog.debug("CommonDataRepository", "updateMemInfo: ")
        mainScope.launch {
            withContext(Dispatchers.IO) {
                val ramInfo = getMemoryTotalAndAvailable()
                val totalStorageSize = getDataTotalSpace(context)
                val freeStorageSize = getDataFreeSpace()
                val usedStorageSize =
                    if (totalStorageSize > 0 && freeStorageSize >= 0) totalStorageSize - freeStorageSize else 0
                synchronized(this@DeviceInfoVariables) {
                    doubleMemData["total_storage_size"] = totalStorageSize.toDouble()
                    doubleMemData["free_storage_size"] = freeStorageSize.toDouble()
                    doubleMemData["used_storage_size"] = usedStorageSize.toDouble()
                    doubleMemData["ram_total_size"] = ramInfo[0].toDouble()
                    doubleMemData["ram_avail_size"] = ramInfo[1].toDouble()
                    doubleMemData["screen_brightness"] = context.getScreenBrightness().toDouble()
                    stringMemData["device_name"] = context.getDeviceName()
                    stringMemData["android_version"] = Build.VERSION.RELEASE
                    stringMemData["color_version"] = PhoneProperty.getOplusRomVersion()
                    doubleMemData["battery_capacity"] =
                        context.getBatteryCapacity().toDouble()
                }
            }

            notifyDeviceWidgetUIChanged()
            lastSysInfoTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Removes the widget from all three callback maps only. Receivers stay registered until one of
     * the register methods next runs and finds its map empty.
     */
    fun unregisterWidget(widgetId: Int) {
        callbacksDevice.remove(widgetId)
        callbacksTimeSet.remove(widgetId)
        callbacksTimeTick.remove(widgetId)
    }

    /**
     * Takes one snapshot of the current time and rewrites all clock and lunar keys under the
     * instance lock, so concurrent calls from the tick, time set and second watchers do not
     * interleave their writes.
     */
    fun updateTime(engineContext: RenderContext) {
        synchronized(this) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            initTime(engineContext, calendar)
        }
    }
}
