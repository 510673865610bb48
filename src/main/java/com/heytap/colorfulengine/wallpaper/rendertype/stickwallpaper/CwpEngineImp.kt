/*
 * Adapts a sticker-style wallpaper to the engine's lifecycle. It picks one stick element from the
 * script's finalVideo path and forwards surface, click, resume, pause and destroy callbacks to it.
 * init must run first: it stores the context and engine, has ParamsBean parse the script, installs
 * the binder death recipient and signal callback, and binds the remote service. Power-display
 * events from the remote callback go to the current element. The WebP and PAG elements call back
 * into notifySystemUIDozeSuspend, which calls aodVisibilityChangeFinished on the remote proxy.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper

import android.content.Context
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import app.common.LogUtils
import app.common.StatisticsUtils
import com.heytap.colorfulengine.wallpaper.ColorfulEngine
import com.heytap.colorfulengine.wallpaper.CwpEngineSignalAdapter
import com.heytap.colorfulengine.wallpaper.EngineParams
import com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo.ScreenAndKeyGuardConstants
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.BaseStickElement
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.pag.PagElement
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.video.FenlaNexElement
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.webp.WebpElement
import com.valberen.wallpaperserver.ITaskCallBack

/**
 * 对ColorfulEngine sticker类型的适配
 */
class CwpEngineImp(bean: EngineParams) : CwpEngineSignalAdapter() {

    /**
     * The unchecked cast throws ClassCastException if any EngineParams other than a ParamsBean is
     * passed in.
     */
    private val bean = bean as ParamsBean

    private var context: Context? = null

    /**
     * Read in onCreate to build a PagElement, so init must have run before onCreate.
     */
    private lateinit var wallpaperEngine: WallpaperService.Engine

    /**
     * Null before onCreate and after onDestroy, so every forwarded call before or after that
     * window does nothing.
     */
    private var stickElement: BaseStickElement? = null

    override fun initSignalAdapter() {
        super.initSignalAdapter()
        // When the remote process dies, the recipient unlinks itself and drops the proxy. It then
        // calls bindRemoteService again with the stored context to get a new connection.
        mDeathRecipient = object : IBinder.DeathRecipient {
            override fun binderDied() {
                LogUtils.debug(TAG, "binder died")
                mDyWallpaperProxy?.asBinder()?.unlinkToDeath(this, 0)
                mDyWallpaperProxy = null
                bindRemoteService(context)
            }
        }

        mKeyguardSignalCallBack = object : ITaskCallBack.Stub() {
            override fun onKeyguardEvent(value: Int) {
                LogUtils.debug(
                    TAG, "onKeyguardEvent: ${ScreenAndKeyGuardConstants.valueToString(value)}"
                )
            }

            // Power-display events go straight to whichever element onCreate built.
            override fun onPowerDisplayEvent(value: Int) {
                stickElement?.handlePowerDisplayEvent(value)
            }
        }
    }

    override fun init(engine: WallpaperService.Engine, context: Context, jobHandler: Handler) {
        // The context and bean are set up before initSignalAdapter and bindRemoteService. This is
        // so that the death recipient has a context to rebind with, and variableManager is filled
        // before isDrawnByGL or onCreate read it.
        super.init(engine, context, jobHandler)
        this.wallpaperEngine = engine
        LogUtils.debug(TAG, "init: engine = $wallpaperEngine")
        this.context = context
        bean.initData(context)
        initSignalAdapter()
        bindRemoteService(context)
    }

    override fun isDrawnByGL(): Boolean {
        // True only when finalVideo contains "pag". A null variableManager or a missing value
        // gives false.
        return bean.variableManager?.getValue("finalVideo")?.contains("pag") ?: false
    }

    override fun onTouchEvent(event: MotionEvent) {
        super.onTouchEvent(event)
    }

    override fun onClick(event: MotionEvent) {
        super.onClick(event)
        LogUtils.debug(TAG, "onClick")
        stickElement?.onClick(event)
    }

    override fun onSurfaceCreated(holder: SurfaceHolder) {
        super.onSurfaceCreated(holder)
        LogUtils.debug(TAG, "onSurfaceCreated: holder = $holder")
        stickElement?.onSurfaceCreate(holder)
    }

    override fun onCreate() {
        super.onCreate()
        val sourcePath = bean.variableManager?.getValue("finalVideo") ?: ""
        LogUtils.debug(TAG, "onCreate: sourcePath = $sourcePath")
        // The webp check comes before pag. Any other path, including an empty one, falls back to
        // FenlaNexElement. The context!! calls need init to have run first.
        stickElement = when {
            sourcePath.contains("webp")  -> {
                WebpElement(context!!, bean) {
                    notifySystemUIDozeSuspend()
                }
            }
            sourcePath.contains("pag") -> {
                PagElement(context!!, bean, wallpaperEngine) {
                    notifySystemUIDozeSuspend()
                }
            }
            else -> {
                FenlaNexElement(context!!, bean)
            }
        }
        LogUtils.debug(TAG, "onCreate: stickElement = $stickElement")
    }

    override fun onSurfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        super.onSurfaceChanged(holder, format, width, height)
        LogUtils.debug(TAG, "onSurfaceChanged: width = $width, height = $height")
        stickElement?.onSurfaceChange(holder, width, height)
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debug(TAG, "onResume")
        // The bean's core resumes before the element, and onPause reverses this: the element
        // pauses first, then the core.
        bean.onResume()
        stickElement?.onResume()
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(TAG, "onPause")
        stickElement?.onPause()
        bean.onPause()
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
        super.onSurfaceDestroyed(holder)
        stickElement?.onSurfaceDestroy()
    }

    override fun onDestroy(engine: WallpaperService.Engine?, reason: ColorfulEngine.DestroyReason?) {
        super.onDestroy(engine, reason)
        LogUtils.debug(TAG, "onDestroy")
        // The element is nulled right after destroy, so later remote power events no longer reach
        // it. reason.onComplete runs before the core is destroyed and the binder links are
        // released.
        stickElement?.onDestroy()
        stickElement = null
        reason?.onComplete()
        bean.onDestroy()
        unbindSignal()
    }

    /**
     * Passed as the callback to WebpElement and PagElement. It does nothing when no proxy is
     * bound. A RemoteException is logged and reported, not rethrown.
     */
    private fun notifySystemUIDozeSuspend() {
        try {
            mDyWallpaperProxy?.apply {
                LogUtils.debug(TAG, "notifySystemUIDozeSuspend")
                aodVisibilityChangeFinished()
            }
        } catch (e : RemoteException) {
            LogUtils.error(TAG, "notifySystemUIDozeSuspend error = $e")
            StatisticsUtils.reportCrashWithMessage(
                "$TAG notifySystemUIDozeSuspend error", e)
        }
    }

    private fun unbindSignal() {
        // Each teardown step has its own try, so a failure in one still lets the rest run.
        // unlinkToDeath throws NoSuchElementException when the recipient was never linked.
        try {
            mDeathRecipient?.let { mDyWallpaperProxy?.asBinder()?.unlinkToDeath(it, 0) }
        } catch (e: NoSuchElementException) {
            LogUtils.error(TAG, "onDestroy unlink death recipient error")
        }
        try {
            mDyWallpaperProxy?.apply {
                unregister(mKeyguardSignalCallBack)
            }
        } catch (e: RemoteException) {
            LogUtils.error(TAG, "onDestroy unregister callback error")
        }
        mConnection?.apply {
            context?.unbindService(this)
        }
        // Clearing all four fields makes a second call a no-op, because every step above is
        // guarded by a null check.
        mDyWallpaperProxy = null
        mKeyguardSignalCallBack = null
        mConnection = null
        mDeathRecipient = null
    }

    companion object {
        private const val TAG = "stickwallpaper.CwpEngineImp"
    }
}
