/*
 * Requests weather effect data from a weather service and converts it into parameters for effect
 * rendering. requestWeatherData throttles calls with two timestamps shared by all callers: inside
 * a 10-second request window the call is refused, and a one-hour cache window only changes the
 * flag sent with the request. A failed request resets both timestamps so the next call goes
 * through.
 */
package app.common

import android.content.Context
import callback.RequestCallback
import com.oplus.weathereffect.AdditionInfo
import com.oplus.weatherservicesdk.model.EffectInfo
import weather3.EffectDensity
import weather3.TimeInfo
import request.WeatherRequest
import task.WeatherRequestTask
import java.util.Calendar

object WeatherDataLoader {
    /**
     * One instance shared across calls; its timestamp, package name and extras are overwritten
     * before each request.
     */
    private val weatherRequest = WeatherRequest().setMethod("getLocationCityEffectInfoAndUpdateWeatherInfoIfNeeded")

    private var lastCacheTime = 0L
    private var lastRequestTime = 0L

    /**
     * A window opens at the first call outside the previous one, and calls inside it don't extend
     * it. abs also treats a clock set backwards as inside. E.g. after a call at 0, a call at 30
     * min returns true, and one at 61 min returns false and restarts the window.
     */
    private fun inCachedPeriod(): Boolean {
        val currentTime = System.currentTimeMillis()
        LogUtils.debug("WeatherDataLoader", "requestWeatherData inCachedPeriod: ${currentTime - lastCacheTime}")
        if (Math.abs(currentTime - lastCacheTime) < 1000f * 60 * 60) {
            return true
        }
        lastCacheTime = currentTime
        return false
    }

    /**
     * Same scheme with a 10-second window. lastRequestTime starts at 0, so the first call passes.
     */
    private fun inRequestPeriod(): Boolean {
        val currentTime = System.currentTimeMillis()
        LogUtils.debug("WeatherDataLoader", "requestWeatherData inRequestPeriod: ${currentTime - lastRequestTime}")
        if (Math.abs(currentTime - lastRequestTime) < 1000f * 10) {
            return true
        }
        lastRequestTime = currentTime
        return false
    }

    fun toAdditionInfo(effectInfo: EffectInfo): AdditionInfo {
        val additionInfo = AdditionInfo()
        // Any wind level other than 2 or 3 falls back to LIGHT, just as any direction other than 2
        // falls back to LEFTWIND.
        val density = when (effectInfo.windLevel) {
            1 -> EffectDensity.LIGHT
            2 -> EffectDensity.MIDDLE
            3 -> EffectDensity.HEAVY
            else -> EffectDensity.LIGHT
        }
        additionInfo.setWindLevel(density)
        val timeInfo = TimeInfo()
        timeInfo.sunriseTime = effectInfo.sunriseTime
        timeInfo.sunsetTime = effectInfo.sunsetTime
        timeInfo.currentTime = effectInfo.currentTime
        additionInfo.setTimeInfo(timeInfo)
        additionInfo.setPMValue(effectInfo.pm25)
        val windDirection = when (effectInfo.windDirection) {
            1 -> AdditionInfo.WindDirection.LEFTWIND
            2 -> AdditionInfo.WindDirection.RIGHTWIND
            else -> AdditionInfo.WindDirection.LEFTWIND
        }
        additionInfo.setWindDirection(windDirection)
        additionInfo.setSunriseType(effectInfo.sunriseType)
        additionInfo.setSunsetType(effectInfo.sunsetType)
        return additionInfo
    }

    /**
     * 当前小时减去8(小于0时改为加16), 再换算为分钟
     */
    fun getCurrentTimeInfo(): Int {
        // E.g. hour 10 gives 2*60 = 120; hour 3 gives 3+16 = 19, so 1140. Results run from 0 to
        // 1380.
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        var newHour = hour - 8
        if (newHour < 0) {
            newHour = hour + 16
        }
        val convertTime = newHour * 60
        LogUtils.debug("WeatherDataLoader", "getCurrentTimeInfo : systemHour = $hour")
        return convertTime
    }

    fun isClearWeather(effectType: Int): Boolean {
        val clearTypes = listOf(
            1,
            4
        )
        return clearTypes.contains(effectType)
    }

    fun isCloudyWeather(effectType: Int): Boolean {
        val cloudyTypes = listOf(
            6,
            7,
            8,
            9,
            17,
            16,
            18
        )
        return cloudyTypes.contains(effectType)
    }

    fun requestWeatherData(
        context: Context,
        forceRequestData: Boolean,
        successAction: (Boolean, EffectInfo?) -> Unit,
        failAction: (String?) -> Unit
    ) {
        // 记录请求时间
        val startTime = System.currentTimeMillis()
        var inCachedPeriod = false
        // A forced request skips both checks, leaves the timestamps unchanged and always sends
        // "true".
        if (!forceRequestData) {
            if (inRequestPeriod()) { // 请求间隔小于10s
                failAction.invoke("within_request_period")
                return
            }
            // Only reached when the 10-second check passed, so a refused call never touches the
            // cache timestamp.
            inCachedPeriod = inCachedPeriod() // 请求间隔小于1小时
        }
        weatherRequest.setTimestamp(startTime.toString())
        weatherRequest.setPackageName(context.packageName)
        // 缓存期内传"false", 否则传"true"
        val extraInfo = if (inCachedPeriod) listOf("false") else listOf("true")
        weatherRequest.setExtras(extraInfo)
        try {
            val requestTask = WeatherRequestTask(EffectInfo::class.java, context, weatherRequest, object : RequestCallback<EffectInfo> {
                // The cache flag is passed through so the caller knows how the request was sent; a
                // null effect is forwarded as is.
                override fun onSuccess(effect: EffectInfo?) {
                    successAction.invoke(inCachedPeriod, effect)
                }

                override fun onFail(reason: String?) {
                    // Clearing both timestamps lets an immediate retry pass the 10-second check
                    // and send "true".
                    resetRequestTimes()
                    failAction.invoke(reason)
                    StatisticsUtils.reportData("weather_data_unavailable", "request weather data failed, reason: $reason")
                }
            })
            requestTask.execute()
        } catch (excep: Exception) {
            // Unlike onFail, this path keeps the timestamps, so a retry within 10 seconds is
            // refused.
            failAction.invoke(excep.message)
            StatisticsUtils.reportData("weather_data_unavailable", "request weather data error, err: ${excep.message}")
        }
        LogUtils.debug("WeatherDataLoader", "requestWeatherData costTime: ${System.currentTimeMillis() - startTime}ms")
    }

    fun resetRequestTimes() {
        lastRequestTime = 0L
        lastCacheTime = 0L
    }
}
