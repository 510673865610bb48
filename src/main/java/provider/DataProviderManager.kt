/*
 * Routes query calls to data providers keyed by exact URI string and held in one process-wide
 * instance. The constructor registers one ContextSource per fixed data_provider URI. query(Uri)
 * looks up the string and falls back to a newly created DeepThinkerDataProvider for URIs that
 * DataProviderUtils recognizes. Any other URI gets a not-found result. getOrCreate builds the
 * instance lazily. reset clears the providers, drops the instance and destroys the
 * WeatherServiceManager instance, so the next getOrCreate rebuilds them.
 */
package provider

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import app.calendar.provider.LunarProvider
import app.calendar.provider.OffDayProvider
import app.calendar.provider.ScheduleProvider
import app.calendar.provider.SolarTermProvider
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.toApplicationContext
import app.health.steps.HeartRateDataProvider
import app.health.steps.StepDataProvider
import app.provider.DeepThinkerDataProvider
import app.weather.ActualWeatherDataProvider
import app.weather.DailyForecastDataProvider
import app.weather.LivingIndexDataProvider
import app.weather.WeatherCityDataProvider
import app.weather.WeatherServiceDataProvider
import app.weather.WeatherServiceManager
import communication.CommunicationDataProvider
import communication.LocationDataProvider
import communication.UnlockDataProvider
import communication.UsageDataProvider
import provider2.ContextSource
import provider2.QueryResult

/**
 * The constructor is private, so instances come only from getOrCreate.
 */
class DataProviderManager private constructor(context: Context) {
    
    // 使用 toApplicationContext() 统一获取 Application Context
    private val context: Context = context.toApplicationContext()
    
    // Provider 映射
    private val providers = HashMap<String, ContextSource>()

    init {
        // Each provider is built once per manager instance. A new source needs a key here that
        // equals the exact string callers pass.
        val appContext = this.context

        // Step Provider
        providers["content://data_provider/step"] = StepDataProvider(appContext)

        // Heart Rate Provider
        providers["content://data_provider/heart_rate"] = HeartRateDataProvider(appContext)

        // Lunar Provider
        providers["content://data_provider/lunar"] = LunarProvider(appContext)

        // Solar Term Provider
        providers["content://data_provider/solar_term"] = SolarTermProvider(appContext)

        // Holiday Provider
        providers["content://data_provider/holiday"] = OffDayProvider(appContext)

        // Weather Service Provider
        providers["content://data_provider/weather_service"] = WeatherServiceDataProvider(appContext)

        // Weather City Provider
        providers["content://data_provider/weather_city"] = WeatherCityDataProvider(appContext)

        // Actual Weather Provider
        providers["content://data_provider/actual_weather"] = ActualWeatherDataProvider(appContext)

        // Daily Forecast Provider
        providers["content://data_provider/daily_forecast"] = DailyForecastDataProvider(appContext)

        // Living Index Provider
        providers["content://data_provider/living_index"] = LivingIndexDataProvider(appContext)

        // Schedule Provider
        providers["content://data_provider/schedule"] = ScheduleProvider(appContext)
        
        // Location Provider
        providers["content://data_provider/location"] = LocationDataProvider(appContext)
        
        // Unlock Provider
        providers["content://data_provider/unlock"] = UnlockDataProvider(appContext)
        
        // Usage Provider
        providers["content://data_provider/usage"] = UsageDataProvider(appContext)
        
        providers["content://data_provider/communication"] = CommunicationDataProvider(appContext)
        
    }

    /**
     * Returns null for any URI not registered in init, including deep-thinker URIs, which only
     * query handles.
     */
    fun getProvider(uri: String): ContextSource? =
        providers[uri]

    /**
     * 通过 Uri 对象直接查询
     * 系统将自动调用对应 Provider 的 query 方法
     */
    fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {
        // The full string is the lookup key, so any query part of the Uri must also match.
        val uriString = uri.toString()
        val provider = getProvider(uriString)
        if (provider == null) {
            // 检测是否是深度思考 URI
            if (DataProviderUtils.isDeepThinkerUri(uri)) {
                DataSdkLog.debug("DataProviderManager", "query uri=$uriString, matched deepthinker uri")
                // Casting Array<out String> to Array<String> is unchecked. The arrays are only
                // passed on, not written to.
                @Suppress("UNCHECKED_CAST")
                return queryDeepThinker(
                    uri,
                    projection as Array<String>?,
                    selection,
                    selectionArgs as Array<String>?,
                    sortOrder
                )
            }

            DataSdkLog.error("DataProviderManager", "query provider is null! uri=$uriString")
            // An unknown URI is reported through the result object instead of by throwing.
            return QueryResult.providerNotFound(uriString)
        }

        // Exceptions thrown by a registered provider become a generic failure result carrying the
        // message. The deep-thinker path above is not wrapped this way.
        return try {
            @Suppress("UNCHECKED_CAST")
            provider.query(
                projection as Array<String>?,
                selection,
                selectionArgs as Array<String>?,
                sortOrder
            )
        } catch (e: Exception) {
            DataSdkLog.error("DataProviderManager", "query failed! uri=$uri, msg=${e.message}")
            QueryResult.generic("query failed! ${e.message}")
        }
    }
    
    /**
     * 通过 String 字符串查询，内部调用 Uri.parse()
     */
    fun query(
        uriStr: String,
        projection: Array<out String>? = null,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        sortOrder: String? = null
    ): QueryResult {
        // Uri.parse does not validate, so a malformed string simply matches no key and ends in the
        // not-found result.
        val uri = Uri.parse(uriStr)
        return query(uri, projection, selection, selectionArgs, sortOrder)
    }

    /**
     * 查询深度思考数据
     *
     * @param uri 深度思考 Provider URI
     * @param projection 投影
     * @param selection 选择条件
     * @param selectionArgs 选择参数
     * @param sortOrder 排序
     * @return 查询结果
     */
    fun queryDeepThinker(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): QueryResult {
        // 验证是否是深度思考 URI
        if (!DataProviderUtils.isDeepThinkerUri(uri)) {
            // The check is repeated here because this method is public and can be called directly.
            // A non-matching URI yields an invalid-URI result.
            return QueryResult.invalidUri(uri.toString())
        }

        // 创建 DeepThinkerDataProvider 并查询
        val deepThinkerProvider = DeepThinkerDataProvider(context, uri)
        // A new provider is built for each call with the given URI, and nothing is stored in the
        // providers map.
        return deepThinkerProvider.query(projection, selection, selectionArgs, sortOrder)
    }

    companion object {

        private var initialized = false
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DataProviderManager? = null
        /**
         * Reset SDK instance and clear all cached data.
         */
        fun reset() {
            // The outer null check skips locking when there is nothing to clear. The weather
            // manager is destroyed either way.
            if (instance != null) {
                synchronized(this) {
                    // The map is cleared as well, so a caller still holding the old instance finds
                    // no providers.
                    instance?.providers?.clear()
                    instance = null
                }
            }
            // 清除天气服务管理器的缓存
            WeatherServiceManager.destroyInstance()
        }

        /**
         * This is double-checked locking. The fast path returns without locking, and the second
         * check inside the lock stops two threads from each building an instance. The context is
         * used only on first creation, and later calls ignore it.
         */
        fun getOrCreate(context: Context): DataProviderManager =
            instance ?: synchronized(this) {
                instance ?: DataProviderManager(context).also { instance = it }
            }

        /**
         * 检查SDK是否已初始化
         */
        fun isInitialized(): Boolean = initialized

        /**
         * 设置日志开关
         * @param enabled true开启日志，false关闭日志
         */
        @JvmStatic
        fun setLogEnabled(enabled: Boolean) {
            // Only forwards the flag to DataSdkLog, so no instance is needed.
            DataSdkLog.setEnabled(enabled)
        }
    }
}
