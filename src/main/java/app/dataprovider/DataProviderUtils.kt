/*
 * Decides which runtime permissions a provider request needs and checks whether they are held.
 * getRequiredPermissions reads the URI's last path segment, and for some paths a query parameter
 * or a selection condition, to pick a permission list or null. Weather paths are recognized by
 * isWeatherPath and isWeatherProvider, which match path names against fixed authority strings. The
 * has* methods check grants through ContextCompat, AppOpsManager or a settings value.
 */
package app.dataprovider

import android.Manifest
import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Process
import androidx.core.content.ContextCompat
import provider.DataProviderManager
import settings.SettingsCompat

@SuppressLint("RestrictedApi")
internal object DataProviderUtils {
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean {
        // Either coarse or fine location counts as granted.
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @JvmStatic
    fun hasPermission(
        context: Context,
        permission: String
    ): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasUsageStatsPermission(context: Context): Boolean {
        // Anything thrown while querying AppOpsManager, including a failed cast, is logged and
        // gives false.
        return runCatching {
            val appOpsManager =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.unsafeCheckOp(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
            )
            DataSdkLog.debug("DataProviderUtils", "checkUsageStatsPermission mode=$mode")
            // MODE_DEFAULT gives no decision from the app op, so the PACKAGE_USAGE_STATS
            // permission check decides. Any other mode grants only when it is MODE_ALLOWED, so
            // MODE_IGNORED, MODE_ERRORED and MODE_FOREGROUND give false.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                val checkCallingOrSelfPermission = context.checkCallingOrSelfPermission(
                    Manifest.permission.PACKAGE_USAGE_STATS
                ) == PERMISSION_GRANTED
                DataSdkLog.debug(
                    "DataProviderUtils", "checkUsageStatsPermission checkCallingOrSelfPermission=" +
                            "$checkCallingOrSelfPermission"
                )
                checkCallingOrSelfPermission
            } else {
                mode == AppOpsManager.MODE_ALLOWED
            }
        }.getOrElse {
            DataSdkLog.error("DataProviderUtils", "checkUsageStatsPermission failed! ${it.message}")
            false
        }
    }

    @SuppressLint("WongConstant")
    @JvmStatic
    fun hasWeatherServicePermission(context: Context): Boolean {
        // Once DataProviderManager reports it is initialized, the setting is not read and the
        // permission counts as held.
        if (DataProviderManager.isInitialized()) {
            DataSdkLog.info("DataProviderUtils", "checkWeatherServicePermission exp")
            return true
        }
        // The setting must be exactly 1; an absent setting reads as -1 and, like any other value,
        // gives false.
        val ret = SettingsCompat.Store.getInt(
            context.contentResolver, "key_com_oplus_weather_service", -1
        )
        DataSdkLog.info("DataProviderUtils", "checkWeatherServicePermission result=$ret")
        return ret == 1
    }

    /**
     * 处理Uri的query中存在空格等字符情况
     */
    @JvmStatic
    fun normalizeUri(uri: Uri): Uri {
        // Only leading and trailing whitespace of the encoded query is trimmed, and when nothing
        // is trimmed the same Uri instance is returned. For example, "query_func=next_event " (22
        // characters) trims to 21, so the URI is rebuilt with the same scheme, authority, path and
        // fragment.
        var resolvedUri = uri
        resolvedUri.encodedQuery?.let { query ->
            val formatQuery = query.trim()
            if (formatQuery.length != query.length) {
                resolvedUri = Uri.Builder()
                    .scheme(uri.scheme)
                    .authority(uri.authority)
                    .encodedPath(uri.encodedPath)
                    .encodedQuery(formatQuery)
                    .encodedFragment(uri.encodedFragment)
                    .build()
                DataSdkLog.debug("DeepThinkerDataProvider", "formatUriQuery format uri=$resolvedUri")
            }
        }
        return resolvedUri
    }

    @JvmStatic
    fun getRequiredPermissions(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Array<String>? {
        // The four named segments are matched first, so they never reach the weather check; null
        // is returned whenever no list applies.
        return when (val lastPathSegment = uri.lastPathSegment) {
            "location" -> {
                // 位置
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }

            "calendar" -> {
                // 日历
                val queryFunc = normalizeUri(uri).getQueryParameter("query_func")
                // The URI is normalized before getQueryParameter, so a trailing space in the query
                // does not stop next_event from matching.
                if ("next_event" == queryFunc) {
                    arrayOf(Manifest.permission.READ_CALENDAR)
                } else {
                    null
                }
            }

            "device" -> {
                // 设备
                val queryFunc = normalizeUri(uri).getQueryParameter("query_func")
                if ("total_use_duration" == queryFunc) {
                    arrayOf(Manifest.permission.PACKAGE_USAGE_STATS)
                } else {
                    null
                }
            }

            "communication" -> {
                // 通信
                val field = if (selection != null || selectionArgs != null) {
                    // SelectionParser is consulted only when a selection or its arguments exist;
                    // otherwise the result is null.
                    SelectionParser(selection, selectionArgs).getCondition(
                        "missed_type"
                    )
                } else {
                    null
                }
                if (field != null) {
                    // The condition is compared as a string: 11 gives READ_CALL_LOG, 12 and 13
                    // both give READ_SMS, and any other value gives null.
                    when (field) {
                        "11" -> {
                            arrayOf(Manifest.permission.READ_CALL_LOG)
                        }

                        "12" -> {
                            arrayOf(Manifest.permission.READ_SMS)
                        }

                        "13" -> {
                            arrayOf(Manifest.permission.READ_SMS)
                        }

                        else -> {
                            null
                        }
                    }
                } else {
                    null
                }
            }

            else -> {
                // A provider path under its matching authority needs only the weather service
                // permission. The generic paths actual_weather, daily_forecast and living_index
                // also need both location permissions. For example, weather_info under an
                // authority it doesn't match is no weather path at all and gives null.
                if (isWeatherPath(uri.authority, lastPathSegment)) {
                    // 天气
                    if (isWeatherProvider(uri.authority, lastPathSegment)) {
                        arrayOf("com.oplus.dataprovider.permission.WEATHER_SERVICE")
                    } else {
                        arrayOf(
                            "com.oplus.dataprovider.permission.WEATHER_SERVICE",
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    }
                } else {
                    null
                }
            }
        }
    }

    @JvmStatic
    fun isDataProviderUri(uri: Uri): Boolean {
        // True for the authority checked by isDeepThinkerUri or for data_provider.
        return isDeepThinkerUri(uri) || uri.authority == "data_provider"
    }

    @JvmStatic
    fun isDeepThinkerUri(uri: Uri): Boolean {
        return "deepthinker_data_expositor" == uri.authority
    }

    /**
     * 是否是天气数据
     */
    @JvmStatic
    fun isWeatherProvider(authority: String?, path: String?): Boolean {
        // attent_city is accepted under any of three authorities, and each other path under one;
        // any other path, or a null path or authority, gives false.
        return when (path) {
            "oplus_weather_info" -> {
                "com.valberen.weather.service.provider.data" == authority
            }

            "attent_city" -> {
                ("com.coloros.weather.service.provider.data" == authority
                        || "com.valberen.weather.service.provider.data" == authority
                        || "com.oppo.weather.provider.data" == authority)
            }

            "weather_info" -> {
                "com.oppo.weather.provider.data" == authority
            }

            "oppo_weather_info" -> {
                "com.coloros.weather.service.provider.data" == authority
            }

            else -> {
                false
            }
        }
    }

    /**
     * 是否是天气数据
     */
    @JvmStatic
    fun isWeatherPath(authority: String?, path: String?): Boolean {
        // The three generic weather paths match under any authority, even null; every other path
        // needs isWeatherProvider's path-and-authority match.
        return when (path) {
            "actual_weather", "daily_forecast", "living_index" -> true
            else -> isWeatherProvider(authority, path)
        }
    }
}
