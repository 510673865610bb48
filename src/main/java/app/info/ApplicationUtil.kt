/*
 * Caches the application's package name once initialize runs; getPackageName returns an empty
 * string before that.
 */
package app.info

import android.app.Application
import app.common.LogUtils

object ApplicationUtil {
    private var packageName = ""

    fun getPackageName(): String {
        return packageName
    }

    fun initialize(application: Application) {
        packageName = application.packageName
        LogUtils.debug("ApplicationUtil", "packageName: $packageName")
    }
}
