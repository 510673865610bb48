/*
 * Holds a version, model and enable gate that can be filled from JSON and checked against the
 * running device. isApplicable rejects when disabled, accepts when no limit is set, and otherwise
 * needs the model to be in the comma-separated list and both the SDK level and the package's
 * versionCode to reach their minimums.
 */
package app.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

open class BaseConfig(
    private var minOsVersion: Int,
    private var minAppVersion: Int,
    //"," split
    private var model: String?,
    private var enable: Boolean,
) {
    fun isApplicable(context: Context,pkgName:String): Boolean {
        if(!enable){
            return false
        }
        //对象为空则认为不需要校验,直接返回true
        if ((model?.length ?: 0) == 0 && minOsVersion==0 && minAppVersion==0) {
            return true
        }
        val osVersion = Build.VERSION.SDK_INT
        //获取当前app版本
        var versionCode = 0
        try {
            // An empty pkgName checks this app's own package; if the package is not found,
            // versionCode stays 0 and fails any nonzero minAppVersion.
            val pack = if (pkgName.isEmpty()) context.packageName else pkgName
            //如果版本检测的是其他包,那么不能用用本包的,因为version code不一样
            val pi = context.packageManager.getPackageInfo(pack, 0)
            versionCode = pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }
        //型号校验
        if ((model?.length ?: 0) == 0) {
            //null == > true
        }else {
            model?.let {
                // Entries are matched exactly against Build.MODEL, so "X1, X2" gives " X2" with a
                // leading space, which matches no model.
                val modelSet = it.split(",")
                modelSet ?: return false
                //当前型号不匹配 返回false
                if (!modelSet.contains(Build.MODEL)) {
                    return false
                }
            } ?: return false
        }
        //版本匹配
        return (minOsVersion == 0 || osVersion >= minOsVersion) && (minAppVersion==0 || versionCode>=minAppVersion)
    }

    fun parseJson(json: JSONObject) {
        minOsVersion = json.optInt("minOsVersion")
        minAppVersion = json.optInt("minAppVersion")
        model = json.optString("model")
        // Only the value 1 enables the gate; optInt reads a missing field as 0.
        enable = json.optInt("enable")==1
    }

    override fun toString(): String {
        return "BaseConfig(minOsVersion=$minOsVersion, minAppVersion=$minAppVersion, model=$model, enable=$enable)"
    }

}
