/*
 * Connects a wallpaper service engine to a UI engine loaded through mKeyguardCtrl. initUIEngine
 * checks the platform, picks an API wrapper and requests a view. Once a positive surface size is
 * known, that view is embedded into the wallpaper's surface through a SurfaceControlViewHost. The
 * view and the size can arrive in either order, so onLoadView and onSurfaceChanged each check for
 * the other, and whichever comes second calls onViewLoad. Later size changes go through relayout,
 * and the visibility set by onResume and onPause decides whether the controller runs.
 */
package com.heytap.unified.wallpaper

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.service.wallpaper.WallpaperService
import android.text.TextUtils
import android.view.Display
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceControlViewHost
import android.view.SurfaceControlViewHost.SurfacePackage
import android.view.SurfaceHolder
import android.view.View
import app.wallpaper.api.CompatUnifiedWallpaperApi
import app.wallpaper.api.UnifiedWallpaperApi
import app.wallpaper.api.UnifiedWallpaperApi2
import callback.WallpaperCallback
import com.heytap.colorfulengine.R
import com.heytap.unified.wallpaper.helper.NativeReflection
import com.oplus.os.OplusBuild
import java.lang.reflect.Field
import util.DisplayUtil
import util.LogUtil

/**
 * 统一对接壁纸 UI 引擎接口
 */
open class UnifiedWallpaperManager constructor(
    val context: Context,
    val engine: WallpaperService.Engine
) {
    companion object {
        private const val TAG = "UnifiedWallpaperManager"

        private const val SDK_INT_OS14 = 34
        private const val SDK_INT_OS16 = 36

        private const val OSDK_SUB_API_8 = 8

    }

    /**
     * Set only in initUIEngine after its checks pass. onViewLoad reads the input token, display
     * and parent surface from it; reading it earlier throws, which onViewLoad's runCatching
     * reports as error 10004.
     */
    private lateinit var unifiedWallpaperApi: UnifiedWallpaperApi

    /**
     * Last surface size in pixels. Zero means no size has arrived yet, which keeps onLoadView and
     * onConfigurationChanged from building or resizing the host.
     */
    protected var width = 0
    protected var height = 0
    protected var mView : View?= null
    protected var mViewHost: SurfaceControlViewHost ?= null
    protected var mSurfacePackage: SurfacePackage ?= null
    /**
     * Remembered so that a view attached after onResume or onPause starts or stops the controller
     * to match.
     */
    protected var mVisible = false

    private val mKeyguardCtrl: OplusKeyguardCtrl = OplusKeyguardCtrl()
    protected var mCallback: WallpaperCallback?=null

    open fun onCreate() {
    }

    fun initUIEngine(resId: String?, dir: String, extras: Bundle?, callback: WallpaperCallback) {
        // Stored before the checks so that the early errors below can already reach the caller.
        mCallback = callback
        // 壁纸接口分为2套，根据系统能力选取对应的实现
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onError(10001, "os version is not support")
            return
        }
        if (!mKeyguardCtrl.isUiEngineSupported(context.applicationContext)) {
            onError(10002, "ui engine is not support")
            return
        }

        unifiedWallpaperApi = if (isSupportOplusApi()) {
            UnifiedWallpaperApi2(engine)
        } else {
            CompatUnifiedWallpaperApi(engine)
        }

        // Caller extras are copied first, so the id and path keys written below override
        // same-named entries from extras.
        val params: Bundle = Bundle()
        var subType: String = ""
        extras?.let {
            params.putAll(it)
            subType = it.getString("subType", "")
        }

        // A null or empty resId becomes "default", and both id keys carry the same value.
        val id = if (TextUtils.isEmpty(resId)) "default" else resId
        params.putString("master_id", id)
        params.putString("res_id", id)
        params.putString("res_path", dir)

        mKeyguardCtrl.loadUiEngine(
            context.applicationContext, params, LogUtil.getExecutor(),
            object : OplusKeyguardCtrl.IKeyguardCallback {
                override fun onLoadFailed(code: Int, errorMsg: String) {
                    LogUtil.i(TAG, "onLoadFailed code=$code errorMsg=$errorMsg")
                    onError(code, errorMsg)
                }

                // For a DIYWallpaper the view must carry a small_animation Bundle tag whose
                // element_version is at least 1. A missing tag, or a missing key, which getInt
                // reads as 0, ends with error 10006 and the view is not kept. Other subtypes
                // accept any tag. If no size has arrived yet, the view is only stored, and
                // onSurfaceChanged attaches it later.
                override fun onLoadView(view: View) {
                    LogUtil.i(TAG, "onLoadView w=$width h=$height view=$view subType=$subType")
                    val extra = view.getTag(R.id.small_animation)
                    val smallAni = extra as? Bundle
                    if (smallAni != null) {
                        val elementVersion = smallAni.getInt("element_version")
                        val engineVersionCode = smallAni.getInt("engine_version_code")
                        val engineVersionName = smallAni.getString("engine_version_name")
                        LogUtil.v(TAG, "onLoadView elementVersion=$elementVersion " +
                                "engineVersionCode=$engineVersionCode engineVersionName=$engineVersionName")
                        if (subType == "DIYWallpaper" && elementVersion < 1){
                            onError(10006, "ui engine element version is not support")
                            return
                        }
                    } else if (subType == "DIYWallpaper") {
                        onError(10006, "ui engine element version is not support")
                        return
                    }

                    mView = view
                    if (width > 0 && height > 0) {
                        onViewLoad(view, width, height)
                    }
                }
            }
        )

    }

    /**
     * From API 34 the public surfaceControl getter is tried first; the return inside runCatching
     * leaves the method on success. On failure or on older releases, the private mSurfaceControl
     * field is read instead, and null comes back if that also fails.
     */
    private fun getSurfaceControl(sp: SurfacePackage): SurfaceControl? {
        if (Build.VERSION.SDK_INT >= SDK_INT_OS14) {
            runCatching {
                return sp.surfaceControl // 先直接访问，失败再反射
            }.onFailure {
                LogUtil.i(TAG, "getSurfaceControl directly failed! ${it.message}")
            }
        }

       var sc: SurfaceControl? = null
       runCatching {
            val sField: Field = NativeReflection.getDeclaredField(SurfacePackage::class.java, "mSurfaceControl")
            sField.isAccessible = true
            sc = sField.get(sp) as SurfaceControl
        }.onFailure {
            LogUtil.i(TAG, "getSurfaceControl error : ${it.message}")
        }

        return sc

    }


    /**
     * 是否支持 OplusWallpaperServiceEngine 接口
     */
    private fun isSupportOplusApi(): Boolean {
        if (Build.VERSION.SDK_INT < SDK_INT_OS16) {
            return false
        }

        // The vendor SDK version must be above 37, or exactly 37 with sub-version 8 or more. For
        // example, 38.0 and 37.8 pass, while 37.7 fails and selects the compat wrapper.
        val isSupport =
            OplusBuild.VERSION.SDK_VERSION > 37 ||
                    (OplusBuild.VERSION.SDK_VERSION == 37 && OplusBuild.VERSION.SDK_SUB_VERSION >= OSDK_SUB_API_8)
        if (isSupport) {
            // Even with a new enough version, the engine class must load; otherwise false is
            // returned and CompatUnifiedWallpaperApi is used.
            kotlin.runCatching {
                val clazz = Class.forName("android.service.wallpaper.OplusWallpaperServiceEngine")
                LogUtil.d(TAG, "isSupportOplusApi clazz=$clazz")
            }.onFailure {
                LogUtil.i(TAG, "isSupportOplusApi clazz load failed! ${it.message}")
                return false
            }
        }
        return isSupport
    }



    /**
     * Reports to the callback stored by initUIEngine; before that call, the error is only logged.
     */
    private fun onError(code: Int, message: String) {
        LogUtil.w(TAG, "init error code: $code, message: $message")
        mCallback?.onLoadUIEngineError(code, message)
    }

    open fun dispatchTouchEvent(event: MotionEvent) {
        mView?.dispatchTouchEvent(event)
    }

    open fun onClick(event: MotionEvent) {
    }

    open fun onConfigurationChanged(config: Configuration?) {
        LogUtil.d(TAG, "onConfigurationChanged config=$config")
        mView?.dispatchConfigurationChanged(config)
        // 按竖屏方向取屏幕尺寸，尺寸变化时重新布局
        if (width > 0 && height > 0) {
            mView?.let { view ->
                mViewHost?.let {
                    val screenSize = DisplayUtil.getScreenSize(context)
                    var w: Int = screenSize.x
                    var h: Int = screenSize.y
                    if (w > h) {
                        val t = w
                        w = h
                        h = t
                    }
                    // Because both sizes are kept shorter-side-first, a rotation that only swaps
                    // the sides does not trigger a relayout. For example, 2400x1080 becomes
                    // 1080x2400 and matches the stored size, so only a real change of screen size
                    // does.
                    if (width != w || height != h) {
                        LogUtil.d(TAG, "onConfigurationChanged size changed! width=$width height=$height w=$w h=$h")
                        width = w
                        height = h
                        relayout(width, height)
                    }
                }
            }
        }
    }


    /**
     * The controller is stopped and disabled before the host and the package are released.
     * unifiedWallpaperApi and the stored width and height are left as they are.
     */
    open fun onDestroy() {
        LogUtil.d(TAG, "onDestroy")
        mKeyguardCtrl.stop()
        mKeyguardCtrl.setEnabled(false)
        mView = null
        mViewHost?.release()
        mViewHost = null
        mSurfacePackage?.release()
        mSurfacePackage = null
    }

    open fun onKeyguardEvent(event: Int) {
        mKeyguardCtrl.handleKeyguardEvent(event)
    }

    open fun onPause() {
        mVisible = false
        LogUtil.d(TAG, "onPause")
        mKeyguardCtrl.stop()
    }

    open fun onPowerDisplayEvent(event: Int) {
        mKeyguardCtrl.handlePowerDisplayEvent(event)
    }

    open fun onResume() {
        mVisible = true
        LogUtil.d(TAG, "onResume")
        mKeyguardCtrl.start()
    }

    protected open fun onSizeChanged(width: Int, height: Int) {
    }

    open fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        LogUtil.d(TAG, "onSurfaceChanged: width = $width, height = $height mView=$mView")
        // Repeated callbacks with the same size return here, so the host is not rebuilt or relaid
        // out.
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        // Without a view nothing is built yet; onLoadView later uses the size stored here. With an
        // existing host, only a relayout is needed.
        mView?.let { view ->
            LogUtil.d(TAG, "onSurfaceChanged: mViewHost=$mViewHost")
            if (mViewHost != null) {
                relayout(width, height)
            } else {
                onViewLoad(view, width, height)
            }
        }
    }

    open fun onSurfaceCreated(holder: SurfaceHolder) {
    }

    open fun onSurfaceDestoryed(holder: SurfaceHolder) {
    }

    open fun onUiStateChanged(type: Int, state: Int, reserve: Boolean) {
        mKeyguardCtrl.updateUiState(type, state, reserve)
    }

    /**
     * Each call builds a fresh host and releases the previous one first. Any exception inside is
     * reported as error 10004.
     */
    protected fun onViewLoad(view: View, viewWidth: Int, viewHeight: Int) {
        mView = view
        runCatching {
            mViewHost?.let {
                // 释放旧的 ViewHost
                it.release()
            }
            val token: IBinder = unifiedWallpaperApi.inputToken
            val display: Display = unifiedWallpaperApi.display
            val parentSurfaceControl = unifiedWallpaperApi.bbqSurfaceControl
            LogUtil.i(TAG, "onViewLoad w=$viewWidth h=$viewHeight " +
                    "mWidth=$width mHeight=$height")
            val host = SurfaceControlViewHost(context, display, token)
            host.setView(view, viewWidth, viewHeight)
            mViewHost = host

            val sp = host.surfacePackage
            val t = SurfaceControl.Transaction()
            // Detaching the old surface with a null parent is only queued in t. It takes effect
            // when the transaction is applied below, together with attaching the new surface,
            // while the old package is released at once.
            mSurfacePackage?.let {
                val sc1: SurfaceControl? = getSurfaceControl(it)
                sc1?.let { sc ->
                    t.reparent(sc, null)
                    mSurfacePackage?.release()
                }
            }

            // A null surfacePackage throws here and is caught as error 10004. A surface that
            // cannot be read or is not valid gives error 10003 instead.
            val sc: SurfaceControl? = getSurfaceControl(sp!!)
            sc?.let {
                if (it.isValid) {
                    // mSurfacePackage is replaced only once the new surface is valid. The surface
                    // is then parented under the engine's surface and made visible in the same
                    // transaction.
                    mSurfacePackage = sp
                    t.reparent(it, parentSurfaceControl).setVisibility(it, true)
                        .apply()
                } else {
                    onError(
                        10003,
                        "surfaceControl is null or inValid"
                    )
                    return
                }
            } ?: run {
                onError(10003, "surfaceControl is null or inValid")
                return
            }
            LogUtil.d(TAG, "onViewLoad mVisible=$mVisible")
            // Brings the controller in line with the current visibility, because onResume or
            // onPause may have run before the view existed.
            if (mVisible) {
                mKeyguardCtrl.start()
            } else {
                mKeyguardCtrl.stop()
            }
            onSizeChanged(viewWidth, viewHeight)
        }.onFailure { e ->
            LogUtil.i(TAG, "onViewLoad error: ${e.message}")
            onError(10004, e.message ?: "onViewLoad error")
        }
    }

    /**
     * Inside run, relayout resolves to the host's own method, so this does not recurse. Without a
     * host, only the onSizeChanged hook is called.
     */
    open fun relayout(width: Int, height: Int) {
        mViewHost?.run {
            relayout(width, height)
            mKeyguardCtrl.updateSize(width, height)
        }
        onSizeChanged(width, height)
    }

    open fun requestUiDeBurnin(x: Int, y: Int, imageSize: Int) {
        mKeyguardCtrl.requestUiDeBurnin(x, y, imageSize)
    }
}
