/*
 * Keeps one process-wide manager that fetches DeepThinkerWeatherData through a remote
 * WeatherRequestTask, keeps the result in a TimedCache and hands it to a WeatherConverter.
 * queryWeatherDataAndCache serves from the cache, or blocks on queryWeatherDataResult, which asks
 * checkNeedUpdate whether the remote side should refresh. A positive check stamps lastUpdateTime
 * and registers a weather ContentObserver. On each change the observer clears the cache and either
 * refreshes the listeners or, when none are left and the data is stale, tears the singleton down.
 * destroy and destroyInstance reset all of this state, so the next getOrCreate builds a fresh
 * manager.
 */
package app.weather

import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.TimedCache
import app.dataprovider.WeatherServiceUtils
import app.dataprovider.safeResume
import app.dataprovider.toApplicationContext
import callback.WeatherCallback
import com.oplus.weatherservicesdk.model.DeepThinkerWeatherData
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import provider2.QueryResult
import request.WeatherRequest
import task.WeatherRequestTask
import kotlin.math.abs

class WeatherServiceManager private constructor(appContext: Context) {
    companion object {
        private const val TAG = "WeatherServiceManager"

        /**
         * Only the application context is stored (see context below), so holding the manager
         * statically does not keep an Activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: WeatherServiceManager? = null

        /**
         * Decides whether a query should ask the remote side to update; when set to null,
         * checkNeedUpdate falls back to isExpired().
         */
        private var updateChecker: FrameFilter? = DefaultWeatherUpdateInterceptor()

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads from both constructing one. The
         * context of later calls is ignored.
         */
        fun getOrCreate(context: Context): WeatherServiceManager {
            return instance ?: synchronized(this) {
                instance ?: WeatherServiceManager(context).also {
                    instance = it
                }
            }
        }

        fun destroyInstance() {
            DataSdkLog.debug(TAG, "destroy weather service manager!")
            instance?.run {
                // The observer calls this after releasing the listeners lock, which destroy()
                // takes again.
                synchronized(this@Companion) {
                    instance?.destroy()
                    instance = null
                }
            }
        }

        /**
         * Puts back a DefaultWeatherUpdateInterceptor if another checker was installed, and always
         * drops the current manager so no state from the old checker survives.
         */
        fun resetUpdateChecker() {
            if (updateChecker !is DefaultWeatherUpdateInterceptor) {
                updateChecker = DefaultWeatherUpdateInterceptor()
            }
            destroyInstance()
        }
    }

    /**
     * Converted to the application context, so the observer registration and the remote task are
     * tied to the process rather than to the caller's component.
     */
    private val context: Context = appContext.toApplicationContext()
    /**
     * Guarded by its own monitor, not the manager's, so the observer can walk it without taking
     * the manager lock.
     */
    private val listeners = ArrayList<Refreshable>()
    private val cache = TimedCache<DeepThinkerWeatherData>()
    private var weatherObserver: ContentObserver? = null

    @Volatile
    private var lastUpdateTime: Long = 0L

    var isDestroyed = false
        private set

    /**
     * Runs under the manager lock, so concurrent queries cannot both see an update as needed and
     * stamp lastUpdateTime twice.
     */
    @Synchronized
    private fun checkNeedUpdate(): Boolean {
        if (isDestroyed) {
            DataSdkLog.warn(TAG, "checkNeedUpdate manager is destroyed!")
            return false
        }
        // A true result is stamped at once. For example, with the fallback isExpired(), a second
        // query right after the first sees a fresh time and gets false.
        val needUpdate = updateChecker?.accept(this, lastUpdateTime) ?: isExpired()
        if (needUpdate) {
            lastUpdateTime = System.currentTimeMillis()
            registerObserver()
        }
        return needUpdate
    }

    // Expired when never updated or when the last update is older than timeout milliseconds.
    fun isExpired(timeout: Long = 3_600_000L): Boolean {
        // Example: lastUpdateTime 1_000 and now 3_601_500 give a gap of 3_600_500, which is more
        // than 3_600_000, so the data is expired. abs also treats a clock that moved backwards by
        // more than the timeout as expired.
        return lastUpdateTime == 0L || abs(System.currentTimeMillis() - lastUpdateTime) > timeout
    }

    @Synchronized
    private fun unregisterObserver() {
        weatherObserver?.let {
            DataSdkLog.debug(TAG, "destroyContentObserver unregisterWeatherObserver!")
            WeatherServiceUtils.unregisterWeatherObserver(context, it)
        }
        weatherObserver = null
    }

    @Synchronized
    private fun registerObserver() {
        // Idempotent: only the first needed update registers, and a destroyed manager never
        // registers again.
        if (isDestroyed || weatherObserver != null) return

        DataSdkLog.debug(TAG, "initWeatherServiceObserver")
        // Change callbacks are posted to the main thread.
        val handler = Handler(Looper.getMainLooper())
        object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                DataSdkLog.debug(
                    TAG,
                    "initWeatherServiceObserver onChange! selfChange=$selfChange, destroyed=$isDestroyed"
                )
                // The cache is cleared before the listener check, so the next query goes to the
                // remote side even if the manager survives.
                cache.clear()
                var shouldDestroy = false
                synchronized(listeners) {
                    // Nobody listens and the data is stale: tear the manager down.
                    if (listeners.isEmpty() && isExpired()) {
                        shouldDestroy = true
                    } else {
                        lastUpdateTime = System.currentTimeMillis()
                        for (listener in listeners) {
                            listener.refresh()
                        }
                    }
                }
                // destroyInstance runs only after the listeners lock is released.
                if (shouldDestroy) {
                    destroyInstance()
                }
            }
        }.also {
            DataSdkLog.debug(TAG, "initWeatherServiceObserver registerWeatherObserver!")
            WeatherServiceUtils.registerWeatherObserver(context, it)
            weatherObserver = it
        }
    }

    @Synchronized
    private fun destroy() {
        // Set first, so checkNeedUpdate and registerObserver refuse work during and after
        // teardown, and a pending query does not cache its result.
        isDestroyed = true
        synchronized(listeners) {
            listeners.clear()
        }
        unregisterObserver()
        cache.clear()
        // Zero counts as never updated, so isExpired() reports true afterwards.
        lastUpdateTime = 0L
    }

    private suspend fun queryWeatherDataResult(
        weatherTypes: ArrayList<Int>,
        timeout: Long
    ): Result<DeepThinkerWeatherData?> {
        // After timeout milliseconds withTimeout cancels the suspension by throwing. Callbacks
        // that arrive later find the context inactive and only log.
        return withTimeout(timeout) {
            suspendCancellableCoroutine { cancellableContinuation ->
                runCatching {
                    // Short-circuit: without location permission checkNeedUpdate is never called,
                    // so the time is not stamped and no observer is registered.
                    val needUpdate =
                        DataProviderUtils.hasLocationPermission(context) && checkNeedUpdate()
                    DataSdkLog.debug(
                        TAG,
                        "queryWeatherDataResult types=$weatherTypes " +
                                "needUpdate=$needUpdate " +
                                "timeout=$timeout"
                    )
                    object : WeatherCallback<DeepThinkerWeatherData> {
                        override fun onFail(msg: String?) {
                            if (cancellableContinuation.context.isActive) {
                                DataSdkLog.error(TAG, "queryWeatherDataResult onFail s=$msg")
                                cancellableContinuation.safeResume(
                                    Result.failure(
                                        Exception(
                                            msg ?: "weather task on fail!"
                                        )
                                    )
                                )
                            } else {
                                DataSdkLog.info(
                                    TAG, "queryWeatherDataResult onFail but coroutine not active! s=$msg"
                                )
                            }
                        }

                        override fun onSuccess(data: DeepThinkerWeatherData?) {
                            if (cancellableContinuation.context.isActive) {
                                DataSdkLog.debug(
                                    TAG, "queryWeatherDataResult onSuccess data=$data"
                                )
                                cancellableContinuation.safeResume(Result.success(data))
                            } else {
                                DataSdkLog.info(
                                    TAG, "queryWeatherDataResult onSuccess but coroutine not active"
                                )
                            }
                        }
                    }.let {
                        // The params are the strings "true" or "false" and the list text, for
                        // example "[0, 1, 2]". The request id is the current time in milliseconds.
                        val requestData =
                            WeatherRequest()
                                .setRequestId(System.currentTimeMillis().toString())
                                .setMethodName("getLocationCityDeepThinkerWeatherDataInfoAndUpdateWeatherInfoIfNeeded")
                                .setPackageName(context.packageName)
                                .setParams(arrayListOf(needUpdate.toString(), weatherTypes.toString()))
                        WeatherRequestTask(
                            DeepThinkerWeatherData::class.java, context, requestData, it
                        ).execute()
                    }
                }.onFailure {
                    // Any exception thrown while building or starting the task resumes the caller
                    // with a failure instead of leaving it suspended until the timeout.
                    DataSdkLog.error(TAG, "queryWeatherDataResult onFailure! ${it.message}")
                    cancellableContinuation.safeResume(Result.failure(it))
                }
            }
        }
    }

    fun queryWeatherDataAndCache(timeout: Long, transformer: WeatherConverter): QueryResult {
        // The cache lock stays held during the remote query, so concurrent callers wait for it.
        synchronized(cache) {
            // A hit returns without any remote call or update check.
            cache.get()
                ?.let {
                    DataSdkLog.debug(TAG, "queryWeatherDataAndCache data from cache! $it")
                    return transformer.convert(it)
                }
            return runBlocking {
                // Blocks the calling thread until the remote callback or the timeout.
                val result = queryWeatherDataResult(arrayListOf(0, 1, 2), timeout)
                DataSdkLog.debug(
                    TAG,
                    "queryWeatherDataAndCache isSuccess=${result.isSuccess} exception=${result.exceptionOrNull()}"
                )
                if (result.isSuccess) {
                    val data = result.getOrNull()
                    // Only non-null data is cached, and never by a destroyed manager. Null data is
                    // still passed to the converter.
                    data?.apply {
                        if (!isDestroyed) {
                            cache.put(this)
                        }
                    }
                    return@runBlocking transformer.convert(data)
                } else {
                    // The failure is matched on message text. For example, a message such as "no
                    // location permission" maps to noPermission for coarse location, and any other
                    // message becomes a plain failure.
                    if (result.exceptionOrNull()?.message?.contains("location permission") == true) {
                        return@runBlocking QueryResult.noPermission("android.permission.ACCESS_COARSE_LOCATION")
                    } else {
                        return@runBlocking QueryResult.failure(
                            result.exceptionOrNull()?.message ?: "query failed! result=$result"
                        )
                    }
                }
            }
        }
    }
}
