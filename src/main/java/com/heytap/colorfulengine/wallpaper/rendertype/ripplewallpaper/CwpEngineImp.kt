/*
 * Runs the ripple wallpaper engine. On init it loads the script parameters through ParamsBean,
 * creates the binder death and keyguard callbacks, and binds the remote service. On onCreate it
 * builds the RippleElement that drives GL rendering. Lifecycle calls from the wallpaper engine are
 * forwarded to both the element and the bean, while touch events go only to the element. init must
 * run before onCreate, because onCreate reads the stored context and engine.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper

import android.content.Context
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.service.wallpaper.WallpaperService.Engine
import android.view.MotionEvent
import com.heytap.colorfulengine.wallpaper.ColorfulEngine.DestroyReason
import com.heytap.colorfulengine.wallpaper.CwpEngineSignalAdapter
import com.heytap.colorfulengine.wallpaper.EngineParams
import com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo.ScreenAndKeyGuardConstants
import com.valberen.wallpaperserver.ITaskCallBack
import app.common.LogUtils

class CwpEngineImp(bean: EngineParams) : CwpEngineSignalAdapter() {

    companion object {
        private const val TAG = "ripplewallpaper.CwpEngineImp"
    }

    /**
     * The cast throws ClassCastException if the engine is built with any other EngineParams type.
     */
    private val bean = bean as ParamsBean

    private var rippleElement: RippleElement? = null

    private var context: Context? = null
    private lateinit var wallpaperEngine: Engine

    override fun init(engine: Engine, context: Context, jobHandler: Handler) {
        super.init(engine, context, jobHandler)
        wallpaperEngine = engine
        LogUtils.debug(TAG, "init: engine = $engine")
        this.context = context
        bean.initData(context)
        // The death recipient and keyguard callback are created before bindRemoteService, so both
        // exist when binding starts.
        initSignalAdapter()
        bindRemoteService(context)
    }

    override fun initSignalAdapter() {
        super.initSignalAdapter()
        mDeathRecipient = object : IBinder.DeathRecipient {
            override fun binderDied() {
                LogUtils.debug(TAG, "binder died")
                // Unlinks itself and drops the dead proxy before rebinding with the stored
                // context, so a later unbindSignal does not touch the dead binder.
                mDyWallpaperProxy?.asBinder()?.unlinkToDeath(this, 0)
                mDyWallpaperProxy = null
                bindRemoteService(context)
            }
        }

        mKeyguardSignalCallBack = object : ITaskCallBack.Stub() {
            override fun onKeyguardEvent(event: Int) {
                LogUtils.debug(TAG, "onKeyguardEvent: ${ScreenAndKeyGuardConstants.valueToString(event)}")
            }

            override fun onPowerDisplayEvent(event: Int) {
                LogUtils.debug(TAG, "onPowerDisplayEvent: $event")
            }
        }
    }

    private fun unbindSignal() {
        // Each step has its own try, so a failed unlink or unregister still lets the service be
        // unbound. unlinkToDeath throws NoSuchElementException when the recipient was never
        // linked.
        try {
            mDeathRecipient?.let { mDyWallpaperProxy?.asBinder()?.unlinkToDeath(it, 0) }
        } catch (e: NoSuchElementException) {
            LogUtils.error(TAG, "onDestroy unlink death recipient error")
        }
        try {
            mDyWallpaperProxy?.unregister(mKeyguardSignalCallBack)
        } catch (e: RemoteException) {
            LogUtils.error(TAG, "onDestroy unregister callback error")
        }
        mConnection?.let {
            context?.unbindService(it)
        }
        mDyWallpaperProxy = null
        mKeyguardSignalCallBack = null
        mConnection = null
        mDeathRecipient = null
    }

    override fun isDrawnByGL(): Boolean = true

    override fun onCreate() {
        super.onCreate()
        LogUtils.debug(TAG, "onCreate")
        // context!! throws if init has not run first.
        rippleElement = RippleElement(context!!, bean, wallpaperEngine)
    }

    override fun onDestroy(engine: Engine?, reason: DestroyReason?) {
        super.onDestroy(engine, reason)
        LogUtils.debug(TAG, "onDestroy")
        rippleElement?.onDestroy()
        rippleElement = null
        // The destroy reason is completed after the element is released but before the bean's core
        // and the remote binding are torn down.
        reason?.onComplete()
        bean.onDestroy()
        unbindSignal()
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(TAG, "onPause")
        rippleElement?.onPause()
        bean.onPause()
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debug(TAG, "onResume")
        // Resume wakes the bean's core before the element, the reverse of the order in onPause.
        bean.onResume()
        rippleElement?.onResume()
    }

    override fun onTouchEvent(event: MotionEvent) {
        super.onTouchEvent(event)
        rippleElement?.handleTouchEvent(event)
    }

}
