/*
 * Checks an installed weather service's manifest metadata for a feature flag, and registers or
 * unregisters a ContentObserver on its data provider URI. Failures are logged instead of thrown.
 */
package app.dataprovider

import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri

object WeatherServiceUtils {

    @JvmStatic
    fun isDeepThinkerSupported(ctx: Context): Boolean = try {
        ctx.packageManager
            .getApplicationInfo("com.coloros.weather.service", PackageManager.GET_META_DATA)
            .metaData.getBoolean("support_deepthinker")
    } catch (e: Throwable) {
        DataSdkLog.error("WeatherServiceUtils", "isSupportDeepthinker failed! ${e.message}")
        false
    }

    @JvmStatic
    fun registerWeatherObserver(ctx: Context, observer: ContentObserver) {
        kotlin.runCatching {
            // notifyForDescendants is false, so only changes reported for this exact URI reach the
            // observer.
            ctx.contentResolver.registerContentObserver(
                Uri.parse("content://com.valberen.weather.service.provider.data/oplus_weather_info"),
                false, observer
            )
        }.onFailure {
            DataSdkLog.error("WeatherServiceUtils", "registerWeatherObserver failed! ${it.message}")
        }
    }

    @JvmStatic
    fun unregisterWeatherObserver(ctx: Context, observer: ContentObserver) {
        kotlin.runCatching {
            ctx.contentResolver.unregisterContentObserver(observer)
        }.onFailure {
            DataSdkLog.error("WeatherServiceUtils", "unregisterWeatherObserver failed! ${it.message}")
        }
    }
}
