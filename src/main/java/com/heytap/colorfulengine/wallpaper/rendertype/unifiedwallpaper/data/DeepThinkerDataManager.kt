/*
 * Runs data queries through a data-provider SDK and records, per request id, which permissions
 * caused a query to fail so they can be requested later. queryBySdk first asks isSdkQuerySupported
 * whether the URI's required permissions are declared in this app's manifest, and only then
 * queries. When a query fails for lack of permission, it adds the declared blocking permissions to
 * the shared map unApplyPermission. checkAndApplyPermissions later drains that map for one request
 * id, keeps only the permissions still not granted, and launches DeepThinkerPermissionActivity
 * with them. A null or empty request id maps to COMMON_REQUEST_ID on both paths, so calls without
 * an id share one bucket.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.data

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.common.LogUtils
import app.dataprovider.DataProviderUtils
import com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.permission.DeepThinkerPermissionActivity
import provider.DataProviderManager
import provider2.QueryResult
import java.util.concurrent.ConcurrentHashMap

/**
 * 数据查询管理类
 */
class DeepThinkerDataManager {

    companion object {
        private const val TAG = "DeepThinkerDataManager"
        /**
         * Bucket key used when the caller passes a null or empty request id, in both queryBySdk
         * and checkAndApplyPermissions.
         */
        private const val COMMON_REQUEST_ID = "0"

        @Volatile
        private var instance: DeepThinkerDataManager? = null

        /**
         * Maps each request id to the permissions that blocked its queries and that this app
         * declares. queryBySdk fills it, and checkAndApplyPermissions removes one key at a time.
         * It lives in the companion, so every instance shares it.
         */
        private var unApplyPermission: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()

        /**
         * Double-checked lazy singleton: the read outside the lock skips locking once the instance
         * is set, and the second read inside the lock keeps two threads from both creating one.
         */
        fun getInstance(): DeepThinkerDataManager {
            instance ?: synchronized(this) {
                instance ?: DeepThinkerDataManager().also { instance = it }
            }
            return instance!!
        }
    }

    /**
     * 通过Sdk查询数据
     */
    fun queryBySdk(
        context: Context, callerRequestId: String?,
        uri: Uri, selection: String?, args: Array<String>?
    ): QueryResult? {
        // Returns null without querying when the URI has no last path segment or none of its
        // required permissions is accepted, so callers can tell "not attempted" apart from a
        // failed result.
        if (!isSdkQuerySupported(context, uri, selection, args)) {
            return null
        }
        val result =
            DataProviderManager.getOrCreate(context).queryDeepThinker(uri, null, selection, args, null)
        LogUtils.debug(TAG, "queryBySdk result=$result uri=$uri")
        // A successful result with a null cursor is not returned here; it falls through to the
        // failure checks.
        if (result.isSuccess && result.cursor != null) {
            return result
        }
        // 1004: 无权限导致查询失败
        if (result.code == 1004) {
            // Only permissions the app declares, plus the weather-service permission (accepted
            // without a manifest check), are kept for a later request.
            val permissions = DataProviderUtils.getRequiredPermissions(uri, selection, args)
            val declarePermissions = mutableListOf<String>()
            permissions?.forEach { permission ->
                if ("com.oplus.dataprovider.permission.WEATHER_SERVICE" == permission || hasDeclarePermission(context, permission)) {
                    declarePermissions.add(permission)
                }
            }
            if (declarePermissions.isNotEmpty()) {
                LogUtils.debug(TAG, "queryBySdk declarePermissions=$declarePermissions")
                // Example: a callerRequestId of null or "" is stored under "0", while "abc" is
                // stored under "abc".
                val requestId = if (callerRequestId.isNullOrEmpty()) COMMON_REQUEST_ID else callerRequestId
                // Creates the set on the first failure for this id and otherwise merges into it,
                // so repeated failures build up a union of permissions.
                if (unApplyPermission[requestId] == null) {
                    unApplyPermission[requestId] = mutableSetOf<String>().also {
                        it.addAll(declarePermissions)
                    }
                } else {
                    unApplyPermission[requestId]?.addAll(declarePermissions)
                }
                // Returns the failed result so the caller still sees the failure, while the
                // permissions wait for checkAndApplyPermissions.
                return result
            }
            // A 1004 failure with no accepted permission returns null, the same as an unsupported
            // query.
            return null
        }
        // Any other failure is logged and returned unchanged, and no permissions are recorded.
        LogUtils.error(TAG, "queryBySdk failed! result=$result")
        return result
    }

    /**
     * Reduces the input to the permissions that are not yet granted. The hash set drops
     * duplicates, the weather-service permission is checked through DataProviderUtils instead of
     * checkSelfPermission, and PACKAGE_USAGE_STATS is always skipped. Returns null for an empty
     * input or when everything is granted. Example: [READ_SMS, READ_SMS, PACKAGE_USAGE_STATS] with
     * SMS denied gives [READ_SMS].
     */
    private fun filterPermissionArray(context: Context, permissions: Array<String>): Array<String>? {
        if (permissions.isEmpty()) return null
        val permissionList = mutableListOf<String>()
        val permissionSet = permissions.toHashSet()
        permissionSet.forEach { permission ->
            if ("com.oplus.dataprovider.permission.WEATHER_SERVICE" == permission) {
                if (!DataProviderUtils.hasWeatherServicePermission(context)) permissionList.add(permission)
                return@forEach
            } else if ("android.permission.PACKAGE_USAGE_STATS" == permission) {
                return@forEach
            }
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission)
            }
        }
        LogUtils.debug(TAG, "filterPermissionArray: permissions=$permissionList")
        return permissionList.toTypedArray().takeIf { it.isNotEmpty() }
    }


    /**
     * 声明的权限中是否包含指定权限
     */
    private fun hasDeclarePermission(context: Context, permission: String): Boolean {
        // Scans the permissions requested in this package's manifest. A missing package or a null
        // requestedPermissions array gives false.
        val packageManager: PackageManager = context.packageManager
        try {
            val packageName: String = context.packageName
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            packageInfo.requestedPermissions?.forEach {
                if (it == permission)
                    return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.error(TAG, "hasDeclarePermission failed! e=${e.message}")
        }
        return false
    }

    /**
     * For a "device" URI, only query_func=total_use_duration is supported, and only if
     * PACKAGE_USAGE_STATS is declared; any other device function returns false. For other URIs, a
     * null permission array means supported, and otherwise one accepted permission (weather
     * service, or any declared one) is enough.
     */
    private fun isSdkQuerySupported(
        context: Context, uri: Uri,
        selection: String?, selectionArgs: Array<String>?
    ): Boolean {
        val lastPath = uri.lastPathSegment
        LogUtils.debug(TAG, "isSdkQuerySupported lastPath=$lastPath")
        if (TextUtils.isEmpty(lastPath)) {
            return false
        }
        if ("device" == lastPath) {
            // The URI is normalized before its query parameter is read.
            val string = DataProviderUtils.normalizeUri(uri).getQueryParameter("query_func")
            if ("total_use_duration" == string) {
                return hasDeclarePermission(context, "android.permission.PACKAGE_USAGE_STATS")
            }
        } else {
            val permission = DataProviderUtils.getRequiredPermissions(uri, selection, selectionArgs)
            LogUtils.debug(TAG, "isSdkQuerySupported permissions=${permission?.contentToString()}")
            if (permission == null) {
                return true
            }
            permission.forEach {
                if ("com.oplus.dataprovider.permission.WEATHER_SERVICE" == it) {
                    return true
                }
                if (hasDeclarePermission(context, it)) {
                    LogUtils.debug(TAG, "isSdkQuerySupported hasDeclarePermission=$it")
                    return true
                }
            }
            LogUtils.debug(TAG, "isSdkQuerySupported permission not declare!")
        }
        return false
    }

    /**
     * 查询请求对应的并集未被授予的权限，并发起授权流程
     */
    fun checkAndApplyPermissions(context: Context, callerRequestId: String) {
        // If nothing is recorded for this id, the method returns at once and no activity is
        // started.
        val requestId = callerRequestId.ifEmpty { COMMON_REQUEST_ID }
        val existPermissions = unApplyPermission[requestId] ?: return
        // If every recorded permission is already granted, the filter returns null, and an empty
        // array is passed on, so the activity is still started.
        val unauthorizedArray =
            filterPermissionArray(context, existPermissions.toTypedArray()) ?: arrayOf<String>()
        LogUtils.debug(TAG, "checkAndApplyPermissions unauthorized=${unauthorizedArray.joinToString()}")
        // The entry is removed before launching, so each batch is handed over once; a later
        // failing query has to record it again.
        unApplyPermission.remove(requestId)
        DeepThinkerPermissionActivity.start(context, unauthorizedArray)
    }

    /**
     * Delegates to DataProviderManager.reset; unApplyPermission is left as it is.
     */
    fun onDestroy() {
        DataProviderManager.reset()
    }
}
