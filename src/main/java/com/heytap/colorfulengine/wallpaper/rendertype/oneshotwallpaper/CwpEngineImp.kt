/*
 * Runs a oneshot wallpaper engine by forwarding lifecycle, surface, touch, keyguard and power
 * events to a OneshotWallpaperManager. init first checks a metadata flag in the com.oplus.uiengine
 * package. If the flag is absent, it restores the wallpaper after DELAY_TIME and never creates the
 * manager, so every forwarding method becomes a no-op. Otherwise it binds the remote service,
 * resolves resId and subType for the engine's render type and starts the manager. A UI state
 * change that arrives before the manager exists is held as one runnable and replayed at the end of
 * init. onDestroy unregisters, unbinds and destroys the manager before it signals completion.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.oneshotwallpaper

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import androidx.core.os.bundleOf
import app.common.LogUtils
import app.wallpaper.WallpaperUtil
import com.heytap.colorfulengine.wallpaper.CwpEngineSignalAdapter
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.CwpService
import com.heytap.colorfulengine.wallpaper.ColorfulEngine
import com.heytap.colorfulengine.wallpaper.EngineParams
import com.heytap.unified.wallpaper.UnifiedWallpaperManager
import com.valberen.wallpaperserver.ITaskCallBack
import callback.WallpaperCallback

class CwpEngineImp(bean: EngineParams) : CwpEngineSignalAdapter() {

    /**
     * Unchecked cast: any EngineParams that is not a ParamsBean throws ClassCastException while
     * the object is being built.
     */
    private val bean: ParamsBean = bean as ParamsBean

    private var context: Context? = null
    private lateinit var wallpaperEngine: WallpaperService.Engine

    private var mUnifiedWallpaperManager: UnifiedWallpaperManager? = null

    /**
     * Bound to the main looper. It runs the delayed wallpaper restores and the keyguard and power
     * callbacks when they arrive off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds at most one pending call. A newer onUiStateChanged made before init overwrites an
     * older one, so only the latest state is replayed.
     */
    private var onUiStateChangedRunnable: Runnable? = null

    override fun init(engine: WallpaperService.Engine, context: Context, jobHandler: Handler) {
        super.init(engine, context, jobHandler)
        wallpaperEngine = engine
        LogUtils.debug(TAG, "init: engine = $wallpaperEngine")
        this.context = context

        // Returning here leaves mUnifiedWallpaperManager null. Any pending UI state runnable is
        // never run.
        if (!isUIEngineSupported(context)) {
            LogUtils.error(TAG, "uiengine is not support oneshot!")
            mainHandler.postDelayed({ WallpaperUtil.restoreWallpaper(context, engine) }, DELAY_TIME)
            return
        }

        initSignalAdapter()
        bindRemoteService(context)
        // Falls back to 0 when the engine is not a CwpService.WallpaperEngine, and the same value
        // chooses both resId and subType.
        val which = (engine as? CwpService.WallpaperEngine)?.renderType ?: 0
        val resId = CwpManager.getInstance()
            .getResId(context, "oneshotwallpaper", which)
        val subType = CwpManager.getInstance()
            .getSubType(context, "oneshotwallpaper", which)
        LogUtils.debug(
            TAG,
            "init dir= ${bean.dir} fileName = ${bean.fileName} format=${bean.fileFormat}" +
                    " resId=$resId subType=$subType which=$which"
        )
        val bundle = bundleOf("subType" to subType, "render_type" to "oneshotwallpaper")
        mUnifiedWallpaperManager = OneshotWallpaperManager(context, engine).also {
            it.initUIEngine(resId, bean.dir, bundle, object : WallpaperCallback {
                override fun onLoadUIEngineError(code: Int, msg: String) {
                    LogUtils.error(TAG, "onLoadUIEngineError code:$code, msg:$msg")
                    // A load failure restores the wallpaper after 300 ms on the main thread. It
                    // does not clear mUnifiedWallpaperManager, so events are still forwarded to
                    // it.
                    mainHandler.postDelayed({ WallpaperUtil.restoreWallpaper(context, engine) }, DELAY_TIME)
                }
            })
        }
        // Replays a UI state change received before the manager existed. It is cleared so that it
        // runs only once.
        onUiStateChangedRunnable?.run()
        onUiStateChangedRunnable = null
    }

    override fun initSignalAdapter() {
        super.initSignalAdapter()
        // Binder callbacks can arrive on a binder thread, so each event is moved to the main
        // thread before it reaches the manager.
        mKeyguardSignalCallBack = object : ITaskCallBack.Stub() {
            override fun onKeyguardEvent(type: Int) {
                LogUtils.debug(TAG, "onKeyguardEvent type=$type")
                runOnMainThread {
                    mUnifiedWallpaperManager?.onKeyguardEvent(type)
                }
            }

            override fun onPowerDisplayEvent(type: Int) {
                LogUtils.debug(TAG, "onPowerDisplayEvent type=$type")
                runOnMainThread {
                    mUnifiedWallpaperManager?.onPowerDisplayEvent(type)
                }
            }
        }
    }

    override fun onClick(event: MotionEvent) {
        super.onClick(event)
        LogUtils.debug(TAG, "onClick")
        mUnifiedWallpaperManager?.onClick(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        mUnifiedWallpaperManager?.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        mUnifiedWallpaperManager?.onCreate()
    }

    override fun onDestroy(engine: WallpaperService.Engine?, destroyReason: ColorfulEngine.DestroyReason?) {
        super.onDestroy(engine, destroyReason)
        LogUtils.debug(TAG, "onDestroy")
        try {
            // Failures are caught so that unbinding and destroying the manager still happen.
            mDyWallpaperProxy?.unregister(mKeyguardSignalCallBack)
        } catch (e: Throwable) {
            LogUtils.error(TAG, "onDestroy unregister callback error! ${e.message}")
        }

        mConnection?.let {
            try {
                context?.unbindService(it)
            } catch (e: Throwable) {
                LogUtils.error(TAG, "onDestroy unbindService error! ${e.message}")
            }
        }
        // Cleared so that a second onDestroy does not try to unbind the same connection again.
        mConnection = null

        onUiStateChangedRunnable = null
        mUnifiedWallpaperManager?.onDestroy()
        // Signals the caller only after unregistering, unbinding and destroying the manager have
        // been attempted.
        destroyReason?.onComplete()
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(TAG, "onPause")
        mUnifiedWallpaperManager?.onPause()
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debug(TAG, "onResume")
        mUnifiedWallpaperManager?.onResume()
    }

    override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        super.onSurfaceChanged(holder, format, width, height)
        LogUtils.debug(TAG, "onSurfaceChanged: width = $width, height = $height")
        mUnifiedWallpaperManager?.onSurfaceChanged(holder, format, width, height)
    }

    override fun onSurfaceCreated(holder: SurfaceHolder) {
        super.onSurfaceCreated(holder)
        LogUtils.debug(TAG, "onSurfaceCreated: holder = $holder")
        mUnifiedWallpaperManager?.onSurfaceCreated(holder)
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
        super.onSurfaceDestroyed(holder)
        mUnifiedWallpaperManager?.onSurfaceDestoryed(holder)
    }

    override fun onTouchEvent(event: MotionEvent) {
        super.onTouchEvent(event)
        mUnifiedWallpaperManager?.dispatchTouchEvent(event)
    }

    fun onUiStateChanged(uiType: Int, uiState: Int, visible: Boolean) {
        // Example: a call made before init stores a runnable. init later runs it, which calls this
        // method again; the manager is now non-null, so the state is forwarded.
        if (mUnifiedWallpaperManager == null) {
            // Replayed from init() once the manager has been created
            onUiStateChangedRunnable = Runnable {
                onUiStateChanged(uiType, uiState, visible)
            }
        }
        mUnifiedWallpaperManager?.onUiStateChanged(uiType, uiState, visible)
    }

    fun requestUiDeBurnin(pkg: Int, x: Int, y: Int) {
        mUnifiedWallpaperManager?.requestUiDeBurnin(pkg, x, y)
    }

    /**
     * Gives true only when the package's metadata holds support_theme_oneshot = true. A missing
     * package or null metaData throws inside runCatching, which is logged and gives false.
     */
    private fun isUIEngineSupported(context: Context) =
        runCatching {
            val info = context.packageManager.getApplicationInfo(
                "com.oplus.uiengine",
                PackageManager.GET_META_DATA,
            )
            info?.run {
                metaData.getBoolean("support_theme_oneshot", false)
            } ?: false
        }.onFailure {
            LogUtils.error(TAG, "isUIEngineSupported failed! ${it.message}")
        }.getOrDefault(false)

    private fun runOnMainThread(runnable: Runnable) {
        // Runs the task at once when already on the main thread. Otherwise it posts the task, so
        // the order of events is kept.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    companion object {
        private const val TAG = "oneshotwallpaper.CwpEngineImp"

        /**
         * Delay in milliseconds before restoring the wallpaper after an unsupported or failed UI
         * engine.
         */
        const val DELAY_TIME = 300L
    }
}
