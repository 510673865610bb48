/*
 * Sets up the compute objects an algorithm runs on, in construction order: an OpenGL platform
 * bound to the Android GL context, a context made from the Android Context, a device picked for
 * that context and platform, and an algorithm of the given type on that device. Subclasses can
 * override setAlgoParams to supply parameters.
 */
package com.heytap.colorfulengine.wallpaper.rennerix

import android.content.Context
import app.common.LogUtils
import app.compute.AccelType
import app.compute.ApiType
import app.compute.ArchType
import com.rennerix.ICPlatform
import com.rennerix.RenneRixApi

open class ICDataBean(context: Context, algoType: String) {

    /**
     * 获取用于初始化算法参数的上下文
     */
    open var icContext: Long = 0L

    /**
     * 运行算法的指定平台
     */
    var icPlatform: ICPlatform

    /**
     * 已选定的算法设备 id
     */
    var icDevice: Long = 0L

    /**
     * 已选定的算法 id
     */
    open var icAlgo: Long = 0L

    /**
     * Each call needs the handle from the step before it, so this order is fixed. Binding to the
     * Android GL context means construction belongs on a thread with a current GL context, which
     * is why ICGLRenderer builds this in onSurfaceCreated.
     */
    init {
        icPlatform = RenneRixApi.createPlatform(ArchType.OPENGL, AccelType.TAICHI, ApiType.SPIRV)
        icPlatform.useAndroidGLContext()
        icContext = RenneRixApi.createContext(context)
        icDevice = RenneRixApi.getDevice(icContext, icPlatform)
        icAlgo = RenneRixApi.createAlgo(icDevice, algoType)
        LogUtils.debug(TAG, "initialize: dev = $icDevice, algo = $icAlgo")
    }

    /**
     * 设置当前算法对应的算法上下文参数
     */
    open fun setAlgoParams() {}

    companion object {
        const val TAG = "ICDataBean"
    }
}
