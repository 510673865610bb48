/*
 * Answers a location query with one reverse-geocoded address row. query holds addressCache's lock
 * for the whole call. On a cache hit it returns the cached address straight away. On a miss it
 * blocks on a passive-provider fix, bounded by timeoutMillis. Each fix goes from
 * SingleLocationListener to parseLocation, which geocodes through either the API 33 listener
 * overload (called by reflection) or the blocking overload; both paths put the first address into
 * addressCache and resume the waiting continuation. Separately, refreshLocationIfPossible starts
 * at most one network-provider fix per 30-minute window, and that fix only refills the cache.
 */
package communication

import android.annotation.SuppressLint
import android.content.Context
import android.database.MatrixCursor
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import address.AddressFields
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.TimedCache
import app.dataprovider.safeResume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import provider2.ContextHolder
import provider2.QueryResult
import java.lang.reflect.Proxy
import kotlin.math.abs

/**
 * 位置有缓存时间，距离上次刷新超过30分钟就重新拉新的；查询优先读取缓存，
 * 查询时检查间隔是否大于30分钟，大于就刷新
 */
class LocationDataProvider(
    context: Context,
    private val timeoutMillis: Long = 5_000,
    cacheMillis: Long = 1 * 60_000L,
) : ContextHolder(context) {

    /**
     * Holds the most recently geocoded address, built with cacheMillis; a null get() is what sends
     * query down the live-location path, and its monitor serializes all queries.
     */
    private val addressCache = TimedCache<Address>(cacheMillis)
    /**
     * Wall-clock time of the last background refresh started; 0 means none yet, which forces the
     * first one.
     */
    private var lastRefreshMillis = 0L

    /**
     * The live location calls only run after hasLocationPermission succeeds; without permission
     * the caller gets noPermission for coarse location.
     */
    @SuppressLint("MissingPermission")
    override fun query(projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): QueryResult {
        // 多个线程同时进入也做好同步
        synchronized(addressCache) {
            // Concurrent callers wait on this monitor, so on a miss each one may block up to
            // timeoutMillis in turn.
            val address = addressCache.get()
            if (address == null) {
                return if (DataProviderUtils.hasLocationPermission(context)) {
                    // Starts the throttled network refresh before waiting, because the passive
                    // provider only reports fixes that were requested elsewhere.
                    refreshLocationIfPossible()
                    runBlocking {
                        // runBlocking parks the calling thread until a geocoded row, a failure, or
                        // queryTimeout after timeoutMillis (default 5000 ms).
                        getLocationDataSuspend(LocationManager.PASSIVE_PROVIDER, timeoutMillis)
                    }
                } else QueryResult.noPermission("android.permission.ACCESS_COARSE_LOCATION")
            } else {
                DataSdkLog.debug(TAG, "query location from cache! address=${address}")
                // 缓存命中也尝试刷新
                refreshLocationIfPossible()
                // The cached row is returned at once; any refresh started here only affects later
                // queries.
                return addressToResult(address)
            }
        }
    }

    /**
     * Resumes the continuation asynchronously: neither branch returns a result, both finish by
     * calling safeResume later from a callback or a background coroutine.
     */
    private fun parseLocation(deferred: CancellableContinuation<QueryResult>, location: Location, from: String) {
        val tag ="parseLocation by $from!"
        val sdkInt = Build.VERSION.SDK_INT
        DataSdkLog.error(TAG, "$tag sdk=$sdkInt location=$location")
        val geocoder = Geocoder(context)
        val latitude: Double = location.latitude
        val longitude: Double = location.longitude
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            // TIRAMISU=33，才有这个方法 getFromLocation(double,double,int,Geocoder.GeocodeListener)
            getFromLocationReflective(geocoder, latitude, longitude, deferred, tag)
        } else {
            getFromLocationBlocking(geocoder, latitude, longitude, deferred, tag)
        }
    }

    @Suppress("DiscouragedPrivateApi")
    private fun getFromLocationReflective(geocoder: Geocoder, latitude: Double, longitude: Double, deferred: CancellableContinuation<QueryResult>, tag: String) {
        runCatching {
            // The listener interface is resolved at runtime; if the lookup, proxy creation or
            // invoke throws, onFailure falls back to the blocking path with the same continuation.
            val listenerClass = Class.forName("android.location.Geocoder\$GeocodeListener")
            // Proxy implementing Geocoder.GeocodeListener, resumes the continuation with the result
            val proxyInstance = Proxy.newProxyInstance(this.javaClass.classLoader, arrayOf(listenerClass)) proxy@ { _, method, args ->
                when (method.name) {
                    "onGeocode" -> {
                        // Only the first address is used, matching maxResults of 1.
                        val locations = args[0] as MutableList<Address>
                        // withTimeout may already have cancelled the wait; in that case the
                        // address is not cached either.
                        if (!deferred.isActive) {
                            DataSdkLog.error(TAG, "$tag onGeocode but continuation is not active")
                            return@proxy null
                        }
                        if (locations.isEmpty()) {
                            DataSdkLog.error(TAG, "$tag onGeocode address list is empty")
                            deferred.safeResume(QueryResult.failure("address list is empty!"))
                            return@proxy null
                        }
                        val location = locations[0]
                        // The address is cached before resuming, so the next query can hit the
                        // cache even if this caller has gone.
                        addressCache.put(location)
                        deferred.safeResume(addressToResult(location))
                    }
                    "onError" -> {
                        // Tolerates missing or non-string arguments by logging a null message.
                        val errorMessage = args?.get(0) as? String
                        DataSdkLog.error(TAG, "$tag onError errorMessage=$errorMessage")
                        deferred.safeResume(QueryResult.failure("location parse failed! $errorMessage"))
                    }
                }
                // Every proxied call returns null, which matches the listener's void callbacks.
                null
            }
            // The types must be primitive double, double, int plus the listener, so that they
            // match the four-argument getFromLocation signature exactly.
            val parameters = arrayOf(
                Double::class.javaPrimitiveType!!,
                Double::class.javaPrimitiveType!!,
                Int::class.javaPrimitiveType!!,
                listenerClass
            )
            val getFromLocationMethod =
                Geocoder::class.java.getMethod("getFromLocation", *parameters)

            // Invoke the getFromLocation method via reflection
            getFromLocationMethod.invoke(geocoder, latitude, longitude, 1, proxyInstance)
        }.onFailure {
            DataSdkLog.error(TAG, "$tag reflection call failed: ${it.message}")
            getFromLocationBlocking(geocoder, latitude, longitude, deferred, tag)
        }
    }

    /**
     * Runs the synchronous geocoder call in a new coroutine on Dispatchers.Default, so the
     * listener callback returns immediately.
     */
    private fun getFromLocationBlocking(geocoder: Geocoder, latitude: Double, longitude: Double, deferred: CancellableContinuation<QueryResult>, tag: String) {
        // 降低调用阻塞占用
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val locations = geocoder.getFromLocation(latitude, longitude, 1)
                // A null list gives a null address and the "address is null!" failure; an empty
                // list throws on get(0) and lands in the catch as a failure.
                val address = locations?.get(0)
                if (!deferred.isActive) {
                    DataSdkLog.error(TAG, "$tag getFromLocation but continuation is not active")
                    return@launch
                }
                // Only a non-null address is cached.
                address?.apply { addressCache.put(this) }
                deferred.safeResume(addressToResult(address))
            } catch (e: Exception) {
                DataSdkLog.error(TAG, "$tag failed! e=${e.message}")
                deferred.safeResume(QueryResult.failure("location parse failed! ${e.message}"))
            }
        }
    }

    private fun refreshLocationIfPossible() {
        // Example: first call with 0 refreshes; a query 10 minutes later skips; one 31 minutes
        // later refreshes. abs also triggers a refresh if the clock moved back more than 30
        // minutes.
        if (lastRefreshMillis == 0L || abs(System.currentTimeMillis() - lastRefreshMillis) > 30 * 60_000) {
            // The timestamp is set before launching, so a failed or timed-out refresh still counts
            // toward throttling.
            lastRefreshMillis = System.currentTimeMillis()
            DataSdkLog.debug(TAG, "refreshLocationIfPossible current time is $lastRefreshMillis")
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    // Allows 60 000 ms for a network fix; the result is only logged, because the
                    // cache is filled inside parseLocation.
                    val result = getLocationDataSuspend(LocationManager.NETWORK_PROVIDER, 60_000)
                    DataSdkLog.debug(TAG, "refreshLocationIfPossible result=$result")
                } catch (e: Exception) {
                    DataSdkLog.error(TAG, "refreshLocationIfPossible failed! e=${e.message}")
                }
            }
        }
    }

    private fun addressToResult(address: Address?): QueryResult {
        if (address == null) {
            return QueryResult.failure("address is null!")
        }
        // Row values must follow the order of AddressFields.INSTANCE.addressKeys, with longitude before
        // latitude.
        val cursor = MatrixCursor(AddressFields.INSTANCE.addressKeys, 1)
        // Values must follow the column order of addressKeys, with longitude first; a mismatch
        // would put data under the wrong column names.
        cursor.addRow(arrayOf<Any?>( // 结构和装数据需一致
            address.longitude, address.latitude,
            address.countryName, address.countryCode, address.adminArea, address.locality,
            address.subLocality, address.featureName
        ))
        return QueryResult.fromCursor(cursor)
    }

    /**
     * observeRef captures the registered listener so the timeout path can unregister it;
     * withTimeout cancels the suspended request after timeout ms.
     */
    private suspend fun getLocationDataSuspend(provider: String, timeout: Long): QueryResult {
        val tag = "getLocationDataSuspend by $provider!"
        DataSdkLog.debug(TAG, tag)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var observeRef: LocationListener? = null
        return try {
            withTimeout(timeout) {
                requestSingleLocation(locationManager, tag, provider) {
                    observeRef = it
                }
            }
        } catch (e: TimeoutCancellationException) {
            DataSdkLog.error(TAG, "$tag wait for timeout! ${e.message}")
            // Null when requestLocationUpdates threw before the callback ran, in which case there
            // is nothing to remove.
            observeRef?.let {
                // 超时也移除掉，不知道是否立刻清理了
                try {
                    locationManager.removeUpdates(it)
                } catch (removeError: Exception) {
                    DataSdkLog.error(TAG, "$tag timeout removeUpdates failed! ${removeError.message}")
                }
            }
            QueryResult.queryTimeout("location")
        }
    }

    /**
     * Suspends until a SingleLocationListener or a registration failure resumes the continuation.
     */
    private suspend fun requestSingleLocation(locationManager: LocationManager, tag: String, providerName: String, callback: (LocationListener) -> Unit): QueryResult {
        return suspendCancellableCoroutine { continuation ->
            val listener = SingleLocationListener(locationManager, tag, continuation, providerName)
            runCatching {
                // Minimum interval 40 000 ms and distance 0, with callbacks on the main looper;
                // the listener unregisters on its first fix, so only one fix is taken.
                locationManager.requestLocationUpdates(providerName,
                    40_000, 0f, listener, Looper.getMainLooper()
                )
                callback.invoke(listener)
            }.onFailure {
                DataSdkLog.error(TAG, "$tag update failed! ${it.message}")
                // Registration failed, so the caller gets a failure instead of waiting for the
                // timeout.
                continuation.safeResume(QueryResult.failure("location update failed! ${it.message}"))
            }
        }
    }

    /**
     * 超时要remove，成功了也要remove
     */
    private inner class SingleLocationListener(
        private val locationManager: LocationManager,
        private val tag: String,
        private val continuation: CancellableContinuation<QueryResult>,
        private val providerName: String
    ) : LocationListener {
        /**
         * Unregisters before anything else, even when the waiter is no longer active, so each
         * request delivers at most one fix.
         */
        override fun onLocationChanged(location: Location) {
            try {
                locationManager.removeUpdates(this)
            } catch (e: Exception) {
                DataSdkLog.error(TAG, "$tag removeUpdates failed! ${e.message}")
            }
            if (!continuation.isActive) {
                DataSdkLog.info(TAG, "$tag onLocationChanged but coroutine is not active")
                return
            }
            parseLocation(continuation, location, providerName)
        }
    }

    companion object {
        private const val TAG = "LocationDataProvider"
    }
}
